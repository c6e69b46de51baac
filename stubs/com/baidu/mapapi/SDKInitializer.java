// Stand-in for the Baidu Map SDK's SDKInitializer: nothing to set up (there is no map engine and no key service here); the names of the broadcasts the SDK sends on a key or network error.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "permission check error";
	public static final String SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR = "network error";

	public static void initialize(Context context) {
	}
}
