/*
 * Lists users with status 1, optionally limited to one sublist given in an intent extra and
 * narrowed by the search box. doSearch builds a where clause from the current sublist and text. It
 * then reloads the adapter's list, with images, through Main.db.searchUser and refreshes the
 * ListView. It runs once during onCreate and again on every keystroke. Tapping a row opens
 * ViewUserActivity with that user's id.
 */
package ir.ixvito.kar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.util.List;

public class UsersActivity extends Activity {
	public static final String EXTRA_SUBLIST = "sublist";
	public static final String EXTRA_SEARCH = "search";

	private UsersAdapter adapter = null;
	private ListView listview = null;
	private String where_statement = "";
	private String search = "";
	/**
	 * 0 means all sublists. Any other value is matched against sublist.kindex for the header title
	 * and against users.sublist for the filter.
	 */
	private int sublist = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_activity);

		LinearLayout head = (LinearLayout) findViewById(R.id.head);
		head.addView(getLayoutInflater().inflate(R.layout.head, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout search_box = (LinearLayout) findViewById(R.id.search);
		search_box.addView(getLayoutInflater().inflate(R.layout.search, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.head)), Routins.getTypeface(this));

		Intent intent = getIntent();

		sublist = intent.getIntExtra(EXTRA_SUBLIST, 0);

		// The preset text is put in the box before the watcher is attached, so it does not trigger
		// an extra doSearch.
		if (intent.getStringExtra(EXTRA_SEARCH) != null) {
			search = intent.getStringExtra(EXTRA_SEARCH);
			EditText txt_search = (EditText) findViewById(R.id.txt_search);
			txt_search.setText(search);
		}

		adapter = new UsersAdapter(this);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);

		doSearch(search);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes adapter.users directly, because that list backs the ListView
				// rows.
				int selected_id = adapter.users.get(position).id;

				Intent intent = new Intent(getBaseContext(), ViewUserActivity.class);
				intent.putExtra(ViewUserActivity.EXTRA_ID, selected_id);
				startActivity(intent);
			}
		});

		EditText txt_search = (EditText) findViewById(R.id.txt_search);
		txt_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onDestroy() {
		where_statement = null;
		listview = null;
		adapter = null;
		search = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.head_back)
			finish();

		if (v.getId() == R.id.update) {
			Intent intent = new Intent(getBaseContext(), UpdateActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * For the text "ab" and sublist 3, the clause keeps rows with sublist 3 and status 1 whose
	 * title, mobile, phone, address, manager or des contains ab, sorted by title; empty text drops
	 * the like tests.
	 */
	private void doSearch(String search) {
		this.search = search;

		if (sublist == 0) {
			TextView head_title = (TextView) findViewById(R.id.head_title);
			head_title.setText("");
		} else if (sublist != 0) {
			TextView head_title = (TextView) findViewById(R.id.head_title);
			// The header uses the first sublist whose kindex matches; get(0) needs such a row to
			// exist.
			List<Sublist> sublist_array = Main.db.searchSublist("where (kindex='" + sublist + "')", false);
			head_title.setText(sublist_array.get(0).title);
		}

		// quotes are doubled so the typed text stays inside the SQL string literal
		String pattern = this.search.replace("'", "''");

		if (this.search.length() == 0) {
			if (sublist == 0)
				where_statement = "where (status='1') order by title asc";
			else if (sublist != 0)
				where_statement = "where ((sublist='" + sublist + "') and (status='1')) order by title asc";
		} else if (this.search.length() > 0) {
			if (sublist == 0)
				where_statement = "where ((status='1') and ((title like '%" + pattern + "%') or (mobile like '%" + pattern + "%') or (phone like '%" + pattern + "%') or (address like '%" + pattern + "%') or (manager like '%" + pattern + "%') or (des like '%" + pattern + "%'))) order by title asc";
			else if (sublist != 0)
				where_statement = "where ((sublist='" + sublist + "') and (status='1') and ((title like '%" + pattern + "%') or (mobile like '%" + pattern + "%') or (phone like '%" + pattern + "%') or (address like '%" + pattern + "%') or (manager like '%" + pattern + "%') or (des like '%" + pattern + "%'))) order by title asc";
		}

		// Each call decodes and rounds the image of every matching row, and this happens on every
		// keystroke.
		adapter.users = Main.db.searchUser(where_statement, true);
		((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
	}
}
