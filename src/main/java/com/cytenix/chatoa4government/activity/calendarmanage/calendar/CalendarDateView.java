/*
 * Builds its header, weekday row and day grid in code, so it needs no layout file. year and moth
 * hold the month on show; the arrows derive the neighbouring month from them and pass it to
 * showMonth, which updates the title and rebuilds the grid. Cells only appear once setAdapter has
 * been called, since the grid draws nothing without an adapter.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * 月历：标题行（“<”上个月、年月、“>”下个月）、星期行和当月的 CalendarView；打开时显示本月并选中今天。
 */
public class CalendarDateView extends LinearLayout {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private final CalendarView calendarView;
	private final TextView monthView;
	private int year, moth;
	/**
	 * Computed once, when the view is built; it gives the preselected day and the first month
	 * shown.
	 */
	private final int[] today = CalendarUtil.getYMD(new Date());

	public CalendarDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		TextView prev = cell("<"), next = cell(">");
		monthView = cell("");
		// Weights 1:3:1 give each arrow a fifth of the width and the title three fifths.
		header.addView(prev, new LayoutParams(0, CalendarViewUtils.px(40), 1));
		header.addView(monthView, new LayoutParams(0, CalendarViewUtils.px(40), 3));
		header.addView(next, new LayoutParams(0, CalendarViewUtils.px(40), 1));
		addView(header);
		LinearLayout week = new LinearLayout(context);
		// Seven equal columns, Sunday first, in the same order as the grid's columns.
		for (String w : WEEK) {
			week.addView(cell(w), new LayoutParams(0, CalendarViewUtils.px(24), 1));
		}
		addView(week);
		calendarView = new CalendarView(context);
		// Set before the first showMonth, so today's cell is already highlighted when the grid
		// fills.
		calendarView.selectDay(today);
		addView(calendarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From month 1 of year Y this goes to month 12 of year Y-1; otherwise the month
				// drops by one within the same year.
				showMonth(moth == 1 ? year - 1 : year, moth == 1 ? 12 : moth - 1);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From month 12 of year Y this goes to month 1 of year Y+1.
				showMonth(moth == 12 ? year + 1 : year, moth == 12 ? 1 : moth + 1);
			}
		});
		showMonth(today[0], today[1]);
	}

	private TextView cell(String text) {
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.CENTER);
		t.setText(text);
		return t;
	}

	private void showMonth(int year, int moth) {
		this.year = year;
		this.moth = moth;
		monthView.setText(year + "年" + moth + "月");
		// The grid only changes its days here; the selected day is kept across months.
		calendarView.setMonth(year, moth);
	}

	public void setAdapter(CaledarAdapter adapter) {
		calendarView.setAdapter(adapter);
	}

	public void setOnItemClickListener(CalendarView.OnItemClickListener listener) {
		calendarView.setOnItemClickListener(listener);
	}
}
