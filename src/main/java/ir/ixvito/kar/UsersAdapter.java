/*
 * Feeds a list of User objects to a ListView, one users_row view per item showing title, manager
 * and the preloaded bitmap. The owner replaces the public users list and then calls
 * notifyDataSetChanged.
 */
package ir.ixvito.kar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount returns 0 before the first search.
	 */
	public List<User> users = new ArrayList<User>(0);

	private LayoutInflater inflater = null;
	private Context context = null;

	private class UserHolder {
		TextView title = null;
		TextView subtitle = null;
		ImageView icon = null;
	}

	public UsersAdapter(Context c) {
		context = c;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the list position, not User.id; callers read the real id from users.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder = null;

		User user = this.users.get(position);

		// A new row inflates its views, sets their font once and keeps them in the tag; a recycled
		// row reuses that holder.
		if (convertView == null) {
			holder = new UserHolder();

			convertView = inflater.inflate(R.layout.users_row, null);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			Routins.setFont(context, holder.title);
			Routins.setFont(context, holder.subtitle);

			convertView.setTag(holder);
		} else
			holder = (UserHolder) convertView.getTag();

		holder.title.setText(user.title);
		holder.subtitle.setText(user.manager);
		holder.icon.setImageBitmap(user.bitmap);

		return convertView;
	}
}
