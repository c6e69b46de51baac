/*
 * Renders a list of ImportantThingEntity rows, each drawn from either its task or its calendar
 * entry. getCount and getItem read the items field rather than the superclass list, so
 * setApplicationItems changes what is shown. The caller must still call notifyDataSetChanged
 * afterwards.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.ImportantThingEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.List;

/**
 * 重要事项列表：TYPE "1" 的行显示其任务，"2" 的行显示其日程。
 */
public class ImportantThingAdapter extends ArrayAdapter<ImportantThingEntity> {
	private List<ImportantThingEntity> items;

	public ImportantThingAdapter(Context context, List<ImportantThingEntity> items) {
		// Resource 0 is never used, because getView inflates its own row layout.
		super(context, 0, items);
		this.items = items;
	}

	/**
	 * Only replaces the reference; the view refreshes after notifyDataSetChanged.
	 */
	public void setApplicationItems(List<ImportantThingEntity> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ImportantThingEntity getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.importantthing_list_item, null);
		}
		ImportantThingEntity item = getItem(position);
		String type, title, content, userId;
		long startTime, endTime;
		// Any type other than "1", including null, is read as a calendar entry, so calendarEntity
		// must be set in that case.
		if ("1".equals(item.type)) {
			type = "任务";
			title = item.taskEntity.title;
			content = item.taskEntity.content;
			userId = item.taskEntity.userId;
			startTime = item.taskEntity.startTime;
			endTime = item.taskEntity.endTime;
		} else {
			type = "日程";
			title = item.calendarEntity.title;
			content = item.calendarEntity.content;
			userId = item.calendarEntity.userId;
			startTime = item.calendarEntity.startTime;
			endTime = item.calendarEntity.endTime;
		}
		// The creator shows the user's nick when ChatSDK knows the id, and otherwise shows the raw
		// userId.
		User user = ChatSDK.Instance().getUserByUserId(userId);
		((TextView) convertView.findViewById(R.id.tv_app_item_type)).setText(type);
		((TextView) convertView.findViewById(R.id.tv_app_item_title)).setText(title);
		((TextView) convertView.findViewById(R.id.tv_app_item_content)).setText(content);
		((TextView) convertView.findViewById(R.id.tv_app_item_time)).setText(
				StringUtils.timeString(startTime) + " 至 " + StringUtils.timeString(endTime));
		((TextView) convertView.findViewById(R.id.tv_app_item_creator)).setText(
				"创建人—" + (user != null ? user.getNick() : userId));
		return convertView;
	}
}
