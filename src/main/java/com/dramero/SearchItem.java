/*
 * Holds one search hit: its kind (fixed at construction but public), the matched text, and a user
 * id, name, avatar URL and description.
 */
package com.dramero;

/**
 * 搜索结果的一项：联系人、群、聊天记录或工作圈。
 */
public class SearchItem {
	public SearchType type;
	/** 搜索的内容 */
	public String content;

	private String userId;
	private String userName;
	private String headUrl;
	private String desc;

	public SearchItem(SearchType type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
