/*
 * Landing screen for a clicked push notification from the Umeng SDK: it shows a fixed layout, and
 * when the SDK hands the message to onMessage, it logs the "body" extra under the class name.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.umeng.message.UmengNotifyClickActivity;
import com.cytenix.chatoa4government.R;

public class PushProcessActivity extends UmengNotifyClickActivity {
	private static String TAG = PushProcessActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_pushprocess);
	}

	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		String body = intent.getStringExtra("body");
		Log.i(TAG, body);
	}
}
