/*
 * Application subclass holding app-wide constants and the shared TableMain database in the static
 * db field, opened in onCreate and closed in onTerminate. At startup it deletes any old error.txt,
 * optionally installs a crash handler, and creates the storage folders under APP_PATH before
 * opening the database. The crash handler formats the stack trace and either writes it to
 * error.txt or posts it as a "debug" action through Routins.sendData, exiting the process either
 * way. showToast renders a custom-layout toast with the app typeface.
 */
package ir.ixvito.kar;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Main extends Application {

	public final static String CURRENT_VERSION = "1.1";
	public final static String MAIN_URL = "http://www.directory.example";
	public final static String SEND_URL = "http://www.directory.example/server.php";

	public final static String SEPARATOR = ">";
	public final static String NEWLINE = "%%";
	public final static String DEFAULT_FONT = "iran_sans.ttf";
	/**
	 * Resolved once when the class loads, from the external storage root; MEDIA_PATH and error.txt
	 * both sit beneath it.
	 */
	public static final String APP_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/Dorrator Asnaf";
	public static final String MEDIA_PATH = APP_PATH + "/media";

	public final static String ACTION = "action";
	public final static String ACTION_LIST = "list";

	public static TableMain db = null;

	/**
	 * Checked in onCreate, so the crash handler is installed only if this is true before the
	 * application starts.
	 */
	public static boolean save_error_log_on_device = false;

	@Override
	public void onCreate() {
		final File error_file = new File(APP_PATH + "/error.txt");
		if (error_file.exists()) {
			error_file.delete();
		}

		if (save_error_log_on_device == true) {
			// setting for catching critical errors
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		createAppMediaFolders();

		db = new TableMain(getApplicationContext());
		db.open();

		super.onCreate();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		db.close();
		db = null;
	}

	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			String error_text = ex.toString();
			StackTraceElement[] arr = null;
			// When the exception has a cause, the cause's frames are listed instead of the outer
			// ones; each frame becomes file>>method>>line.
			if (ex.getCause() != null) {
				arr = ex.getCause().getStackTrace();
			} else {
				arr = ex.getStackTrace();
			}
			for (int a = 0; a < arr.length; a++) {
				error_text = error_text + "\n\n" + arr[a].getFileName() + ">>" + arr[a].getMethodName()
						+ ">>" + arr[a].getLineNumber();
			}

			// With the flag set, the log goes to error.txt and the process exits here, so the
			// upload thread below is not started.
			if (save_error_log_on_device == true) {
				// Write Error to SD Card
				try {
					final File error_file = new File(APP_PATH + "/error.txt");
					error_file.createNewFile();
					OutputStreamWriter myOutWriter = new OutputStreamWriter(new FileOutputStream(error_file));
					myOutWriter.write(error_text);
					myOutWriter.close();
				} catch (Exception e) {
					Log.e("message", "error", e);
				}

				System.exit(0);
			}

			final String error_text_final = error_text;
			Thread t = new Thread() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(Main.ACTION, "debug"));
					params.add(new BasicNameValuePair("version", Main.CURRENT_VERSION));
					params.add(new BasicNameValuePair("description", error_text_final));
					// The report is sent only when a network is available, but the process exits
					// after the attempt in all cases.
					if (Routins.isNetworkAvailable(getApplicationContext()) == true) {
						Routins.sendData(params);
					}
					System.exit(0);
				}
			};
			t.start();

		}
	};

	public static void createAppMediaFolders() {
		// creating folders for saving pictures and other files

		File file = new File(Main.APP_PATH);
		if (file.exists() == false) {
			file.mkdirs();
		}

		file = new File(Main.MEDIA_PATH);
		if (file.exists() == false) {
			file.mkdirs();
		}

		file = new File(Main.MEDIA_PATH + "/users");
		if (file.exists() == false) {
			file.mkdirs();
		}

		// file still points to the users folder here, so the .nomedia marker lands inside it; a
		// one-byte file is enough to keep media scanners out.
		file = new File(file.getAbsolutePath(), ".nomedia");
		try {
			if (file.exists() == false) {
				FileOutputStream stream_nomedia = new FileOutputStream(file);
				stream_nomedia.write(0);
				stream_nomedia.close();
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}

		file = new File(Main.MEDIA_PATH + "/sublist");
		if (file.exists() == false) {
			file.mkdirs();
		}

		file = new File(file.getAbsolutePath(), ".nomedia");
		try {
			if (file.exists() == false) {
				FileOutputStream stream_nomedia = new FileOutputStream(file);
				stream_nomedia.write(0);
				stream_nomedia.close();
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}

	}

	public static void showToast(Activity activity, String message) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View toast_root = inflater.inflate(R.layout.toast, null);

		Toast toast = new Toast(activity.getBaseContext());
		toast.setView(toast_root);
		// Messages over 40 characters get the long duration; 40 or fewer stay short.
		if (message.length() > 40) {
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		TextView tx = (TextView) toast.getView().findViewById(R.id.text);
		tx.setText(message);
		Routins.applyTypeface(Routins.getParentView(toast.getView()), Routins.getTypeface(activity.getBaseContext()));
		toast.show();
	}

}
