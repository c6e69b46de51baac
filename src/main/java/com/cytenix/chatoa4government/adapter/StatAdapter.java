/*
 * Feeds a sticky-header grid with one cell per AppEntity, each showing a name and two
 * title-plus-count lines. getView fills the cells. getHeaderId returns 0 for every position, so
 * all cells share one header, whose text getHeaderView sets to a fixed string.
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
import com.cytenix.chatoa4government.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class StatAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<AppEntity> entityList;
	private GridView gridView;

	/**
	 * The list is held by reference, not copied.
	 */
	public StatAdapter(Context context, List<AppEntity> list, GridView gridView) {
		mContext = context;
		this.gridView = gridView;
		this.entityList = list;
		mInflater = LayoutInflater.from(context);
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
		// Item ids are positions, so they do not stay with an item when the list changes.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.bignumshowitem, null);
			holder.nameTV = (TextView) view.findViewById(R.id.tv_number_title);
			holder.count1TV = (TextView) view.findViewById(R.id.tv_number1);
			holder.count2TV = (TextView) view.findViewById(R.id.tv_number2);
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		AppEntity entity = entityList.get(position);
		holder.nameTV.setText(entity.name);
		// Title and count are joined with no separator, so title1 "Open " with count1 3 gives
		// "Open 3".
		holder.count1TV.setText(entity.title1 + String.valueOf(entity.count1));
		holder.count2TV.setText(entity.title2 + String.valueOf(entity.count2));

		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.gridview_header, parent,
					false);
			holder.mTextView = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The same fixed text is written on every call, including on recycled header views.
		holder.mTextView.setText("统计");

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// 所有条目共用一个头部
		return 0;
	}

	public static class HeaderViewHolder {
		public TextView mTextView;
	}

	private static class ViewHolder {
		// 统计的标题
		TextView nameTV;
		TextView count1TV;
		TextView count2TV;
	}
}
