/*
 * Shows a ToastUtil toast from any thread by posting it to the main looper.
 */
package com.cytenix.chatoa4government.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * ToastUtil for any thread: the upload workers of the net disk call it, so the toast is shown from the main thread.
 */
public class ToastUtils {

	public static void show(final String msg) {
		// Because the toast is posted, it appears later, even when this is called on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(msg);
			}
		});
	}
}
