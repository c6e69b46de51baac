/*
 * Plain data holder for one notice: an id, a title, a picture address and the content. Other code
 * fills it through the setters and reads it back through the getters.
 */
package com.dramero.bean;

/**
 * 公告。
 */
public class Notice {
	private String id;
	private String title;
	private String picUrl;
	private String content;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
