/*
 * Adapter for a grid of tiles, each showing an AppEntity's count above its name, using the
 * countitem layout. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;

import java.util.List;

/**
 * The OA tab's counter tiles: each AppEntity's count over its name (待我审批, 抄送我的, ...).
 */
public class CountAdapter extends BaseAdapter {

	private Context mContext;
	private List<AppEntity> entityList;
	private GridView gridView;

	public CountAdapter(Context context, List<AppEntity> list, GridView gridView) {
		mContext = context;
		this.entityList = list;
		this.gridView = gridView;
	}

	@Override
	public int getCount() {
		return entityList.size();
	}

	@Override
	public AppEntity getItem(int i) {
		return entityList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new view is searched for its TextViews; a reused one brings its holder from the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.countitem, parent, false);
			holder = new ViewHolder();
			holder.countTV = (TextView) convertView.findViewById(R.id.tv_count_number);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_count_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppEntity entity = entityList.get(position);
		// String.valueOf is needed because setText(int) would read the count as a string resource
		// id.
		holder.countTV.setText(String.valueOf(entity.count));
		holder.nameTV.setText(entity.name);
		return convertView;
	}

	/**
	 * Holds a row's two TextViews so findViewById runs only once per inflated view.
	 */
	private static class ViewHolder {
		TextView countTV;
		TextView nameTV;
	}
}
