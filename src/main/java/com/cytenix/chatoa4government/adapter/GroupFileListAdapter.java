/*
 * Shows group files from maps with fileName, fileSize, userId, createTime and icon keys. Each row
 * gets an icon, a name and one info line built from the size, the uploader and the creation time.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 群文件列表：每行是 GroupFileActivity 填的 map（fileName、fileSize、userId、createTime、icon）。
 */
public class GroupFileListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<HashMap<String, Object>> files;

	public GroupFileListAdapter(Context context, ArrayList<HashMap<String, Object>> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_group_file, parent, false);
		}
		HashMap<String, Object> file = files.get(position);
		Object icon = file.get("icon");
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(icon == null ? R.drawable.file_other : (Integer) icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText((String) file.get("fileName"));
		String size = (String) file.get("fileSize");
		try {
			// A numeric size in bytes is shown in readable form, such as "1.2 MB".
			size = Formatter.formatFileSize(context, Long.parseLong(size));
		} catch (NumberFormatException e) {
			// 不是数字就照原样显示
		}
		String userId = (String) file.get("userId");
		// The uploader's nickname is looked up through ChatSDK. When that fails, the raw userId is
		// shown instead.
		User user = userId == null ? null : ChatSDK.Instance().getUserByUserId(userId);
		String uploader = user == null ? userId : user.getNick();
		((TextView) convertView.findViewById(R.id.tv_info)).setText(size + "  " + uploader + "  " + file.get("createTime"));
		return convertView;
	}
}
