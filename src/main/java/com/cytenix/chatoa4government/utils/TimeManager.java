/*
 * Formats mail timestamps in Chinese for the mail lists and details.
 */
package com.cytenix.chatoa4government.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 邮件时间的显示
 */
public class TimeManager {

	/** 今天的显示时:分，今年的显示月日，更早的显示年月日 */
	public static String getMailTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String pattern;
		// The year is compared first, so the same day of the year in another year is never taken
		// for today. A mail from earlier today shows HH:mm, and one from another day of this year
		// shows only month and day.
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "yyyy年M月d日";
		} else if (c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "M月d日";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/** 2026年12月14日 星期一 09:30 */
	public static String getWeekTime(long time) {
		return new SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINA).format(new Date(time));
	}
}
