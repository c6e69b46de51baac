package com.dramero;

import java.util.List;

public interface ContactListener {

	/**
	 * 好友请求被同意
	 * 
	 * @param username
	 *            好友请求被允许的用户
	 */
	public void onContactAgreed(String username);

	/**
	 * 好友被删除
	 * 
	 * @param username
	 *            被删除的好友的名称
	 */
	public void onContactDeleted(List<String> username);

	/**
	 * 收到好友邀请
	 * 
	 * @param username
	 *            发出好友邀请的用户
	 * @param reason
	 *            好友邀请信息
	 */
	public void onContactInvited(String username, String reason);

	/**
	 * 好友请求被拒绝
	 * 
	 * @param username
	 *            好友请求被拒绝的用户
	 */
	public void onContactRefused(String username);

	/**
	 * 收到好友邀请回复
	 * 
	 * @param username
	 *            收到好友请求的用户
	 */
	public void onContactAdded(List<String> username);

	/**
	 * Called when the contact list needs to be reloaded as a whole.
	 */
	public void onContactFresh();
}
