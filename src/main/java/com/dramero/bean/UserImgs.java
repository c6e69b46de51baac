/*
 * Holds one picture address in a public field that the accessors also read and write.
 */
package com.dramero.bean;

/**
 * 工作圈的一张图片的地址。
 */
public class UserImgs {
	public String urls;

	public String getUrls() {
		return urls;
	}

	public void setUrls(String urls) {
		this.urls = urls;
	}
}
