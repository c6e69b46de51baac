/*
 * One callback delivers the peer's user id, the new call state and an error value.
 */
package com.dramero;

/**
 * 通话状态监听（ChatSDK.addCallStateChangeListener）。
 */
public interface CallStateChangeListener {

	public void onCallStateChanged(String userId, CallState state, CallError error);
}
