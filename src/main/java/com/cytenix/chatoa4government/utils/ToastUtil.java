/*
 * Shows a toast centred on screen using the application instance as context, so callers need no
 * Context; msg + "" turns any object into text, with null shown as "null".
 */
package com.cytenix.chatoa4government.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.cytenix.chatoa4government.DrameRoApplication;

/**
 * Toast统一管理类
 *
 */
public class ToastUtil {

	public static void show(Object msg) {
		Toast toast = Toast.makeText(DrameRoApplication.getInstance(), msg + "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void longShow(Object msg) {
		Toast toast = Toast.makeText(DrameRoApplication.getInstance(), msg + "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
