/*
 * Parses text into a Date with a pattern given on each call.
 */
package com.cytenix.chatoa4government.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Reads text with the given pattern, e.g. "yyyy-MM-dd HH:mm"; null when the text does not fit it.
	 */
	public static Date StringToDate(String text, String pattern) {
		try {
			// A fresh SimpleDateFormat is made on each call, so no instance is shared between
			// threads. It uses the default locale.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
