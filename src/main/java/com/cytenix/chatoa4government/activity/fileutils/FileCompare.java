/*
 * Orders file-list entry maps alphabetically by their "name" value, ignoring case, so FileUtils
 * can sort its listing; each map needs a String under "name".
 */
package com.cytenix.chatoa4government.activity.fileutils;

import java.util.Comparator;
import java.util.HashMap;

public class FileCompare implements Comparator<HashMap<String, Object>> {
	/**
	 * 比较两个文件名，忽略大小写
	 */
	@Override
	public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
		final String str1 = (String) lhs.get("name");
		final String str2 = (String) rhs.get("name");
		return str1.toUpperCase().compareTo(str2.toUpperCase());
	}
}
