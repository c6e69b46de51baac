/*
 * A mutable holder for one group notice. Every field is a String, so the whole object serializes
 * into the extra. Only title and content have getters.
 */
package com.dramero.bean;

import java.io.Serializable;

/**
 * 群公告；passed to GroupNoticeDetailActivity as a Serializable extra.
 */
public class GroupNotice implements Serializable {
	private String groupId;
	private String noticeId;
	private String title;
	private String content;
	private String createAt;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}
}
