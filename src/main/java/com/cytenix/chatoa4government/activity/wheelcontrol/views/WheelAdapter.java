package com.cytenix.chatoa4government.activity.wheelcontrol.views;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	/**
	 * 得到多少项
	 */
	public int getItemsCount();
	
	/**
	 * 得到某一项的值
	 */
	public String getItem(int index);

    /**
     * 最大长度
     * */
    public int getMaximumLength();
    
}
