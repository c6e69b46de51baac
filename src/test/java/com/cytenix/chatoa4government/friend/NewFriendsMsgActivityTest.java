/*
 * Has a peer client acting for WANG create a group with ME as a member, then waits for the
 * invitation to be stored locally. The test agrees the invitation on the new-friends screen. It
 * then checks that both the button and the stored record show it as agreed.
 */
package com.cytenix.chatoa4government.friend;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.GroupsFlow;
import com.dramero.ChatSDK;
import com.dramero.InviteMessage;
import com.dramero.db.InviteMessgeDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A group invitation in the new-friends list, agreed there. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsMsgActivityTest {
	/**
	 * Group id used both in the create message and in the local group lookup.
	 */
	private static final String BOOK_CLUB = "13800000002dushuhui";
	private GroupsFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new GroupsFlow();
		flow.login(GroupsFlow.ME);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	@Test
	public void aGroupInvitationIsListedAndAgreed() throws Exception {
		// 王芳's app creates a group with me in it
		GroupsFlow.Peer wang = flow.peer(GroupsFlow.WANG);
		wang.send(new JSONObject().put("op", "group").put("action", "create").put("group", BOOK_CLUB).put("name", "读书会")
				.put("members", new JSONArray().put(GroupsFlow.ME)));
		// Reads the invitations stored on the device, the store the screen lists.
		final InviteMessgeDao dao = new InviteMessgeDao(RuntimeEnvironment.getApplication());
		// The invitation arrives over the peer connection asynchronously; exactly one must be
		// stored.
		GroupsFlow.await(() -> dao.getMessagesList().size() == 1);
		assertEquals("读书会", ChatSDK.Instance().getGroup(BOOK_CLUB).getGroupName());

		NewFriendsMsgActivity msgs = flow.open(NewFriendsMsgActivity.class, new Intent()).get();
		ListView list = (ListView) msgs.findViewById(R.id.list);
		// The row is found through its group name column; its state button is the agree action.
		final Button agree = (Button) GroupsFlow.row(list, R.id.tv_groupName, "读书会").findViewById(R.id.user_state);
		assertEquals("同意", agree.getText().toString());
		agree.performClick();
		// The button is disabled once the agreement is done; waiting on that keeps its text from
		// being read too early.
		GroupsFlow.await(() -> !agree.isEnabled());

		assertEquals("已同意", agree.getText().toString());
		InviteMessage kept = dao.getMessagesList().get(0);
		// The stored record, not only the button, must be marked agreed and keep WANG as sender.
		assertEquals(InviteMessage.InviteMesageStatus.AGREED, kept.getStatus());
		assertEquals(GroupsFlow.WANG, kept.getFrom());
	}
}
