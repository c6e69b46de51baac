/*
 * CalendarView hands each day cell's existing child to this method and replaces the child when a
 * different view comes back.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

import android.view.View;
import android.view.ViewGroup;

/**
 * 月历格子的视图：convertView 为 null 时新建，否则复用。
 */
public interface CaledarAdapter {
	View getView(View convertView, ViewGroup parentView, CalendarBean bean);
}
