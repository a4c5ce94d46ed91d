/*
 * Shows one user's details as a list of label/value rows for the id passed in EXTRA_ID. Only
 * non-empty fields become rows, in a fixed order. An image row is added when the user's image file
 * decodes at 200x200. Tapping a row opens its value as a URL if it is a valid one, or else dials
 * it if it looks like a phone number.
 */
package ir.ixvito.kar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.util.List;

public class ViewUserActivity extends Activity {
	public static final String EXTRA_ID = "id";

	private DataAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_user_activity);

		LinearLayout head = (LinearLayout) findViewById(R.id.head);
		head.addView(getLayoutInflater().inflate(R.layout.head, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.head)), Routins.getTypeface(this));

		Intent intent = getIntent();
		// A missing extra gives 0, which closes the screen; SQLite autoincrement ids start at 1.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		if (id == 0)
			finish();
		else {
			// Images are not loaded here, so bitmap stays null unless the larger decode below
			// succeeds; with no drawable fallback, a missing file means no image row.
			List<User> users = Main.db.searchUser("where (id='" + id + "')", false);

			User user = users.get(0);

			if (user.d1.length() > 0) {
				File _image_f = new File(Main.MEDIA_PATH + "/users/" + user.d1);
				if (_image_f.exists()) {
					Bitmap _dec = BitmapFactory.decodeFile(_image_f.getAbsolutePath());
					if (_dec != null)
						user.bitmap = Bitmap.createScaledBitmap(_dec, 200, 200, true);
				}
			}

			adapter = new DataAdapter(this);

			if (user.manager.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.manager), user.manager, null));

			if (user.bitmap != null)
				adapter.data_array.add(new Data(getResources().getString(R.string.d1), null, user.bitmap));

			if (user.des.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.des), user.des, null));

			if (user.phone.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.phone), user.phone, null));

			if (user.mobile.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.mobile), user.mobile, null));

			if (user.address.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.address), user.address, null));

			if (user.email.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.email), user.email, null));

			if (user.website.length() > 0)
				adapter.data_array.add(new Data(getResources().getString(R.string.website), user.website, null));

			TextView head_title = (TextView) findViewById(R.id.head_title);
			head_title.setText(user.title);

			ListView listview = (ListView) findViewById(R.id.listview);
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes data_array directly; the image row has a null value and is
					// ignored.
					String string = adapter.data_array.get(position).value;
					if (string == null || string.length() == 0)
						return;

					// The URL test comes first, so a website value opens in a browser and phone
					// numbers fall through to the dial test.
					if (URLUtil.isValidUrl(string))
						Routins.showUrl(string, getBaseContext());
					else {
						if (PhoneNumberUtils.isGlobalPhoneNumber(string)) {
							Intent call_intent = new Intent(Intent.ACTION_CALL);
							call_intent.setData(Uri.parse("tel:" + string));

							// The call starts only when some activity handles ACTION_CALL.
							if (call_intent.resolveActivity(getPackageManager()) != null)
								startActivity(call_intent);
						}
					}
				}
			});

			((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onDestroy() {
		adapter = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.head_back)
			finish();
	}
}
