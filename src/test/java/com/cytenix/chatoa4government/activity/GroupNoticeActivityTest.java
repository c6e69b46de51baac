/*
 * Checks the notice path end to end through GroupsFlow. The logged-in ME opens the group's notice
 * screen, posts through AddGroupNoticeActivity, and the record lands in the server's "groupNotice"
 * table under ME's id. The flow then logs in as WANG in the same app, opens the same group's
 * notices, waits for the one row, and opens its detail to read the content back. WANG's login must
 * come after the post, because each login clears the chat core and syncs again from the server.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A group's notices: one posted, then listed by every member. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoticeActivityTest {
	/**
	 * A fresh flow per test; setUp logs ME in before any screen opens.
	 */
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

	/**
	 * Each open passes the seed group id as "groupId", so both users see the same group's notices.
	 */
	private GroupNoticeActivity openNotices() {
		return flow.open(GroupNoticeActivity.class, new Intent().putExtra("groupId", GroupsFlow.GROUP)).get();
	}

	@Test
	public void aPostedNoticeIsListedForTheMembers() throws Exception {
		GroupNoticeActivity notices = openNotices();
		GroupsFlow.tap(notices, "发布");
		AddGroupNoticeActivity add = flow.next(AddGroupNoticeActivity.class).get();
		((EditText) add.findViewById(R.id.et_title)).setText("放假通知");
		((EditText) add.findViewById(R.id.et_content)).setText("国庆放假七天");
		GroupsFlow.tap(add, "发布");
		// The add screen finishes only after its post is done, so the server table is read after
		// this wait.
		GroupsFlow.await(add::isFinishing);

		// Index 0 is this test's post; the flow started its own StandInServer in its constructor.
		JSONObject saved = flow.server.store.tables.get("groupNotice").get(0);
		assertEquals(GroupsFlow.ME, saved.getString("userId"));

		// 王芳 opens the group's notices and reads it
		flow.login(GroupsFlow.WANG);
		final GroupNoticeActivity hers = openNotices();
		final ListView list = (ListView) hers.findViewById(R.id.list);
		// Waits until the list shows exactly one title, the posted one; the row check also scrolls
		// it into view for the tap.
		GroupsFlow.await(() -> GroupsFlow.texts(list, R.id.tv_title).equals(Arrays.asList("放假通知"))
				&& GroupsFlow.row(list, R.id.tv_title, "放假通知") != null);
		GroupsFlow.tapRow(list, R.id.tv_title, "放假通知");
		GroupNoticeDetailActivity detail = flow.next(GroupNoticeDetailActivity.class).get();
		assertEquals("国庆放假七天", ((android.widget.TextView) detail.findViewById(R.id.tv_content)).getText().toString());
	}
}
