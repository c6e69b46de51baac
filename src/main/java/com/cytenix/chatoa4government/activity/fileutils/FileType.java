/*
 * Holds the integer codes that FileUtils stores in entry maps: selection states under "select",
 * entry kinds under "type", and the media kinds that getFileType returns to pick an icon.
 */
package com.cytenix.chatoa4government.activity.fileutils;

/**
 * 文件的类型类，存储文件可选的默认的几种属性
 */
public class FileType {

	/* 代表是否被选择 */
	public final static int selected = 10086;
	public final static int unselect = 10010;
	public final static int forbid = 10000;

	/* 代表文件能被选择 */
	public final static int All = 100;
	public final static int FOLDER = 10;
	public final static int FILE = 20;

	public final static int UPTO = 30;

	/* 文件类型 */
	public final static int AUDIO = 1;
	public static final int VIDEO = 2;
	public static final int IMAGE = 3;
	public static final int TEX = 4;
	public static final int OTHER = 5;

}
