/*
 * Robolectric tests for start-up: the work the Main application does before any screen appears,
 * the launcher's choice of whether to ask for an update, and the text and duration Main.showToast
 * uses.
 */
package ir.ixvito.kar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import ir.dorrator.asnaf.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startMakesFoldersOpensDatabaseAndAsksForUpdate() throws Exception {
		// Robolectric builds the app's Application class, so Main.onCreate has already run. It has
		// created the .nomedia files in both picture folders and opened an empty database.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
		assertTrue(new File(Main.MEDIA_PATH + "/users/.nomedia").exists());
		assertTrue(new File(Main.MEDIA_PATH + "/sublist/.nomedia").exists());
		assertEquals(0, Main.db.takeCount("users", ""));

		SublistActivity activity = Robolectric.buildActivity(SublistActivity.class).setup().get();
		// With no businesses stored, the launcher starts UpdateActivity straight away.
		assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the next start deletes the old crash log
		File error_file = new File(Main.APP_PATH + "/error.txt");
		error_file.createNewFile();
		((Main) RuntimeEnvironment.getApplication()).onCreate();
		// Calling onCreate a second time stands for the next start of the app.
		assertFalse(error_file.exists());
	}

	@Test
	public void launcherDoesNotAskForUpdateOnceBusinessesAreStored() {
		User user = new User();
		user.title = "Shop";
		// A single stored business, even one without a category, is enough to keep the launcher
		// from asking.
		Main.db.addUser(user);

		SublistActivity activity = Robolectric.buildActivity(SublistActivity.class).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void toastShowsTextAndIsLongOnlyPastFortyCharacters() {
		Activity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
		// Exactly 40 characters, the longest text that is still shown with LENGTH_SHORT.
		String forty = "0123456789012345678901234567890123456789";

		Main.showToast(activity, forty);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(forty, ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
		assertEquals(Toast.LENGTH_SHORT, toast.getDuration());

		Main.showToast(activity, forty + "!");
		// One more character, 41 in all, switches the toast to LENGTH_LONG.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
