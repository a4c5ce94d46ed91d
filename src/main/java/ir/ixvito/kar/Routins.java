/*
 * Shared static helpers for the screens: one Typeface, loaded lazily from Main.DEFAULT_FONT and
 * pushed down a view tree; a connectivity check; a form-encoded POST to Main.SEND_URL that returns
 * the reply body as a String; a streamed file download; opening a URL in another app; and clipping
 * a bitmap to rounded corners. The font is cached in a static field, so every screen shares one
 * instance. The two network methods share copy and turn every exception into a log line, so
 * callers only ever see an empty reply or a missing file.
 */
package ir.ixvito.kar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Helpers that every screen calls: the app's font, the network, the server and pictures.
 */
public class Routins {

	/**
	 * Null until the first getTypeface call; after that it holds the single Typeface handed to
	 * every caller for the life of the process.
	 */
	private static Typeface typeface = null;

	public static Typeface getTypeface(Context context) {
		// Only the first call reads the asset; once the font is cached, the context passed in
		// later calls is not used.
		if (typeface == null)
			typeface = Typeface.createFromAsset(context.getAssets(), Main.DEFAULT_FONT);
		return typeface;
	}

	public static void setFont(Context context, TextView text_view) {
		text_view.setTypeface(getTypeface(context));
	}

	/**
	 * The topmost view above v, so that applyTypeface reaches the whole screen.
	 */
	public static View getParentView(View v) {
		// Climbs while the parent is itself a View and stops at the root, whose parent is a
		// ViewParent that is not a View, so a detached view returns itself.
		while (v.getParent() instanceof View)
			v = (View) v.getParent();
		return v;
	}

	/**
	 * Walks the tree depth first: a TextView gets tf, a ViewGroup passes tf to each child, and any
	 * other view is left alone. Buttons and EditTexts are TextView subclasses, so they get the
	 * font too.
	 */
	public static void applyTypeface(View v, Typeface tf) {
		if (v instanceof TextView) {
			((TextView) v).setTypeface(tf);
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				applyTypeface(group.getChildAt(i), tf);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, and that counts as
		// offline here.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts the pairs form-encoded to Main.SEND_URL and returns the reply's body, or "" on any
	 * failure.
	 */
	public static String sendData(List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			// Joins name=value pairs with '&', URL-encoding each side as UTF-8; for example, pairs
			// (action, list) and (q, a b) give action=list&q=a+b. An empty list gives an empty
			// body.
			for (NameValuePair pair : params) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			connection = (HttpURLConnection) new URL(Main.SEND_URL).openConnection();
			connection.setRequestMethod("POST");
			// Without setDoOutput the later getOutputStream call throws, and the method would end
			// on the empty-reply path.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// Any status other than 200, including other 2xx codes, returns the same empty string
			// as an exception, so callers cannot tell either case from a real empty body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(in, reply);
			in.close();
			// The whole body is buffered in memory before it is decoded as UTF-8.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			Log.e("message", "error", e);
			return "";
		} finally {
			// disconnect runs on every path, including the early return on a bad status.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Saves url into the file path; on any failure no file is left behind.
	 */
	public static void downloadFile(Context context, String url, String path) {
		File file = new File(path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 status returns before the file is opened, so nothing is written and
			// anything already at path stays as it was.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			// The inner finally closes both streams even when copy fails, so the partial file is
			// closed before the outer catch deletes it.
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
			// Deletes whatever was written so far. When the failure comes before the file is
			// opened, for example an unreachable host, it also deletes a file that was already at
			// path.
			file.delete();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		// Copies in 8 KB chunks until read returns -1; it neither flushes nor closes either
		// stream, and both callers close them.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	public static void showUrl(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
		// start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When no app handles the URI, the failure is only logged and the tap does nothing.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("message", "error", e);
		}
	}

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		// ARGB_8888 keeps an alpha channel, so the cut-off corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// 8 dp converted to pixels; for example, 16 px at density 2.0.
		float radius = 8 * context.getResources().getDisplayMetrics().density;

		// First draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN, so
		// only pixels inside the mask keep the picture.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
