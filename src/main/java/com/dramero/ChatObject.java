/*
 * A mutable holder for a chat partner's username, nick, phone number and chat type. tel is a
 * public field; the others go through setters and getters.
 */
package com.dramero;

/**
 * 聊天对象（用户、群）的基类。
 */
public class ChatObject {

	/** 电话 */
	public String tel;

	private ChatType chatType;

	private String username;

	private String nick;

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
