/*
 * Decides whether a file extension belongs to the file category currently held in the shared
 * static FileSelector.filterModel.
 */
package com.cytenix.chatoa4government.activity.fileutils;

import com.cytenix.chatoa4government.activity.FileSelector;

/**
 * 按 FileSelector.filterModel 过滤文件：扩展名属于那一类文件时为 true。
 */
public class FileFilter {

	public static boolean doFilter(String extension) {
		if (extension == null) {
			// A file without an extension passes only when the OTHER category is selected.
			return FileSelector.filterModel == FileType.OTHER;
		}
		// The extension gets a leading dot before lookup, so "pdf" is looked up as ".pdf".
		return FileUtils.getFileType("." + extension) == FileSelector.filterModel;
	}
}
