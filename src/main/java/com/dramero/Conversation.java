/*
 * Keeps one chat's in-memory message list alongside its stored records in ChatRecordWapper,
 * choosing the one-to-one or the group record calls by type; Chat and Chat2OtherResource share the
 * one-to-one calls. Most mutators change the list first and then mirror the change to the
 * database, ignoring any database exception, so memory and storage can differ afterwards. Counts
 * come either from memory (getMsgCount) or from storage (getMessageCount, getAllMsgCount). The
 * load methods either prepend older records or replace the list outright.
 */
package com.dramero;

import com.dramero.db.ChatRecordWapper;
import com.dramero.db.ConversationDBWapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话类
 */
public class Conversation {

	String userId;
	String name;
	ChatType type;
	/**
	 * New messages are appended and loaded ones are prepended, so getLastMessage treats the final
	 * element as the newest.
	 */
	private List<Message> messageList;
	/**
	 * Set only by the constructor and setUnreadMsgCount; adding or removing messages never changes
	 * it.
	 */
	int unread;

	/**
	 * 会话类的构造函数
	 * 
	 * @param userId
	 * @param name
	 * @param type
	 * @param unread
	 */
	public Conversation(String userId, String name, ChatType type, int unread) {
		this.userId = userId;
		this.name = name;
		this.type = type;
		messageList = new ArrayList<Message>();
		this.unread = unread;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getUserName() {
		return this.name;
	}

	/**
	 * 获取历史消息数
	 * 
	 * @return
	 */
	public int getMsgCount() {
		return messageList.size();
	}

	/**
	 * 保存消息到内存中
	 * 
	 * @param message
	 */
	public void addMessage(Message message) {
		messageList.add(message);
		try {
			if (type == ChatType.Chat)
				ChatRecordWapper.getInstance().insertRecordByUserName(userId, message);
			if (type == ChatType.Chat2OtherResource)
				ChatRecordWapper.getInstance().insertRecordByUserName(userId, message);
			else if (type == ChatType.GroupChat)
				ChatRecordWapper.getInstance().insertGroupRecordByUserName(userId, message);
			// Runs for every type, so a conversation of any other type still gets its summary row
			// updated even though no record is inserted.
			ConversationDBWapper.getInstance().updateConversation(userId, name,
					message);
		} catch (Exception e) {
		}
	}

	public void addMessageAndSend(Message message) {
		messageList.add(message);
		// Sent with a null callback after the message is already in memory, so a send failure does
		// not remove it from the list.
		ChatSDK.Instance().sendMessage(message, null);
		try {
			if (type == ChatType.Chat)
				ChatRecordWapper.getInstance().insertRecordByUserName(userId, message);
			else if (type == ChatType.Chat2OtherResource)
				ChatRecordWapper.getInstance().insertRecordByUserName(userId, message);
			else if (type == ChatType.GroupChat)
				ChatRecordWapper.getInstance().insertGroupRecordByUserName(userId, message);
			ConversationDBWapper.getInstance().updateConversation(userId, name,
					message);
		} catch (Exception e) {
		}
	}

	/**
	 * 获取内存里的所有消息
	 * 
	 * @return
	 */
	public List<Message> getAllMessages() {
		return messageList;
	}

	public long getMessageCount() {
		// Counts stored records rather than the in-memory list; unknown types and database
		// failures both give 0.
		long nCount = 0;
		try {
			if (type == ChatType.Chat)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						false);
			else if (type == ChatType.Chat2OtherResource)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						false);
			else if (type == ChatType.GroupChat)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						true);
		} catch (Exception e) {
		}
		return nCount;
	}

	public Message getMessage(int index) {
		return messageList.get(index);
	}

	public Message getMessage(String msgId) {
		// Linear scan that returns the first match, or null when no message has this id.
		for (Message message : messageList) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public Message getMessageByTime(long time) {
		for (Message message : messageList) {
			// Needs an exact match on the long timestamp; nearby times do not count.
			if (message.getMsgTime() == time) {
				return message;
			}
		}
		return null;
	}

	/**
	 * 删除某条消息
	 * 
	 * @param msgId
	 */
	public void removeMessage(String msgId) {
		for (Message message : messageList) {
			if (message.getMsgId().equals(msgId)) {
				messageList.remove(message);
				// Ending the loop right after the removal keeps the for-each iterator from
				// advancing over a list that has just changed.
				break;
			}
		}
		// Runs even when nothing matched in memory, so a record that exists only in storage is
		// still deleted.
		try {
			if (type == ChatType.Chat)
				ChatRecordWapper.getInstance().deleteRecordsByMessageId(userId,
						msgId);
			else if (type == ChatType.Chat2OtherResource)
				ChatRecordWapper.getInstance().deleteRecordsByMessageId(userId,
						msgId);
			else if (type == ChatType.GroupChat)
				ChatRecordWapper.getInstance().deleteGroupRecordsByMessageId(
						userId, msgId);
		} catch (Exception e) {
		}
	}

	/**
	 * 撤回某条消息
	 * 
	 * @param msgId
	 */
	public void withdrawMessage(String msgId) {
		for (Message message : messageList) {
			if (message.getMsgId().equals(msgId)) {
				// The message stays in the list and is only flagged; its stored record is updated
				// through the withdraw calls below.
				message.isWithdraw = true;
				break;
			}
		}

		try {
			if (type == ChatType.Chat)
				ChatRecordWapper.getInstance().withdrawRecordsByMessageId(
						userId, msgId);
			else if (type == ChatType.Chat2OtherResource)
				ChatRecordWapper.getInstance().withdrawRecordsByMessageId(
						userId, msgId);
			else if (type == ChatType.GroupChat)
				ChatRecordWapper.getInstance()
						.withdrawGroupRecordsByMessageId(userId, msgId);
		} catch (Exception e) {
		}
	}

	public void removeAllMessage() {
		messageList.clear();
		try {
			if (type == ChatType.Chat)
				ChatRecordWapper.getInstance().deleteRecordsByUserName(userId);
			else if (type == ChatType.Chat2OtherResource)
				ChatRecordWapper.getInstance().deleteRecordsByUserName(userId);
			else if (type == ChatType.GroupChat)
				ChatRecordWapper.getInstance().deleteRecordsByGroupName(userId);
		} catch (Exception e) {
		}
	}

	public long getAllMsgCount() {
		// Gives the same result as getMessageCount.
		long nCount = 0;
		try {
			if (type == ChatType.Chat)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						false);
			else if (type == ChatType.Chat2OtherResource)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						false);
			else if (type == ChatType.GroupChat)
				nCount = ChatRecordWapper.getInstance().getRecordsCount(userId,
						true);
		} catch (Exception e) {
		}
		return nCount;
	}

	public int getUnreadMsgCount() {
		return unread;
	}

	public void setUnreadMsgCount(int unreadCount) {
		unread = unreadCount;
	}

	public List<Message> loadMoreMsgFromDB(String msgId, int pagesize) {
		List<Message> msgList = new ArrayList<Message>();
		// Always queries one-to-one records whatever the type; group chats have
		// loadMoreGroupMsgFromDB.
		try {
			// 加载更多了
			msgList = ChatRecordWapper.getInstance().getRecordsByTime(userId,
					msgId, pagesize);
			for (Message message : msgList) {
				// Inserting each record at index 0 reverses the page. Example: a page [a, b, c]
				// loaded over a list [d] gives [c, b, a, d].
				messageList.add(0, message);
			}
		} catch (Exception e) {
		}
		return msgList;
	}

	public List<Message> loadMoreMsgFromDB(String msgId) {
		List<Message> msgList = new ArrayList<Message>();
		try {
			// 加载更多了
			msgList = ChatRecordWapper.getInstance().getRecordsByTime(userId,
					msgId);
		} catch (Exception e) {
		}
		// Replaces the whole list; on a database failure the list becomes empty.
		messageList = msgList;
		return msgList;
	}

	public List<Message> loadMoreGroupMsgFromDB(String msgId, int pagesize) {
		List<Message> msgList = new ArrayList<Message>();
		try {
			// 加载更多了
			msgList = ChatRecordWapper.getInstance().getGroupRecordsByTime(
					userId, msgId, pagesize);
		} catch (Exception e) {
		}
		// Same prepending as the one-to-one version, so the page order is reversed here too.
		for (Message message : msgList) {
			messageList.add(0, message);
		}
		return msgList;
	}

	public List<Message> loadMoreGroupMsgFromDB(String msgId) {
		List<Message> msgList = new ArrayList<Message>();
		try {
			// 加载更多了
			msgList = ChatRecordWapper.getInstance()
					.getGroupRecordsByTime(userId, msgId);
		} catch (Exception e) {
		}
		// Replaces the list as the one-to-one version does, and leaves it empty on failure.
		messageList = msgList;
		return msgList;
	}

	// 获取聊天的类别
	public ChatType getType() {
		return type;
	}

	/**
	 * Answers from memory when the list has any message. Otherwise it loads the last stored
	 * record, using the group call for any type other than Chat and Chat2OtherResource, prepends
	 * what it loads, and returns its first element, or null.
	 */
	public Message getLastMessage() {

		List<Message> msgList = null;
		if (messageList.size() > 0)
			return messageList.get(messageList.size() - 1);
		else
			msgList = new ArrayList<Message>();
		try {
			if (type == ChatType.Chat)
				msgList = ChatRecordWapper.getInstance().getLastRecord(userId);
			else if (type == ChatType.Chat2OtherResource)
				msgList = ChatRecordWapper.getInstance().getLastRecord(userId);
			else
				msgList = ChatRecordWapper.getInstance().getGroupLastRecord(
						userId);
		} catch (Exception e) {
		}
		for (Message message : msgList) {
			messageList.add(0, message);
		}
		if (msgList != null && msgList.size() > 0)
			return msgList.get(0);
		else
			return null;

	}
}
