/*
 * Tests ChatDetailsActivity, the settings screen opened from a chat's title bar, with a ChatPeers
 * connection set up fresh for each test. Each test opens a chat, goes to its details screen and
 * toggles or taps a setting. It then checks the effect through the SDK's notification listener,
 * the stored conversation, the history search screen or the chat's rows and records. Screens whose
 * result must return are opened from their intents so ChatPeers.returnResult can deliver it.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.ChatPeers.OTHER;
import static com.cytenix.chatoa4government.activity.ChatPeers.rows;
import static com.cytenix.chatoa4government.activity.ChatPeers.tap;
import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.NotifyListen;
import com.dramero.TextMessageBody;
import com.dramero.db.ChatRecordWapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat's settings screen, opened from the chat's title bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailsActivityTest {

	private ChatPeers peers;

	@Before
	public void connect() throws Exception {
		peers = new ChatPeers();
	}

	@After
	public void disconnect() throws Exception {
		peers.close();
	}

	/**
	 * Taps the chat's details button and returns the screen it starts.
	 */
	private ChatDetailsActivity details(ChatActivity chat) throws Exception {
		tap(chat, R.id.btn_details);
		return (ChatDetailsActivity) peers.next();
	}

	private static void send(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText(text);
		tap(chat, R.id.btn_send);
	}

	@Test
	public void doNotDisturbKeepsTheNewMessageNotificationBack() throws Exception {
		// Written from the notification callback and read by the wait on this thread, so a
		// thread-safe list is used.
		final List<String> notified = new CopyOnWriteArrayList<String>();
		NotifyListen listener = new NotifyListen() {
			@Override
			public void onNewMsg(Message msg) {
				notified.add(((TextMessageBody) msg.getBody()).getMessage());
			}

			@Override
			public void onNewNotify(String tostring, String content) {
			}

			@Override
			public void onRefreshMessages(String username, ChatType chatType) {
			}

			@Override
			public void onRefreshOnlineStatus() {
			}
		};
		// ChatSDK is a static singleton, so the listener is removed in finally to keep it from
		// seeing later tests.
		ChatSDK.Instance().addNotifyListen(listener);
		try {
			final ChatDetailsActivity details = details(peers.openChat());
			tap(details, R.id.rl_switch_block_chatmsg);
			// The block icon becomes visible once do-not-disturb is on.
			waitFor("blocked", () -> details.findViewById(R.id.iv_switch_block_chatmsg).getVisibility() == View.VISIBLE);

			peers.other.sendText("打扰一下");
			// While blocked, the message is still stored in the conversation.
			waitFor("the message kept", () -> texts(ChatSDK.Instance().getConversation(OTHER, ChatType.Chat).getAllMessages()).contains("打扰一下"));
			tap(details, R.id.rl_switch_block_chatmsg);
			waitFor("unblocked", () -> details.findViewById(R.id.iv_switch_unblock_chatmsg).getVisibility() == View.VISIBLE);
			peers.other.sendText("现在呢");
			waitFor("the notification", () -> notified.contains("现在呢"));

			// The first message was kept all the same, without a notification.
			assertEquals("[现在呢]", notified.toString());
			assertEquals("[打扰一下, 现在呢]", texts(ChatSDK.Instance().getConversation(OTHER, ChatType.Chat).getAllMessages()).toString());
		} finally {
			ChatSDK.Instance().removeNotifyListen(listener);
		}
	}

	private static List<String> texts(List<Message> messages) {
		List<String> texts = new ArrayList<String>();
		// Iterates a copy, since the conversation's list can change while messages arrive. Every
		// message here must be text, or the cast fails.
		for (Message m : new ArrayList<Message>(messages)) {
			texts.add(((TextMessageBody) m.getBody()).getMessage());
		}
		return texts;
	}

	@Test
	public void historySearchFindsASentText() throws Exception {
		ChatActivity chat = peers.openChat();
		send(chat, "下午三点开会");
		send(chat, "明天见");
		ChatDetailsActivity details = details(chat);
		tap(details, R.id.search_all_history);
		SearchActivity search = (SearchActivity) peers.next();

		((TextView) search.findViewById(R.id.et_search)).setText("三点");
		final ListView list = (ListView) search.findViewById(R.id.list);
		waitFor("a result", () -> list.getAdapter().getCount() > 0);
		// "三点" matches only the first of the two sent texts.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("下午三点开会", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void clearingTheHistoryEmptiesTheConversation() throws Exception {
		final ChatActivity chat = peers.openChat();
		send(chat, "上午的材料");
		peers.other.sendText("收到");
		waitFor("both messages", () -> rows(chat).size() == 2);

		tap(chat, R.id.btn_details);
		// The details and confirm screens are opened from their intents so their results can be
		// returned by hand, innermost first.
		Intent detailsIntent = peers.nextIntent();
		ChatDetailsActivity details = peers.open(ChatDetailsActivity.class, detailsIntent);
		tap(details, R.id.clear_all_history);
		Intent confirmIntent = peers.nextIntent();
		AlertDialog confirm = peers.open(AlertDialog.class, confirmIntent);
		ChatPeers.tapText(confirm, "确定");
		ChatPeers.returnResult(details, confirmIntent, confirm);
		// Leaving the details screen returns its result to the chat, which then shows no rows.
		details.back(null);
		ChatPeers.returnResult(chat, detailsIntent, details);

		assertTrue(rows(chat).isEmpty());
		// The stored records for the peer from time "0" on are gone too.
		assertTrue(ChatRecordWapper.getInstance().getRecordsByTime(OTHER, "0").isEmpty());
	}
}
