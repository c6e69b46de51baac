/*
 * Feeds a list view from a list of maps, each holding a "name" and an Integer "icon" resource id.
 * getView inflates a row only when no recycled view is given, keeps its two views in a Holder
 * stored as the view's tag, and fills them from the map at that position.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

import java.util.HashMap;
import java.util.List;

public class NetSharedListAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> values;

	public NetSharedListAdapter(Context context,
			List<HashMap<String, Object>> list) {
		this.context = context;
		this.values = list;
	}

	@Override
	public int getCount() {

		// A null list shows as an empty list, and getItem then returns null.
		return values == null ? 0 : values.size();
	}

	@Override
	public Object getItem(int position) {

		return values == null ? null : values.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.net_file_list_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.zhou_file_item_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.zhou_file_item_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		String name = values.get(position).get("name").toString();
		// The "icon" entry is unboxed, so it must be present and an Integer. An id of 0 sets no
		// image, so a recycled row keeps the image it showed before.
		int iconID = (Integer) values.get(position).get("icon");
		if (name != null) {
			holder.name.setText(name);
		}
		if (iconID != 0) {
			holder.icon.setImageResource(iconID);
		}
		return convertView;
	}

	private class Holder {
		TextView name;
		ImageView icon;
	}

}
