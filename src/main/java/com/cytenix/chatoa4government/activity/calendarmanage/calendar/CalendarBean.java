/*
 * Plain mutable value for one grid cell, built by CalendarUtil.getMonthOfDayList and passed to
 * adapters and click listeners.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

/**
 * 月历上的一天。moth 从 1 起；mothFlag 为 0 表示属于所显示的月份，-1 上个月，1 下个月。
 */
public class CalendarBean {
	public int year;
	public int moth;
	public int day;
	public int mothFlag;

	public CalendarBean(int year, int moth, int day, int mothFlag) {
		this.year = year;
		this.moth = moth;
		this.day = day;
		this.mothFlag = mothFlag;
	}
}
