// Stand-in for Huawei HMS push's PushReceiver (push service, not rebuilt): the callbacks an app overrides; the token broadcast of the HMSAgent stand-in reaches onToken.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public abstract class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
	public static final String EXTRA_TOKEN = "device_token";

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only registration is handled here, so onPushMsg, onEvent and onPushState never run,
		// though HMS dispatches messages and events to them.
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			byte[] token = intent.getByteArrayExtra(EXTRA_TOKEN);
			Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			onToken(context, token == null ? "" : new String(token, StandardCharsets.UTF_8), extras);
		}
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onToken(Context context, String token, Bundle bundle) {
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public void onPushState(Context context, boolean pushState) {
	}
}
