/*
 * A plain holder for one comment on a work-circle post: its id, the talk it belongs to, the
 * sender's and addressee's ids and names, the text in context, and two time strings.
 */
package com.dramero.bean;

/**
 * 工作圈的一条评论：谁（from）回复谁（to），内容 context。
 */
public class Msg {
	private String id;
	private String talkId;
	private String fromId;
	private String fromName;
	private String toId;
	private String toName;
	private String context;
	/**
	 * Times stay as strings, in whatever format they arrive.
	 */
	private String time;
	private String updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTalkId() {
		return talkId;
	}

	public void setTalkId(String talkId) {
		this.talkId = talkId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
