/*
 * Keeps one child view per day of the grid, at the same index as that day in days, and reuses
 * children by index when the month changes. fill only runs once both an adapter and a month are
 * set, so the setters can be called in either order. The selection is a year-month-day triple
 * rather than a position, so it stays on the same day after a month switch, and also where that
 * day shows as a neighbour-month cell.
 */
package com.cytenix.chatoa4government.activity.calendarmanage.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 一个月的月历格子（6 行 7 列），格子的视图由 CaledarAdapter 给出；点一天就选中它并通知 OnItemClickListener。
 */
public class CalendarView extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(View view, int position, CalendarBean bean);
	}

	private static final int SELECTED_COLOR = 0xFFBBDEFB;
	private CaledarAdapter adapter;
	private OnItemClickListener onItemClickListener;
	private List<CalendarBean> days;
	/** 选中的日子 {年, 月, 日}，换月后仍记着 */
	private int[] selected;

	public CalendarView(Context context) {
		super(context);
	}

	void setAdapter(CaledarAdapter adapter) {
		this.adapter = adapter;
		// The old views came from the previous adapter, so none of them is offered for reuse.
		removeAllViews();
		fill();
	}

	void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	void setMonth(int year, int moth) {
		days = CalendarUtil.getMonthOfDayList(year, moth);
		fill();
	}

	void selectDay(int[] ymd) {
		selected = ymd;
	}

	private boolean isSelected(CalendarBean bean) {
		return selected != null && bean.year == selected[0] && bean.moth == selected[1] && bean.day == selected[2];
	}

	private void fill() {
		if (adapter == null || days == null) {
			return;
		}
		for (int i = 0; i < days.size(); i++) {
			final int position = i;
			final CalendarBean bean = days.get(i);
			View old = i < getChildCount() ? getChildAt(i) : null;
			View view = adapter.getView(old, this, bean);
			// When the adapter returns a new view, it replaces the old child at the same index,
			// keeping child i matched to days.get(i).
			if (view != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(view, i);
			}
			// Overwrites any background the adapter set; 0 is transparent.
			view.setBackgroundColor(isSelected(bean) ? SELECTED_COLOR : 0);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every child is repainted against the new selection; this relies on child j
					// showing days.get(j).
					selected = new int[] { bean.year, bean.moth, bean.day };
					for (int j = 0; j < getChildCount(); j++) {
						getChildAt(j).setBackgroundColor(isSelected(days.get(j)) ? SELECTED_COLOR : 0);
					}
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(v, position, bean);
					}
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a width of 1080 gives 154-px cells, and the 2 px left over are not used.
		int cellWidth = width / 7, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// A positive layout height from the adapter wins; otherwise the cell is square.
			int height = lp != null && lp.height > 0 ? lp.height : cellWidth;
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The height is the tallest cell times the number of rows: 42 children give (42 + 6) / 7 =
		// 6 rows, so 154-px cells make a 924-px grid.
		setMeasuredDimension(width, rowHeight * ((getChildCount() + 6) / 7));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellWidth = (r - l) / 7;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i goes to column i % 7 and row i / 7; for example, i = 9 lands in column 2 of
			// row 1.
			int x = i % 7 * cellWidth, y = i / 7 * child.getMeasuredHeight();
			child.layout(x, y, x + cellWidth, y + child.getMeasuredHeight());
		}
	}
}
