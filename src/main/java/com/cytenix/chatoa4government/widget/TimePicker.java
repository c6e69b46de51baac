/*
 * Two equal-width NumberPickers, both starting at 0, hold the hour and the minute. There is no
 * change listener, since neither wheel limits the other.
 */
package com.cytenix.chatoa4government.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A time wheel (hour 0-23, minute) that starts on the current time.
 */
public class TimePicker extends LinearLayout {
	private final NumberPicker hour, minute;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		Calendar now = Calendar.getInstance();
		// HOUR_OF_DAY gives the 24-hour value, which matches the 0 to 23 range.
		hour = wheel(23, now.get(Calendar.HOUR_OF_DAY));
		minute = wheel(59, now.get(Calendar.MINUTE));
	}

	private NumberPicker wheel(int max, int value) {
		NumberPicker p = new NumberPicker(getContext());
		p.setMinValue(0);
		p.setMaxValue(max);
		p.setValue(value);
		addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return p;
	}

	public int getHourOfDay() {
		return hour.getValue();
	}

	public int getMinute() {
		return minute.getValue();
	}
}
