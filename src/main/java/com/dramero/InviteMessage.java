/*
 * A mutable record of one friend or group invitation: who sent it, for which group, the stated
 * reason, a time value and its status, plus two string ids set from outside.
 */
package com.dramero;

/**
 * 好友请求、群邀请的消息（new_friends_msgs 表的一行）。
 */
public class InviteMessage {

	/** The ordinal is stored in new_friends_msgs.status. */
	public enum InviteMesageStatus {
		/** 被邀请 */
		BEINVITEED,
		/** 被拒绝 */
		BEREFUSED,
		/** 对方同意 */
		BEAGREED,
		/** 被申请 */
		BEAPPLYED,
		/** 我同意了 */
		AGREED,
		/** 我拒绝了 */
		REFUSED,
		/** 可以添加 */
		ADDENABLED
	}

	/**
	 * A numeric id, kept separately from the string id held in strId.
	 */
	private int id;
	private String from;
	private String groupId;
	private String groupName;
	private String reason;
	private long time;
	/**
	 * Stored by ordinal, so a new status belongs at the end of the enum to keep existing rows
	 * meaning the same.
	 */
	private InviteMesageStatus status;
	private String strId;
	private String chatId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public InviteMesageStatus getStatus() {
		return status;
	}

	public void setStatus(InviteMesageStatus status) {
		this.status = status;
	}

	public void setStrId(String strId) {
		this.strId = strId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
}
