/*
 * Holder pairing an upload's return code with its info text.
 */
package com.cytenix.chatoa4government.utils;

/*封装上传状态信息*/
public class UploadState {
	public int retCode;
	public String retInfo;
}
