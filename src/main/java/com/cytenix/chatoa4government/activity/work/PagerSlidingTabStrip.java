/*
 * A row of equal-width tabs, one per page of a ViewPager, built once in setViewPager. Tab taps
 * move the pager, and the pager's page changes colour the tabs through select().
 */
package com.cytenix.chatoa4government.activity.work;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager 上方的标签条：每页一个标签（文字取自适配器的 getPageTitle），点标签翻到那一页，当前页的标签高亮。
 */
public class PagerSlidingTabStrip extends LinearLayout {
	private static final int SELECTED_COLOR = 0xFF2B6CB0, NORMAL_COLOR = 0xFF666666;
	private ViewPager pager;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		removeAllViews();
		// The pager must already have its adapter; the tabs reflect the page count at this moment
		// only.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Each call adds another listener to the pager, so calling this twice on the same pager
		// colours the tabs twice per page change.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Colours the tabs for the page already shown, since no page-selected event comes for it.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}
}
