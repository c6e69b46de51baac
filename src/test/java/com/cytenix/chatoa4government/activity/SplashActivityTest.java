/*
 * Covers the three ways SplashActivity hands on, each driven through a LoginFlow that is built
 * before each test and closed after it. A fresh start goes to the login screen, and logging in
 * there moves on to MainActivity. saveAccount writes what a login leaves behind, so a later start
 * skips the login screen. The offline test first starts online to leave the account's data on the
 * phone. It then replaces the flow, blanks the nickname and drops the network, so the second start
 * can only restore the nickname from local data.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.dramero.COMMON_DATA;
import com.dramero.db.ServerDBWapper;
import com.dramero.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start: first start through the login screen, later starts with the saved account, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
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
	public void firstStartLogsInThroughTheLoginScreen() throws Exception {
		flow.startApp();
		Activity login = flow.next();
		assertEquals(LoginActivity.class, login.getClass());
		// The area database must already be on disk and non-empty when the login screen appears,
		// so it is copied during the start itself.
		assertTrue("area.db copied", new File(FileUtils.getExistOrCreateAreaDir() + "area.db").length() > 0);

		LoginFlow.login(login, LoginFlow.USER, LoginFlow.PASSWORD);

		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// The server typed is kept for the next start and in the login screen's history.
		assertEquals("127.0.0.1", DrameRoApplication.getInstance().getServerIp());
		assertTrue(ServerDBWapper.getInstance().getServers().contains("127.0.0.1"));
	}

	@Test
	public void savedAccountLogsInAtStart() throws Exception {
		saveAccount();
		flow.startApp();
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		// The nickname is filled in by the login the start performs with the saved account.
		assertEquals("张伟", COMMON_DATA.myUserInfo.nick);
	}

	@Test
	public void withoutNetworkTheStartIsOfflineWithTheLocalData() throws Exception {
		// An earlier start online leaves the account's data on the phone.
		saveAccount();
		flow.startApp();
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		// Closing the flow and building a new one gives a second, separate start.
		flow.close();
		flow = new LoginFlow();
		// Blanking the nickname makes the final assertion prove that the offline start reloaded
		// it, rather than it being left in memory by the first start.
		COMMON_DATA.myUserInfo.nick = "";

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device reports itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		flow.startApp();

		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		assertEquals("张伟", COMMON_DATA.myUserInfo.nick);
	}

	/** What a login leaves for the next start. */
	private static void saveAccount() {
		DrameRoApplication.getInstance().setServerIp("127.0.0.1");
		DrameRoApplication.getInstance().setUserName(LoginFlow.USER);
		DrameRoApplication.getInstance().setPassword(LoginFlow.PASSWORD);
	}
}
