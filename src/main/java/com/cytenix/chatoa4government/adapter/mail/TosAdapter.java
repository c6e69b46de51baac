/*
 * Shows a list of contact strings one per cell, reusing recycled cells and overwriting only their
 * text. The list is shared with the caller and is read on every call, so changes appear after
 * notifyDataSetChanged.
 */
package com.cytenix.chatoa4government.adapter.mail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;

import java.util.ArrayList;

/**
 * 邮件详情里收件人、抄送、密送的格子
 */
public class TosAdapter extends BaseAdapter {
	private final BaseActivity activity;
	private final ArrayList<String> contacts;

	public TosAdapter(BaseActivity activity, ArrayList<String> contacts) {
		this.activity = activity;
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root layout's own layout parameters are not
			// applied.
			convertView = View.inflate(activity, R.layout.mail_item_tos, null);
		}
		((TextView) convertView.findViewById(R.id.tv_item_tos)).setText(contacts.get(position));
		return convertView;
	}
}
