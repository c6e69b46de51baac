/*
 * Sets up one chat between two accounts on a StandInServer started per instance. The app's account
 * logs in through ChatSDK: first an HTTP login, then the native client's login, which is awaited
 * on a latch. The second account is a Peer, a raw socket on ChatRelay.PORT that writes and reads
 * newline-separated JSON. Tests open screens through open, which records each controller so close
 * can tear the screens down before the socket, the SDK session and the server. Helpers poll rather
 * than block: each wait loop idles the main looper and sleeps 50 ms, up to 400 rounds, so the
 * app's background work and the Peer's reader thread can advance between checks.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.dramero.util.MD5Util;
import com.dramero.util.ResultState;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import server.ChatRelay;
import server.StandInServer;

/**
 * Two users connected through the stand-in server: the app's user (张伟) logged in as SplashActivity
 * logs in (ChatSDK over HTTP, then the native client on the chat relay), and the other user (王芳) as a
 * plain socket client speaking the relay's protocol (notes/WIRE.md) the way the app's client does.
 */
public final class ChatPeers {
	/**
	 * PASSWORD goes as is to the HTTP login, and as its MD5 digest to both the native client and
	 * the relay.
	 */
	public static final String ME = "13800000001", OTHER = "13800000002", OTHER_NAME = "王芳", PASSWORD = "123456";

