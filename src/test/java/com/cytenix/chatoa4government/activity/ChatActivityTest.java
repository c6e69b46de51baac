/*
 * Drives ChatActivity against a peer through the ChatPeers helper. Each test gets a fresh
 * ChatPeers, closed afterwards. A test acts on the screen by tapping views and picking files, then
 * reads the app's output from the peer's relay lines, such as the message content, its type and
 * the uploaded URLs. The peer's replies, receipts and withdrawals are checked through the rendered
 * rows, the toasts and the SDK's conversation state. Uploaded files are fetched back over HTTP
 * from the local server to compare bytes.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.ChatPeers.ME;
import static com.cytenix.chatoa4government.activity.ChatPeers.OTHER;
import static com.cytenix.chatoa4government.activity.ChatPeers.rows;
import static com.cytenix.chatoa4government.activity.ChatPeers.tap;
import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.ChatType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The conversation screen between the app's user and another user, both connected to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private ChatPeers peers;

	@Before
	public void connect() throws Exception {
		// A new ChatPeers per test, so no connection or chat state carries over between tests.
		peers = new ChatPeers();
	}

	@After
	public void disconnect() throws Exception {
		peers.close();
	}

	@Test
	public void aTypedTextReachesTheOtherAndTheOthersTextAppearsInTheOpenChat() throws Exception {
		final ChatActivity chat = peers.openChat();
		assertEquals(ChatPeers.OTHER_NAME, ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		ChatPeers.idle();
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("下午三点开会");
		tap(chat, R.id.btn_send);

		// The first MsgBody line the peer receives from the app is this text.
		JSONObject sent = peers.other.nextFromMe("MsgBody");
		JSONObject text = ChatPeers.Peer.content(sent);
		assertEquals("TEXT", text.getString("type"));
		assertEquals("下午三点开会", text.getString("content"));
		// The input field is emptied once the message is sent.
		assertEquals("", ((TextView) chat.findViewById(R.id.et_sendmessage)).getText().toString());

		// The other's client acknowledges it; the chat shows it delivered.
		peers.other.sendFriend(new JSONObject().put("type", "STATE").put("id", sent.getString("id")).put("event", "0"));
		waitFor("delivered", () -> ((TextView) ChatPeers.row(chat, 0).findViewById(R.id.tv_status)).getText().toString().equals("已送达"));

		String id = peers.other.sendText("收到");
		waitFor("the reply in the chat", () -> rows(chat).contains("收到"));
		assertEquals("收到", rows(chat).get(1));
		// The open chat marks it read: the other's client is told (event 1) and the conversation has no unread.
		JSONObject read = peers.other.next(l -> l.optString("body").contains("\"event\":\"1\""));
		assertEquals(id, new JSONObject(read.getString("body")).getString("id"));
		assertEquals(0, ChatSDK.Instance().getConversation(OTHER, ChatType.Chat).getUnreadMsgCount());
	}

	@Test
	public void aPictureAndAFileGoUpToTheOtherAndOpenWhenTheyArrive() throws Exception {
		// Lets the file selector list the external storage directory where the two files are
		// written.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		// A 64×48 red PNG, just so an image and its thumbnail exist to upload.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(notes.toPath(), "第一季度工作要点".getBytes(StandardCharsets.UTF_8));
		ChatActivity chat = peers.openChat();

		pick(chat, R.id.btn_picture, "photo.png");
		JSONObject image = ChatPeers.Peer.content(peers.other.nextFromMe("MsgBody"));
		assertEquals("IMAGE", image.getString("type"));
		assertEquals("photo.png", image.getString("name"));
		// The size field is the file's byte length, sent as a string.
		assertEquals(String.valueOf(photo.length()), image.getString("size"));
		// The picture and its thumbnail are on the server where the message says.
		assertTrue(get(image.getString("content")).length > 0);
		assertTrue(get(image.getString("thumbnailUrl")).length > 0);

		pick(chat, R.id.btn_file, "notes.txt");
		JSONObject file = ChatPeers.Peer.content(peers.other.nextFromMe("MsgBody"));
		assertEquals("FILE", file.getString("type"));
		assertEquals("notes.txt", file.getString("name"));
		assertArrayEquals(Files.readAllBytes(notes.toPath()), get(file.getString("content")));
		// The 24-byte UTF-8 text is shown as 1 KB; the empty file in a later test is also shown as
		// 1 KB.
		assertEquals("[文件] notes.txt (1 KB)", rows(chat).get(1));

		// The other sends both back: the app's chat opens them from the server.
		receive(image);
		receive(file);
		waitFor("both received", () -> rows(chat).size() == 4);
		final View[] picture = new View[1];
		// The thumbnail view is looked up again until one has a click listener, so the click below
		// is handled. The one-element array lets the lambda keep the view it found.
		waitFor("the picture's thumbnail", () -> {
			if (picture[0] != null && picture[0].hasOnClickListeners()) {
				return true;
			}
			picture[0] = ChatPeers.row(chat, 2).findViewById(R.id.iv_picture);
			return false;
		});
		picture[0].performClick();
		final ShowBigImage big = (ShowBigImage) peers.next();
		final File bigFile = new File(com.dramero.util.FileUtils.getExistOrCreateImageDir() + "photo.png");
		final byte[] onServer = get(image.getString("content"));
		// The download is complete once the local copy's length matches the server's bytes.
		waitFor("the picture downloaded", () -> bigFile.length() == onServer.length);
		assertArrayEquals(onServer, Files.readAllBytes(bigFile.toPath()));
		assertTrue(((ImageView) big.findViewById(R.id.image)).getDrawable() != null);

		ChatPeers.row(chat, 3).findViewById(R.id.tv_chatcontent).performClick();
		ShowNormalFileActivity viewer = (ShowNormalFileActivity) peers.next();
		// The file viewer hands the file on with an ACTION_VIEW intent and finishes itself.
		assertEquals(Intent.ACTION_VIEW, peers.nextIntent().getAction());
		assertTrue(viewer.isFinishing());
		assertArrayEquals(Files.readAllBytes(notes.toPath()),
				Files.readAllBytes(new File(com.dramero.util.FileUtils.getExistOrCreateFileDir() + "notes.txt").toPath()));
	}

	/** The other user sends the app's user a message with this content. */
	private void receive(JSONObject content) throws Exception {
		// Two calls in a row differ by at least 2 ms, so the ids made from the current time
		// differ.
		Thread.sleep(2);
		// encryptType "1": the content is sent encrypted, as the app sends its own messages.
		peers.other.sendFriend(new JSONObject().put("type", "MsgBody").put("id", String.valueOf(System.currentTimeMillis()))
				.put("AT", "").put("OBJ_LIST", "").put("encryptType", "1").put("body", ChatPeers.Peer.encrypt(content.toString())));
	}

	@Test
	public void aFileThatCannotGoUpStaysInTheChatAsFailed() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Files.write(new File(Environment.getExternalStorageDirectory(), "empty.txt").toPath(), new byte[0]);
		final ChatActivity chat = peers.openChat();

		// Picking an empty file makes the upload fail with a toast. The row stays in the chat,
		// marked as failed.
		pick(chat, R.id.btn_file, "empty.txt");

		waitFor("the failure", () -> "文件内容不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("发送失败", ((TextView) ChatPeers.row(chat, 0).findViewById(R.id.tv_status)).getText().toString());
		assertEquals("[文件] empty.txt (1 KB)", rows(chat).get(0));
	}

	/** Taps a button of the chat's "+" panel, picks the file in the file selector it opens. */
	private void pick(ChatActivity chat, int button, String name) throws Exception {
		// The "+" button uses a full-width plus sign, so the text must match exactly.
		ChatPeers.tapText(chat, "＋");
		tap(chat, button);
		Intent started = peers.nextIntent();
		FileSelectorActivity selector = peers.open(FileSelectorActivity.class, started);
		ListView list = (ListView) selector.findViewById(R.id.list);
		int position = -1;
		// Scans the selector's items, which are file names. If a name occurs twice, the last match
		// is used.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				position = i;
			}
		}
		assertTrue(name + " is not listed", position >= 0);
		list.performItemClick(null, position, position);
		// Hands the selector's result back to the chat as the intent it started.
		ChatPeers.returnResult(chat, started, selector);
	}

	private static byte[] get(String path) throws Exception {
		// Paths that are not full URLs are resolved against the local server, as in the message
		// content fields.
		String url = path.startsWith("http://") ? path : "http://127.0.0.1:55555/" + path;
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aCardPickedFromTheContactsIsSentInANewChatScreen() throws Exception {
		ChatActivity chat = peers.openChat();
		ChatPeers.tapText(chat, "＋");
		tap(chat, R.id.btn_card);
		CardSelectActivity select = (CardSelectActivity) peers.next();
		ListView list = (ListView) select.findViewById(R.id.list);
		int li = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Finds the contact whose username is LI's number in the card list.
			if (((com.dramero.User) list.getAdapter().getItem(i)).getUsername().equals("13800000003")) {
				li = i;
			}
		}
		list.performItemClick(null, li, li);

		// Picking a card finishes this chat; the card is sent from a new chat screen.
		assertTrue(chat.isFinishing());
		ChatActivity withCard = (ChatActivity) peers.next();
		JSONObject card = ChatPeers.Peer.content(peers.other.nextFromMe("MsgBody"));
		assertEquals("CARD", card.getString("type"));
		assertEquals("13800000003", card.getString("content"));
		// The card's name field is the display name's UTF-8 bytes as hex.
		assertEquals("李娜", new String(com.dramero.util.CastUtil.hexStringToBytes(card.getString("name")), "UTF-8"));
		assertEquals("[名片] 李娜 (13800000003)", rows(withCard).get(rows(withCard).size() - 1));
	}

	@Test
	public void aSentMessageIsWithdrawnAndTheOthersWithdrawalIsShown() throws Exception {
		final ChatActivity chat = peers.openChat();
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("说错了");
		tap(chat, R.id.btn_send);
		String sentAt = peers.other.nextFromMe("MsgBody").getString("id");

		// Long press, then 撤回 in the message menu.
		ListView list = (ListView) chat.findViewById(R.id.list);
		View row = ChatPeers.row(chat, 0);
		// The long-click listener must consume the event, and it opens ContextMenu as the next
		// screen.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
		Intent started = peers.nextIntent();
		assertEquals(ContextMenu.class.getName(), started.getComponent().getClassName());
		ContextMenu menu = peers.open(ContextMenu.class, started);
		ChatPeers.tapText(menu, "撤回");
		ChatPeers.returnResult(chat, started, menu);

		// The withdrawal goes out as a WITHDRAW line whose msgid is the id of the sent message.
		JSONObject withdraw = peers.other.nextFromMe("WITHDRAW");
		assertEquals(sentAt, withdraw.getString("msgid"));
		assertEquals("你撤回了一条消息", rows(chat).get(0));

		// The other withdraws a message the same way: the open chat shows it withdrawn.
		String id = peers.other.sendText("我也说错了");
		waitFor("the other's text", () -> rows(chat).contains("我也说错了"));
		// The app's own withdrawal line is reused as a template, with msgid changed to the peer's
		// message id. So is id, if the line has one.
		JSONObject theirs = new JSONObject(withdraw.toString()).put("msgid", id);
		if (theirs.has("id")) {
			theirs.put("id", id);
		}
		peers.other.sendFriend(theirs);
		waitFor("the other's withdrawal", () -> rows(chat).get(1).equals("对方撤回了一条消息"));
		// The withdrawn text no longer appears in any row.
		assertFalse(rows(chat).contains("我也说错了"));
	}
}
