/*
 * Chat contact entity that extends ChatObject, with public profile fields that are mirrored by
 * getters and setters. For three fixed usernames, the unread count is read from and written to
 * PushDBWapper. The no-argument constructor marks the object as ChatType.Chat, but the username
 * constructor does not call setChatType.
 */
package com.dramero;

import com.dramero.db.PushDBWapper;

/**
 * 用户实体类
 *
 */
public class User extends ChatObject {
	
	/** 在线状态 */
	public enum OnlineStatus {
		ONLINE, 
		BUSY,
		OFFLINE
	}

	/** 用户名(用户的id) */
	public String  username;
	/** 姓名 */
	public String nick = "";
	/** 国家id */
	public String countryId = "";
	/** 省级id */
	public String provinceId = "";
	/** 城市id */
	public String cityId = "";
	/** 组织架构编号 */
	public String departId;
	/** 签名 */
	public String sign = "";
	public String cId;

	/** 性别 1男 2女*/
	public String sex;
	/** 在线状态 */
	public OnlineStatus onlineStatus = OnlineStatus.OFFLINE;
	public String header;
	/** 头像*/
	public String avatar;
	public String bgUrl;
	public String skin;
	public String diskUrl;
	public String emailUrl;
	/** 组织架构状态 1正常 0离职*/
	public String isValid;
	/** 录音存储地址*/
	public String public_emailUrl;
       /**
        * 0表示当前用户为群的普通成员
        * 1表示当前用户为群的管理员
        * 2表示当前用户为群的主创
       **/
	public String groupRole;
	/**群成员加入群的时间**/
	public String groupCreateTime;
	//未读消息数(聊天使用)
	private int unreadMsgCount;
	/**
	 * A plain sort value with no range check; it defaults to 0.
	 */
	public int orderNO;



	public User() {
		super();
		setChatType(ChatType.Chat);
	}

	/**
	 * This constructor skips setChatType, so the chat type is whatever ChatObject leaves it as.
	 * nick and the three location ids start as "", and the other profile strings start as null.
	 */
	public User(String username) {
		this.username = username;
	}

	/**
	 * username is also a public field, so assigning it directly has the same effect as calling
	 * setUsername.
	 */
	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void setNick(String nick) {
		this.nick = nick;
	}

	@Override
	public String getNick() {
		return nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * 获取未读消息数
	 * 不为"item_newsituation_circle"、
	 * "item_new_friends"、
	 * "item_my_friends"
	 * 这三个id时，返回为0
	 *
	 * @return
	 */
	public int getUnreadMsgCount() {
		int num = 0;
		// username must be non-null here, or equals throws. The count is read from PushDBWapper by
		// username rather than from the unreadMsgCount field, so a value set earlier reads back
		// only through the database write in setUnreadMsgCount.
		if(username.equals("item_newsituation_circle")||username.equals("item_new_friends")||username.equals("item_my_friends")) {
			num =  PushDBWapper.getInstance().getUnreadCountByUserId(username);
		}
		return num;

	}

	/**
	 * 设置未读消息数
	 * 仅对"item_newsituation_circle"、
	 * "item_new_friends"、
	 * "item_my_friends"
	 * 这三个id生效
	 */
	public void setUnreadMsgCount(int unreadMsgCount) {
		// For any other username the call does nothing and does not even update the field. For the
		// three ids, the field and the database row are updated together. username must be
		// non-null.
		if(username.equals("item_newsituation_circle")||username.equals("item_new_friends")||username.equals("item_my_friends")) {
			this.unreadMsgCount = unreadMsgCount;
			PushDBWapper.getInstance().updateUnReadCountByUserId(username, unreadMsgCount);
		}
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSex() {
		return sex;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityId() {
		return cityId;
	}
	
	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public String getDepartId() {
		return departId;
	}
	
	public void setCId(String cId) {
		this.cId = cId;
	}

	public String getCId() {
		return cId;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getSkin() {
		return skin;
	}

	public void setSkin(String skin) {
		this.skin = skin;
	}

	public String getDiskUrl() {
		return diskUrl;
	}

	public void setDiskUrl(String diskUrl) {
		this.diskUrl = diskUrl;
	}

	public String getEmailUrl() {
		return emailUrl;
	}

	public void setEmailUrl(String emailUrl) {
		this.emailUrl = emailUrl;
	}

	public String getIsValid() {
		return isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}

	/**
	 * The value is returned as stored; nothing here checks it against the three role values.
	 */
	public String getGroupRole() {
		return groupRole;
	}

	public void setGroupRole(String groupRole) {
		this.groupRole = groupRole;
	}

	public String getGroupCreateTime() {
		return groupCreateTime;
	}

	public void setGroupCreateTime(String groupCreateTime) {
		this.groupCreateTime = groupCreateTime;
	}

	public int getOrderNO() {
		return orderNO;
	}

	public void setOrderNO(int orderNO) {
		this.orderNO = orderNO;
	}

}
