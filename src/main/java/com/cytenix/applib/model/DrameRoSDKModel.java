/*
 * Declares the storage contract for the login user, credentials, server address, two URLs and four
 * new-message notification flags, leaving where and how they are kept to subclasses. Save methods
 * return a boolean result and getters return the stored value. The notification getters return a
 * primitive boolean, so an implementation must choose a value when nothing has been stored.
 */
package com.cytenix.applib.model;

import com.dramero.User;

public abstract class DrameRoSDKModel {
	public abstract boolean saveUser(User user);
	public abstract User getUser();
	public abstract boolean savePassword(String pwd);
	public abstract boolean saveUserId(String userId);
	public abstract String getUserId();
	public abstract String getPwd();
	public abstract boolean saveAboutUrl(String aboutUrl);
	public abstract String getAboutUrl();
	public abstract boolean saveFunUrl(String funUrl);
	public abstract String getFunUrl();

    // setting about
     /**
     * 设置新消息通知提示方式--通知栏和震动,声音，扬声器
     * @param paramBoolean
     */
    public abstract void setSettingMsgNotification(boolean paramBoolean);
    /**
     * 获取新消息通知，默认是打开
     * @return
     */
    public abstract boolean getSettingMsgNotification();

    /**
     * 设置新消息声音提示
     * @param paramBoolean
     */
    public abstract void setSettingMsgSound(boolean paramBoolean);
    /**
     * 获取新消息声音，默认是打开
     * @return
     */
    public abstract boolean getSettingMsgSound();
    /**
     * 设置新消息震动提示
     * @param paramBoolean
     */
    public abstract void setSettingMsgVibrate(boolean paramBoolean);
    /**
     * 获取新消息震动，默认是打开
     * @return
     */
    public abstract boolean getSettingMsgVibrate();

    /**
     * 设置新消息扬声器
     * @param param
     */
    public abstract void setSettingMsgSpeaker(boolean param);
    /**
     * 获取新消息扬声器(就是手机本身的扬声器，非耳机),默认是打开
     * @return
     */
    public abstract boolean getSettingMsgSpeaker();

	/**
	 * Pairs with getCurrentServerIp; both work on one stored value.
	 */
	public abstract boolean saveCurrentServerIp(String currentServerIp);

	public abstract String getCurrentServerIp();
}
