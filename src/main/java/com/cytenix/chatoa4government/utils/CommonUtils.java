/*
 * Tells whether the device has a connected network.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

	/**
	 * True when the phone has a connected network (any type).
	 */
	public static boolean isNetWorkConnected(Context context) {
		// A null context, or no ConnectivityManager, gives false rather than an exception.
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which also gives false.
		return info != null && info.isConnected();
	}
}
