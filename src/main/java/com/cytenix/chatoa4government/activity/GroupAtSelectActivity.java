/*
 * Lets the user pick a group member to mention in a group chat, using the list and adapter of the
 * picker it extends, with isAtGroupMember returning true. Tapping a member returns RESULT_OK with
 * the group's id and name and the member's username as "atId", then closes the screen.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dramero.ChatType;
import com.dramero.User;

/***@聊天界面，群聊选择@的用户表***/
public class GroupAtSelectActivity extends
		PickContactNoCheckboxActivity {

	private String userId;
	private ChatType chatType;
	private String userName;
	private User selectUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("groupId");
		userName = getIntent().getStringExtra("groupName");
		chatType = ChatType.GroupChat;
	}

	@Override
	public boolean isAtGroupMember() {
		return true;
	}

	@Override
	protected void onListItemClick(int position) {
		selectUser = contactAdapter.getItem(position);
		Intent intent = new Intent(GroupAtSelectActivity.this, ChatActivity.class);
		// A null item returns without setting a result, so the screen stays open.
		if(selectUser==null){
			return;
		}
		intent.putExtra("chatType", ChatType.GroupChat.ordinal());
		intent.putExtra("groupId", userId);
		intent.putExtra("groupName", userName);
		intent.putExtra("atId", selectUser.getUsername());
		setResult(RESULT_OK, intent);
		finish();
	}
}
