/*
 * Keeps the app's local SQLite store of two tables, sublist and users, and turns their rows into
 * Sublist and User objects. open() must run before any other call, because every query and write
 * uses the db_read and db_write handles it sets. Writes go through db_write and reads through
 * db_read. addUser and addSublist insert a row and then read back the row with the largest id.
 * Searches append a caller's raw SQL clause after the table name. They can also attach a 100x100
 * rounded image to each row, taken from files under Main.MEDIA_PATH or from a bundled drawable.
 */
package ir.ixvito.kar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ir.dorrator.asnaf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableMain extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "main_database";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which empties both tables and
	 * their image folders instead of migrating them.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Used only to load the fallback drawables in the search methods.
	 */
	private Context context = null;

	private SQLiteDatabase db_read;
	private SQLiteDatabase db_write;

	/**
	 * When true, runSql logs every statement before it runs.
	 */
	private boolean can_debug = false;

	public TableMain(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);

		context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// kindex is a key separate from id: UsersActivity finds a sublist by kindex and matches
		// users.sublist against that value; d1 names an image file in the sublist media folder.
		db.execSQL("create table sublist (id integer primary key autoincrement, kindex integer, title text not null, d1 text not null, sublist integer)");

		// status is stored as text, callers filter on status='1', and searchUser reads it back
		// with getInt.
		db.execSQL("create table users (id integer primary key autoincrement, kindex integer, d1 text not null, website text not null, title text not null, des text not null, mobile text not null, status text not null, phone text not null, address text not null, manager text not null, sublist integer, email text not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		db.execSQL("drop table if exists sublist");
		db.execSQL("drop table if exists users");

		onCreate(db);

		File file = new File(Main.MEDIA_PATH + "/users");
		File[] fs = file.listFiles();
		for (int i = 0; i < fs.length; i++)
			fs[i].delete();

		file = new File(Main.MEDIA_PATH + "/sublist");
		fs = file.listFiles();
		for (int i = 0; i < fs.length; i++)
			fs[i].delete();
	}

	/**
	 * The write handle is opened first and set to write-ahead logging before the read handle is
	 * taken.
	 */
	public void open() {
		db_write = getWritableDatabase();
		// an update replaces the tables in one transaction; meanwhile the screens read the old rows
		db_write.enableWriteAheadLogging();
		db_read = getReadableDatabase();
	}

	@Override
	public void close() {
		db_write.close();
		db_read.close();
	}

	/**
	 * Runs a statement that returns no rows on db_write; UpdateActivity sends its begin, commit
	 * and rollback through here, so its transaction lives on that handle.
	 */
	public void runSql(String statement) {
		if (can_debug)
			Log.d("debug", statement);
		db_write.execSQL(statement);
	}

	/**
	 * Counts matching rows by selecting the id of every match and reading the cursor size; clause
	 * is appended verbatim, for example "where (status='1')".
	 */
	public int takeCount(String table_name, String clause) {
		Cursor c = db_read.rawQuery("select id from " + table_name + " " + clause, null);
		int t = c.getCount();
		c.close();

		return t;
	}

	/**
	 * When u.id is 0 the id column is left out, so SQLite assigns the next autoincrement value.
	 * The returned User is the row with the largest id, re-read with images loaded; it is the new
	 * row only if no larger id already exists.
	 */
	public User addUser(User u) {
		ContentValues cv = new ContentValues();

		cv.put("address", u.address);
		cv.put("d1", u.d1);
		cv.put("des", u.des);
		cv.put("email", u.email);
		cv.put("manager", u.manager);
		cv.put("mobile", u.mobile);
		if (u.id != 0)
			cv.put("id", u.id);
		cv.put("phone", u.phone);
		cv.put("title", u.title);
		cv.put("website", u.website);
		cv.put("kindex", u.kindex);
		cv.put("status", u.status);
		cv.put("sublist", u.sublist);

		db_write.insert("users", null, cv);

		List<User> users = searchUser("order by id desc limit 0,1", true);
		return users.get(0);
	}

	/**
	 * The thirteen columns are selected in a fixed order and copied by index, so the select list
	 * and the getX indexes must change together. Any exception stops the loop and returns the
	 * users read so far.
	 */
	public List<User> searchUser(String clause, boolean load_external_files) {
		Cursor c = db_read.rawQuery("select id, d1, website, title, des, mobile, status, phone, address, manager, sublist, email, kindex from users " + clause, null);

		List<User> u_list = new ArrayList<User>();
		try {
			if (c.moveToFirst()) {
				do {
					User u = new User();
					u.id = c.getInt(0);
					u.d1 = c.getString(1);
					u.website = c.getString(2);
					u.title = c.getString(3);
					u.des = c.getString(4);
					u.mobile = c.getString(5);
					u.status = c.getInt(6);
					u.phone = c.getString(7);
					u.address = c.getString(8);
					u.manager = c.getString(9);
					u.sublist = c.getInt(10);
					u.email = c.getString(11);
					u.kindex = c.getInt(12);

					// With load_external_files, each row gets the image file named by d1 in the
					// users folder, scaled to 100x100 and then rounded.
					if (load_external_files) {
						if (u.d1.length() > 0) {
							File _image_f = new File(Main.MEDIA_PATH + "/users/" + u.d1);
							if (_image_f.exists()) {
								Bitmap _dec = BitmapFactory.decodeFile(_image_f.getAbsolutePath());
								if (_dec != null)
									u.bitmap = Bitmap.createScaledBitmap(_dec, 100, 100, true);
							}
						}

						// Also covers an empty d1, a missing file, and a file that BitmapFactory
						// returns null for.
						if (u.bitmap == null) {
							Bitmap _dec = BitmapFactory.decodeResource(context.getResources(), R.drawable.user);
							u.bitmap = Bitmap.createScaledBitmap(_dec, 100, 100, true);
						}

						u.bitmap = Routins.getRoundedCornerBitmap(context, u.bitmap);
					}

					u_list.add(u);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}

		// Placed after the catch so the cursor is closed on both the normal path and the error
		// path.
		c.close();

		return u_list;
	}

	/**
	 * Same insert-then-read-back rule as addUser: id 0 lets SQLite assign the key, and the
	 * returned row is the one with the largest id.
	 */
	public Sublist addSublist(Sublist s) {
		ContentValues cv = new ContentValues();

		cv.put("d1", s.d1);
		cv.put("title", s.title);
		cv.put("sublist", s.sublist);
		cv.put("kindex", s.kindex);
		if (s.id != 0)
			cv.put("id", s.id);

		db_write.insert("sublist", null, cv);

		List<Sublist> sublist = searchSublist("order by id desc limit 0,1", true);
		return sublist.get(0);
	}

	public List<Sublist> searchSublist(String clause, boolean load_external_files) {
		// Column order here differs from searchUser: d1 is index 0 and id is index 1.
		Cursor c = db_read.rawQuery("select d1, id, kindex, sublist, title from sublist " + clause, null);

		List<Sublist> s_list = new ArrayList<Sublist>();
		try {
			if (c.moveToFirst()) {
				do {
					Sublist s = new Sublist();
					s.d1 = c.getString(0);
					s.id = c.getInt(1);
					s.kindex = c.getInt(2);
					s.sublist = c.getInt(3);
					s.title = c.getString(4);

					// Same image rule as for users, but it reads the sublist folder and falls back
					// to the sublist drawable.
					if (load_external_files) {
						if (s.d1.length() > 0) {
							File _image_f = new File(Main.MEDIA_PATH + "/sublist/" + s.d1);
							if (_image_f.exists()) {
								Bitmap _dec = BitmapFactory.decodeFile(_image_f.getAbsolutePath());
								if (_dec != null)
									s.bitmap = Bitmap.createScaledBitmap(_dec, 100, 100, true);
							}
						}

						if (s.bitmap == null) {
							Bitmap _dec = BitmapFactory.decodeResource(context.getResources(), R.drawable.sublist);
							s.bitmap = Bitmap.createScaledBitmap(_dec, 100, 100, true);
						}
						s.bitmap = Routins.getRoundedCornerBitmap(context, s.bitmap);
					}

					s_list.add(s);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}

		c.close();

		return s_list;
	}
}
