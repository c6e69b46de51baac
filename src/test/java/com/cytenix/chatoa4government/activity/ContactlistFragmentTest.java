/*
 * Tests the contacts tab of MainActivity against a ChatPeers that is set up fresh for each test
 * and closed afterwards. The first test checks the fixed entries and expands the department tree
 * down to a person. It then watches a third account's online state change when that account
 * connects, and checks the intents that a colleague's profile and the my-device row start. The
 * second test seeds a received text and a published talk, types into the search popup, and follows
 * the results into the search screen and the talk's detail screen.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.SearchType;
import com.cytenix.chatoa4government.friend.FriendListActivityTest;
import com.wr.ui.TDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The contacts tab of the main window: its entries, the organisation tree, the search popup. */
@RunWith(RobolectricTestRunner.class)
public class ContactlistFragmentTest {
	private ChatPeers peers;

	@Before
	public void setUp() throws Exception {
		peers = new ChatPeers();
	}

	@After
	public void tearDown() throws Exception {
		peers.close();
	}

	/** The contacts tab's view in the main window. */
	public static View contactsTab(MainActivity main) throws Exception {
		// Idles first so the fragment transactions MainActivity queued have run and the tab has a
		// view.
		ChatPeers.idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactlistFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no contacts tab");
	}

	/** Taps the row of list whose TextView textId shows text (the tree may be taller than its part of the screen). */
	public static void tapRow(ListView list, int textId, String text) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows come from the adapter rather than from the ListView's children, so rows below
			// the visible part can be found. performItemClick then fires the list's item listener
			// for that position.
			View row = list.getAdapter().getView(i, null, list);
			View t = row.findViewById(textId);
			if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				// Idles after the click so that whatever the listener posts, such as a started
				// screen or a refilled tree, has run before the caller checks.
				ChatPeers.idle();
				return;
			}
		}
		fail("no row " + text);
	}

	/** The online state the tree shows beside a person. */
	private static String status(ListView tree, String name) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			View row = tree.getAdapter().getView(i, null, tree);
			View t = row.findViewById(R.id.name);
			if (t instanceof TextView && name.equals(((TextView) t).getText().toString())) {
				// The state is the text of the row's R.id.signature view; null means no row shows
				// that name.
				return ((TextView) row.findViewById(R.id.signature)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void listsTheOrganisationAndOpensAColleaguesProfileAndMyDevice() throws Exception {
		View tab = contactsTab(peers.open(MainActivity.class, new Intent()));
		assertEquals(Arrays.asList("新的朋友", "新的动态", "工作圈", "我的朋友", "群聊"),
				GroupsFlow.texts((ListView) tab.findViewById(R.id.list), R.id.name));

		// the seed's departments, opened down to 综合科, where 王芳 works
		final ListView tree = (ListView) tab.findViewById(R.id.id_tree);
		List<String> departments = GroupsFlow.texts(tree, R.id.id_treenode_label);
		assertTrue(departments.toString(), departments.containsAll(Arrays.asList("我的设备", "县政府办公室")));
		// Each level is tapped only if its children are not listed yet, so the test holds whether
		// the tree opens expanded or collapsed.
		if (!GroupsFlow.texts(tree, R.id.id_treenode_label).contains("综合科")) {
			tapRow(tree, R.id.id_treenode_label, "县政府办公室");
		}
		assertTrue(GroupsFlow.texts(tree, R.id.id_treenode_label).containsAll(Arrays.asList("综合科", "财务科", "信息科")));
		if (!GroupsFlow.texts(tree, R.id.name).contains("王芳")) {
			tapRow(tree, R.id.id_treenode_label, "综合科");
		}
		// 李娜 comes online: her row says so
		assertEquals("[离线]", status(tree, "李娜"));
		// Logging a Peer in on the relay is the only step taken to change the row; closing the
		// Peer afterwards ends that connection.
		ChatPeers.Peer li = new ChatPeers.Peer("13800000003");
		ChatPeers.waitFor("李娜 online", () -> "[在线]".equals(status(tree, "李娜")));
		li.close();

		tapRow(tree, R.id.name, "王芳");

		Intent intent = peers.nextIntent();
		assertEquals(FriendChatActivity.class.getName(), intent.getComponent().getClassName());
		FriendChatActivity profile = peers.open(FriendChatActivity.class, intent);
		assertEquals("王芳", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("零距通:" + ChatPeers.OTHER, ((TextView) profile.findViewById(R.id.tv_accout)).getText().toString());
		// a colleague: the button opens the chat with her
		ChatPeers.tap(profile, R.id.btn_sendmsg);
		intent = peers.nextIntent();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		// Another user's profile opens a plain chat; the chat type travels as the ordinal of
		// ChatType.
		assertEquals(ChatType.Chat.ordinal(), intent.getIntExtra("chatType", -1));
		assertEquals(ChatPeers.OTHER, intent.getStringExtra("userId"));

		// my device: the chat with my own other resource
		if (!GroupsFlow.texts(tree, R.id.name).contains("我的电脑")) {
			tapRow(tree, R.id.id_treenode_label, "我的设备");
		}
		tapRow(tree, R.id.name, "我的电脑");
		intent = peers.nextIntent();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		// The my-device row opens Chat2OtherResource with the app's own account as userId, not
		// another user's.
		assertEquals(ChatType.Chat2OtherResource.ordinal(), intent.getIntExtra("chatType", -1));
		assertEquals(ChatPeers.ME, intent.getStringExtra("userId"));
	}

	@Test
	public void theSearchFindsAColleagueAReceivedTextAndAWorkRingTalk() throws Exception {
		// The text goes over the relay and the talk through HTTP, both before the main window
		// opens.
		peers.other.sendText("周五前交预算报表");
		String talkId = FriendListActivityTest.post(ChatPeers.OTHER, "app/publishTalkV2.action",
				"talk=" + URLEncoder.encode("下周一召开预算会议", "UTF-8") + "&pics=").getJSONObject("data").getString("talkId");
		ChatPeers.waitFor("the text stored",
				() -> ChatSDK.Instance().getConversation(ChatPeers.OTHER, ChatType.Chat).getAllMessages().size() == 1);
		View tab = contactsTab(peers.open(MainActivity.class, new Intent()));
		// 王芳's talk shows in the work ring
		tapRow((ListView) tab.findViewById(R.id.list), R.id.name, "工作圈");
		final ListView feed = (ListView) peers.next().findViewById(R.id.lv_talks);
		// The feed's adapter wraps a header, so the count comes from the wrapped adapter and
		// counts talks only.
		ChatPeers.waitFor("the talk", () -> ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter().getCount() == 1);

		assertTrue(tab.findViewById(R.id.query).performClick());
		// the title slides away, then the popup shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		final ListView results = (ListView) popup.findViewById(R.id.popup_window_lv);
		TextView search = (TextView) popup.findViewById(R.id.popup_window_et_search);

		search.setText("王芳");
		ChatPeers.waitFor("the colleague", () -> GroupsFlow.texts(results, R.id.name).containsAll(Arrays.asList("王芳", "搜索:王芳")));
		assertEquals(View.VISIBLE, results.getVisibility());
		// Row 0 is a section heading, itself a TextView, not a person row.
		assertEquals("联系人", ((TextView) results.getAdapter().getView(0, null, results)).getText().toString());

		search.setText("预算");
		// The received text contains the query, so the chat-record section reports one matching
		// record.
		ChatPeers.waitFor("the chat record", () -> GroupsFlow.texts(results, R.id.desc).contains("1条相关聊天记录"));
		assertEquals("好友聊天记录", ((TextView) results.getAdapter().getView(0, null, results)).getText().toString());
		assertEquals("王芳", GroupsFlow.texts(results, R.id.name).get(0));
		// the work-ring row searches the work ring
		tapRow(results, R.id.name, "搜索:预算");
		Intent intent = peers.nextIntent();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// The search row passes the kind of search as the ordinal of SearchType.
		assertEquals(SearchType.SEARCH_WORKRING.ordinal(), intent.getIntExtra("searchType", -1));
		final ListView talks = (ListView) peers.open(SearchActivity.class, intent).findViewById(R.id.list);
		ChatPeers.waitFor("the talk found", () -> GroupsFlow.texts(talks, R.id.tv_content).equals(Arrays.asList("下周一召开预算会议")));
		assertEquals(Arrays.asList("王芳"), GroupsFlow.texts(talks, R.id.tv_name));
		tapRow(talks, R.id.tv_content, "下周一召开预算会议");
		intent = peers.nextIntent();
		assertEquals(TDActivity.class.getName(), intent.getComponent().getClassName());
		// The detail screen receives the talk id that the publishing request returned.
		assertEquals(talkId, intent.getStringExtra("talkId"));
	}
}
