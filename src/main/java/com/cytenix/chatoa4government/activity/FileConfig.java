package com.cytenix.chatoa4government.activity;

import java.io.Serializable;

/**
 * 文件选择界面（FileSelectorActivity）的设置，放在 extra "fileConfig" 里。
 */
public class FileConfig implements Serializable {
	/** 界面样式的编号 */
	public int theme;
	/** 打开时显示的目录 */
	public String startPath;
	/** 最上层目录：不能再往上走 */
	public String rootPath;
	/** 是否列出隐藏文件（名字以 . 开头的） */
	public boolean showHiddenFiles;
}