	public final StandInServer server;
	public final Peer other;
	/**
	 * Every controller that open built, in order; close walks this list so each screen is paused,
	 * stopped and destroyed.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	public ChatPeers() throws Exception {
		// The chat core's static state outlives a test: start logged out and empty.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		server = StandInServer.start();
		// The server address is set before either login, both of which follow.
		ChatSDK.Instance().setServerIp("127.0.0.1");
		ResultState state = ChatSDK.Instance().loginServer(ME, PASSWORD);
		assertTrue(state.getErrInfo(), state.getState());
		// Async(false) must return true before the native login starts; otherwise the test fails
		// here.
		assertTrue(ChatSDK.Instance().Async(false));
		// Both callbacks release the latch, so a failed login ends the wait at once instead of
		// after 20 s. isLogined then decides the outcome, with any error text as the assertion
		// message.
		final CountDownLatch connected = new CountDownLatch(1);
		final AtomicReference<String> error = new AtomicReference<String>();
		ChatSDK.Instance().login(ME, MD5Util.getMD5(PASSWORD), new DrameRoCallBack() {
			@Override
			public void onSuccess() {
				connected.countDown();
			}

			@Override
			public void onError(int code, String e) {
				error.set(code + " " + e);
				connected.countDown();
			}
		});
		assertTrue(connected.await(20, TimeUnit.SECONDS));
		assertTrue(String.valueOf(error.get()), ChatSDK.Instance().isLogined());
		// The Peer is built last, once the app's account is online, because its constructor blocks
		// until the relay confirms the Peer's own login.
		other = new Peer(OTHER);
	}

	/** Closes the screens (so that they unregister), the other user, the app's connection and the server. */
	public void close() throws Exception {
		// Each screen is torn down in its own try, so one failing lifecycle call doesn't stop the
		// other screens, the socket or the server from closing.
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (Throwable ignored) {
			}
		}
		// Closing the socket ends the Peer's reader thread, whose readLine then fails or returns
		// null.
		other.close();
		ChatSDK.Instance().logout(null);
		server.stop();
	}

	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start and resume, so the returned screen is
		// visible and laid out.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** The chat with the other user, opened from the other user's profile as a user opens it. */
	public ChatActivity openChat() throws Exception {
		FriendChatActivity profile = open(FriendChatActivity.class, new Intent().putExtra("userId", OTHER));
		tap(profile, R.id.btn_sendmsg);
		return (ChatActivity) next();
	}

	/** Waits for the next screen some screen starts, and opens it. */
	public Activity next() throws Exception {
		Intent intent = nextIntent();
		// The started intent names its component; asSubclass throws ClassCastException if that
		// class isn't an Activity.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	public Intent nextIntent() throws Exception {
		for (int i = 0; i < 400; i++) {
			// getNextStartedActivity removes the intent it returns, so each started screen is
			// handed out once. With 400 rounds of idle, the wait lasts at least 20 s before it
			// fails.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			idle();
		}
		throw new AssertionError("no screen was started");
	}

	/** Hands what a screen started for a result finished with back to the screen that started it. */
	public static void returnResult(Activity caller, Intent started, Activity finished) {
		assertTrue(finished.isFinishing());
		// The caller receives the code and data the finished screen set with setResult, as if the
		// system had delivered them; this fails if the screen hasn't called finish.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep lets background threads such as network and database work progress; idle alone
		// only runs what the main looper already holds.
		Thread.sleep(50);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Idles before each check, so even the first check sees work the caller just posted; after
		// 400 failed checks, about 20 s, it fails naming what was awaited.
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Taps the view that shows text (menu rows and the like carry no id). */
	public static void tapText(Activity a, String text) {
		View v = withText(a.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, v);
		assertTrue(v.performClick());
	}

	private static View withText(View v, String text) {
		// Searches depth-first from the decor view for the first TextView whose text equals the
		// string and which is itself visible; the visibility of its parents isn't checked.
		// contentEquals compares any CharSequence, styled text included.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** What the chat shows in its message rows, oldest first. */
	public static List<String> rows(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds every row, including rows scrolled off screen.
			// Each row must hold an R.id.tv_chatcontent TextView, or the cast fails.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		}
		return rows;
	}

	/** A row's view as the list shows it. */
	public static View row(ChatActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** The other user: a socket on the chat relay, logged in with resource "phone". */
	public static final class Peer {
		final String user;
		private final Socket socket;
		private final OutputStream out;
		/**
		 * Filled by the reader thread and drained by next; a LinkedBlockingQueue, so both threads
		 * can use it at once.
		 */
		private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Peer(String user) throws Exception {
			this.user = user;
			socket = new Socket("127.0.0.1", ChatRelay.PORT);
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Expects one JSON object per line; a line that isn't JSON ends the
						// reader, so no later lines are queued.
						for (String line; (line = in.readLine()) != null;) {
							received.add(new JSONObject(line));
						}
					} catch (Exception ignored) {
					}
				}
			});
			// A daemon thread, so a test that never calls close doesn't keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
			// Login is the first line sent, with the MD5 of the password and resource phone. The
			// constructor then waits for the relay's login reply and fails unless it carries ok
			// true.
			send(new JSONObject().put("op", "login").put("user", user).put("password", MD5Util.getMD5(PASSWORD)).put("resource", "phone"));
			assertTrue(next(l -> l.optString("op").equals("login")).getBoolean("ok"));
		}

		void close() throws Exception {
			socket.close();
		}

		/**
		 * Synchronized so lines written from two threads don't interleave; each write is one UTF-8
		 * line, ended by a newline and flushed at once.
		 */
		public synchronized void send(JSONObject line) throws Exception {
			out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Sends the app's user a body the way the app's client sends friend messages. */
		public void sendFriend(JSONObject body) throws Exception {
			// The body travels as a JSON string in the body field, not as a nested object.
			send(new JSONObject().put("op", "send").put("kind", "friend").put("to", ME).put("body", body.toString()));
		}

		/** Sends a text as the app does (encrypted "SIMPLE" body); returns its id, the message time. */
		public String sendText(String text) throws Exception {
			// The id is the send time in milliseconds, so two texts sent within the same
			// millisecond share an id.
			String id = String.valueOf(System.currentTimeMillis());
			sendFriend(new JSONObject().put("type", "MsgBody").put("id", id).put("AT", "").put("OBJ_LIST", "")
					.put("encryptType", "1").put("body", encrypt(new JSONObject().put("type", "TEXT").put("content", text).toString())));
			return id;
		}

		/** Waits (idling the app's main thread) for a line that matches. */
		public JSONObject next(Predicate<JSONObject> match) throws Exception {
			for (int i = 0; i < 400; i++) {
				// Iterates over a copy because the reader thread may add lines meanwhile. Only the
				// first matching line is removed; the others stay queued for later calls.
				for (JSONObject line : new ArrayList<JSONObject>(received)) {
					if (match.test(line)) {
						received.remove(line);
						return line;
					}
				}
				idle();
			}
			throw new AssertionError("the other user got no such line; got " + received);
		}

		/** The next message from the app's user whose body has this "type" (MsgBody, STATE, WITHDRAW). */
		public JSONObject nextFromMe(final String type) throws Exception {
			// A line whose body is missing or isn't JSON parses to an empty object in body, so it
			// never matches instead of throwing.
			JSONObject line = next(l -> l.optString("op").equals("friend") && l.optString("from").equals(ME)
					&& body(l).optString("type").equals(type));
			return body(line);
		}

		/** The inner body of a MsgBody, decrypted as the receiving client does. */
		public static JSONObject content(JSONObject msgBody) throws Exception {
			Object inner = msgBody.get("body");
			// A body may arrive as a nested object or as an encrypted string; only the string form
			// is decrypted.
			return inner instanceof JSONObject ? (JSONObject) inner : new JSONObject(decrypt((String) inner));
		}

		private static JSONObject body(JSONObject line) {
			try {
				return new JSONObject(line.getString("body"));
			} catch (Exception e) {
				return new JSONObject();
			}
		}

		public static String encrypt(String s) {
			StringBuilder b = new StringBuilder();
			for (char c : s.toCharArray()) {
				// Each char is XORed with 0x5a5a and written as four lowercase hex digits; for
				// example 'A' (0x0041) becomes 5a1b.
				b.append(String.format("%04x", c ^ 0x5a5a));
			}
			return b.toString();
		}

		static String decrypt(String s) {
			StringBuilder b = new StringBuilder();
			// Reads four hex digits at a time and XORs them back; a trailing group shorter than
			// four digits is dropped.
			for (int i = 0; i + 4 <= s.length(); i += 4) {
				b.append((char) (Integer.parseInt(s.substring(i, i + 4), 16) ^ 0x5a5a));
			}
			return b.toString();
		}
	}
}
