/*
 * A mutable record of one new work-circle activity on a talk: its ids, reply target, type, comment
 * text, the talk's author and text, times, and the talk's images, which getUiString flattens into
 * one string.
 */
package com.dramero.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作圈的新动态：对某条说说（talk）的评论或点赞，附说说的图片。
 */
public class NewSituation {
	private String id;
	private String newSituationId;
	private String talkId;
	private String replyTo;
	private String type;
	private String comments;
	private String talkUserId;
	private String talkUserName;
	private String talk;
	private String time;
	private String updateTime;
	/** 被回复人的名字 */
	private String replyName;
	/**
	 * Starts empty and has no setter; getUi returns this list itself, so callers add images
	 * through it.
	 */
	private List<UserImgs> ui = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNewSituationId() {
		return newSituationId;
	}

	public void setNewSituationId(String newSituationId) {
		this.newSituationId = newSituationId;
	}

	public String getTalkId() {
		return talkId;
	}

	public void setTalkId(String talkId) {
		this.talkId = talkId;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getTalkUserId() {
		return talkUserId;
	}

	public void setTalkUserId(String talkUserId) {
		this.talkUserId = talkUserId;
	}

	public String getTalkUserName() {
		return talkUserName;
	}

	public void setTalkUserName(String talkUserName) {
		this.talkUserName = talkUserName;
	}

	public String getTalk() {
		return talk;
	}

	public void setTalk(String talk) {
		this.talk = talk;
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

	public String getReplyName() {
		return replyName;
	}

	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}

	public List<UserImgs> getUi() {
		return ui;
	}

	/**
	 * Joins the image URLs with commas, as UserInfo.getUiString does.
	 */
	public String getUiString() {
		// An empty list gives an empty string.
		String uis = "";
		for (int i = 0; i < ui.size(); i++) {
			if (i == 0) {
				// The first URL goes in bare and each later one after a comma, so images whose
				// getUrls return a and b give a,b with no leading or trailing comma.
				uis = ui.get(i).getUrls();
			} else {
				uis += "," + ui.get(i).getUrls();
			}
		}
		return uis;
	}
}
