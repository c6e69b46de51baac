// Stand-in for Huawei's HMS Agent (push service, not rebuilt): init hands the app a per-installation push token by the REGISTRATION broadcast to its own PushReceiver, as HMS does; it registers nothing outside the phone.
package com.huawei.android.hms.agent;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HMSAgent {

	public static void init(Application application) {
		// One token per installation, kept as the push service keeps it.
		SharedPreferences prefs = application.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			// A random dashless UUID made on the phone and kept across launches; real HMS tokens
			// come from Huawei's push service.
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).apply();
		}
		Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(application.getPackageName());
		intent.putExtra(PushReceiver.EXTRA_TOKEN, token.getBytes(StandardCharsets.UTF_8));
		intent.putExtra("belongId", "1");
		application.sendBroadcast(intent);
	}
}
