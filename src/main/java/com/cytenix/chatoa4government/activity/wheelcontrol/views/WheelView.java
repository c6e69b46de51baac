/*
 * Shows a vertical window of an adapter's items as child views, rebuilt by showItems whenever the
 * adapter, the window size or the current item changes. Touches are all taken by the wheel itself.
 * A drag is turned into whole-item steps through setCurrentItem, which clamps the index, redraws
 * and notifies the changing listeners. The scrolling listeners get only the start and end of a
 * drag.
 */
package com.cytenix.chatoa4government.activity.wheelcontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cytenix.chatoa4government.activity.wheelcontrol.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows visibleItems items of its adapter with the current one in the middle.
 * Dragging up or down by an item's height moves the current item by one; each move is reported to
 * the changing listeners, and the drag's start and end to the scrolling listeners.
 */
public class WheelView extends LinearLayout {
	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private float lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		showItems();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// The old adapter's views are dropped so none is handed to the new adapter as a
		// convertView.
		removeAllViews();
		// Example: with an empty adapter, min(currentItem, -1) is -1 and max(0, -1) is 0, so
		// currentItem is 0 even with no items.
		currentItem = Math.max(0, Math.min(currentItem, viewAdapter.getItemsCount() - 1));
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (kept within the items) and tells the changing listeners when it moved. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		// Example: with 10 items, index 12 becomes 9 and -3 becomes 0.
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		showItems();
		// The listeners are notified from a copy, so one that adds a listener while being called
		// doesn't break the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** Lays out the items around the current one, reusing the views shown before. */
	private void showItems() {
		if (viewAdapter == null) {
			return;
		}
		for (int slot = 0; slot < visibleItems; slot++) {
			// Example: with 5 visible items and currentItem 0, the slots show indices -2 to 2, so
			// the first two slots are empty items.
			int index = currentItem - visibleItems / 2 + slot;
			View old = slot < getChildCount() ? getChildAt(slot) : null;
			View view = index >= 0 && index < viewAdapter.getItemsCount() ? viewAdapter.getItem(index, old, this)
					: viewAdapter.getEmptyItem(old, this);
			// A child is replaced only when the adapter returned a new view instead of reusing the
			// old one.
			if (view != old) {
				if (old != null) {
					removeViewAt(slot);
				}
				addView(view, slot);
			}
		}
		// This trims children left over after visibleItems was lowered.
		while (getChildCount() > visibleItems) {
			removeViewAt(getChildCount() - 1);
		}
	}

	private int itemHeight() {
		// Before layout the first child is 0 high, so the height is split evenly. It is at least
		// 1, so the division in onTouchEvent can't be by zero.
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			return getChildAt(0).getHeight();
		}
		return Math.max(1, getHeight() / Math.max(1, visibleItems));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every touch is taken from the children, so items never receive taps and the wheel always
		// sees the whole drag.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The cast truncates toward zero. Example: with 40px items, moving the finger up 100px
			// gives 2 steps; lastY then moves by 80, and the remaining 20px count toward the next
			// step.
			int steps = (int) ((lastY - event.getY()) / itemHeight());
			if (steps != 0) {
				lastY -= steps * itemHeight();
				setCurrentItem(currentItem + steps);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
			break;
		default:
			break;
		}
		// Returning true for every action keeps the MOVE and UP events of the gesture coming here.
		return true;
	}
}
