/*
 * Collects the swipe buttons of one row as three parallel lists; SwipeMenuListView.SwipeRow reads
 * them by index to build and size the buttons.
 */
package com.cytenix.chatoa4government.adapter.mail.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a list row shows when it is swiped to the left, in order (their index is what
 * OnMenuItemClickListener gets).
 */
public class SwipeMenu {
	final Context context;
	/**
	 * titles, colors and widths always grow together in addMenuItem, so index i describes the same
	 * button in all three.
	 */
	final List<String> titles = new ArrayList<String>();
	final List<Integer> colors = new ArrayList<Integer>();
	/** width of each button in pixels */
	final List<Integer> widths = new ArrayList<Integer>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public void addMenuItem(String title, int color, int width) {
		titles.add(title);
		colors.add(color);
		widths.add(width);
	}
}
