/*
 * Answers two device checks: whether a network is connected, and whether the phone can place
 * calls.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络、电话是否可用
 */
public class NetUtils {

	/** 当前有已连接的网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, so the result is false.
		return info != null && info.isConnected();
	}

	/** 设备有电话功能且SIM卡可用 */
	public static boolean isEnableToTel(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio, as on many tablets. A SIM that
		// is locked or absent also gives false, because only SIM_STATE_READY passes.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
