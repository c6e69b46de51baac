/*
 * Walks the forgot-password path from the login screen with the LoginFlow fixture. A verify code
 * is requested for a phone number and read back from the fixture instead of from a message, then a
 * new password and that code are submitted. The test waits out the progress dialog until the
 * success question appears, and accepting it leads to the main screen.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cytenix.chatoa4government.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Forgot password: a verify code, a new password, then a login with it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {
	/**
	 * Holds the server and screen state for the test, and is closed after it.
	 */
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
	public void resetPasswordThenLogInWithIt() throws Exception {
		LoginActivity login = flow.open(LoginActivity.class, new Intent());
		LoginFlow.tap(login, R.id.tv_forget_password);
		Activity reset = flow.next();
		assertEquals(ResetPasswordActivity.class, reset.getClass());

		LoginFlow.type(reset, R.id.server, "127.0.0.1");
		LoginFlow.type(reset, R.id.telphone, "13800000002");
		LoginFlow.tap(reset, R.id.getcheckno);
		assertEquals("手机校验码已经发送！", flow.toast("手机校验码已经发送"));
		// The code the fixture recorded for that number; a null means none was issued.
		String code = flow.verifyCode("13800000002");
		assertNotNull(code);

		LoginFlow.type(reset, R.id.password, "new-pass");
		LoginFlow.type(reset, R.id.confirm_password, "new-pass");
		LoginFlow.type(reset, R.id.confirm_no, code);
		LoginFlow.tap(reset, R.id.btn_reset);
		// the progress shows at once; then the question
		android.app.AlertDialog asked = null;
		// ProgressDialog is itself an AlertDialog, so the loop keeps idling, up to 400 times,
		// while the latest dialog is still the progress one.
		for (int i = 0; i < 400 && (asked == null || asked instanceof ProgressDialog); i++) {
			LoginFlow.idle();
			asked = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals("重置密码成功是否直接登录", shadowOf(asked).getTitle().toString());
		// The positive button answers yes to logging in straight away.
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Accepting must start MainActivity.
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
	}
}
