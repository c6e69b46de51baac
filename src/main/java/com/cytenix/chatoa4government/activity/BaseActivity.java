package com.cytenix.chatoa4government.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dramero.AppManager;

/**
 * Base of the app's screens: each screen is kept on AppManager's activity stack while it exists,
 * and the title bar's back button (android:onClick="back") closes it. A content view set before
 * super.onCreate is left as it is.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// AppManager.finishActivity also calls finish(), which must not reach an activity that is
		// destroyed only to be recreated (e.g. on rotation): its new instance shares its token, so
		// that one is only taken off the stack.
		if (isFinishing()) {
			AppManager.getAppManager().finishActivity(this);
		} else {
			AppManager.getAppManager().removeActivity(this);
		}
		super.onDestroy();
	}

	public void back(View view) {
		finish();
	}
}
