/*
 * Test harness shared by the group tests. The constructor resets process-wide state and starts a
 * StandInServer, and login signs the app in as a user. open builds screens with Robolectric and
 * keeps their controllers for teardown, and peer connects other members as socket clients of
 * ChatRelay. Most helpers follow an action with idle(), which runs the main looper for 20 ms of
 * virtual time and then sleeps 20 ms of real time, so work posted from network threads gets done;
 * nextIntent and await repeat this up to 400 rounds. close must follow every test: it stops the
 * screens, logs out, closes the peer sockets and stops the server.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.dramero.util.MD5Util;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChatRelay;
import server.StandInServer;

/**
 * What the group tests do as users: the stand-in server, a user logged in as SplashActivity logs in,
 * the screens opened as Android opens them, other members as plain clients of the chat relay.
 */
public final class GroupsFlow {
	/** Seed accounts (stubs/server/seed.json), password 123456; the seed's group has the first three. */
	public static final String ME = "13800000001", WANG = "13800000002", LI = "13800000003", LIU = "13800000004", PASSWORD = "123456";
	/**
	 * The seed group's id; screens receive it as "groupId" and stream names are built from it.
	 */
	public static final String GROUP = "13800000001zonghekequn";

	/**
	 * Public so tests can read what the server stored, kind by kind, in store.tables.
	 */
	public final StandInServer server;
	/**
	 * Every screen opened through open, kept so close can take each through pause, stop and
	 * destroy.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Peer connections, closed by close after the screens are torn down.
	 */
	private final List<Socket> sockets = new ArrayList<Socket>();

	public GroupsFlow() throws Exception {
		// The chat core's state outlives a test: start logged out.
		ChatSDK.Instance().logout(null);
		// So does androidx FileProvider's cache of the roots it read first: an earlier test's external
		// storage, while each test has its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it is reached by reflection and cleared in place.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Started only after both resets.
		server = StandInServer.start();
	}

