/*
 * Plays another user's app with raw HTTP posts to the local fake server, then works the logged-in
 * user's contacts tab. The test opens the new-friends screen and agrees the request there. It then
 * checks that the server's request list is empty and that the friends screen lists the new friend.
 * GroupsFlow holds the server and the login; it is created and logged in before each test and
 * closed after it.
 */
package com.cytenix.chatoa4government.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ContactlistFragmentTest;
import com.cytenix.chatoa4government.activity.GroupsFlow;
import com.cytenix.chatoa4government.activity.MainActivity;
import com.dramero.util.MD5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

/** A friend request from another user: listed under 新的朋友, agreed there, and the new friend under 我的朋友. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {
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

	/** A request of another user's app, with the identity parameters its native client computes. */
	public static JSONObject post(String user, String path, String form) throws Exception {
		// One millisecond timestamp feeds both identity flags and the timestamp field, so all
		// three must come from the same value.
		String ts = String.valueOf(System.currentTimeMillis());
		StringBuilder flag1 = new StringBuilder();
		byte[] id = user.getBytes(StandardCharsets.UTF_8);
		// Each UTF-8 byte of the user id is XORed with the timestamp character at the same index,
		// wrapping through i % length, and written as two hex digits; byte 0x31 against character
		// '1' (0x31) gives "00".
		for (int i = 0; i < id.length; i++) {
			flag1.append(String.format("%02x", (id[i] ^ ts.charAt(i % ts.length())) & 0xff));
		}
		// The path is appended to the server's REST prefix, and the body is sent form-encoded.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:55555/dramero_restapi/" + path).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = http.getOutputStream()) {
			// UserFlag2 is the MD5 of the password's MD5 followed by the timestamp, so it differs
			// for every timestamp.
			out.write((form + "&timestamp=" + ts + "&UserFlag1=" + flag1 + "&UserFlag2="
					+ MD5Util.getMD5(MD5Util.getMD5(GroupsFlow.PASSWORD) + ts)).getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response body, which is parsed as one
			// JSON object.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	@Test
	public void aRequestIsListedAgreedAndTheNewFriendIsAmongMyFriends() throws Exception {
		// 刘洋's app asks to be my friend
		assertEquals(0, post(GroupsFlow.LIU, "app/request.action", "requestedId=" + GroupsFlow.ME + "&GROUPID=friends&reason=").getInt("errno"));
		MainActivity main = flow.open(MainActivity.class, new Intent()).get();
		ListView entries = (ListView) ContactlistFragmentTest.contactsTab(main).findViewById(R.id.list);

		ContactlistFragmentTest.tapRow(entries, R.id.name, "新的朋友");
		NewFriendsMsgActivity requests = flow.next(NewFriendsMsgActivity.class).get();
		final ListView list = (ListView) requests.findViewById(R.id.list);
		// The request row appears after the screen's own load, so the test waits for it.
		GroupsFlow.await(() -> GroupsFlow.row(list, R.id.name, GroupsFlow.LIU) != null);
		View row = GroupsFlow.row(list, R.id.name, GroupsFlow.LIU);
		// In the row whose name column holds LIU, the message column shows the requester's display
		// name.
		assertEquals("刘洋", GroupsFlow.texts(list, R.id.message).get(GroupsFlow.texts(list, R.id.name).indexOf(GroupsFlow.LIU)));
		// performClick returns true only when the button has a click listener attached.
		assertTrue(row.findViewById(R.id.user_state).performClick());
		GroupsFlow.await(() -> "已同意".equals(ShadowToast.getTextOfLatestToast()));
		// the server holds no request any more
		assertEquals(0, post(GroupsFlow.ME, "app/requestList.action", "").getJSONArray("data").length());

		ContactlistFragmentTest.tapRow(entries, R.id.name, "我的朋友");
		FriendListActivity friends = flow.next(FriendListActivity.class).get();
		// containsAll lets the list hold other friends too.
		assertTrue(GroupsFlow.texts((ListView) friends.findViewById(R.id.list), R.id.name).containsAll(Arrays.asList("王芳", "刘洋")));
	}
}
