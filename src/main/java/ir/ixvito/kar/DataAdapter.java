/*
 * Feeds a ListView from the public data_array list, one data_row view per Data item. getView
 * reuses recycled rows through a tag holder. It colours values that look like a URL or global
 * phone number blue, and shows either the value text or the bitmap, not both. Callers replace or
 * edit data_array and must then notify the adapter themselves.
 */
package ir.ixvito.kar;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.dorrator.asnaf.R;

import java.util.ArrayList;
import java.util.List;

public class DataAdapter extends BaseAdapter {

	public List<Data> data_array = new ArrayList<Data>(0);
	private LayoutInflater inflater = null;
	private Context context = null;

	public DataAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data_array.size();
	}

	@Override
	public Object getItem(int position) {
		return data_array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		final Data data = data_array.get(position);
		DataHolder holder;

		// A new row is inflated and its views cached in a DataHolder tag only once; recycled rows
		// reuse the holder, so fonts are set just here.
		if (vi == null) {
			holder = new DataHolder();
			vi = inflater.inflate(R.layout.data_row, null);
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.value = (TextView) vi.findViewById(R.id.value);
			holder.icon = (ImageView) vi.findViewById(R.id.icon);
			Routins.setFont(context, holder.title);
			Routins.setFont(context, holder.value);
			vi.setTag(holder);
		} else {
			holder = (DataHolder) vi.getTag();
		}

		holder.title.setText(data.title);
		// Reset to black first because a recycled row may still carry blue from an earlier URL or
		// phone value.
		holder.value.setTextColor(context.getResources().getColor(R.color.black));
		if (data.value != null) {
			if (URLUtil.isValidUrl(data.value) || PhoneNumberUtils.isGlobalPhoneNumber(data.value)) {
				holder.value.setTextColor(context.getResources().getColor(R.color.blue));
			}
		}

		// A null bitmap shows the text value; otherwise the image replaces it and the value
		// TextView is hidden.
		if (data.bitmap == null) {
			holder.value.setText(data.value);
			holder.value.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
		} else if (data.bitmap != null) {
			holder.icon.setImageBitmap(data.bitmap);
			holder.value.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
		}

		return vi;
	}

	private class DataHolder {
		TextView title = null;
		TextView value = null;
		ImageView icon = null;
	}
}
