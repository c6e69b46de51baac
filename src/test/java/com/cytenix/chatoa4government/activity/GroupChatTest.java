/*
 * Tests ChatActivity as the group chat of GroupsFlow.GROUP. Two member Peers are created before
 * the app's account logs in. Each test reads what the members receive to check a sent text, an @
 * mention picked on GroupAtSelectActivity, and the invitation sent when a member is added from the
 * chat's menu.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.ChatType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ChatActivity as a group chat: a message to every member, an @ of one member, a member added from its menu. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
	private GroupsFlow flow;
	private GroupsFlow.Peer wang, li;

	@Before
	public void setUp() throws Exception {
		flow = new GroupsFlow();
		wang = flow.peer(GroupsFlow.WANG);
		li = flow.peer(GroupsFlow.LI);
		flow.login(GroupsFlow.ME);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	private ChatActivity openGroupChat() {
		// Selects the group chat by ChatType's ordinal plus the group's id and name.
		Intent intent = new Intent().putExtra("chatType", ChatType.GroupChat.ordinal())
				.putExtra("groupId", GroupsFlow.GROUP).putExtra("groupName", "综合科群");
		return flow.open(ChatActivity.class, intent).get();
	}

	@Test
	public void aGroupMessageReachesBothOtherMembers() throws Exception {
		ChatActivity chat = openGroupChat();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("下午三点开会");
		chat.findViewById(R.id.btn_send).performClick();

		// Each member must receive the same line, sent from the app's account, with the text in
		// its envelope.
		for (GroupsFlow.Peer member : new GroupsFlow.Peer[] { wang, li }) {
			JSONObject line = member.next("group");
			assertEquals(GroupsFlow.GROUP, line.getString("group"));
			assertEquals(GroupsFlow.ME, line.getString("from"));
			assertEquals("下午三点开会", GroupsFlow.envelope(line).getString("content"));
		}
	}

	@Test
	public void anAtNamesThePickedMember() throws Exception {
		ChatActivity chat = openGroupChat();
		EditText text = (EditText) chat.findViewById(R.id.et_sendmessage);
		// Typing @ starts the member picker. Its intent is taken and the screen opened by hand,
		// and its result is then handed back to the chat.
		text.append("@");
		Intent atRequest = flow.nextIntent();
		GroupAtSelectActivity at = flow.open(GroupAtSelectActivity.class, atRequest).get();
		GroupsFlow.tapRow((ListView) at.findViewById(R.id.list), R.id.tv_name, "王芳");
		GroupsFlow.returnResult(at, chat, atRequest);
		text.append("请看文件");
		chat.findViewById(R.id.btn_send).performClick();

		JSONObject message = GroupsFlow.envelope(wang.next("group"));
		// AT holds the picked member's id, while the text shows the name after @ followed by a
		// space; the other member gets the same AT.
		assertEquals(GroupsFlow.WANG, message.getString("AT"));
		assertEquals("@王芳 请看文件", message.getString("content"));
		assertEquals(GroupsFlow.WANG, GroupsFlow.envelope(li.next("group")).getString("AT"));
	}

	@Test
	public void aMemberAddedFromTheGroupMenuIsInvited() throws Exception {
		// The member to add connects before the chat opens, so the relay can deliver its
		// invitation event.
		GroupsFlow.Peer liu = flow.peer(GroupsFlow.LIU);
		ChatActivity chat = openGroupChat();
		chat.findViewById(R.id.btn_details).performClick();
		// Item 2 of the details dialog opens the contact picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pickRequest = flow.nextIntent();
		GroupPickContactsActivity pick = flow.open(GroupPickContactsActivity.class, pickRequest).get();
		ListView tree = (ListView) pick.findViewById(R.id.list);
		GroupsFlow.tapRow(tree, R.id.id_treenode_label, "财务科");
		GroupsFlow.row(tree, R.id.name, "刘洋").findViewById(R.id.checkbox).performClick();
		GroupsFlow.tap(pick, "保存");
		GroupsFlow.returnResult(pick, chat, pickRequest);

		JSONObject invited = liu.next("event");
		assertEquals("groupInvited", invited.getString("event"));
		assertEquals(GroupsFlow.GROUP, invited.getString("msg"));
		// The app's own copy of the group must also gain the new member; this is awaited because
		// the update may land after the invitation.
		GroupsFlow.await(() -> ChatSDK.Instance().getGroup(GroupsFlow.GROUP).getMembersMap().containsKey(GroupsFlow.LIU));
	}
}
