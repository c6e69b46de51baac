/*
 * Holds one calendar note as read from the server. id, calendarId, userId and content are public
 * and set directly; createTime and attachments go through accessors.
 */
package com.cytenix.chatoa4government.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 日程备注（restapi/calendar/listByCalendarId 的一行）
 */
public class CalendarRecordListItem {
	public String id;
	public String calendarId;
	public String userId;
	public String content;
	private long createTime;
	/** 附件，每项 "路径|文件名|大小" */
	private List<String> attachments = new ArrayList<String>();

	public String getUserId() {
		return userId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}
}
