/*
 * Drives trial registration end to end. A login screen is pointed at the local address and opens
 * the trial screen through its trial link. The form is filled and a verify code is requested, read
 * back and entered before the company is sent. The same login screen, still open behind, then logs
 * in with the new phone and password. One LoginFlow per test holds the screens and is closed after
 * each test.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.cytenix.chatoa4government.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trial registration from the login screen: a verify code, a new company, then a login as its contact. */
@RunWith(RobolectricTestRunner.class)
public class TrialActivityTest {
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
	public void registerACompanyThenLogInAsItsContact() throws Exception {
		LoginActivity login = flow.open(LoginActivity.class, new Intent());
		LoginFlow.type(login, R.id.server, "127.0.0.1");
		LoginFlow.tap(login, R.id.tv_trial);
		Activity trial = flow.next();
		assertEquals(TrialActivity.class, trial.getClass());

		LoginFlow.type(trial, R.id.et_company_name, "示范镇人民政府");
		LoginFlow.type(trial, R.id.et_telphone, "13900000009");
		LoginFlow.type(trial, R.id.et_username, "赵强");
		LoginFlow.type(trial, R.id.password, "trial-pass");
		LoginFlow.type(trial, R.id.confirm_password, "trial-pass");
		LoginFlow.tap(trial, R.id.getcheckno);
		assertEquals("手机校验码已经发送！", flow.toast("手机校验码已经发送"));
		// The code is looked up by the phone typed into et_telphone; null would mean nothing was
		// issued for that number.
		String code = flow.verifyCode("13900000009");
		assertNotNull(code);
		LoginFlow.type(trial, R.id.confirm_no, code);
		LoginFlow.tap(trial, R.id.btn_trial);
		assertEquals("注册公司成功,请在登录界面登录！", flow.toast("注册公司成功"));

		// Success is judged only by the next started intent, which must name MainActivity.
		LoginFlow.login(login, "13900000009", "trial-pass");
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
	}
}
