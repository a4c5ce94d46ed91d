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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import directory.DirectoryServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private DirectoryServer server;

	/** Starts the stand-in on folder and points the app's HTTP at it. */
	static DirectoryServer startServer(File folder) throws Exception {
		DirectoryServer server = new DirectoryServer(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the looper until the update's thread has hidden the progress again. */
	static void waitForUpdate(UpdateActivity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progress);
		for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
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
		new File(Main.MEDIA_PATH + "/users/u1.png").delete();
		new File(Main.MEDIA_PATH + "/x").delete();
		data.newFolder("users");
		data.newFolder("sublist");
		Files.write(data.getRoot().toPath().resolve("users/u1.png"), new byte[] { 1, 2, 3 });
		Files.write(data.getRoot().toPath().resolve("sublist/s1.png"), new byte[] { 4, 5 });
		Files.write(data.newFile("x").toPath(), new byte[] { 6 });
		Sublist old = new Sublist();
		old.title = "Old";
		Main.db.addSublist(old);

		UpdateActivity activity = pressUpdate("sublist>s1.png>Food>0>1\n"
				+ "user>0912>1>021>Street>Mina>1>m@x.example>Bread>u1.png>http://x.example>Bakery>7\n"
				+ "user>0913>1>>>>1>>>../x>>Escaper>8");

		assertTrue(activity.isFinishing());
		assertEquals(200, activity.findViewById(R.id.progressbar).getLayoutParams().width);
		assertEquals("Food", Main.db.searchSublist("", false).get(0).title);
		assertEquals(1, Main.db.takeCount("sublist", ""));
		assertEquals("Mina", Main.db.searchUser("where (kindex='7')", false).get(0).manager);
		assertEquals(3, new File(Main.MEDIA_PATH + "/users/u1.png").length());
		assertEquals(2, new File(Main.MEDIA_PATH + "/sublist/s1.png").length());
		// a d1 that would land outside its folder is not downloaded
		assertFalse(new File(Main.MEDIA_PATH + "/x").exists());
	}

	@Test
	public void emptyReplyHidesProgressAndStays() throws Exception {
		UpdateActivity activity = pressUpdate("");

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noNetworkDoesNothing() throws Exception {
		User user = new User();
		Main.db.addUser(user);
		server = startServer(data.getRoot());
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.empty_table).getVisibility());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		activity.findViewById(R.id.update).performClick();

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(1, Main.db.takeCount("users", ""));
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.owner).performClick();
		assertEquals("http://www.app-maker.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