	public void close() throws Exception {
		// Each screen is torn down in its own try, so a screen that throws still lets the others,
		// the logout, the sockets and the server close.
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (Throwable ignored) {
			}
		}
		ChatSDK.Instance().logout(null);
		for (Socket s : sockets) {
			s.close();
		}
		server.stop();
	}

	/** As SplashActivity logs in: the server address, the HTTP login, the sync, the chat connection, the groups joined. */
	public void login(String user) throws Exception {
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().setServerIp("127.0.0.1");
		ChatSDK.Instance().clear();
		// loginServer is the HTTP login; its state must be true before the sync.
		assertTrue(ChatSDK.Instance().loginServer(user, PASSWORD).getState());
		// Async(false) is the sync step and must return true.
		assertTrue(ChatSDK.Instance().Async(false));
		// The chat login answers through a callback on another thread; the queue carries its
		// result back here, 0 for success and the error code otherwise.
		final BlockingQueue<Integer> answer = new LinkedBlockingQueue<Integer>();
		ChatSDK.Instance().login(user, MD5Util.getMD5(PASSWORD), new DrameRoCallBack() {
			@Override
			public void onError(int code, String error) {
				answer.add(code);
			}

			@Override
			public void onSuccess() {
				answer.add(0);
			}
		});
		// poll gives null after 20 s with no answer, which fails this check just as a nonzero code
		// does.
		assertEquals(Integer.valueOf(0), answer.poll(20, TimeUnit.SECONDS));
		// Groups are joined only after the chat login has succeeded.
		ChatSDK.Instance().joinGroups();
	}

	public <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// setup takes the screen through create, start and resume to visible; idle then runs what
		// it posted.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c;
	}

	/** The next screen some screen started (waits up to 20 s). */
	public Intent nextIntent() throws Exception {
		// Each round checks the application's queue of started intents and then idles, so a screen
		// started from a worker thread's callback is still caught.
		for (int i = 0; i < 400; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			idle();
		}
		// fail throws an AssertionError, so the return below is never reached.
		fail("no screen was started");
		return null;
	}

	/** Opens the next started screen, which must be of class cls. */
	public <T extends Activity> ActivityController<T> next(Class<T> cls) throws Exception {
		Intent intent = nextIntent();
		// Fails if the next started screen is of a different class than the test expects.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	/** Hands the result a finished screen set to the screen that started it. */
	public static void returnResult(Activity from, Activity to, Intent request) {
		// Only a finished screen has set its final result.
		assertTrue(from.isFinishing());
		// The result is delivered against the original request intent, which ties it to the
		// starter's request code.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** Runs what the worker threads posted to the main thread, and lays the screens out. */
	public static void idle() {
		// idleFor advances the looper's clock by 20 ms and runs the tasks that are due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			// The real sleep gives network and worker threads time to progress between looper
			// runs.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns as soon as condition holds, checking before each idle; after 400 failed checks it
	 * fails with "timed out".
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (condition.call()) {
				return;
			}
			idle();
		}
		fail("timed out");
	}

	/** The row of list showing text in its TextView textId, scrolled into view; null if there is none. */
	public static View row(ListView list, int textId, String text) {
		// getCount counts the adapter's rows, while getChildCount counts only the rows laid out,
		// so each position is scrolled to before the laid-out children are searched.
		for (int i = 0; i < list.getCount(); i++) {
			scrollTo(list, i);
			for (int j = 0; j < list.getChildCount(); j++) {
				View child = list.getChildAt(j);
				View t = child.findViewById(textId);
				// The whole text must match; the first matching child wins.
				if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) {
					return child;
				}
			}
		}
		return null;
	}

	/** Scrolls list until its row position shows. */
	public static void scrollTo(ListView list, int position) {
		list.smoothScrollToPosition(position);
		idle();
	}

	/** Taps the row of list that shows text in its TextView textId. */
	public static void tapRow(ListView list, int textId, String text) {
		View row = row(list, textId, text);
		assertNotNull("no row " + text, row);
		// The position comes from the view, because the matching child may sit at a different
		// position than the index being scrolled to.
		int position = list.getPositionForView(row);
		// performItemClick calls the list's item click listener as a user's tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Texts of the TextViews textId in the rows of list's adapter. */
	public static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// Unlike row, each row is built from the adapter with no recycled view, so every row is
		// seen whether it shows or not; rows lacking a TextView under textId are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// An adapter may return null for a row; such rows add nothing.
			View t = v == null ? null : v.findViewById(textId);
			if (t instanceof TextView) {
				texts.add(((TextView) t).getText().toString());
			}
		}
		return texts;
	}

	/** Another member's app, as a client of the chat relay (the line protocol of notes/WIRE.md). */
	public Peer peer(String user) throws Exception {
		return new Peer(user);
	}

	/**
	 * One line-delimited JSON connection per member; the constructor logs in and waits for the
	 * login reply before the peer is used.
	 */
	public final class Peer {
		private final BufferedReader in;
		private final Writer out;

		Peer(String user) throws Exception {
			Socket socket = new Socket("127.0.0.1", ChatRelay.PORT);
			// Reads time out after 15 s, so next throws instead of hanging if the relay never
			// sends the op.
			socket.setSoTimeout(15000);
			// Registered with the flow so close shuts it.
			sockets.add(socket);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The password is sent as its MD5 hash, the same form login passes to the chat core.
			out.write(new JSONObject().put("op", "login").put("user", user).put("password", MD5Util.getMD5(PASSWORD))
					.put("resource", "phone") + "\n");
			out.flush();
			// Lines of other ops sent before the login reply are skipped.
			assertTrue(next("login").getBoolean("ok"));
		}

		public void send(JSONObject line) throws Exception {
			// Each JSON object goes out as one line; flush sends it at once.
			out.write(line + "\n");
			out.flush();
		}

		/** The next line of this op, skipping the others. */
		public JSONObject next(String op) throws Exception {
			// Reads until a line of this op comes; lines of other ops are dropped for good, so a
			// later next cannot get them.
			for (;;) {
				String line = in.readLine();
				// readLine returns null once the relay closes the stream.
				assertNotNull("connection closed", line);
				JSONObject o = new JSONObject(line);
				if (o.getString("op").equals(op)) {
					return o;
				}
			}
		}
	}

	/** The app's message envelope a relay line carried, with its body decrypted under "content". */
	public static JSONObject envelope(JSONObject line) throws Exception {
		// The relay line's body is a JSON string holding the envelope, and the envelope's own body
		// is the ciphertext the chat core decrypts.
		JSONObject envelope = new JSONObject(line.getString("body"));
		JSONObject body = new JSONObject(ChatSDK.Instance().decryptMessage(envelope.getString("body")));
		// A missing content becomes "" through optString; put adds it to the envelope itself.
		return envelope.put("content", body.optString("content"));
	}

	/** Taps the button (or other view) of the screen that shows text. */
	public static void tap(Activity a, String text) {
		// Searches the whole window from the decor view and taps the first view, depth first,
		// whose text equals text.
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, v);
		// performClick returns false when the view has no click listener, which fails the tap.
		assertTrue(v.performClick());
		idle();
	}

	/**
	 * Depth first: v itself is tested before its children, and children in order.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
