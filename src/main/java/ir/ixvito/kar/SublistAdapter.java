/*
 * Feeds the sublist ListView from the public sublist list, which SublistActivity replaces before
 * calling notifyDataSetChanged. Each row shows the entry's title and bitmap; recycled rows keep
 * their SublistHolder tag, so views are looked up and fonts set only when a row is first inflated.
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

public class SublistAdapter extends BaseAdapter {

	public List<Sublist> sublist = new ArrayList<Sublist>(0);
	private LayoutInflater inflater = null;
	private Context context = null;

	public SublistAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return sublist.size();
	}

	@Override
	public Object getItem(int position) {
		return sublist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		final Sublist s = sublist.get(position);
		SublistHolder holder;

		if (vi == null) {
			holder = new SublistHolder();
			vi = inflater.inflate(R.layout.sublist_row, null);
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.icon = (ImageView) vi.findViewById(R.id.icon);
			Routins.setFont(context, holder.title);
			vi.setTag(holder);
		} else {
			holder = (SublistHolder) vi.getTag();
		}

		holder.title.setText(s.title);
		// Set on every bind, including a null bitmap, so a recycled row never keeps the previous
		// entry's icon.
		holder.icon.setImageBitmap(s.bitmap);

		return vi;
	}

	private class SublistHolder {
		TextView title = null;
		ImageView icon = null;
	}
}
