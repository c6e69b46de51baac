// Stand-in for the Umeng common SDK's UMConfigure (push service, not rebuilt): accepts the calls and does nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static void setLogEnabled(boolean enabled) {
	}

	/**
	 * Does nothing here, unlike Umeng's init, which starts its SDK.
	 */
	public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
	}
}
