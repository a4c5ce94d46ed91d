/*
 * Two-level category browser backed by Main.db. The field sublist holds the kindex of the open
 * parent, with 0 meaning the top level; doSearch rebuilds the where clause from it, reloads the
 * adapter list and sets the header title. Clicking a top-level row drills into its children,
 * clicking a child opens UsersActivity, and any text typed in the search box opens UsersActivity
 * with that text. Back returns to the top level before finishing the activity.
 */
package ir.ixvito.kar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

public class SublistActivity extends Activity {

	private SublistAdapter adapter = null;
	private ListView listview = null;
	private String where_statement = "";
	private int sublist = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If no user has status '1', UpdateActivity is started first; this activity still finishes
		// its own setup behind it.
		if (Main.db.searchUser("where (status='1')", false).size() == 0) {
			Intent intent = new Intent(getBaseContext(), UpdateActivity.class);
			startActivity(intent);
		}

		setContentView(R.layout.sublist_activity);

		((LinearLayout) findViewById(R.id.head)).addView(getLayoutInflater().inflate(R.layout.head, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		((LinearLayout) findViewById(R.id.search)).addView(getLayoutInflater().inflate(R.layout.search, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.head)), Routins.getTypeface(this));
		adapter = new SublistAdapter(this);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Top-level rows (sublist 0) reload this list with their kindex as parent; child
				// rows pass kindex to UsersActivity instead.
				if (adapter.sublist.get(position).sublist == 0) {
					sublist = adapter.sublist.get(position).kindex;
					doSearch();
				} else if (adapter.sublist.get(position).sublist != 0) {
					Intent intent = new Intent(getBaseContext(), UsersActivity.class);
					intent.putExtra(UsersActivity.EXTRA_SUBLIST, adapter.sublist.get(position).kindex);
					startActivity(intent);
				}

			}
		});

		((EditText) findViewById(R.id.txt_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// Clearing the box in onResume also triggers this, so the empty-length check keeps
				// that from opening UsersActivity.
				if (cs.toString().length() != 0) {
					Intent intent = new Intent(getBaseContext(), UsersActivity.class);
					intent.putExtra(UsersActivity.EXTRA_SEARCH, cs.toString());
					startActivity(intent);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		((EditText) findViewById(R.id.txt_search)).setText("");
		// The box is cleared just above, then doSearch reloads the current level from the database
		// on every return to the front.
		doSearch();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onDestroy() {
		where_statement = null;
		listview = null;
		adapter = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.head_back) {
			if (sublist != 0) {
				sublist = 0;
				doSearch();
			} else {
				finish();
			}
		}
		if (v.getId() == R.id.update) {
			Intent intent = new Intent(getBaseContext(), UpdateActivity.class);
			startActivity(intent);
		}
	}

	private void doSearch() {
		if (sublist == 0) {
			where_statement = "where (sublist='0') order by title asc";
			((TextView) findViewById(R.id.head_title)).setText(getResources().getString(R.string.select_sublist));
		} else if (sublist != 0) {
			// For example sublist 7 gives where (sublist='7') order by title asc, and the header
			// takes the title of the row whose kindex is 7; get(0) needs that row to exist.
			where_statement = "where (sublist='" + sublist + "') order by title asc";
			((TextView) findViewById(R.id.head_title)).setText(Main.db
					.searchSublist("where (kindex='" + sublist + "')", false).get(0).title);
		}

		adapter.sublist = Main.db.searchSublist(where_statement, true);
		((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
	}

}
