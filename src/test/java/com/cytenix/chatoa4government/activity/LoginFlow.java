/*
 * Drives the app's screens under Robolectric the way a user would, against a StandInServer that
 * each instance starts for itself. The constructor clears the chat core's static login state
 * before the server starts. open keeps every activity controller it builds, so close can pause,
 * stop and destroy each one before it logs out and stops the server. nextIntent and toast poll by
 * draining the main looper and sleeping in turn, so work that worker threads post is delivered
 * between checks. A test must call close at its end, because both the server and ChatSDK's static
 * state live on past the test.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * What the start tests do as a user: open the screens Android would open, type, tap, and wait for the
 * worker threads the screens start. Each test makes one, and closes it at its end.
 */
final class LoginFlow {
	/** The seed's accounts (stubs/server/seed.json) all have the password 123456. */
	static final String USER = "13800000001", PASSWORD = "123456";

	/**
	 * Package-visible so tests can reach the server's in-memory store tables, as verifyCode does.
	 */
	final StandInServer server;
	/**
	 * Holds every controller that open has built, in opening order; close walks it, and the list
	 * only grows.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	LoginFlow() throws Exception {
		// Static state of the chat core outlives a test: start logged out, as on a fresh install.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().setServerIp("");
		COMMON_DATA.strCookie = null;
		// Started after the static reset, so the new server sees the chat core in its logged-out
		// state.
		server = StandInServer.start();
	}

	/** Closes the screens (so that they unregister), logs out and stops the server. */
	void close() throws Exception {
		for (ActivityController<?> c : opened) {
			try {
				// Any failure while one screen is torn down is swallowed, so the remaining
				// screens, the logout and server.stop still run.
				c.pause().stop().destroy();
			} catch (Throwable ignored) {
			}
		}
		ChatSDK.Instance().logout(null);
		server.stop();
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the screen
		// returned has its views laid out and ready to tap.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** The manifest's launcher, as Android starts it. */
	Activity startApp() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher's class comes from the manifest through the package manager and is loaded
		// by reflection; the same intent is passed in, so the activity sees it as its own starting
		// intent.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Waits (up to 20 s) for the next screen some screen starts, and opens it. */
	Activity next() throws Exception {
		Intent intent = nextIntent();
		assertNotNull("no screen was started", intent);
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The next started screen's intent, or null after 20 s. */
	Intent nextIntent() throws Exception {
		// 400 rounds of idle, each a looper drain plus a 50 ms sleep, make up the 20 s bound.
		// getNextStartedActivity removes the intent it returns, so each started screen is handed
		// out only once.
		for (int i = 0; i < 400; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			idle();
		}
		return null;
	}

	/** Waits (up to 20 s) for a toast that contains text; returns the latest toast's text. */
	String toast(String text) throws Exception {
		for (int i = 0; i < 400; i++) {
			// Matches on contains, so a caller can wait for part of a message, such as 手机号, and
			// still get the whole text back.
			String shown = ShadowToast.getTextOfLatestToast();
			if (shown != null && shown.contains(text)) {
				return shown;
			}
			idle();
		}
		// After the timeout the latest toast is still returned, which may be unrelated or null, so
		// a caller's assertEquals reports what was actually shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static void idle() throws InterruptedException {
		// Draining the main looper delivers the callbacks that worker threads have posted; the
		// sleep gives those threads real time to get on with their work.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Types the server, account and password on the login screen and taps 登录. */
	static void login(Activity login, String user, String password) {
		type(login, R.id.server, "127.0.0.1");
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		tap(login, R.id.btn_login);
	}

	/** The code the server sent to mobile, read where it keeps it, as the SMS it stands for. */
	String verifyCode(String mobile) {
		// Reads the server's verifyCodes table directly. The first row whose mobile matches wins,
		// and null means no code was ever issued for that number.
		for (JSONObject c : server.store.tables.get("verifyCodes")) {
			if (c.optString("mobile").equals(mobile)) {
				return c.optString("code");
			}
		}
		return null;
	}
}
