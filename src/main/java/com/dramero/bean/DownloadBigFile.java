/*
 * Download state for a large file: target path, source URL, block progress and size.
 */
package com.dramero.bean;

public class DownloadBigFile {

	public String filepath;
	public String filename;
	public String url;
	public int blockpos;
	public int blockcount;
	public long fileSize;
	
}
