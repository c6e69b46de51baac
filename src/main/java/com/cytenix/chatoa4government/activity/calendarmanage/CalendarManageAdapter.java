/*
 * Turns each CalendarEntity in a list into a row of the calendar_list_item layout, showing the id,
 * title, content, start and end times, a creator label and a status label. The constructor keeps
 * the list it is given, and getCount and getItem read that list directly. Whoever owns the list
 * therefore changes it in place and then calls notifyDataSetChanged.
 */
package com.cytenix.chatoa4government.activity.calendarmanage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.CalendarEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.List;

public class CalendarManageAdapter extends ArrayAdapter<CalendarEntity> {

	/**
	 * This is the same list object the caller passed in, held by reference, so changes the owner
	 * makes show up on the next layout pass.
	 */
	List<CalendarEntity> calendarList;

	public CalendarManageAdapter(Context context, List<CalendarEntity> appList) {
		super(context, 0, appList);
		calendarList = appList;
    }

	@Override
	public int getCount() {
		return calendarList.size();
	}

	@Override
	public CalendarEntity getItem(int position) {
		return calendarList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; a layout is inflated only when no row is handed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.calendar_list_item, null);
		}
		// The holder is rebuilt and re-tagged on every call, so the tag always points at this
		// row's own views.
		ViewHolder holder = new ViewHolder();
		holder.tvCalendarId = (TextView) convertView.findViewById(R.id.tv_app_item_calendarid);
		holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_app_item_title);
		holder.tvContent = (TextView) convertView.findViewById(R.id.tv_app_item_content);
		holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_app_item_starttime);
		holder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_app_item_endtime);
		holder.tvCreator = (TextView) convertView.findViewById(R.id.tv_app_item_creator);
		holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_app_item_status);
		convertView.setTag(holder);
		
		CalendarEntity appItem = getItem(position);
		if (appItem == null) {
			return convertView;
		}
		
		long startTime = appItem.startTime;
		long endTime = appItem.endTime;
		holder.tvStartTime.setText(StringUtils.timeString(startTime));
		holder.tvEndTime.setText(StringUtils.timeString(endTime));
		holder.tvTitle.setText(appItem.title);
		holder.tvCalendarId.setText(String.valueOf(appItem.calendarId));
		holder.tvContent.setText(appItem.content);
		// The creator label uses the nick from ChatSDK's user lookup, and falls back to the raw
		// userId when that lookup returns null.
		User user = ChatSDK.Instance().getUserByUserId(appItem.userId);
		if (user != null) {
			holder.tvCreator.setText("创建人—"+user.getNick());
		} else {
			holder.tvCreator.setText("创建人—"+appItem.userId);
		}
		
		// Status 2 gets the 已处理 label, and every other value, including 0, gets 待处理.
		if (appItem.status == 2) {
			holder.tvStatus.setText("已处理");
		} else {
			holder.tvStatus.setText("待处理");
		}
		
		return convertView;
	}
	
	class ViewHolder {

		TextView tvCalendarId;
		TextView tvTitle;
		TextView tvContent;
		TextView tvStartTime;
		TextView tvEndTime;
		TextView tvCreator;
		TextView tvStatus;
	}
}
