// Stand-in for the Umeng push SDK's PushAgent (push service, not rebuilt): one agent per process, doing nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance = null;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}
}
