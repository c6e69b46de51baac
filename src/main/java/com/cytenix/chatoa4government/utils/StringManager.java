/*
 * Small helpers for the mail screens. They read and check TextView text, turn recipient lists into
 * comma strings and back, and rewrite the local image paths in mail HTML as cid: references.
 */
package com.cytenix.chatoa4government.utils;

import android.text.TextUtils;
import android.widget.TextView;

import com.cytenix.chatoa4government.DrameRoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 邮件界面用到的字符串处理
 */
public class StringManager {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

	public static String getStringByTv(TextView tv) {
		return tv.getText().toString();
	}

	public static String getString(int resId) {
		return DrameRoApplication.applicationContext.getString(resId);
	}

	public static boolean checkEmail(String email) {
		// The text is trimmed first, so spaces around an address do not fail it. Null gives false.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean checkEmail(TextView tv) {
		return checkEmail(getStringByTv(tv));
	}

	public static boolean isEmpty(TextView tv) {
		return TextUtils.isEmpty(getStringByTv(tv).trim());
	}

	/** 数目的显示：0 不显示 */
	public static String getCountStr(int count) {
		return count > 0 ? String.valueOf(count) : "";
	}

	/** 去掉末尾的顿号 */
	public static void removeComma(TextView tv) {
		String s = getStringByTv(tv);
		if (s.endsWith("、")) {
			// Only one trailing 、 is removed per call.
			tv.setText(s.substring(0, s.length() - 1));
		}
	}

	/**
	 * The HTML to send: each image of srcImages (a local path) that html shows becomes a cid:
	 * reference named by its file name, and is added to outImages (the inline parts SendUtils sends).
	 */
	public static String withImage2NoImage(String html, ArrayList<String> srcImages, ArrayList<String> outImages) {
		if (html == null || srcImages == null) {
			return html;
		}
		for (String path : srcImages) {
			if (html.contains(path)) {
				html = html.replace("file://" + path, path).replace(path, "cid:" + new File(path).getName());
				// Each path is added once, however many times it appears.
				if (!outImages.contains(path)) {
					outImages.add(path);
				}
			}
		}
		return html;
	}

	/** 收件人列表 -> "a@x.com,b@y.com" */
	public static String conversionToContactsString(ArrayList<String> contacts) {
		return contacts == null ? "" : TextUtils.join(",", contacts);
	}

	/** conversionToContactsString 的反过程，空串得到空列表 */
	public static ArrayList<String> conversionToContactses(String contacts) {
		ArrayList<String> list = new ArrayList<String>();
		if (contacts != null) {
			for (String c : contacts.split(",")) {
				if (c.trim().length() > 0) {
					list.add(c.trim());
				}
			}
		}
		return list;
	}

	/** 头像圆圈里的字：名字的第一个字（字母大写） */
	public static String getCtv(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		// Only the first char is taken, and toUpperCase leaves a Chinese character as it is.
		return name.substring(0, 1).toUpperCase();
	}
}
