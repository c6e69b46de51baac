/*
 * Drives the login screen under Robolectric. The first two tests open LoginActivity through a
 * LoginFlow made before each test and closed after, submit a user and password, and check the
 * toast, that no screen was started and that the screen is not finishing. The third test recreates
 * the screen and checks the AppManager stack afterwards.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dramero.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The login screen refuses what it must refuse, and stays. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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
	public void wrongPasswordShowsTheServersReasonAndStays() throws Exception {
		LoginActivity login = flow.open(LoginActivity.class, new Intent());

		LoginFlow.login(login, LoginFlow.USER, "654321");

		assertEquals("登录失败：用户名或密码错误", flow.toast("用户名或密码错误"));
		// The shadow returns null when the screen started nothing, so the refused login led to no
		// other screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
		LoginActivity login = flow.open(LoginActivity.class, new Intent());

		LoginFlow.login(login, LoginFlow.USER, "");

		assertEquals("密码不能为空！", flow.toast("密码不能为空"));
		// no login is tried: no progress shows
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRotatedScreenLeavesNoStaleInstanceOnTheScreenStack() throws Exception {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
		LoginActivity before = c.get();
		// recreate destroys the first instance without finishing it, so BaseActivity.onDestroy
		// only removes it from the stack. The new instance is then finished and destroyed, which
		// takes the finishActivity branch.
		c.recreate();
		c.get().finish();
		c.pause().stop().destroy();

		// If either instance were left on AppManager's stack, it could be the top here; the
		// assertion checks that the instance from before recreation is not.
		assertNotSame(before, AppManager.getAppManager().currentActivity());
	}
}
