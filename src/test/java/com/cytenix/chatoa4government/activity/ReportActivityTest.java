/*
 * Drives the work-report screens end to end under Robolectric, against the test server that the
 * WorkFlowForms fixture holds. Each test writes a report, either through a form or straight
 * through the report API with send(). It then switches account with loginAs and reads the 看报告
 * lists and detail screens as the approver, the sender or a copied user. Screens are reached by
 * popping the intent the previous screen started and building that activity with next().
 * Asynchronous loads are awaited with ChatPeers.waitFor, so each read follows the wait that guards
 * it.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.WorkFlowForms.CHEN;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.LI;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.WANG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Work reports of 李娜 (科员, 综合科) to her approver 王芳, written, listed, opened and approved in the app as each user. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
	/**
	 * Built fresh before every test and closed after it; the last test reads its server's stored
	 * report table directly.
	 */
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
		// A permission fetch must already succeed, so every test starts from a working session
		// left by the fixture.
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** Logs out, then in as the start-up does: the server login, the permissions, the contacts stored by earlier syncs, then a sync. */
	private static void loginAs(String user) {
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		// Dropped together with the logout and clear, so that nothing of the previous user's
		// session goes out with the new login.
		COMMON_DATA.strCookie = null;
		ResultState state = ChatSDK.Instance().loginServer(user, "123456");
		// On a refused login the server's error text becomes the failure message.
		assertTrue(state.getErrInfo(), state.getState());
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		// Departments and contacts are written to the local database before the sync, in the same
		// order as start-up, so the sync finds them in place.
		ChatSDK.Instance().initializeDeparts2DB();
		ChatSDK.Instance().initializeContacts2DB();
		assertTrue(ChatSDK.Instance().Async(false));
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs create, start and resume, so the views and fragments exist when the caller
		// looks them up.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the activity started last. */
	private static Activity next(Activity from) throws Exception {
		// Each call consumes one started intent; if nothing was started it returns null and the
		// next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is taken from the intent's component, so the screen the app actually chose is
		// built, with that intent's extras.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	private static List<String> tiles(Activity hub) {
		GridView grid = (GridView) hub.findViewById(R.id.fragment_application_grid);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The adapter also holds null items that are not tiles, so only named AppEntity items
			// are collected.
			if (grid.getAdapter().getItem(i) != null) {
				names.add(((AppEntity) grid.getAdapter().getItem(i)).name);
			}
		}
		return names;
	}

	/** Taps the hub's tile and opens the screen it starts. */
	private static Activity tapTile(Activity hub, String name) throws Exception {
		GridView grid = (GridView) hub.findViewById(R.id.fragment_application_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object tile = grid.getAdapter().getItem(i);
			if (tile != null && ((AppEntity) tile).name.equals(name)) {
				// The position doubles as the id; no row view is passed, so the grid's item-click
				// listener alone decides what starts.
				grid.performItemClick(null, i, i);
				return next(hub);
			}
		}
		// Reached when no tile has that name, including the case where every item is null.
		throw new AssertionError(name + " is not shown");
	}

	/** 李娜 sends a report the way its form does. */
	private static void send(String type, String... texts) {
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		// texts are read as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < texts.length; i += 2) {
			p.add(new BasicNameValuePair(texts[i], texts[i + 1]));
		}
		// The remaining fields are fixed: no attachment, WANG as the single approver and no copied
		// users.
		p.add(new BasicNameValuePair("type", type));
		p.add(new BasicNameValuePair("attach", ""));
		p.add(new BasicNameValuePair("approver", WANG));
		p.add(new BasicNameValuePair("copytos", ""));
		assertTrue(HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/report", p, false).getState());
	}

	/** The list of a tab of 看报告 (0 我收到的, 1 我发送的). */
	private static ListView list(Activity look, int tab) {
		// The fragment index is taken as the tab index, so this depends on the manager listing the
		// fragments in tab order.
		androidx.fragment.app.Fragment f = ((ReportLookActivity) look).getSupportFragmentManager().getFragments().get(tab);
		return (ListView) f.getView().findViewById(R.id.fragment_common_list);
	}

	private static ListAdapter rows(ListView list) {
		// The list carries a header, so the wrapped adapter is used to count and read only the
		// report rows; a list without a header adapter fails the cast.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static ListView waitRows(final Activity look, final int tab, final int n) throws Exception {
		// Polls until the row count equals n exactly, so it also waits for a list to be empty when
		// n is 0.
		ChatPeers.waitFor(n + " reports", () -> rows(list(look, tab)).getCount() == n);
		return list(look, tab);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps the first report of the tab and opens its detail screen once its comments have come. */
	private static Activity openFirst(Activity look, int tab) throws Exception {
		// Position 1 is the first report, because position 0 of the list is its header.
		waitRows(look, tab, 1).performItemClick(null, 1, 1);
		final Activity detail = next(look);
		// The approval section becoming visible is the signal that the detail and its comments
		// have loaded.
		ChatPeers.waitFor("the comments", () -> detail.findViewById(R.id.app_item_detail_approval_layout).getVisibility() == View.VISIBLE);
		return detail;
	}

	private static List<String> comments(Activity detail) {
		ListView list = (ListView) detail.findViewById(R.id.list_app_item_detail_reply);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with no recycled view, so rows scrolled off
			// screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			// Each comment becomes "username text", which is the form the final assertion of the
			// comment test compares against.
			rows.add(text(row, R.id.tv_app_item_username) + " " + text(row, R.id.tv_app_item_detail));
		}
		return rows;
	}

	@Test
	public void aDayReportIsInTheApproversReceivedListAndTheSendersSentList() throws Exception {
		// The title extra becomes the hub's header text.
		Activity hub = open(ReportActivity.class, new Intent().putExtra("title", "工作汇报"));
		assertEquals("工作汇报", text(hub, R.id.message_title));
		assertEquals("[写日志, 写周报, 看报告]", tiles(hub).toString());
		// on the screen, the second section's 看报告 lies below both tiles of the first section
		GridView grid = (GridView) hub.findViewById(R.id.fragment_application_grid);
		// secondTop starts at -1, so the assertion below fails if 看报告 was never laid out;
		// firstBottom starts at 0, so it also fails when no other tile was laid out.
		int firstBottom = 0, secondTop = -1;
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child views are numbered from the first visible position, so the adapter position is
			// offset by that amount.
			Object tile = grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
			if (tile != null && ((AppEntity) tile).name.equals("看报告")) {
				secondTop = grid.getChildAt(i).getTop();
			} else if (tile != null) {
				firstBottom = Math.max(firstBottom, grid.getChildAt(i).getBottom());
			}
		}
		assertTrue(firstBottom + " > " + secondTop, firstBottom > 0 && secondTop >= firstBottom);

		final Activity form = tapTile(hub, "写日志");
		assertEquals(DayReportActivity.class, form.getClass());
		assertEquals("写日志", text(form, R.id.tv_title));
		// The form fills in its default approver asynchronously, so the test waits for exactly one
		// approver before typing.
		ChatPeers.waitFor("the approver", () -> ((GridView) form.findViewById(R.id.gv_approval)).getAdapter().getCount() == 1);
		WorkFlowForms.type(form, R.id.edt_finishedtask, "完成月度报表");
		WorkFlowForms.type(form, R.id.edt_unfinishedtask, "档案整理");
		WorkFlowForms.type(form, R.id.edt_planedtask, "继续整理档案");
		WorkFlowForms.type(form, R.id.edt_helptask, "需要档案室配合");
		WorkFlowForms.copyTo(form, CHEN);
		ChatPeers.tap(form, R.id.tv_cost_ok);
		// The form finishes only after the send succeeds, so finishing marks the report as stored.
		ChatPeers.waitFor("the report sent", () -> form.isFinishing());
		assertEquals("发起日报成功", ShadowToast.getTextOfLatestToast());

		Activity look = tapTile(hub, "看报告");
		assertEquals("看报告", text(look, R.id.message_title));
		// Switches to the sent tab (index 1), where the sender's own report appears.
		ChatPeers.tap(look, R.id.tv_report_sent);
		View row = rows(waitRows(look, 1, 1)).getView(0, null, null);
		assertEquals("完成月度报表", text(row, R.id.tv_app_item_title));
		assertEquals("日志", text(row, R.id.tv_app_item_type));
		assertEquals("发起人—李娜", text(row, R.id.tv_app_item_approver));
		// The sender is not the approver, so the received tab must stay empty.
		waitRows(look, 0, 0);

		// As the approver, the report appears in the received tab (index 0), and tapping it opens
		// the day-report detail.
		loginAs(WANG);
		look = open(ReportLookActivity.class, new Intent().putExtra("title", "看报告"));
		Activity detail = openFirst(look, 0);
		assertEquals(DayReportDetailActivity.class, detail.getClass());
		assertEquals("日报详情", text(detail, R.id.tv_app_item_detail_head));
		assertEquals("李娜", text(detail, R.id.tv_app_item_detail_username));
		assertEquals("完成月度报表", text(detail, R.id.tv_app_item_finishedtask));
		assertEquals("档案整理", text(detail, R.id.tv_app_item_unfinishedtask));
		assertEquals("继续整理档案", text(detail, R.id.tv_app_item_planedtask));
		assertEquals("需要档案室配合", text(detail, R.id.tv_app_item_helptask));
		assertEquals("审批人:王芳", text(detail, R.id.tv_app_item_detail_approval));
		assertEquals("抄送:陈静", text(detail, R.id.tv_app_item_detail_copyto));

		// The copied user also receives the report in the received tab.
		loginAs(CHEN);
		look = open(ReportLookActivity.class, new Intent().putExtra("title", "看报告"));
		waitRows(look, 0, 1);
	}

	@Test
	public void anApprovalCommentIsListedUnderTheReport() throws Exception {
		// Sent through the API rather than the form, so this test starts straight from the
		// approver's side.
		send("0", "finishedtask", "完成月度报表", "unfinishedtask", "无", "planedtask", "整理档案", "helptask", "无");
		loginAs(WANG);
		Activity look = open(ReportLookActivity.class, new Intent().putExtra("title", "看报告"));
		Activity detail = openFirst(look, 0);
		assertEquals("[]", comments(detail).toString());

		ChatPeers.tap(detail, R.id.tv_claim);
		// The comment screen is started for a result; the same intent is needed later to hand the
		// result back.
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		final Activity comment = open(ReportCommentActivity.class, started);
		assertEquals("同意", text(comment, R.id.tv_title));
		WorkFlowForms.type(comment, R.id.edt_desc, "同意，继续保持");
		ChatPeers.tap(comment, R.id.tv_ok);
		ChatPeers.waitFor("the comment saved", () -> comment.isFinishing());
		assertEquals("处理成功", ShadowToast.getTextOfLatestToast());
		// Feeding the comment screen's result back to the detail screen makes the detail finish,
		// as the next assertion checks.
		ChatPeers.returnResult(detail, started, comment);
		assertTrue(detail.isFinishing());

		// The sender reads the approver's comment from the sent tab (index 1).
		loginAs(LI);
		look = open(ReportLookActivity.class, new Intent().putExtra("title", "看报告"));
		assertEquals("[王芳 同意，继续保持]", comments(openFirst(look, 1)).toString());
	}

	@Test
	public void aWeekReportWithAnAttachmentOpensTheWeekDetailAndItsFile() throws Exception {
		// Read access lets the form attach a file from external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File summary = new File(Environment.getExternalStorageDirectory(), "周总结.txt");
		// The file holds 8 CJK characters of 3 UTF-8 bytes each, so it is 24 bytes long, and the
		// size extra checked below must be "24".
		Files.write(summary.toPath(), "本周完成三份材料".getBytes("UTF-8"));

		final Activity form = WorkFlowForms.open(WeekReportActivity.class, "写周报");
		WorkFlowForms.type(form, R.id.edt_finishedtask, "完成三份材料");
		WorkFlowForms.type(form, R.id.edt_summary, "进度正常");
		WorkFlowForms.type(form, R.id.edt_planedtask, "准备年终总结");
		WorkFlowForms.type(form, R.id.edt_helptask, "无");
		ChatPeers.tap(form, R.id.img_cost_add_attach);
		// The file selector is not run; its result is faked as a path list under "result", which
		// is what the form reads back.
		Intent selector = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(selector, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("result", new ArrayList<String>(Arrays.asList(summary.getPath()))));
		ChatPeers.tap(form, R.id.tv_cost_ok);
		ChatPeers.waitFor("the report sent", () -> form.isFinishing());
		assertEquals("发起周报成功", ShadowToast.getTextOfLatestToast());

		Activity look = open(ReportLookActivity.class, new Intent().putExtra("title", "看报告"));
		assertEquals("周报", text(rows(waitRows(look, 1, 1)).getView(0, null, null), R.id.tv_app_item_type));
		Activity detail = openFirst(look, 1);
		assertEquals(WeekReportDetailActivity.class, detail.getClass());
		assertEquals("进度正常", text(detail, R.id.tv_app_item_summarytask));
		assertEquals("准备年终总结", text(detail, R.id.tv_app_item_planedtask));

		// Exactly one attachment row is expected for the one file that was attached.
		LinearLayout attachments = (LinearLayout) detail.findViewById(R.id.ll_app_item_detail_attach);
		assertEquals(1, attachments.getChildCount());
		attachments.getChildAt(0).performClick();
		Intent download = shadowOf(detail).getNextStartedActivity();
		assertEquals(DownloadFileActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("周总结.txt", download.getStringExtra("name"));
		// The size travels as the decimal string of the file's byte length.
		assertEquals(String.valueOf(summary.length()), download.getStringExtra("size"));
		// The bytes downloaded from the remote URL must equal the local file, so the upload kept
		// the content unchanged.
		assertArrayEquals(Files.readAllBytes(summary.toPath()), new URL(download.getStringExtra("remoteUrl")).openStream().readAllBytes());
	}

	@Test
	public void anIncompleteReportOrASecondApproverIsRefused() throws Exception {
		DayReportActivity form = WorkFlowForms.open(DayReportActivity.class, "写日志");
		// The "+" opens a contact dialog; a form that already holds its default approver must
		// refuse a second one.
		ChatPeers.tap(form, R.id.img_cost_approval_add);
		AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < users.getListView().getAdapter().getCount(); i++) {
			// Every entry is cast to User; only the CHEN entry is clicked.
			if (((User) users.getListView().getAdapter().getItem(i)).getUsername().equals(CHEN)) {
				shadowOf(users).clickOnItem(i);
			}
		}
		assertEquals("只能选择一个审批人", ShadowToast.getTextOfLatestToast());
		// The refusal leaves the approver grid at its single entry.
		assertEquals(1, ((GridView) form.findViewById(R.id.gv_approval)).getAdapter().getCount());

		// The plan field is left empty, so sending must stop at the check for tomorrow's plan.
		WorkFlowForms.type(form, R.id.edt_finishedtask, "完成月度报表");
		WorkFlowForms.type(form, R.id.edt_unfinishedtask, "无");
		WorkFlowForms.type(form, R.id.edt_helptask, "无");
		ChatPeers.tap(form, R.id.tv_cost_ok);
		assertEquals("请输入明天工作计划", ShadowToast.getTextOfLatestToast());
		// Pending work is run first, so a late finish or a late send would show up in the next two
		// checks.
		ChatPeers.idle();
		assertFalse(form.isFinishing());
		List<org.json.JSONObject> stored = app.server.store.tables.get("report");
		// The table may never have been created, which counts the same as an empty one.
		assertTrue(stored == null || stored.isEmpty());
	}
}
