/*
 * Fills the payment form step by step and submits after each fix, so each check's toast is seen in
 * turn. Nothing may reach the store until the last submit. That last submit's stored record must
 * carry the form's values under their parameter names.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import static com.cytenix.chatoa4government.activity.WorkFlowForms.open;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.pickDate;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.WorkFlowForms;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A payment request: its checks refuse an empty method or bank and a total that is not a number, then it is sent. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWorkFlowCreateActivityTest {
	/**
	 * Fake server; stored() lists the workflow records it has received.
	 */
	private WorkFlowForms app;

	@Before
	public void login() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/**
	 * Taps submit, lets pending work run, then expects the given toast with the store still empty,
	 * which shows the check stopped the request.
	 */
	private void submitRefused(PaymentWorkFlowCreateActivity form, String message) throws Exception {
		ChatPeers.tap(form, R.id.tv_ok);
		ChatPeers.idle();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(app.stored().isEmpty());
	}

	@Test
	public void aPaymentIsCheckedThenSentWithItsAmount() throws Exception {
		final PaymentWorkFlowCreateActivity form = open(PaymentWorkFlowCreateActivity.class, "付款申请");
		type(form, R.id.edt_reason, "支付办公桌椅货款");
		// A non-numeric total, refused only once the payment method check passes.
		type(form, R.id.edt_money, "一万");
		type(form, R.id.edt_object, "示范家具厂");
		type(form, R.id.edt_bankaccount, "6222020200001234");
		pickDate(form, R.id.tv_start_time, 2027, 4, 1);
		pickDate(form, R.id.tv_end_time, 2027, 4, 30);
		// The checks run in order (method, total, bank), and each refusal names the first field
		// still wrong.
		submitRefused(form, "请输入付款方式");
		type(form, R.id.edt_style, "转账");
		submitRefused(form, "请输入付款总额");
		// The decimal total is stored as the typed string, as payTotal shows.
		type(form, R.id.edt_money, "10000.50");
		submitRefused(form, "请输入开户行");
		type(form, R.id.edt_bank, "中国工商银行");
		ChatPeers.tap(form, R.id.tv_ok);

		ChatPeers.waitFor("the payment sent", () -> form.isFinishing());
		assertEquals("发起付款流程成功", ShadowToast.getTextOfLatestToast());
		JSONObject a = app.stored().get(0);
		// attr1 holds the process name the form sends.
		assertEquals("付款流程", a.getString("attr1"));
		JSONObject p = a.getJSONObject("params");
		assertEquals("10000.50", p.getString("payTotal"));
		assertEquals("转账", p.getString("payMethod"));
		assertEquals("中国工商银行", p.getString("bank"));
		assertEquals("6222020200001234", p.getString("bankAccount"));
		assertEquals("示范家具厂", p.getString("payObject"));
		// Dates picked without a time are stored as year-month-day.
		assertEquals("2027-04-01", p.getString("payStartTime"));
		assertEquals("2027-04-30", p.getString("payEndTime"));
	}
}
