// Stand-in for the Umeng push SDK's UmengNotifyClickActivity (push service, not rebuilt): the screen a tapped vendor notification opens hands the intent that opened it to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onMessage(intent);
	}

	public void onMessage(Intent intent) {
	}
}
