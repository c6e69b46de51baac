/*
 * Logs in through LoginActivity against a fresh LoginFlow per test and checks what MainActivity
 * does once it opens. The first test checks the two services it starts, in order, and that a
 * ChatSDK freshUI makes the contacts fragment swap in a new tree adapter. The second logs the same
 * account in from another device, first through the HTTP login action and then on the ChatRelay
 * socket. It expects the main window to mark a conflict, finish, clear the saved password and
 * start LoginActivity.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.service.AsyncService;
import com.dramero.service.ResendService;
import com.dramero.util.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.ChatRelay;

/** The main window: the services it starts, the events it hands to its tabs, the way back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private LoginFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new LoginFlow();
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	@Test
	public void startsTheServicesAndHandsAContactRefreshToItsTab() throws Exception {
		LoginFlow.login(flow.open(LoginActivity.class, new Intent()), LoginFlow.USER, LoginFlow.PASSWORD);
		MainActivity main = (MainActivity) flow.next();
		// getNextStartedService hands back services in the order they were started, so
		// AsyncService has to be started before ResendService.
		assertEquals(AsyncService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(ResendService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// One idle first, so the fragments are attached and their views built before the contacts
		// tree is searched for.
		LoginFlow.idle();
		ListView tree = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactlistFragment) {
				tree = (ListView) f.getView().findViewById(R.id.id_tree);
			}
		}
		// Keeps the adapter shown now. The later assertNotSame only proves that a new adapter
		// object was set, not what it holds.
		ListAdapter shown = tree.getAdapter();
		// what the profile and friend screens call after a change
		ChatSDK.Instance().freshUI();
		// The refresh is delivered through the main looper, so it is drained before the adapter is
		// compared.
		LoginFlow.idle();

		// the contacts tab has rebuilt its organisation tree
		assertNotSame(shown, tree.getAdapter());
	}

	@Test
	public void loggedInElsewhereLeadsBackToTheLoginScreen() throws Exception {
		LoginFlow.login(flow.open(LoginActivity.class, new Intent()), LoginFlow.USER, LoginFlow.PASSWORD);
		MainActivity main = (MainActivity) flow.next();

		// The same account logs in on another phone: over HTTP, then on the chat relay.
		String md5 = MD5Util.getMD5(LoginFlow.PASSWORD);
		// The timestamp salts both flags: UserFlag2 is the MD5 of the password's MD5 followed by
		// this string.
		String ts = String.valueOf(System.currentTimeMillis());
		StringBuilder flag1 = new StringBuilder();
		// UserFlag1 takes each UTF-8 byte of USER, XORs it with a timestamp character (cycling
		// through the timestamp), and writes the result as two hex digits. For example, byte '1'
		// (0x31) against a timestamp '7' (0x37) gives 0x06, written "06".
		byte[] user = LoginFlow.USER.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < user.length; i++) {
			flag1.append(String.format("%02x", (user[i] ^ ts.charAt(i % ts.length())) & 0xff));
		}
		// Posts straight to the server's login action on port 55555, the same one the app's HTTP
		// calls reach.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:55555/dramero_restapi/app/loginExt.action").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = http.getOutputStream()) {
			out.write(("timestamp=" + ts + "&UserFlag1=" + flag1 + "&UserFlag2=" + MD5Util.getMD5(md5 + ts)
					+ "&deviceType=android&deviceId=" + URLEncoder.encode("other-phone", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Only the HTTP login is checked here; the screen assertions come after the relay login as
		// well.
		assertEquals(200, http.getResponseCode());
		try (Socket relay = new Socket("127.0.0.1", ChatRelay.PORT)) {
			// One JSON object per line, ended by the newline, carrying the same MD5 password the
			// app sends. The socket stays open for the whole try block, so this session is alive
			// while the app reacts.
			relay.getOutputStream().write(("{\"op\":\"login\",\"user\":\"" + LoginFlow.USER + "\",\"password\":\"" + md5
					+ "\",\"resource\":\"phone\"}\n").getBytes(StandardCharsets.UTF_8));
			relay.getOutputStream().flush();

			// nextIntent waits up to 20 s for MainActivity to get the conflict and start the login
			// screen.
			assertEquals(LoginActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
			// isConflict is read as a field of MainActivity, which this same-package test can
			// reach.
			assertTrue(main.isConflict);
			assertTrue(main.isFinishing());
			assertEquals("", DrameRoApplication.getInstance().getPassword());
		}
	}
}
