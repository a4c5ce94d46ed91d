package ir.ixvito.kar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import directory.DirectoryServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * A fresh folder for each test, served as the server's data folder.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private DirectoryServer server;

	/** Starts the stand-in on folder and points the app's HTTP at it. */
	static DirectoryServer startServer(File folder) throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		DirectoryServer server = new DirectoryServer(0, folder);
		// HttpURLConnection then sends the full URL to the proxy, so the server sees every host's
		// requests and can route by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the looper until the update's thread has hidden the progress again. */
	static void waitForUpdate(UpdateActivity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progress);
		// Polls up to 400 times, 25 ms apart, about 10 seconds in all. Each pass runs the
		// callbacks posted to the main looper, because the worker's UI updates take effect only
		// when the paused looper is idled. On timeout it returns quietly and leaves the asserts to
		// fail.
		for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		// Cleared even when no server was started here, because the slow-server test sets these
		// properties itself.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private UpdateActivity pressUpdate(String records) throws Exception {
		Files.write(data.newFile("records.txt").toPath(), records.getBytes(StandardCharsets.UTF_8));
		server = startServer(data.getRoot());
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		activity.findViewById(R.id.update).performClick();
		waitForUpdate(activity);
		return activity;
	}

	@Test
	public void updateReplacesTablesAndDownloadsPictures() throws Exception {
		// Removes files left by earlier runs, so the sizes checked below prove that this run
		// downloaded them.
		new File(Main.MEDIA_PATH + "/users/u1.png").delete();
		new File(Main.MEDIA_PATH + "/x").delete();
		data.newFolder("users");
		data.newFolder("sublist");
		Files.write(data.getRoot().toPath().resolve("users/u1.png"), new byte[] { 1, 2, 3 });
		Files.write(data.getRoot().toPath().resolve("sublist/s1.png"), new byte[] { 4, 5 });
		// The server would hand x out for users/../x, so only the app's own check keeps it from
		// being saved at MEDIA_PATH/x.
		Files.write(data.newFile("x").toPath(), new byte[] { 6 });
		// An existing category that the update must replace, so only one category row is left
		// afterwards.
		Sublist old = new Sublist();
		old.title = "Old";
		Main.db.addSublist(old);

		// Three records: a category with picture s1.png, a full business with picture u1.png and
		// kindex 7, and a business whose picture name is ../x.
		UpdateActivity activity = pressUpdate("sublist>s1.png>Food>0>1\n"
				+ "user>0912>1>021>Street>Mina>1>m@x.example>Bread>u1.png>http://x.example>Bakery>7\n"
				+ "user>0913>1>>>>1>>>../x>>Escaper>8");

		assertTrue(activity.isFinishing());
		assertEquals(200, activity.findViewById(R.id.progressbar).getLayoutParams().width);
		assertEquals("Food", Main.db.searchSublist("", false).get(0).title);
		assertEquals(1, Main.db.takeCount("sublist", ""));
		assertEquals("Mina", Main.db.searchUser("where (kindex='7')", false).get(0).manager);
		// The sizes 3 and 2 match the bytes served, so both pictures were copied whole.
		assertEquals(3, new File(Main.MEDIA_PATH + "/users/u1.png").length());
		assertEquals(2, new File(Main.MEDIA_PATH + "/sublist/s1.png").length());
		// a d1 that would land outside its folder is not downloaded
		assertFalse(new File(Main.MEDIA_PATH + "/x").exists());
	}

	@Test
	public void emptyReplyHidesProgressAndStays() throws Exception {
		// An empty records.txt gives an empty reply, which stops the update.
		UpdateActivity activity = pressUpdate("");

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertFalse(activity.isFinishing());
		// the user can try again
		assertEquals(View.VISIBLE, activity.findViewById(R.id.update).getVisibility());
		activity.findViewById(R.id.update).performClick();
		// The second press shows the progress again and is waited out, so that no worker thread
		// outlives the test.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		waitForUpdate(activity);
	}

	@Test
	public void leavingDuringUpdateKeepsTheOldDirectory() throws Exception {
		Sublist old = new Sublist();
		old.title = "Old";
		Main.db.addSublist(old);
		new File(Main.MEDIA_PATH + "/users/slow.png").delete();
		// asked opens when the app requests a picture; release holds that request until the screen
		// has been destroyed.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// A hand-written server replaces DirectoryServer so the picture request can be held, and
		// the cached pool keeps it answering other requests meanwhile.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/users/")) {
				asked.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Records joined with %%; every picture request gets 404 once released.
				byte[] body = "user>0912>1>>>>1>>>slow.png>>Bakery>7%%sublist>>Food>0>1".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		slow.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		try {
			ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
			controller.get().findViewById(R.id.update).performClick();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// The worker thread is read from the private field thread_loading so the test can wait
			// for it to end.
			Thread worker = ReflectionHelpers.getField(controller.get(), "thread_loading");

			// The activity is destroyed while the worker is blocked in the picture download, and
			// only then is the download let go.
			controller.pause().stop().destroy();
			release.countDown();
			worker.join(10000);
			// the progress callback that was still queued runs after the screen is gone
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			slow.stop(0);
		}

		// Because the screen was gone, the fetched records were not stored: the old category stays
		// and no business is added.
		assertEquals("Old", Main.db.searchSublist("", false).get(0).title);
		assertEquals(0, Main.db.takeCount("users", ""));
	}

	@Test
	public void noNetworkDoesNothing() throws Exception {
		User user = new User();
		Main.db.addUser(user);
		server = startServer(data.getRoot());
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		// A stored business keeps empty_table hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.empty_table).getVisibility());
		// With no active network, isNetworkAvailable reports false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		activity.findViewById(R.id.update).performClick();

		// The press neither shows progress nor touches the stored business.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(1, Main.db.takeCount("users", ""));
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.owner).performClick();
		assertEquals("http://www.app-maker.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
