/*
 * Replaces the local users and sublist tables with a fresh list fetched from the server. A tap on
 * the update button starts one background thread, guarded by is_loading. The thread sends the list
 * request, empties both tables inside a transaction, inserts each parsed record through Main.db
 * and downloads images it does not yet have. It also widens a progress bar from 25 to 200 pixels.
 * thread_loading doubles as a cancel flag: onDestroy nulls it and the worker checks it. On success
 * the screen closes; on an empty response the button comes back.
 */
package ir.ixvito.kar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateActivity extends Activity {
	private Thread thread_loading = null;
	private LinearLayout progress = null;
	private LinearLayout progressbar = null;
	/**
	 * Set and cleared only on the UI thread; it blocks a second update while one is running.
	 */
	private boolean is_loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);

		LinearLayout head = (LinearLayout) findViewById(R.id.head);
		head.addView(getLayoutInflater().inflate(R.layout.head, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		TextView head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(getResources().getString(R.string.update));

		// The empty-table notice is hidden as soon as at least one user has status 1.
		List<User> users = Main.db.searchUser("where (status='1')", false);
		if (users.size() != 0)
			findViewById(R.id.empty_table).setVisibility(LinearLayout.GONE);

		progress = (LinearLayout) findViewById(R.id.progress);
		progressbar = (LinearLayout) findViewById(R.id.progressbar);
		progress.setVisibility(LinearLayout.INVISIBLE);

		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.head)), Routins.getTypeface(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Returns true only when file resolves, after canonical paths remove ".." and links, to
	 * something strictly below base. For base /m/users, the path /m/users/../x.png resolves to
	 * /m/x.png and fails. /m/users2/a fails because of the separator added after base. An
	 * IOException also counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String base_path = base.getCanonicalPath();
			String file_path = file.getCanonicalPath();
			return file_path.startsWith(base_path + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// Interrupting and nulling the field lets the worker see null and then roll back or skip
		// its UI updates.
		if (thread_loading != null)
			thread_loading.interrupt();
		thread_loading = null;

		progress = null;
		progressbar = null;

		super.onDestroy();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.head_back)
			finish();

		if (v.getId() == R.id.owner)
			Routins.showUrl("http://www.app-maker.example", this);

		if (v.getId() == R.id.update) {
			if (is_loading == false) {
				if (Routins.isNetworkAvailable(this)) {
					is_loading = true;

					progressbar.setLayoutParams(new LinearLayout.LayoutParams(0, 10));
					progress.setVisibility(LinearLayout.VISIBLE);

					// def is the starting bar width in pixels; the loop grows it toward 200.
					final int def = 25;
					progressbar.setLayoutParams(new LinearLayout.LayoutParams(def, 10));
					findViewById(R.id.update).setVisibility(LinearLayout.INVISIBLE);

					thread_loading = new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair(Main.ACTION, Main.ACTION_LIST));

							String result = Routins.sendData(nameValuePairs);

							// A null field means the activity was destroyed during the request, so
							// nothing is written.
							if (thread_loading != null) {
								if (result.length() != 0) {
									// begin, the deletes, the inserts and commit all go through
									// db_write, so they form one transaction.
									Main.db.runSql("begin transaction");
									Main.db.runSql("delete from users");
									Main.db.runSql("delete from sublist");

									// records are separated by "%%", fields by ">"; tatweel characters are stripped
									result = result.replace("\u0640", "");
									String[] temp = result.split(Main.NEWLINE);

									for (int i = 0; i < temp.length; i++) {
										// Checked before each record, so a cancel restores the old
										// rows through rollback.
										if (thread_loading == null) {
											Main.db.runSql("rollback");
											return;
										}

										// Field 0 tags the record kind. A user record needs 13
										// fields and a sublist record needs 5. Records with any
										// other tag are skipped but still move the bar.
										String[] t = temp[i].split(Main.SEPARATOR);

										if (t[0].equals("user")) {
											User u = new User();
											u.mobile = t[1];
											u.status = Integer.valueOf(t[2]);
											u.phone = t[3];
											u.address = t[4];
											u.manager = t[5];
											u.sublist = Integer.valueOf(t[6]);
											u.email = t[7];
											u.des = t[8];
											u.d1 = t[9];
											u.website = t[10];
											u.title = t[11];
											u.kindex = Integer.valueOf(t[12]);

											// addUser re-reads the newest row with its images;
											// that return value is not used here.
											Main.db.addUser(u);

											File file = new File(Main.MEDIA_PATH + "/users/" + u.d1);
											// The image is fetched only when it is not cached and
											// the path built from d1 stays inside the users
											// folder.
											if (!file.exists() && isInside(new File(Main.MEDIA_PATH + "/users"), file))
												Routins.downloadFile(getBaseContext(), "http://www.service-directory.example/users/" + u.d1 , file.getAbsolutePath());
										} else if (t[0].equals("sublist")) {
											Sublist s = new Sublist();
											s.d1 = t[1];
											s.title = t[2];
											s.sublist = Integer.valueOf(t[3]);
											s.kindex = Integer.valueOf(t[4]);

											Main.db.addSublist(s);

											File file = new File(Main.MEDIA_PATH + "/sublist/" + s.d1);
											// Same check as for users, against the sublist folder.
											if (!file.exists() && isInside(new File(Main.MEDIA_PATH + "/sublist"), file))
												Routins.downloadFile(getBaseContext(), "http://www.service-directory.example/sublist/" + s.d1, file.getAbsolutePath());
										}

										// With 5 records, i=2 gives 25 + (175*2)/4 = 112 pixels.
										// The last record always reaches 200, and a single record
										// goes straight to 200 so there is no division by zero.
										final int lim = temp.length > 1 ? def + (((200 - def) * i) / (temp.length - 1)) : 200;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// progressbar may already be null if onDestroy ran
												// before this posted task.
												if (progressbar != null)
													progressbar.setLayoutParams(new LinearLayout.LayoutParams(lim, 10));
											}
										});
									}
									Main.db.runSql("commit");

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											is_loading = false;
											findViewById(R.id.update).setVisibility(LinearLayout.VISIBLE);
											if (progress != null)
												progress.setVisibility(LinearLayout.INVISIBLE);
											finish();
										}
									});
								} else {
									// On an empty response the tables are left untouched and the
									// button is shown again so the user can retry.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											is_loading = false;
											findViewById(R.id.update).setVisibility(LinearLayout.VISIBLE);
											if (progress != null)
												progress.setVisibility(LinearLayout.INVISIBLE);
										}
									});
								}
							}
						}
					});
					thread_loading.start();
				}
			}
		}
	}
}
