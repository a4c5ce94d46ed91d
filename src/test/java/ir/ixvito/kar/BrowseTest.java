/*
 * Robolectric tests for the browsing path: the category list in SublistActivity, the businesses of
 * one category or of a search in UsersActivity, and one business's card in ViewUserActivity.
 * Before each test, fill stores a small category tree and four businesses through Main.db. Each
 * test drives a screen with clicks and text changes, then checks the adapter's items and the
 * intent the screen starts. Captured intents are not followed automatically; where the path goes
 * on, the test builds the next activity from the captured intent.
 */
package ir.ixvito.kar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The id that addUser returned for Book Shop, used to open its card.
	 */
	private int shop_id;

	@Before
	public void fill() {
		// Shops (kindex 1) and Food (kindex 2) sit at the top, with parent 0, and Bakeries (kindex
		// 3) sits under Food: a parent is named by its kindex, not by a row id.
		addSublist("Shops", 0, 1);
		addSublist("Food", 0, 2);
		addSublist("Bakeries", 2, 3);
		// Three businesses in Bakeries, one of them with status 0, which every list below leaves
		// out, and one business in Shops that alone has a website and phone.
		addUser("Zed Bakery", "Mina", 3, 1, "");
		addUser("O'Brien's Bread", "Sam", 3, 1, "");
		addUser("Hidden Bakery", "Ali", 3, 0, "");
		shop_id = addUser("Book Shop", "Reza", 1, 1, "http://books.example").id;
	}

	@Test
	public void categoriesOpenInPlaceAndBackGoesUpThenCloses() {
		SublistActivity activity = Robolectric.buildActivity(SublistActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listview);
		// Top-level categories come sorted by title, Food before Shops, although Shops was added
		// first.
		assertEquals("Food", title(list, 0));
		assertEquals("Shops", title(list, 1));
		// Every item carries a bitmap, although none of these categories names a picture.
		assertTrue(((SublistAdapter) list.getAdapter()).sublist.get(0).bitmap != null);

		// Tapping a category that has children reloads the same list in place and puts the
		// category's name in the heading, instead of starting a screen.
		list.performItemClick(null, 0, 0);
		assertEquals("Food", text(activity, R.id.head_title));
		assertEquals("Bakeries", title(list, 0));
		assertEquals(1, list.getAdapter().getCount());

		// Bakeries has no child categories, so this tap opens its business list and passes its
		// kindex, 3.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra(UsersActivity.EXTRA_SUBLIST, 0));

		// Back climbs one level at a time: the first press returns to the top list, and only a
		// press at the top finishes the activity.
		activity.findViewById(R.id.head_back).performClick();
		assertEquals("Shops", title(list, 1));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.head_back).performClick();
		assertTrue(activity.isFinishing());

		activity.findViewById(R.id.update).performClick();
		assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchOpensBusinessesAndFiltersAsTheUserTypes() {
		// Typing into the category screen's search box starts UsersActivity at once with the typed
		// text; no search button is pressed.
		SublistActivity categories = Robolectric.buildActivity(SublistActivity.class).setup().get();
		((EditText) categories.findViewById(R.id.txt_search)).setText("bake");
		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals("bake", next.getStringExtra(UsersActivity.EXTRA_SEARCH));

		UsersActivity users = Robolectric.buildActivity(UsersActivity.class, next).setup().get();
		ListView list = users.findViewById(R.id.listview);
		// Only Zed Bakery matches "bake": the match ignores case, and Hidden Bakery has status 0.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zed Bakery", userTitle(list, 0));

		((EditText) users.findViewById(R.id.txt_search)).setText("o'brien");
		// The list is filtered again on each text change, and a lowercase query containing an
		// apostrophe still finds O'Brien's Bread.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("O'Brien's Bread", userTitle(list, 0));

		((EditText) users.findViewById(R.id.txt_search)).setText("Reza");
		// The search also looks at the manager's name: Reza finds Book Shop, which is in another
		// category.
		assertEquals("Book Shop", userTitle(list, 0));
	}

	@Test
	public void categoryListsItsBusinessesByTitleAndOpensTheCard() {
		// Opens category 3 directly. The heading takes the category's title, the hidden business
		// is left out, and the other two are sorted by title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class).putExtra(UsersActivity.EXTRA_SUBLIST, 3);
		UsersActivity activity = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listview);
		assertEquals("Bakeries", text(activity, R.id.head_title));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("O'Brien's Bread", userTitle(list, 0));
		// Each row's subtitle shows the business's manager; row 1 is Zed Bakery, managed by Mina.
		assertEquals("Mina", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.subtitle)).getText().toString());

		// A tap opens the card of the business at that position and passes its id.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(((User) list.getAdapter().getItem(1)).id, next.getIntExtra(ViewUserActivity.EXTRA_ID, 0));
	}

	@Test
	public void cardShowsFilledFieldsAndOpensLinksAndCalls() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserActivity.class).putExtra(ViewUserActivity.EXTRA_ID, shop_id);
		ViewUserActivity activity = Robolectric.buildActivity(ViewUserActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listview);
		assertEquals("Book Shop", text(activity, R.id.head_title));
		// manager, phone, website: the empty fields have no row
		assertEquals(3, list.getAdapter().getCount());
		// The values that can be tapped, phone and website, are blue; the manager's value is
		// black.
		int blue = activity.getResources().getColor(R.color.blue);
		int black = activity.getResources().getColor(R.color.black);
		assertEquals(black, value(list, 0).getCurrentTextColor());
		assertEquals(blue, value(list, 1).getCurrentTextColor());
		assertEquals(blue, value(list, 2).getCurrentTextColor());

		// The website is opened through the application context, so its intent is read from the
		// application's shadow, not the activity's.
		list.performItemClick(null, 2, 2);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://books.example", view.getDataString());

		// a call is placed only where a dialer resolves it
		list.performItemClick(null, 1, 1);
		// No activity is registered for ACTION_CALL yet, so the tap starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		// Registers a resolver for exactly the intent the card builds, tel: plus the stored phone,
		// so the same tap now places the call.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0211234567")), dialer);
		list.performItemClick(null, 1, 1);
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());

		// A card started without EXTRA_ID finishes at once.
		Activity empty = Robolectric.buildActivity(ViewUserActivity.class).setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	public void pictureThatCannotBeDecodedIsLeftOut() throws Exception {
		// as on a device, a file that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Three bytes that are not an image, stored in the users picture folder under the name the
		// record's d1 gives.
		Files.write(new File(Main.MEDIA_PATH + "/users/broken.png").toPath(), new byte[] { 1, 2, 3 });
		User broken = new User();
		broken.title = "Broken";
		broken.d1 = "broken.png";
		broken = Main.db.addUser(broken);
		// The stored record still carries a bitmap, although its file cannot be decoded.
		assertTrue(broken.bitmap != null);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserActivity.class).putExtra(ViewUserActivity.EXTRA_ID, broken.id);
		ViewUserActivity activity = Robolectric.buildActivity(ViewUserActivity.class, intent).setup().get();
		assertEquals("Broken", text(activity, R.id.head_title));
		// The record has only a title, so the card has no rows, and opening it does not fail on
		// the undecodable picture.
		assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/**
	 * parent is the kindex of the enclosing category, 0 for the top level.
	 */
	private static void addSublist(String title, int parent, int kindex) {
		Sublist s = new Sublist();
		s.title = title;
		s.sublist = parent;
		s.kindex = kindex;
		Main.db.addSublist(s);
	}

	private static User addUser(String title, String manager, int sublist, int status, String website) {
		User u = new User();
		u.title = title;
		u.manager = manager;
		u.sublist = sublist;
		u.status = status;
		u.website = website;
		// Only records with a website get a phone, so Book Shop's card has exactly three filled
		// fields.
		u.phone = website.length() > 0 ? "0211234567" : "";
		return Main.db.addUser(u);
	}

	/**
	 * Reads the adapter's item, not the drawn row.
	 */
	private static String title(ListView list, int position) {
		return ((Sublist) list.getAdapter().getItem(position)).title;
	}

	private static String userTitle(ListView list, int position) {
		return ((User) list.getAdapter().getItem(position)).title;
	}

	/**
	 * Builds a fresh row view for position and returns its value TextView.
	 */
	private static TextView value(ListView list, int position) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.value);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
