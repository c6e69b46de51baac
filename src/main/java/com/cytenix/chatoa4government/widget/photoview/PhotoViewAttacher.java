/*
 * The touch listener records the position of every event without consuming it. The click listener,
 * installed only while a tap listener is set, reports the last recorded position, which is where
 * the finger was lifted.
 */
package com.cytenix.chatoa4government.widget.photoview;

import android.view.MotionEvent;
import android.view.View;

/**
 * 把 PhotoView 上的单击（按下后没有移动、没有长按就抬起）交给 OnViewTapListener，坐标是在视图中的位置。
 * 长按仍由视图自己的 OnLongClickListener 处理。
 */
public class PhotoViewAttacher implements View.OnClickListener, View.OnTouchListener {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final View view;
	private OnViewTapListener viewTapListener;
	private float lastX, lastY;

	PhotoViewAttacher(View view) {
		this.view = view;
		view.setOnTouchListener(this);
	}

	void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
		view.setOnClickListener(listener == null ? null : this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		lastX = event.getX();
		lastY = event.getY();
		// Returning false leaves click and long-click handling to the view itself.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (viewTapListener != null) {
			viewTapListener.onViewTap(v, lastX, lastY);
		}
	}
}
