/*
 * Keeps at most one non-cancelable progress dialog in a static field. Showing a new dialog
 * dismisses the previous one, and either close method dismisses it and drops the reference.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog of the mail screens.
 */
public class DialogManager {
	private static ProgressDialog dialog;

	public static void showProgressDialog(Activity activity, String message) {
		// Dismissing first keeps two dialogs from stacking when shows come back to back.
		closeDialog();
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.show();
	}

	public static void closeProgressDialog() {
		closeDialog();
	}

	public static void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when the dialog is not showing, so the static field no longer holds the old
		// dialog.
		dialog = null;
	}
}
