/*
 * Static settings shared by every file-selector screen: FileSelectorActivity overwrites them each
 * time it opens and fileutils.FileUtils reads them while listing, so the values of the last opened
 * screen apply.
 */
package com.cytenix.chatoa4government.activity;

import com.cytenix.chatoa4government.activity.fileutils.FileType;

/**
 * 文件选择界面当前的设置，FileSelectorActivity 打开时填好，fileutils.FileUtils 列目录时读取。
 */
public class FileSelector {
	/** 最上层目录：列到它时没有“返回上一级” */
	public static String rootPath = "/";
	public static FileTheme.BaseTheme theme = new FileTheme.White();
	public static FileConfig fileConfig = new FileConfig();
	/** 能选的是 FileType.FILE、FileType.FOLDER 还是 FileType.All */
	public static int selectType = FileType.FILE;
	/** -1 不过滤，否则是只看（positiveFilter）或不看的文件类型 FileType.AUDIO/VIDEO/IMAGE/TEX/OTHER */
	public static int filterModel = -1;
	public static boolean positiveFilter = true;
}
