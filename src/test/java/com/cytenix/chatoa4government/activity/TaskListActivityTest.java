/*
 * Tests the task list together with its detail, create/edit form and comment screen under
 * Robolectric, with a WorkFlowForms harness per test and RoutineFlow helpers for logging in,
 * posting straight to the server and following started activities. Tasks are set up either through
 * the form or by posting to restapi/task/create. The list is then opened and polled until it holds
 * the expected number of rows. What the screens sent is checked in the harness server's "task" and
 * "important" tables. Order matters: each post and each list belongs to whoever logged in last.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.RoutineFlow.LI;
import static com.cytenix.chatoa4government.activity.RoutineFlow.WANG;
import static com.cytenix.chatoa4government.activity.RoutineFlow.rows;
import static com.cytenix.chatoa4government.activity.RoutineFlow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tasks: 王芳 (科长) assigns them, 李娜 (科员) is in charge. */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** The task list as the 任务管理 tile opens it, once it shows rows rows. */
	private static TaskListActivity list(final int rows) throws Exception {
		// The "title" extra is what the 任务管理 tile passes.
		return shown(Robolectric.buildActivity(TaskListActivity.class, new Intent().putExtra("title", "任务管理")).setup(), rows);
	}

	private static TaskListActivity shown(ActivityController<TaskListActivity> c, final int rows) throws Exception {
		final TaskListActivity list = c.get();
		// The wait is for an exact count, so list(0) returns at once, before any page has loaded.
		ChatPeers.waitFor(rows + " rows", () -> rows(listView(list)).getCount() == rows);
		return list;
	}

	private static ListView listView(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static View row(Activity list, int i) {
		// A null convertView makes the adapter build a fresh row for position i, so rows can be
		// read without scrolling.
		return rows(listView(list)).getView(i, null, listView(list));
	}

	/** Taps a row and opens the detail screen once its comments have loaded. */
	private static Activity detail(Activity list, int i) throws Exception {
		// Click positions run one ahead of adapter rows, so adapter row 0 is clicked at position
		// 1.
		listView(list).performItemClick(null, i + 1, i + 1);
		Activity detail = RoutineFlow.next(list);
		// The detail shows a dialog while its comments load; this relies on that dialog having
		// been shown before it is closed.
		ChatPeers.waitFor("the comments", () -> !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	private static String titles(Activity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(listView(list)).getCount(); i++) {
			titles.add(text(row(list, i), R.id.tv_app_item_title));
		}
		// Gives the form "[a, b]", the same shape Arrays.toString produces in the category test.
		return titles.toString();
	}

	/** The separate shapes that a row's icons, lined up edge to edge, show along their middle line. */
	private static int shapes(LinearLayout row) {
		int shapes = 0;
		boolean inked = false;
		for (int i = 0; i < row.getChildCount(); i++) {
			// Assumes every child is an ImageView holding a BitmapDrawable.
			Bitmap icon = ((BitmapDrawable) ((ImageView) row.getChildAt(i)).getDrawable()).getBitmap();
			for (int x = 0; x < icon.getWidth(); x++) {
				boolean ink = Color.alpha(icon.getPixel(x, icon.getHeight() / 2)) != 0;
				if (ink && !inked) {
					shapes++;
				}
				inked = ink;
			}
		}
		return shapes;
	}

	private List<JSONObject> tasks() {
		// Holds no entry until a task has been created, so it is only read after one has.
		return app.server.store.tables.get("task");
	}

	@Test
	public void aTaskAssignedFromTheListIsInThePrincipalsListAndDetail() throws Exception {
		RoutineFlow.loginAs(WANG);
		// List(0) does not wait for the empty first page.
		TaskListActivity list = list(0);
		ChatPeers.tapText(list, "新建");
		final Activity form = RoutineFlow.next(list);
		assertEquals("分配任务", text(form.getWindow().getDecorView(), R.id.tv_app_item_create_head));
		WorkFlowForms.type(form, R.id.edt_app_item_title, "整理档案");
		WorkFlowForms.type(form, R.id.edt_app_item_content, "三月前完成");
		WorkFlowForms.pickDate(form, R.id.tv_app_item_create_start_time, 2027, 3, 1, 9, 0);
		WorkFlowForms.pickDate(form, R.id.tv_app_item_create_end_time, 2027, 3, 31, 18, 0);
		// The approval picker fills the person in charge and the relate picker fills the copy-to
		// list, as the detail asserts below show.
		RoutineFlow.pickUser(form, R.id.img_cost_approval_add, LI);
		RoutineFlow.pickUser(form, R.id.img_cost_relate_add, RoutineFlow.ZHANG);
		// Granted so the form is allowed to read the two files written to external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File plan = new File(Environment.getExternalStorageDirectory(), "档案清单.txt");
		Files.write(plan.toPath(), "一号柜至三号柜".getBytes("UTF-8"));
		File index = new File(Environment.getExternalStorageDirectory(), "目录.txt");
		Files.write(index.toPath(), "案卷目录".getBytes("UTF-8"));
		File[] picked = { plan, index };
		for (File file : picked) {
			// the form keys each pick by its millisecond, and a user's next pick comes later
			final long before = System.currentTimeMillis();
			ChatPeers.waitFor("the next millisecond", () -> System.currentTimeMillis() > before);
			ChatPeers.tap(form, R.id.img_app_item_create_add_attach);
			// Answers the picker the form started for a result, passing one path in "result" as a
			// picker's reply would.
			shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra("result", new ArrayList<String>(Arrays.asList(file.getPath()))));
		}
		ChatPeers.tap(form, R.id.tv_app_item_create_ok);
		ChatPeers.waitFor("the task sent", () -> form.isFinishing());
		assertEquals("分配任务成功", ShadowToast.getTextOfLatestToast());

		RoutineFlow.loginAs(LI);
		// The task appears in LI's list because LI is its principal.
		list = list(1);
		assertEquals("整理档案", text(row(list, 0), R.id.tv_app_item_title));
		assertEquals("2027-03-01", text(row(list, 0), R.id.tv_app_item_start_time));
		assertEquals("创建人—王芳", text(row(list, 0), R.id.tv_app_item_approver));
		Activity shown = detail(list, 0);
		View detail = shown.getWindow().getDecorView();
		assertEquals("任务标题:整理档案", text(detail, R.id.tv_app_item_tasktitle));
		assertEquals("结束时间:2027-03-31 18:00", text(detail, R.id.tv_app_item_end_time));
		assertEquals("责任人:李娜", text(detail, R.id.tv_app_item_detail_approval));
		assertEquals("抄送人:张伟", text(detail, R.id.tv_app_item_detail_copyto));
		// only the creator edits it or stops its reminders
		assertEquals(View.GONE, detail.findViewById(R.id.tv_edit).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tv_nonotify).getVisibility());
		// the two picked files show apart, and each, tapped, is handed on with its bytes
		LinearLayout attachments = (LinearLayout) detail.findViewById(R.id.ll_app_item_detail_attach);
		assertEquals(2, attachments.getChildCount());
		// Two children alone could still draw as one shape, so the icons' pixels are checked as
		// well.
		assertEquals(2, shapes(attachments));
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < attachments.getChildCount(); i++) {
			attachments.getChildAt(i).performClick();
			Intent download = shadowOf(shown).getNextStartedActivity();
			assertEquals(DownloadFileActivity.class.getName(), download.getComponent().getClassName());
			File file = new File(Environment.getExternalStorageDirectory(), download.getStringExtra("name"));
			// The file fetched from remoteUrl must match the local file byte for byte.
			assertArrayEquals(Files.readAllBytes(file.toPath()), new URL(download.getStringExtra("remoteUrl")).openStream().readAllBytes());
			opened.add(file.getName());
		}
		// containsAll is used because the order of the attachments is not fixed.
		assertTrue(opened.containsAll(Arrays.asList(plan.getName(), index.getName())));
	}

	@Test
	public void aCommentOnATaskShowsInItsDetail() throws Exception {
		RoutineFlow.loginAs(WANG);
		// Posts as WANG, the last user logged in; the varargs alternate field name and value.
		RoutineFlow.post("restapi/task/create", "TASKNAME", "整理档案", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "");
		RoutineFlow.loginAs(LI);
		TaskListActivity list = list(1);
		Activity detail = detail(list, 0);
		ChatPeers.tap(detail, R.id.tv_comment);
		// The detail starts the comment screen for a result, and RoutineFlow.open builds that
		// screen from the same intent.
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		final Activity comment = RoutineFlow.open(started);
		assertEquals("任务评价", text(comment.getWindow().getDecorView(), R.id.tv_title));
		WorkFlowForms.type(comment, R.id.edt_desc, "已开始整理");
		ChatPeers.tap(comment, R.id.tv_ok);
		ChatPeers.waitFor("the comment sent", () -> comment.isFinishing());
		assertEquals("任务评价成功", ShadowToast.getTextOfLatestToast());
		// Passes the comment's result back to the detail, which then finishes; the detail is
		// reopened from the list to see the comment.
		ChatPeers.returnResult(detail, started, comment);
		assertTrue(detail.isFinishing());

		ListView comments = (ListView) detail(list, 0).findViewById(R.id.list_app_item_detail_reply);
		assertEquals(1, comments.getAdapter().getCount());
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("李娜", text(row, R.id.tv_app_item_username));
		assertEquals("已开始整理", text(row, R.id.tv_app_item_detail));
	}

	@Test
	public void theCreatorStopsTheRemindersAndMarksItImportant() throws Exception {
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/task/create", "TASKNAME", "整理档案", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "");
		TaskListActivity list = list(1);
		final Activity detail = detail(list, 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_edit).getVisibility());
		// The stored task's STATUS must change once the button hides.
		ChatPeers.tap(detail, R.id.tv_nonotify);
		ChatPeers.waitFor("the reminders stopped", () -> detail.findViewById(R.id.tv_nonotify).getVisibility() == View.GONE);
		assertEquals(2, tasks().get(0).getInt("STATUS"));
		ChatPeers.tap(detail, R.id.btn_important);
		// containsKey is checked first because the table does not exist before the first mark.
		ChatPeers.waitFor("the mark", () -> app.server.store.tables.containsKey("important")
				&& app.server.store.tables.get("important").size() == 1);
		JSONObject mark = app.server.store.tables.get("important").get(0);
		assertEquals(WANG, mark.getString("USERID"));
		// The mark ties the user to the task through THINGID, which holds the task's TASKID.
		assertEquals(tasks().get(0).getString("TASKID"), mark.getString("THINGID"));

		// opened again, it shows both
		final Activity again = detail(list(1), 0);
		assertEquals(View.GONE, again.findViewById(R.id.tv_nonotify).getVisibility());
		// The mark button is shown only after loading, so the test waits for it.
		ChatPeers.waitFor("the mark shown", () -> again.findViewById(R.id.btn_important).getVisibility() == View.VISIBLE);
		ChatPeers.tap(again, R.id.btn_important);
		// Tapping again removes the mark, leaving the table present but empty.
		ChatPeers.waitFor("the mark removed", () -> app.server.store.tables.get("important").isEmpty());
	}

	@Test
	public void theCreatorEditsATaskAndTheListShowsItOnReturn() throws Exception {
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/task/create", "TASKNAME", "整理档案", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "", "STARTTIME", "2027-03-01 09:00", "ENDTIME", "2027-03-31 18:00");
		// The controller is kept so that returning to the list can be replayed below with pause
		// and resume.
		ActivityController<TaskListActivity> c = Robolectric.buildActivity(TaskListActivity.class, new Intent()).setup();
		TaskListActivity list = shown(c, 1);
		Activity detail = detail(list, 0);
		ChatPeers.tap(detail, R.id.tv_edit);
		// The detail finishes itself when it opens the edit form.
		assertTrue(detail.isFinishing());
		final Activity form = RoutineFlow.open(shadowOf(detail).getNextStartedActivityForResult().intent);
		assertEquals("修改任务", text(form.getWindow().getDecorView(), R.id.tv_app_item_create_ok));
		assertEquals("2027-03-31 18:00", text(form.getWindow().getDecorView(), R.id.tv_app_item_create_end_time));
		WorkFlowForms.type(form, R.id.edt_app_item_title, "整理档案（一期）");
		((SeekBar) form.findViewById(R.id.sb_pressure)).setProgress(60);
		RoutineFlow.pickUser(form, R.id.img_part_add, RoutineFlow.ZHANG);
		ChatPeers.tap(form, R.id.tv_app_item_create_ok);
		ChatPeers.waitFor("the task changed", () -> form.isFinishing());
		assertEquals("修改任务成功", ShadowToast.getTextOfLatestToast());

		// back on the list, which refreshes
		c.pause().resume();
		// the refresh empties the list before the new page arrives
		ChatPeers.waitFor("the change", () -> rows(listView(list)).getCount() > 0
				&& text(row(list, 0), R.id.tv_app_item_title).equals("整理档案（一期）"));
		assertEquals("进度60%", text(row(list, 0), R.id.tv_app_item_percent));
		assertEquals(RoutineFlow.ZHANG, tasks().get(0).getString("PARTICIPANTS"));
		// Exactly one row, so the refresh replaced the page rather than appending to it.
		assertEquals(1, rows(listView(list)).getCount());
	}

	@Test
	public void aSecondRefreshBeforeTheFirstPageIsShownListsEachTaskOnce() throws Exception {
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/task/create", "TASKNAME", "整理档案室", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "");
		RoutineFlow.post("restapi/task/create", "TASKNAME", "起草季度工作简报", "TASKCONTENT", "", "PRINCIPAL", LI,
				"PARTICIPANTS", "", "COPYTO", "");
		RoutineFlow.loginAs(LI);
		// opened, but the main thread not yet free to show what comes back
		ActivityController<TaskListActivity> c = Robolectric.buildActivity(TaskListActivity.class, new Intent()).create()
				.start().postCreate(null).resume();
		// the first page is on its way to the screen, not yet shown
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		// The queued page has not run yet, so nothing is listed.
		assertEquals(0, rows(listView(c.get())).getCount());
		// meanwhile 李娜 adds one of her own, which only the second refresh brings
		RoutineFlow.post("restapi/task/create", "TASKNAME", "准备周例会材料", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "");
		// The second refresh starts while the first page is still queued.
		c.pause().resume();
		final TaskListActivity list = c.get();
		ChatPeers.waitFor("the new task", () -> titles(list).contains("准备周例会材料"));
		// Three titles, newest first and none repeated, show that the two overlapping refreshes
		// did not both add their pages.
		assertEquals("[准备周例会材料, 起草季度工作简报, 整理档案室]", titles(list));
	}

	@Test
	public void theCategoryPopupPicksWhoseTasksAreListed() throws Exception {
		RoutineFlow.loginAs(LI);
		// LI creates a task with WANG in charge; WANG then creates one with LI in charge at
		// PERCENT 100.
		RoutineFlow.post("restapi/task/create", "TASKNAME", "李娜的任务", "TASKCONTENT", "", "PRINCIPAL", WANG, "PARTICIPANTS", "",
				"COPYTO", "");
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/task/create", "TASKNAME", "王芳的任务", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "", "PERCENT", "100");
		final TaskListActivity list = list(1);
		// Logged in as WANG, the default list shows only the task WANG is in charge of.
		assertEquals("李娜的任务", text(row(list, 0), R.id.tv_app_item_title));
		String[] shown = { "我的已办任务", "我的任务", "我负责的任务", "我创建的任务" };
		// expected[c] pairs with shown[c]: the task WANG created at PERCENT 100 counts as done and
		// as created, the other as the one in charge of, and both as WANG's tasks.
		String[][] expected = { { "王芳的任务" }, { "王芳的任务", "李娜的任务" }, { "李娜的任务" }, { "王芳的任务" } };
		for (int c = 0; c < shown.length; c++) {
			ChatPeers.tap(list, R.id.urm_top_ll);
			ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			// Items are found by text so their order in the popup is not assumed; the index stays
			// -1 if the text is missing.
			int index = -1;
			for (int i = 0; i < popup.getCount(); i++) {
				if (shown[c].equals(popup.getItemAtPosition(i))) {
					index = i;
				}
			}
			popup.performItemClick(null, index, index);
			// Picking an item must close the popup and put its text in the header.
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			assertEquals(shown[c], text(list.getWindow().getDecorView(), R.id.urm_top_tv));
			final String titles = Arrays.toString(expected[c]);
			// Each pick reloads the list, so the test waits until the titles match.
			ChatPeers.waitFor(shown[c] + " " + titles, () -> titles(list).equals(titles));
		}
	}
}
