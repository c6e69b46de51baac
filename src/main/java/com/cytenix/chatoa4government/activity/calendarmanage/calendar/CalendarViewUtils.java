/*
 * Converts density-independent pixels to device pixels using the system display density, rounding
 * to the nearest whole pixel.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

import android.content.res.Resources;

public class CalendarViewUtils {

	/** dp 换算成像素 */
	public static int px(float dp) {
		// Adding 0.5 before the int cast rounds instead of truncating: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
