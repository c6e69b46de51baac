/*
 * Three NumberPickers of equal weight hold the year, the month (shown 1 to 12) and the day. Every
 * change of year or month recomputes the day wheel's upper bound from a Calendar, while the
 * getters read the wheels directly.
 */
package com.cytenix.chatoa4government.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A date wheel (year, month, day side by side) that starts on today. getMonth is 0-based, as
 * Calendar.MONTH takes it.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	private final NumberPicker year, month, day;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		Calendar today = Calendar.getInstance();
		// The year wheel spans fifty years on either side of the current one.
		year = wheel(today.get(Calendar.YEAR) - 50, today.get(Calendar.YEAR) + 50, today.get(Calendar.YEAR));
		month = wheel(1, 12, today.get(Calendar.MONTH) + 1);
		// The first day bound comes from today's month, which matches the month the wheel opens
		// on.
		day = wheel(1, today.getActualMaximum(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	private NumberPicker wheel(int min, int max, int value) {
		NumberPicker p = new NumberPicker(getContext());
		p.setMinValue(min);
		p.setMaxValue(max);
		p.setValue(value);
		p.setOnValueChangedListener(this);
		addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return p;
	}

	/** Keeps the day within the chosen month. */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// A change of day cannot alter the month's length, so only year and month changes
		// recompute the bound.
		if (picker == day) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year.getValue(), month.getValue() - 1, 1);
		// clear() drops the current time so that only the chosen year and month count; for
		// example, February of a leap year gives 29. NumberPicker.setMaxValue also lowers a day
		// that is above the new bound, so a selected 31 becomes 29.
		day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public int getYear() {
		return year.getValue();
	}

	public int getMonth() {
		return month.getValue() - 1;
	}

	public int getDay() {
		return day.getValue();
	}
}
