/*
 * Hides or toggles the soft keyboard of a given activity through InputMethodManager.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘
 */
public class InputUtills {

	public static void hide(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Hiding needs the window token of the focused view; with nothing focused, the call is
		// skipped and the keyboard is left as it is.
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Flips the keyboard: shown becomes hidden, and hidden becomes shown.
	 */
	public static void showOrHideInput(Activity activity) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
	}
}
