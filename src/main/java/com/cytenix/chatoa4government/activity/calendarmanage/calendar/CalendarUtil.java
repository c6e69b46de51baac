/*
 * Converts between Calendar and the 1-based months used by the calendar views, and builds the
 * 42-day grid for a month.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarUtil {

	/** {年, 月(从 1 起), 日} */
	public static int[] getYMD(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) };
	}

	/** 一个月的月历：6 行 7 列（周日在前），前后用上个月、下个月的日子补齐 */
	static List<CalendarBean> getMonthOfDayList(int year, int moth) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time of day, so only the date set next counts.
		c.clear();
		c.set(year, moth - 1, 1);
		// Steps back to the Sunday on or before the 1st: a month that starts on a Wednesday has
		// DAY_OF_WEEK 4 and SUNDAY 1, so it goes back 3 days.
		c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		List<CalendarBean> days = new ArrayList<CalendarBean>();
		for (int i = 0; i < 42; i++) {
			int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1;
			// Months are compared as year*12+month so year ends work: December of the previous
			// year gives (Y-1)*12+12, which is below Y*12+1, so its flag is -1.
			int flag = y * 12 + m < year * 12 + moth ? -1 : y * 12 + m > year * 12 + moth ? 1 : 0;
			days.add(new CalendarBean(y, m, c.get(Calendar.DAY_OF_MONTH), flag));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}
}
