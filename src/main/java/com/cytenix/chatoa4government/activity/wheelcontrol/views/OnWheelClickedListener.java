package com.cytenix.chatoa4government.activity.wheelcontrol.views;

/**
 * Interface for listening wheel item click
 */
public interface OnWheelClickedListener {
	
	/**
	 * Callback method to be invoked when item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
