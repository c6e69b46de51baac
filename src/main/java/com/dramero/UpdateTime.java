/*
 * Holds one user's last-sync marks as strings, one per data category. The getters return an empty
 * string for any mark that has not been set.
 */
package com.dramero;

public class UpdateTime {
	/**
	 * userId is the one field whose getter returns null when it is unset.
	 */
	private String userId;
	/**
	 * The time fields are stored exactly as given, with no parsing or format check, and stay null
	 * until their setter is called.
	 */
	private String departLastTime;
	private String userLastTime;
	private String groupLastTime;
	private String userMessageLastTime;
	private String groupMessageLastTime;
	private String myDeviceMessageLastTime;
	private String friendLastTime;
	private String blackLastTime;
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	public void setDepartLastTime(String departLastTime) {
		this.departLastTime = departLastTime;
	}
	public String getDepartLastTime() {
		// null becomes "", and any other value, including an empty string, is returned unchanged.
		// Every other time getter follows the same rule.
		String getTime = "";
		if (departLastTime == null) {
			getTime = "";
		} else {
			getTime = departLastTime;
		}
		return getTime;
	}
	public void setUserLastTime(String userLastTime) {
		this.userLastTime = userLastTime;
	}
	public String getUserLastTime() {
		// An explicit setUserLastTime(null) reads back as "", the same as never setting it, so the
		// two cases cannot be told apart.
		String returnTime = "";
		if (userLastTime == null) {
			returnTime = "";
		} else {
			returnTime = userLastTime;
		}
		return returnTime;
	}
	public void setGroupLastTime(String groupLastTime) {
		this.groupLastTime = groupLastTime;
	}
	public String getGroupLastTime() {
		String returnTime = "";
		if (groupLastTime == null) {
			returnTime = "";
		} else {
			returnTime = groupLastTime;
		}
		return returnTime;
	}
	public void setUserMessageLastTime(String userMessageLastTime) {
		this.userMessageLastTime = userMessageLastTime;
	}
	public String getUserMessageLastTime() {
		String returnTime = "";
		if (userMessageLastTime == null) {
			returnTime = "";
		} else {
			returnTime = userMessageLastTime;
		}
		return returnTime;
	}
	public void setGroupMessageLastTime(String groupMessageLastTime) {
		this.groupMessageLastTime = groupMessageLastTime;
	}
	public String getGroupMessageLastTime() {
		String returnTime = "";
		if (groupMessageLastTime == null) {
			returnTime = "";
		} else {
			returnTime = groupMessageLastTime;
		}
		return returnTime;
	}
	public void setMyDeviceMessageLastTime(String myDeviceMessageLastTime) {
		this.myDeviceMessageLastTime = myDeviceMessageLastTime;
	}
	public String getMyDeviceMessageLastTime() {
		String returnTime = "";
		if (myDeviceMessageLastTime == null) {
			returnTime = "";
		} else {
			returnTime = myDeviceMessageLastTime;
		}
		return returnTime;
	}
	public void setFriendLastTime(String friendLastTime) {
		this.friendLastTime = friendLastTime;
	}
	public String getFriendLastTime() {
		String returnTime = "";
		if (friendLastTime == null) {
			returnTime = "";
		} else {
			returnTime = friendLastTime;
		}
		return returnTime;
	}
	public void setBlackLastTime(String blackLastTime) {
		this.blackLastTime = blackLastTime;
	}
	public String getBlackLastTime() {
		String returnTime = "";
		if (blackLastTime == null) {
			returnTime = "";
		} else {
			returnTime = blackLastTime;
		}
		return returnTime;
	}
	
	
}
