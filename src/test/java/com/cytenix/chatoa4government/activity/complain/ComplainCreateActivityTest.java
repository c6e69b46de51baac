/*
 * Runs the complaint flow end to end under Robolectric. It opens a chat through ChatPeers, goes
 * from the chat's details screen to ComplainCreateActivity, types a reason, and attaches a file
 * picked in FileSelectorActivity. It then sends the complaint and checks the record the peers'
 * server stored, downloading the uploaded attachment to compare it byte for byte. A fresh
 * ChatPeers is built before each test and closed after it, so no server state carries over between
 * tests.
 */
package com.cytenix.chatoa4government.activity.complain;

import static com.cytenix.chatoa4government.activity.ChatPeers.ME;
import static com.cytenix.chatoa4government.activity.ChatPeers.OTHER;
import static com.cytenix.chatoa4government.activity.ChatPeers.tap;
import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatActivity;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A complaint about a chat, from the chat's settings, with a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ComplainCreateActivityTest {

	private ChatPeers peers;

	@Before
	public void connect() throws Exception {
		peers = new ChatPeers();
	}

	@After
	public void disconnect() throws Exception {
		peers.close();
	}

	@Test
	public void aComplaintWithAScreenshotReachesTheServer() throws Exception {
		// Granted before any screen opens, so the file selector started later may read external
		// storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File screenshot = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
		// The content is arbitrary; later checks compare against screenshot.length() and the
		// file's own bytes, so any content works (7 bytes here).
		Files.write(screenshot.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });

		ChatActivity chat = peers.openChat();
		tap(chat, R.id.btn_details);
		tap(peers.next(), R.id.rl_complain);
		final ComplainCreateActivity complain = (ComplainCreateActivity) peers.next();
		assertEquals("投诉", ((TextView) complain.findViewById(R.id.tv_title)).getText().toString());
		((TextView) complain.findViewById(R.id.edt_cost_desc)).setText("发送骚扰信息");
		tap(complain, R.id.img_cost_add_attach);
		// The selector is opened with the exact intent the complaint screen started, so
		// returnResult can match the result to that request.
		Intent started = peers.nextIntent();
		FileSelectorActivity selector = peers.open(FileSelectorActivity.class, started);
		ListView list = (ListView) selector.findViewById(R.id.list);
		// Clicks the row whose item equals the file name; if none matches nothing is clicked and
		// the attachment assertions below fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("screenshot.png".equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		ChatPeers.returnResult(complain, started, selector);
		tap(complain, R.id.tv_cost_ok);

		// Polls until the screen finishes, which the test expects only after the server has
		// accepted the complaint.
		waitFor("the complaint sent", () -> complain.isFinishing());
		assertEquals("投诉成功", ShadowToast.getTextOfLatestToast());
		// The peers' server keeps every stored record in named tables; exactly one complaint must
		// exist.
		List<JSONObject> complaints = peers.server.store.tables.get("complaint");
		assertEquals(1, complaints.size());
		JSONObject c = complaints.get(0);
		assertEquals(ME, c.getString("from"));
		assertEquals(OTHER, c.getString("chatId"));
		assertEquals("0", c.getString("chatType"));
		assertEquals("发送骚扰信息", c.getString("reason"));
		JSONObject attach = c.getJSONArray("attachs").getJSONObject(0);
		assertEquals("screenshot.png", attach.getString("name"));
		// The size is stored as a string, so the file length (7) is compared as "7".
		assertEquals(String.valueOf(screenshot.length()), attach.getString("size"));
		assertTrue(attach.getString("url").contains("file/"));
		// The stored url is relative; it is fetched from the local server and must return the
		// uploaded bytes unchanged.
		assertArrayEquals(Files.readAllBytes(screenshot.toPath()),
				new java.net.URL("http://127.0.0.1:55555/" + attach.getString("url")).openStream().readAllBytes());
	}
}
