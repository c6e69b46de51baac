/*
 * Callback contract reporting either an error code and message, or success.
 */
package com.dramero;

public interface DrameRoCallBack {
	void onError(int code, String error);
	void onSuccess();
}
