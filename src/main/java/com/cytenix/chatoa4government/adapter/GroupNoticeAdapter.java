/*
 * Lists group notices with a title and content on each row, from a list that setNotices can swap.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.bean.GroupNotice;

import java.util.List;

/**
 * 群公告列表：每行标题和内容。getItem 对列表外的位置（例如列表头那一行）返回 null。
 */
public class GroupNoticeAdapter extends BaseAdapter {

	private final Context context;
	private List<GroupNotice> notices;

	/**
	 * The layout used is always row_group_notice, whatever resource is passed.
	 */
	public GroupNoticeAdapter(Context context, int resource, List<GroupNotice> notices) {
		this.context = context;
		this.notices = notices;
	}

	public void setNotices(List<GroupNotice> notices) {
		// Only the reference is replaced; the caller must call notifyDataSetChanged for the list
		// to redraw.
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public GroupNotice getItem(int position) {
		// Positions outside the list give null instead of throwing.
		return position >= 0 && position < notices.size() ? notices.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_group_notice, parent, false);
		}
		// Unlike getItem, this indexes the list directly, so it expects a position within it.
		GroupNotice notice = notices.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(notice.getTitle());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(notice.getContent());
		return convertView;
	}
}
