/*
 * Detects the vendor system by reading system properties through reflection, and opens server
 * pages in WebViewActivity. getSystem checks in a fixed order: the SYS_EMUI properties, then the
 * SYS_MIUI ones, then the display id for SYS_FLYME. It returns the first that matches, so a phone
 * showing marks of two systems is reported as the earlier one.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cytenix.webview.WebViewActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells which vendor system (ROM) the phone runs, for choosing its push channel.
 */
public class SystemUtils {

	public static final String SYS_EMUI = "sys_emui";
	public static final String SYS_MIUI = "sys_miui";
	public static final String SYS_FLYME = "sys_flyme";
	public static final String SYS_OTHER = "sys_other";

	private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
	private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_DISPLAY_ID = "ro.build.display.id";

	/**
	 * Huawei and Xiaomi systems are known by their own system properties, Meizu's Flyme by its
	 * build display id; anything else is "sys_other".
	 */
	public static String getSystem() throws Exception {
		// TextUtils.isEmpty covers both null and an empty value, so a property that is not set
		// counts as absent.
		if (!TextUtils.isEmpty(getProperty(KEY_EMUI_VERSION))
				|| !TextUtils.isEmpty(getProperty(KEY_EMUI_API_LEVEL))) {
			return SYS_EMUI;
		}
		if (!TextUtils.isEmpty(getProperty(KEY_MIUI_VERSION_CODE))
				|| !TextUtils.isEmpty(getProperty(KEY_MIUI_VERSION_NAME))) {
			return SYS_MIUI;
		}
		String displayId = getProperty(KEY_DISPLAY_ID);
		// "flyme" is matched case-insensitively in either the display id property or
		// Build.DISPLAY.
		if ((displayId != null && displayId.toLowerCase().contains("flyme"))
				|| (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"))) {
			return SYS_FLYME;
		}
		return SYS_OTHER;
	}

	/** Opens a server page in WebViewActivity under the given title. */
	public static void toActivity(Context context, String title, String url) {
		toActivity(context, title, url, null);
	}

	/** The same, with params that the page gets as cookies besides the identity ones. */
	public static void toActivity(Context context, String title, String url, Map<String, String> params) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		// An Intent extra here needs a Serializable value, and Map is only an interface, so the
		// params are copied into a HashMap. Null params leave the extra out.
		if (params != null)
			intent.putExtra("params", new HashMap<String, String>(params));
		context.startActivity(intent);
	}

	private static String getProperty(String key) throws Exception {
		// SystemProperties is a hidden class, so it is reached by reflection. If the class or its
		// get method cannot be found, the exception goes up through getSystem to the caller.
		Class<?> systemProperties = Class.forName("android.os.SystemProperties");
		Method get = systemProperties.getMethod("get", String.class);
		return (String) get.invoke(null, key);
	}
}
