/*
 * Five callbacks report a connect, a disconnect with an error ordinal, a full disk, a deleted
 * account and a login elsewhere.
 */
package com.dramero;

/**
 * 与聊天服务器的连接状态监听（ChatSDK.addConnectionListener）。
 */
public interface ConnectionListener {

	public void onConnected();

	/** @param error a ChatSDKError ordinal */
	public void onDisconnected(int error);

	public void onDiskFull();

	public void onAccountDeleted();

	/** 账号在其它设备登录 */
	public void onOtherDeviceLogin();
}
