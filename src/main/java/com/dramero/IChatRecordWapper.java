package com.dramero;

import java.util.List;

/**
 * 存放聊天记录的接口
 *
 */
public interface IChatRecordWapper {

	/**
	 * 根据username得到两人的聊天记录
	 *
	 */
	public List<Message> getRecordsByTime(String username, String fromTime, int startRow, int length);

	/**
	 * 根据groupID和开始行数，获得若干条群聊天记录
	 * 
	 */
	public List<Message> getGroupRecordsByTime(String groupID, String fromTime, int startRow, int length);

	/**
	 * 根据对方的username插入一条聊天记录
	 * 
	 */
	public boolean insertRecordByUserName(String username, Message msg);

	/**
	 * 根据对方的username插入多条聊天记录
	 * 
	 */
	public boolean insertRecordsByUserName(String username, List<Message> message_list);

	/**
	 * 根据groupName插入一条聊天记录
	 * 
	 */
	public boolean insertGroupRecordByUserName(String groupName, Message msg);

	/**
	 * 插入多条群聊天记录
	 * 
	 */
	public boolean insertGroupRecordsByUserName(String username, List<Message> message_list);
	
	/**
	 * 根据对方的username删除聊天记录
	 * 
	 */
	public boolean deleteRecordsByUserName(String username);
	
	/**
	 * 根据对方的username和时间删除聊天记录
	 * 
	 */
	public boolean deleteRecordsByTime(String username, String fromTime);
	
	/**
	 * 根据groupID和时间删除群聊天记录
	 * 
	 */
	public boolean deleteGroupRecordsByTime(String groupID, String fromTime);
	
	/**
	 * 根据groupID删除群聊天记录
	 * 
	 */
	public boolean deleteRecordsByGroupName(String groupID);
}
