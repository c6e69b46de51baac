/*
 * Fills a SwipeMenu with two buttons of equal width; the width is converted from dp so it looks
 * the same on every screen density.
 */
package com.cytenix.chatoa4government.adapter.mail.swipemenulistview;

import android.content.Context;
import android.graphics.Color;

import com.cytenix.chatoa4government.utils.ScreenUtils;

/**
 * The mail list's swipe menu: 0 "更多", 1 "删除".
 */
public class SwipeMenuCreator {
	private final Context context;

	public SwipeMenuCreator(Context context) {
		this.context = context;
	}

	public void create(SwipeMenu menu) {
		// dip2px turns 80 dp into pixels, because SwipeMenu.widths are used directly as layout
		// widths in pixels.
		menu.addMenuItem("更多", Color.parseColor("#C7C7CC"), ScreenUtils.dip2px(context, 80));
		menu.addMenuItem("删除", Color.parseColor("#F93F25"), ScreenUtils.dip2px(context, 80));
	}
}
