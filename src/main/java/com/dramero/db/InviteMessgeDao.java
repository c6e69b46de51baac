/*
 * A thin layer over the DemoDBManager singleton; each method passes its arguments on unchanged and
 * returns the manager's result.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.content.Context;

import com.dramero.InviteMessage;

import java.util.List;

/**
 * 好友请求、群邀请消息的dao：hands on to DemoDBManager (table new_friends_msgs). Constructing it
 * initialises the manager with the context, as UserDao does.
 */
public class InviteMessgeDao {

	public InviteMessgeDao(Context context) {
		// Runs on every construction, so each new dao hands its context to the shared manager
		// again.
		DemoDBManager.getInstance().onInit(context);
	}

	public void updateMessage(int msgId, ContentValues values) {
		DemoDBManager.getInstance().updateMessage(msgId, values);
	}

	public Integer saveMessage(InviteMessage message) {
		return DemoDBManager.getInstance().saveMessage(message);
	}

	public List<InviteMessage> getMessagesList() {
		return DemoDBManager.getInstance().getMessagesList();
	}
}
