// Stand-in for Huawei's HMS Agent (push service, not rebuilt): accepts init and does nothing.
package com.huawei.android.hms.agent;

import android.app.Application;

public class HMSAgent {

	public static void init(Application application) {
	}
}
