// Stand-in for the Xiaomi push SDK's MiPushClient (push service, not rebuilt): accepts registration and does nothing, as the app declares no MiPush receiver to hand a registration id to.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

	/**
	 * Does nothing, unlike Xiaomi's, which registers with its push service.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
	}
}
