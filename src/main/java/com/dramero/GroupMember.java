/*
 * A plain holder for a member's user id, nickname and room, set through setters.
 */
package com.dramero;

public class GroupMember {
	String userId;
	String nickName;
	String room;
	
	/**
	 * The account value is stored as userId.
	 */
	public void setAccount(String account) {
		this.userId = account;
	}
	
	public void setRoom(String room) {
		this.room = room;
	}
	
	public void setNickname(String nickname) {
		this.nickName = nickname;
	}
	
}
