/*
 * Wraps text in a Spannable so callers can treat it like styled text.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * 表情文字转图片。本应用没有表情集（输入框里也没有表情面板），所以文字原样成为 Spannable。
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Null text gives an empty Spannable.
		return Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
	}
}
