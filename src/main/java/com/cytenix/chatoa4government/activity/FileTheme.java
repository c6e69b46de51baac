/*
 * Holds the drawable ids the file list uses for the up entry, folders and each kind of file;
 * BaseTheme's fields stay 0 unless a subclass such as White assigns them.
 */
package com.cytenix.chatoa4government.activity;

import com.cytenix.chatoa4government.R;

/**
 * 文件列表的图标（drawable id）：返回上一级、文件夹，以及各类文件。
 */
public class FileTheme {

	public static class BaseTheme {
		public int upfolder;
		public int folder;
		public int audioIcon;
		public int videoIcon;
		public int imageIcon;
		public int txtIcon;
		public int otherIcon;
	}

	/** 浅色背景用的一套图标 */
	public static class White extends BaseTheme {
		public White() {
			upfolder = R.drawable.file_upfolder;
			folder = R.drawable.file_folder;
			audioIcon = R.drawable.file_audio;
			videoIcon = R.drawable.file_video;
			imageIcon = R.drawable.file_image;
			txtIcon = R.drawable.file_txt;
			otherIcon = R.drawable.file_other;
		}
	}
}
