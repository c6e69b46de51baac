/*
 * Fills list rows from User objects: name, avatar and an unread badge. The row layout passed in
 * must hold the header, name, avatar and unread_msg_number views.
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
import com.dramero.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 通讯录顶部的入口（新的朋友、新的动态、工作圈、我的朋友、群聊）或联系人：每行头像、名字和未读数。
 */
public class ContactAdapter extends ArrayAdapter<User> {
	private final int resource;

	public ContactAdapter(Context context, int resource, List<User> users) {
		super(context, resource, users);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		User user = getItem(position);
		// The header view is always hidden here, for every row.
		convertView.findViewById(R.id.header).setVisibility(View.GONE);
		((TextView) convertView.findViewById(R.id.name)).setText(user.getNick());
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		// The default avatar is set first, so a reused row doesn't keep another user's picture
		// while the image loads or when there is no URL.
		avatar.setImageResource(R.drawable.default_avatar);
		if (!TextUtils.isEmpty(user.getAvatar())) {
			ImageLoader.getInstance().displayImage(user.getAvatar(), avatar);
		}
		TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
		int count = user.getUnreadMsgCount();
		unread.setText(String.valueOf(count));
		// INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not they
		// have unread messages.
		unread.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
