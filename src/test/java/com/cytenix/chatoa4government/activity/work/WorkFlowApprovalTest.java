/*
 * Runs approval workflows end to end across users sharing one fake server. An application is sent
 * either through its create form or straight to the workflow REST path. Each user in turn then
 * logs in, opens the pending list, opens the first row's detail screen and acts through an agree,
 * reject or forward screen. Screens are built by hand from the intents Robolectric records, so
 * action and submit run in pairs: action keeps the started intent in started, and submit hands the
 * action screen's result back to the detail screen with it. After each step the pending list is
 * reopened to check it is empty.
 */
package com.cytenix.chatoa4government.activity.work;

import static com.cytenix.chatoa4government.activity.WorkFlowForms.CHEN;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.LI;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.WANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.LeaveWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.WorkFlowForms;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.ResultState;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applications of 李娜 (综合科) go to her approver 王芳; 王芳 passes them up to 张伟 (县政府办公室, the top department,
 * who can end them) or on to 刘洋; each user works in the app as that user, logged in as the start-up does.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkFlowApprovalTest {
	/**
	 * User ids of the top approver and the forward target, beside the ones WorkFlowForms exports.
	 */
	static final String ZHANG = "13800000001", LIU = "13800000004";
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** Logs out, then in as the start-up does: the server login, the contacts stored by earlier syncs, then a sync. */
	private static void loginAs(String user) {
		// Logout, clear and a null cookie drop the previous user's session and local data, so the
		// login below starts fresh instead of reusing them.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		ResultState state = ChatSDK.Instance().loginServer(user, "123456");
		// A failed login fails the test with the server's error text.
		assertTrue(state.getErrInfo(), state.getState());
		// Departments, then contacts, then the sync, the order the start-up follows; the sync must
		// report success or the test stops here.
		ChatSDK.Instance().initializeDeparts2DB();
		ChatSDK.Instance().initializeContacts2DB();
		assertTrue(ChatSDK.Instance().Async(false));
	}

	/** 李娜 sends an application the way its form does. */
	private static void apply(String kind, String... params) {
		// Pairs the varargs as name, value, name, value; an odd count would index past the array's
		// end.
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			p.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		// Sent as whichever user is logged in, which is why each test applies before its first
		// loginAs.
		assertTrue(HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/" + kind, p, false).getState());
	}

	/** A list screen once its first page has come. */
	private static <T extends Activity> T list(Class<T> cls, String title, final int rows) throws Exception {
		// The title extra sets the list heading; MyApplyActivity is opened with null.
		final T a = Robolectric.buildActivity(cls, new Intent().putExtra("title", title)).setup().get();
		// Waits for exactly the expected count, so a call with 0 also proves the handled item left
		// the list.
		ChatPeers.waitFor(rows + " rows", () -> rows(a).getCount() == rows);
		return a;
	}

	/**
	 * Counts data rows only, by unwrapping the header adapter.
	 */
	private static ListAdapter rows(Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the first row and opens the detail screen it starts, once its steps have come. */
	private static Activity openFirst(Activity list) throws Exception {
		ListView view = (ListView) list.findViewById(R.id.list);
		// Positions include the list's header, so 1 selects the first data row.
		view.performItemClick(null, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The detail class comes from the intent, so each application kind opens its own detail
		// screen, which the tests check by class.
		final Activity detail = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// The step history loads asynchronously; until it has rows, history() and the action bar
		// are not ready to read.
		ChatPeers.waitFor("the steps", () -> ((ListView) detail.findViewById(R.id.list_app_item_detail_reply)).getAdapter().getCount() > 0);
		return detail;
	}

	private static List<String> history(Activity detail) {
		ListView steps = (ListView) detail.findViewById(R.id.list_app_item_detail_reply);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < steps.getAdapter().getCount(); i++) {
			View row = steps.getAdapter().getView(i, null, steps);
			// Each row reads "user status detail", so a pending step with no remark ends in a
			// trailing space, as the expected strings show.
			rows.add(text(row, R.id.tv_app_item_username) + " " + text(row, R.id.tv_app_item_status) + " " + text(row, R.id.tv_app_item_detail));
		}
		return rows;
	}

	/**
	 * Intent of the screen the last action started; submit needs it to return the result to the
	 * detail screen, so it is only meaningful right after action.
	 */
	private Intent started;

	/** Taps an action of the detail screen and opens the screen it starts for a result. */
	private Activity action(Activity detail, int button) throws Exception {
		// Actions exist only while the approval bar is visible; copied and finished applications
		// hide it.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_item_detail_approval_layout).getVisibility());
		ChatPeers.tap(detail, button);
		Intent intent = started = shadowOf(detail).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Submits an action screen and hands its result back to the detail screen, which closes. */
	private void submit(Activity detail, final Activity screen, int ok) throws Exception {
		ChatPeers.tap(screen, ok);
		// The action screen finishes once the server has taken the step.
		ChatPeers.waitFor("the step handled", () -> screen.isFinishing());
		assertEquals("处理成功", ShadowToast.getTextOfLatestToast());
		// Robolectric does not deliver activity results by itself, so the result is passed to the
		// detail screen here, and that screen must then finish.
		ChatPeers.returnResult(detail, started, screen);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aLeaveIsAgreedUpTheLineToTheEndAndShowsFinished() throws Exception {
		LeaveWorkFlowCreateActivity form = WorkFlowForms.open(LeaveWorkFlowCreateActivity.class, "请假");
		// Index 2 of the leave type chooser, which the pending row later shows as 病假.
		WorkFlowForms.choose(form, R.id.tv_leavetype, 2);
		WorkFlowForms.pickDate(form, R.id.tv_leave_start_time, 2027, 3, 1, 9, 0);
		WorkFlowForms.pickDate(form, R.id.tv_leave_end_time, 2027, 3, 2, 18, 30);
		WorkFlowForms.type(form, R.id.edt_leave_day, "2");
		WorkFlowForms.type(form, R.id.edt_leave_reason, "看病");
		ChatPeers.tap(form, R.id.tv_leave_ok);
		// The form finishes once the server has taken the leave.
		ChatPeers.waitFor("the leave sent", () -> form.isFinishing());

		loginAs(WANG);
		WaitProcessActivity waiting = list(WaitProcessActivity.class, "待我审批", 1);
		assertEquals("待我审批", text(waiting.getWindow().getDecorView(), R.id.message_title));
		View row = rows(waiting).getView(0, null, null);
		assertEquals("李娜的请假申请", text(row, R.id.tv_app_item_title));
		assertEquals("病假", text(row, R.id.tv_app_item_type));
		assertEquals("执行中", text(row, R.id.tv_app_item_status));
		Activity detail = openFirst(waiting);
		assertEquals(WorkFlowLeaveDetailActivity.class, detail.getClass());
		assertEquals("请假天数:2", text(detail.getWindow().getDecorView(), R.id.tv_app_item_detail_day));
		assertEquals("开始时间:2027-03-01 09:00", text(detail.getWindow().getDecorView(), R.id.tv_app_item_detail_start_time));
		// 王芳 must pass it on: the next approver comes from her approver list, her own head first.
		final Activity agree = action(detail, R.id.tv_claim);
		// The agree screen loads its approver choices asynchronously; one candidate must be there,
		// since WANG's agreement passes the leave on instead of ending it.
		ChatPeers.waitFor("the next approver", () -> ((GridView) agree.findViewById(R.id.gv_approval)).getAdapter().getCount() == 1);
		WorkFlowForms.type(agree, R.id.edt_desc, "同意，请张主任审批");
		submit(detail, agree, R.id.tv_ok);
		list(WaitProcessActivity.class, "待我审批", 0);

		loginAs(ZHANG);
		detail = openFirst(list(WaitProcessActivity.class, "待我审批", 1));
		// The history keeps WANG's agreement with her remark and shows ZHANG's step as pending.
		assertEquals("[王芳 同意 同意，请张主任审批, 张伟 处理中 ]", history(detail).toString());
		// The top approver ends it: no next approver is asked for.
		Activity last = action(detail, R.id.tv_claim);
		// ZHANG's department is the top one, so no approver picker is shown and agreeing ends the
		// application.
		assertEquals(View.GONE, last.findViewById(R.id.ll_approvals).getVisibility());
		submit(detail, last, R.id.tv_ok);
		list(WaitProcessActivity.class, "待我审批", 0);

		loginAs(LI);
		MyApplyActivity mine = list(MyApplyActivity.class, null, 1);
		assertEquals("已完成", text(rows(mine).getView(0, null, null), R.id.tv_app_item_status));
		detail = openFirst(mine);
		// The applicant gets no action bar on a finished application.
		assertEquals(View.GONE, detail.findViewById(R.id.app_item_detail_approval_layout).getVisibility());
		assertEquals("[王芳 同意 同意，请张主任审批, 张伟 同意 ]", history(detail).toString());
	}

	@Test
	public void aRejectEndsTheApplicationWithTheReason() throws Exception {
		// Goes straight to the REST path, naming WANG as approver with no copies, instead of
		// through the form.
		apply("startCommonWorkFlow", "description", "申请购买打印机", "attach", "", "approver", WANG, "copyto", "");
		loginAs(WANG);
		Activity detail = openFirst(list(WaitProcessActivity.class, "待我审批", 1));
		assertEquals(WorkFlowCommonDetailActivity.class, detail.getClass());
		Activity reject = action(detail, R.id.tv_reject);
		assertEquals("拒绝", text(reject.getWindow().getDecorView(), R.id.tv_title));
		WorkFlowForms.type(reject, R.id.edt_desc, "预算不足");
		submit(detail, reject, R.id.tv_ok);
		list(WaitProcessActivity.class, "待我审批", 0);

		loginAs(LI);
		MyApplyActivity mine = list(MyApplyActivity.class, null, 1);
		assertEquals("已完成", text(rows(mine).getView(0, null, null), R.id.tv_app_item_status));
		// A rejection ends the application at its only step, with the reason as that step's
		// detail.
		assertEquals("[王芳 拒绝 预算不足]", history(openFirst(mine)).toString());
	}

	@Test
	public void aDocumentIsForwardedToTheNamedPerson() throws Exception {
		apply("startSenderPaper", "fileNumber", "县办发〔2027〕1号", "title", "关于节能的通知", "security", "0", "urgency", "1",
				"remark", "请审阅", "id", "202701010001", "attach1", "", "approver", WANG, "copyto", "");
		loginAs(WANG);
		Activity detail = openFirst(list(WaitProcessActivity.class, "待我审批", 1));
		assertEquals(WorkFlowSenderPaperDetailActivity.class, detail.getClass());
		// The document opens with the application's business key as its id.
		((ViewGroup) detail.findViewById(R.id.ll_app_item_detail_attach)).getChildAt(0).performClick();
		// Opening the attachment passes the application's business key as the id parameter of the
		// started document screen.
		assertEquals(((WorkFlowListItem) detail.getIntent().getSerializableExtra("appItem")).getId(),
				((Map<?, ?>) shadowOf(detail).getNextStartedActivity().getSerializableExtra("params")).get("id"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_forward).getVisibility());
		Activity forward = action(detail, R.id.tv_forward);
		ChatPeers.tap(forward, R.id.img_cost_approval_add);
		AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
		// Walks the picker's users and taps the one whose username is LIU.
		for (int i = 0; i < users.getListView().getAdapter().getCount(); i++) {
			if (((User) users.getListView().getAdapter().getItem(i)).getUsername().equals(LIU)) {
				shadowOf(users).clickOnItem(i);
			}
		}
		WorkFlowForms.type(forward, R.id.edt_cost_desc, "请刘科长办理");
		submit(detail, forward, R.id.tv_cost_ok);
		list(WaitProcessActivity.class, "待我审批", 0);

		loginAs(LIU);
		detail = openFirst(list(WaitProcessActivity.class, "待我审批", 1));
		// The forward hands the step to LIU, who now gets the action bar.
		assertEquals("[王芳 转发 请刘科长办理, 刘洋 处理中 ]", history(detail).toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_item_detail_approval_layout).getVisibility());
	}

	@Test
	public void aUserDefinedApplicationIsListedUnderItsNameAndShowsItsValues() throws Exception {
		// The pairs after copyto carry the form's own field values; the row title comes from the
		// definition that processDefId selects, not from the applicant.
		apply("startUserDefineWorkFlow", "processDefId", "3001", "attach", "", "approver", WANG, "copyto", "", "车辆", "皖A12345", "用车单位", "县政府办公室");
		loginAs(WANG);
		WaitProcessActivity waiting = list(WaitProcessActivity.class, "待我审批", 1);
		assertEquals("用车申请", text(rows(waiting).getView(0, null, null), R.id.tv_app_item_title));
		Activity detail = openFirst(waiting);
		assertEquals(WorkFlowUserDefineDetailActivity.class, detail.getClass());
		ListView values = (ListView) detail.findViewById(R.id.var_list);
		// The first value row shows the first extra field's value.
		assertEquals("皖A12345", text(values.getAdapter().getView(0, null, values), R.id.tv_var_value));
	}

	@Test
	public void theCopiedUserListsTheApplicationWithoutActions() throws Exception {
		// CHEN appears only in copyto, so the application reaches her copied list and not a
		// pending one.
		apply("startCommonWorkFlow", "description", "申请维修办公楼", "attach", "", "approver", WANG, "copyto", CHEN);
		loginAs(CHEN);
		CopyMeWorkActivity copies = list(CopyMeWorkActivity.class, "抄送我的", 1);
		assertEquals("李娜的通用流程申请", text(rows(copies).getView(0, null, null), R.id.tv_app_item_title));
		Activity detail = openFirst(copies);
		assertEquals("抄送:陈静", text(detail.getWindow().getDecorView(), R.id.tv_app_item_detail_copyto));
		assertEquals("审批人:王芳", text(detail.getWindow().getDecorView(), R.id.tv_app_item_detail_approval));
		// A copied user can only read: the action bar stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.app_item_detail_approval_layout).getVisibility());
	}
}
