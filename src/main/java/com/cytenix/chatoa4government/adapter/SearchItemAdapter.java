/*
 * Shows one group of search results: a name, a description hidden when empty, and an avatar loaded
 * from the head URL. The layout given as layout is used for both the ArrayAdapter and the inflated
 * rows.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.SearchItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一组搜索结果的各行（row_search：联系人、好友聊天记录、工作圈；row_groupsearch：群、群聊天记录）：
 * 头像、名字和说明（签名或“N条相关聊天记录”）。
 */
public class SearchItemAdapter extends ArrayAdapter<SearchItem> {
	private final int layout;

	public SearchItemAdapter(Context context, int resource, int layout, List<SearchItem> items) {
		// The second int, layout, is the one passed on and inflated; the first is not passed to
		// the superclass.
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		SearchItem item = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(item.getUserName());
		TextView desc = (TextView) convertView.findViewById(R.id.desc);
		desc.setText(item.getDesc());
		// GONE removes an empty description's space, so the name sits alone in the row.
		desc.setVisibility(TextUtils.isEmpty(item.getDesc()) ? View.GONE : View.VISIBLE);
		// The avatar is loaded only when a head URL is present.
		if (!TextUtils.isEmpty(item.getHeadUrl())) {
			ImageLoader.getInstance().displayImage(item.getHeadUrl(), (ImageView) convertView.findViewById(R.id.avatar));
		}
		return convertView;
	}
}
