/*
 * Contact picker that sends a chosen contact as a card into a chat. onCreate reads which kind of
 * chat opened it from the "chatType" extra. A tap on a contact replaces the open chat screen with
 * a new one that carries the target ids and a "cardId" extra set to the picked user's username.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dramero.ChatType;
import com.dramero.User;

/**
 * 选择要发送名片的联系人
 * 
 */
public class CardSelectActivity extends PickContactNoCheckboxActivity {

	private User selectUser;
	private String userId;
	private String userName;
	private ChatType chatType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown chatType falls through to plain Chat; for a group, userId and
		// userName hold the group's id and name.
		if(getIntent().getIntExtra("chatType", ChatType.Chat.ordinal()) == ChatType.GroupChat.ordinal())
		{
			userId = getIntent().getStringExtra("groupId");
			userName = getIntent().getStringExtra("groupName");
			chatType = ChatType.GroupChat;
		}
		else if(getIntent().getIntExtra("chatType", ChatType.Chat.ordinal()) == ChatType.Chat2OtherResource.ordinal())
		{
			userId = getIntent().getStringExtra("userId");
			userName = getIntent().getStringExtra("userName");
			chatType = ChatType.Chat2OtherResource;
		}
		else
		{
			userId = getIntent().getStringExtra("userId");
			userName = getIntent().getStringExtra("userName");
			chatType = ChatType.Chat;
		}
	}

	protected void onListItemClick(int position) {
		selectUser = contactAdapter.getItem(position);
		try
        {
			// Closes the chat screen that opened this picker so only the new one remains; any
			// error, such as having no instance, is ignored.
			ChatActivity.activityInstance.finish();
        }
        catch(Throwable e)
        {
        	
        }
		Intent intent = new Intent(this, ChatActivity.class);
		// A null item returns without starting a chat.
		if (selectUser == null) {
			return;
		}
		if(chatType == ChatType.Chat)
		{
			intent.putExtra("chatType", ChatType.Chat.ordinal());
			intent.putExtra("userId", userId);
			intent.putExtra("userName", userName);
			intent.putExtra("cardId", selectUser.getUsername());
			startActivity(intent);
		}
		else if(chatType == ChatType.Chat2OtherResource)
		{
			intent.putExtra("chatType", ChatType.Chat2OtherResource.ordinal());
			intent.putExtra("userId", userId);
			intent.putExtra("userName", userName);
			intent.putExtra("cardId", selectUser.getUsername());
			startActivity(intent);
		}
		else
		{
			intent.putExtra("chatType", ChatType.GroupChat.ordinal());
			// Group ids go back out under the group keys, matching the keys onCreate read them
			// from.
			intent.putExtra("groupId", userId);
			intent.putExtra("groupName", userName);
			intent.putExtra("cardId", selectUser.getUsername());
			startActivity(intent);
		}
		finish();
	}
}
