/*
 * Upload state for a large file: path, name, guid, hashcode and block progress.
 */
package com.dramero.bean;

public class UploadBigFile {

	public String filepath;
	public String filename;
	public String guid;
	public String hashcode;
	public int blockpos;
	public int blockcount;

}
