/*
 * Static, stateless helpers for text: turning collections into arrays, reading streams and strings
 * as UTF-8, URL encoding that keeps spaces as %20, formatting epoch-millisecond times, mapping
 * full-width characters to ASCII, splitting text into lines and checking strings, plus a MIME type
 * lookup through the media retriever.
 */
package com.cytenix.chatoa4government.utils;

import android.media.MediaMetadataRetriever;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class StringUtils {

	private static final String LOG_TAG = "StringUtils";
	/**
	 * 空格
	 */
	public static final char SPACECHAR = ' ';
	/**
	 * 换行
	 */
	public static final char NCHAR = '\n';
	/**
	 * 回车
	 */
	public static final char RCHAR = '\r';

	public static String[] toStringArray(Collection<String> collection) {
		if (collection == null) {
			return null;
		}
		return collection.toArray(new String[collection.size()]);
	}

	public static String[] toStringArray(Enumeration<String> enumeration) {
		if (enumeration == null) {
			return null;
		}
		List<String> list = Collections.list(enumeration);
		return list.toArray(new String[list.size()]);
	}

	public static String decodeUTF8String(InputStream is) {
		try {
			if (is == null) {
				return "";
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int r = 0;
			// Reading stops as soon as read returns 0 or -1, so the whole stream is buffered
			// before decoding.
			while ((r = is.read(buf, 0, buf.length)) > 0) {
				baos.write(buf, 0, r);
			}
			return new String(baos.toByteArray(), "utf-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return null;
		}
	}

	public static byte[] getUTF8Bytes(String str) {
		try {
			return str.getBytes("utf-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return null;
		}
	}

	public static String urlEncode(String str) {
		try {
			String s = URLEncoder.encode(str, "utf-8");
			// URLEncoder turns spaces into '+', so "a b" becomes "a+b" and then "a%20b"; a literal
			// '+' in the input was already encoded as %2B and is not touched.
			if(s.indexOf("+")>-1) s = s.replace("+", "%20");
			return s;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			return "";
		}
	}

	public static String urlDeocde(String str) {
		try {
			// Mirrors urlEncode: %20 becomes '+', which URLDecoder then turns back into a space; a
			// null input throws inside the try and gives "".
			if(str.indexOf("%20")>-1) str = str.replace("%20", "+");
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			return "";
		}
	}

	public static String timeString(long time) {
		return DateFormat.format("yyyy-MM-dd kk:mm", time).toString();
	}
	
	public static String onlytimeString(long time) {
		return DateFormat.format("kk:mm", time).toString();
	}
	
	public static String dateString(long time) {
		return DateFormat.format("yyyy-MM-dd", time).toString();
	}

	public static String ToDBC(String input) {
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space becomes an ASCII space, and U+FF01 to U+FF5E shift down by
			// 65248 onto ASCII 0x21 to 0x7E, e.g. full-width 'Ａ' (U+FF21) becomes 'A' (0x41).
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				c[i] = (char) (c[i] - 65248);

			}
		}
		String returnString = new String(c);

		return returnString;
	}

	/**
	 * Each line keeps its own terminator, and "\r\n" counts as one: "a\r\nb\nc" gives ["a\r\n",
	 * "b\n", "c"], and an empty array gives an empty list.
	 */
	public static ArrayList<String> splitToLines(char[] chars) {
		ArrayList<String> result = new ArrayList<String>();
		int len = chars.length;
		StringBuffer sBuffer = new StringBuffer();

		for (int i = 0; i < len; i++) {
			char ch = chars[i];
			sBuffer.append(ch);
			if (ch == StringUtils.RCHAR) {
				// A lone '\r' also ends a line; when '\n' follows, it is added and i is advanced
				// so it does not start a new line.
				if (i + 1 < len && chars[i + 1] == StringUtils.NCHAR) {
					sBuffer.append(chars[i + 1]);
					i++;
				}
				result.add(sBuffer.toString());
				sBuffer.delete(0, sBuffer.length());
			} else if (ch == StringUtils.NCHAR) {
				result.add(sBuffer.toString());
				sBuffer.delete(0, sBuffer.length());
			} else if (i == len - 1) {
				result.add(sBuffer.toString());
			}
		}
		return result;
	}

	public static boolean isEmpty(String text) {
		if (text == null || text.length() == 0)
			return true;
		// The literal text "null", as made by concatenating a null, also counts as empty.
		if (text.equals("null"))
			return true;
		return false;
	}

	public static boolean isNumeric(String str) {
		try {
			// Anything Double.parseDouble accepts passes, such as "1e3" or "NaN"; null input
			// throws and gives false.
			double d = Double.parseDouble(str);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static String getMimeType(String url) {
		String mimeType = "*/*";
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (url != null) {
			try {
				mmr.setDataSource(url);
				mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			} catch (RuntimeException ex) {
			}
		}
		return mimeType;
	}
	
	public static String byteASCIIstr(byte[] input) {
		String str = "";
		for (int j = 0; j < input.length; j++) {
			// Each byte is cast straight to char, so only bytes 0 to 127 keep their ASCII meaning;
			// negative bytes sign-extend to U+FF80 to U+FFFF.
			str += (char) (input[j]);
		}
		return str;
	}
}
