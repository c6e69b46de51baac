/*
 * Fills and sends workflow forms through their widgets, as a user would, then reads the
 * application the server stored. Each test builds a WorkFlowForms, which logs in the clerk LI
 * against a freshly started server, and closes it afterwards. sent() is the shared end of a test:
 * it waits for the form to finish, checks the toast and returns the only stored application. The
 * last test checks the refusal path, where nothing reaches the server.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.WorkFlowForms.CHEN;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.LI;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.WANG;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.choose;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.copyTo;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.open;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.pickDate;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.webview.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Application forms filled and sent as a user does, each kept by the stand-in server as the applicant's instance. */
@RunWith(RobolectricTestRunner.class)
public class WorkFlowCreateActivitiesTest {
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
	 * Finishing is the form's signal that the send completed, so the toast is read only after it.
	 * Exactly one stored application is required, so a second send would fail here.
	 */
	private JSONObject sent(final Activity form, String toast) throws Exception {
		ChatPeers.waitFor("the application sent", () -> form.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.stored().size());
		return app.stored().get(0);
	}

	@Test
	public void aGeneralApplicationWithAnAttachmentReachesTheServerWithAllItsFields() throws Exception {
		// The read permission is granted before the file is picked, so the form can read the
		// attachment.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File plan = new File(Environment.getExternalStorageDirectory(), "方案.txt");
		Files.write(plan.toPath(), "办公楼维修方案".getBytes("UTF-8"));

		CommonWorkFlowCreateActivity form = open(CommonWorkFlowCreateActivity.class, "通用");
		assertEquals("通用", ((TextView) form.findViewById(R.id.tv_title)).getText().toString());
		type(form, R.id.edt_cost_desc, "申请维修办公楼");
		copyTo(form, CHEN);
		ChatPeers.tap(form, R.id.img_cost_add_attach);
		// The attach button starts FileSelectorActivity for a result. The test answers it with
		// RESULT_OK and a "result" list holding the file path.
		Intent selector = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(FileSelectorActivity.class.getName(), selector.getComponent().getClassName());
		shadowOf(form).receiveResult(selector, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("result", new ArrayList<String>(Arrays.asList(plan.getPath()))));
		ChatPeers.tap(form, R.id.tv_cost_ok);

		JSONObject a = sent(form, "发起报销流程成功");
		assertEquals("startCommonWorkFlow", a.getString("kind"));
		assertEquals("通用流程", a.getString("attr1"));
		assertEquals(LI, a.getString("creator"));
		assertEquals("申请维修办公楼", a.getJSONObject("params").getString("description"));
		assertEquals(WANG, a.getString("approver"));
		assertEquals(CHEN, a.getString("copyto"));
		assertEquals(WANG, a.getJSONArray("steps").getJSONObject(0).getString("assignee"));
		assertEquals(WANG, a.getJSONArray("todo").getString(0));
		// attach has three fields split on "|": the server path, the file name and the byte
		// length. Here the seven characters of the content take 3 UTF-8 bytes each, so the length
		// is "21". The path is then fetched back from the server and compared byte for byte.
		String[] attach = a.getString("attach").split("\\|");
		assertEquals("方案.txt", attach[1]);
		assertEquals(String.valueOf(plan.length()), attach[2]);
		assertArrayEquals(Files.readAllBytes(plan.toPath()), new URL("http://127.0.0.1:55555/" + attach[0]).openStream().readAllBytes());
	}

	@Test
	public void aLeaveCarriesItsTypeAndTheDatesPicked() throws Exception {
		LeaveWorkFlowCreateActivity form = open(LeaveWorkFlowCreateActivity.class, "请假");
		// The third leave-type choice (index 2) reaches the server as type "bj".
		choose(form, R.id.tv_leavetype, 2);
		// Values go to the wheels as year, month, day, hour and minute, with the month 1-based: 3
		// gives "2027-03-01 09:00".
		pickDate(form, R.id.tv_leave_start_time, 2027, 3, 1, 9, 0);
		pickDate(form, R.id.tv_leave_end_time, 2027, 3, 2, 18, 30);
		assertEquals("2027-03-01 09:00", ((TextView) form.findViewById(R.id.tv_leave_start_time)).getText().toString());
		type(form, R.id.edt_leave_day, "2");
		type(form, R.id.edt_leave_reason, "看病");
		ChatPeers.tap(form, R.id.tv_leave_ok);

		JSONObject p = sent(form, "发起请假流程成功").getJSONObject("params");
		assertEquals("bj", p.getString("type"));
		assertEquals("2027-03-01 09:00", p.getString("beginTime"));
		assertEquals("2027-03-02 18:30", p.getString("endTime"));
		assertEquals("2", p.getString("leaveDay"));
		assertEquals("看病", p.getString("reason"));
		assertEquals(WANG, p.getString("approver"));
	}

	@Test
	public void anOutgoingDocumentCarriesTheNumberTheServerGenerated() throws Exception {
		SenderPaperWorkFlowCreateActivity form = open(SenderPaperWorkFlowCreateActivity.class, "发文流程");
		// "编辑发文" opens the document page for the number the server gave the new document.
		String[] number = new String[1];
		ChatPeers.waitFor("the document number", () -> {
			ChatPeers.tap(form, R.id.file_office);
			Intent page = shadowOf(form).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			number[0] = (String) ((HashMap<?, ?>) page.getSerializableExtra("params")).get("fileId");
			return number[0] != null && !number[0].isEmpty();
		});
		type(form, R.id.edt_file_no, "县政办发〔2027〕1号");
		type(form, R.id.edt_file_title, "关于做好防汛工作的通知");
		// Index 1 for the secret level and index 2 for the response become "1" and "2" in security
		// and urgency.
		choose(form, R.id.tv_secret_level, 1);
		choose(form, R.id.tv_response, 2);
		type(form, R.id.edt_reason, "请各科室传阅");
		ChatPeers.tap(form, R.id.tv_ok);

		JSONObject p = sent(form, "发起发文流程成功").getJSONObject("params");
		// The captured number must be 12 digits and must come back unchanged as the application's
		// id.
		assertTrue(number[0].matches("\\d{12}"));
		assertEquals(number[0], p.getString("id"));
		assertEquals("县政办发〔2027〕1号", p.getString("fileNumber"));
		assertEquals("关于做好防汛工作的通知", p.getString("title"));
		assertEquals("1", p.getString("security"));
		assertEquals("2", p.getString("urgency"));
		assertEquals("请各科室传阅", p.getString("remark"));
	}

	@Test
	public void aFormWithoutItsRequiredTextIsRefusedWithItsOwnMessage() throws Exception {
		CommonWorkFlowCreateActivity form = open(CommonWorkFlowCreateActivity.class, "通用");
		// With the description empty, the send is refused on the device. The form stays open and
		// the server table remains empty.
		ChatPeers.tap(form, R.id.tv_cost_ok);
		ChatPeers.idle();

		assertEquals("请输入审批内容", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertTrue(app.stored().isEmpty());
	}
}
