/*
 * Prints rather than asserts, as a way to watch the app run: it serves stubs/sample through
 * DirectoryServer and launches the category screen. It then builds the update screen from the
 * intent the launcher starts, presses update and waits. Finally it resumes the launcher and prints
 * each category, marking whether its picture was downloaded or comes from the built-in drawable.
 * The server is stopped in finally, even when a step throws.
 */
package ir.ixvito.kar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.io.File;

import directory.DirectoryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: `mvn -B test -Dtest=RunApp`. Runs the app in its host against the
 * stand-in server on stubs/sample, updates as a user would, and prints the category screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		DirectoryServer server = UpdateTest.startServer(new File("stubs/sample"));
		try {
			ActivityController<SublistActivity> launcher = Robolectric.buildActivity(SublistActivity.class).setup();
			// On an empty database the launcher asks for an update; Robolectric only records that
			// intent, so it is built into UpdateActivity by hand.
			Intent update_intent = shadowOf(launcher.get()).getNextStartedActivity();
			// Pausing now and resuming after the update mimics returning from the update screen,
			// and the list is read only after the resume.
			launcher.pause();
			UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, update_intent).setup().get();
			update.findViewById(R.id.update).performClick();
			UpdateTest.waitForUpdate(update);
			System.out.println("update screen finished: " + update.isFinishing());
			launcher.resume();

			SublistActivity activity = launcher.get();
			System.out.println(((TextView) activity.findViewById(R.id.head_title)).getText());
			ListView list = activity.findViewById(R.id.listview);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Sublist s = (Sublist) list.getAdapter().getItem(i);
				// A category counts as having its own picture only when d1 names a file that
				// exists in the sublist folder.
				boolean own_picture = s.d1.length() > 0 && new File(Main.MEDIA_PATH + "/sublist/" + s.d1).exists();
				System.out.println("  " + s.title + (own_picture ? "  [picture " + s.d1 + "]" : "  [sublist drawable]"));
			}
		} finally {
			server.stop();
		}
	}
}
