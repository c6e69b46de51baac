/*
 * Writes string settings to the app-private preferences file "mail".
 */
package com.cytenix.chatoa4government.activity.mail;

import android.content.Context;

/**
 * 邮箱的设置（"addresser"：当前的邮箱账户）
 */
public class PreferenceManager {
	private static final String NAME = "mail";

	public static void setString(Context context, String key, String value) {
		// apply writes to disk in the background, so the call returns without waiting.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
