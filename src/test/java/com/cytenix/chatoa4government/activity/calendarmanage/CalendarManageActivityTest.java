/*
 * Tests the calendar screens for WANG and LI. Entries are made on a fixed day of the current month
 * and reached by tapping that day in the month grid, which then lists the day's rows. A row opens
 * a detail screen, and from there come edit, remark and stop-reminder actions, each sent to the
 * server WorkFlowForms starts. RoutineFlow switches the logged-in user and opens started screens.
 * Each test gets its own WorkFlowForms, closed afterwards.
 */
package com.cytenix.chatoa4government.activity.calendarmanage;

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
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.RoutineFlow;
import com.cytenix.chatoa4government.activity.WorkFlowForms;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The calendar: 王芳 plans, 李娜 takes part; the entries are on a day of this month (the month the calendar opens on). */
@RunWith(RobolectricTestRunner.class)
public class CalendarManageActivityTest {
	private WorkFlowForms app;
	/**
	 * now is read once, so every date a test builds or checks uses the same year, month and day.
	 */
	private final Calendar now = Calendar.getInstance();
	/** The day of this month the entries are on: not today, so that it must be picked. */
	private final int day = now.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** Taps the day in the month view and waits for its list to show rows rows. */
	private void pickDay(final CalendarManageActivity calendar, final int rows) throws Exception {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		ViewGroup grid = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.calendarDateView)).getChildAt(2);
		// The grid starts on Sunday, so the 1st's DAY_OF_WEEK minus 1 blank cells come first. If
		// the 1st is a Wednesday (4), day 15 is child 3 + 14 = 17.
		View cell = grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1);
		assertEquals(String.valueOf(day), text(cell, R.id.text));
		assertTrue(cell.performClick());
		String picked = String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day);
		// The window title ends with the picked date, for example ":2027-03-15".
		assertTrue(text(calendar.getWindow().getDecorView(), R.id.title).endsWith(":" + picked));
		ChatPeers.waitFor(rows + " rows", () -> rows(list(calendar)).getCount() == rows);
	}

	private static View row(Activity a, int i) {
		// Each call builds a new view from the adapter, so it shows the current data, not a cached
		// row.
		return rows(list(a)).getView(i, null, list(a));
	}

	/** Taps a row and opens the detail screen once its remarks have loaded. */
	private static Activity detail(Activity calendar, int i) throws Exception {
		// The list position is one more than the row index, so one item sits before the entries in
		// the ListView.
		list(calendar).performItemClick(null, i + 1, i + 1);
		Activity detail = RoutineFlow.next(calendar);
		// The detail screen shows a dialog while its remarks load; its closing marks the end of
		// the load.
		ChatPeers.waitFor("the remarks", () -> !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	private static CalendarManageActivity open() {
		return Robolectric.buildActivity(CalendarManageActivity.class).setup().get();
	}

	private void pickTime(Activity form, int id, int hour, int minute) {
		// All five wheels are set, so start, end and notify times fall on the chosen day of this
		// month.
		WorkFlowForms.pickDate(form, id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day, hour, minute);
	}

	/** 王芳's entry on the day from 9:00 to 10:00 with 李娜, as the form sends it. */
	private void planned() {
		// The date pattern ends in a space, so adding "09:00" gives "2027-03-15 09:00". The post
		// uses the field names the form sends and leaves WANG logged in.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		String date = new SimpleDateFormat("yyyy-MM-dd ").format(c.getTime());
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/calendar/create", "STARTTIME", date + "09:00", "ENDTIME", date + "10:00", "NOTIFICATIONTIME",
				date + "08:30", "CONTENT", "三楼会议室", "TITLE", "科务会", "ATTACH", "", "PARTICIPANTS", WANG + "," + LI);
	}

	@Test
	public void anEntryCreatedForADayIsInThatDaysListAndIsEdited() throws Exception {
		RoutineFlow.loginAs(WANG);
		CalendarManageActivity calendar = open();
		ChatPeers.tap(calendar, R.id.iv_new_calendar);
		final Activity form = RoutineFlow.next(calendar);
		WorkFlowForms.type(form, R.id.edt_app_item_title, "科务会");
		WorkFlowForms.type(form, R.id.edt_app_item_content, "三楼会议室");
		pickTime(form, R.id.tv_app_item_create_start_time, 9, 0);
		pickTime(form, R.id.tv_app_item_create_end_time, 10, 0);
		pickTime(form, R.id.tv_app_item_notify_time, 8, 30);
		// LI is added as a participant, which gives the detail's "参与者" line both users.
		RoutineFlow.pickUser(form, R.id.img_part_add, LI);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File agenda = new File(Environment.getExternalStorageDirectory(), "会议议程.txt");
		Files.write(agenda.toPath(), "一、年度工作总结".getBytes("UTF-8"));
		ChatPeers.tap(form, R.id.img_app_item_create_add_attach);
		// The attach tap starts a picker for a result. Answering it with RESULT_OK and the file
		// path is what attaches the file.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("result", new ArrayList<String>(Arrays.asList(agenda.getPath()))));
		ChatPeers.tap(form, R.id.tv_app_item_create_ok);
		ChatPeers.waitFor("the entry sent", () -> form.isFinishing());
		assertEquals("创建日程成功", ShadowToast.getTextOfLatestToast());

		pickDay(calendar, 1);
		String date = String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day);
		assertEquals("科务会", text(row(calendar, 0), R.id.tv_app_item_title));
		assertEquals(date + " 09:00", text(row(calendar, 0), R.id.tv_app_item_starttime));
		assertEquals("待处理", text(row(calendar, 0), R.id.tv_app_item_status));
		Activity detail = detail(calendar, 0);
		assertEquals("参与者:王芳、李娜", text(detail.getWindow().getDecorView(), R.id.tv_app_item_detail_part));
		// the picked file, tapped, is handed on with its bytes
		ViewGroup attachments = (ViewGroup) detail.findViewById(R.id.ll_app_item_detail_attach);
		assertEquals(1, attachments.getChildCount());
		attachments.getChildAt(0).performClick();
		Intent download = shadowOf(detail).getNextStartedActivity();
		assertEquals(DownloadFileActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("会议议程.txt", download.getStringExtra("name"));
		// The remoteUrl the detail hands to DownloadFileActivity must serve exactly the bytes that
		// were attached.
		assertArrayEquals(Files.readAllBytes(agenda.toPath()), new URL(download.getStringExtra("remoteUrl")).openStream().readAllBytes());
		ChatPeers.tap(detail, R.id.tv_edit);
		// Edit is started for a result and opened from that intent. It comes filled with the title
		// and the one attachment.
		final Activity edit = RoutineFlow.open(shadowOf(detail).getNextStartedActivityForResult().intent);
		assertEquals("科务会", text(edit.getWindow().getDecorView(), R.id.edt_app_item_title));
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.ll_app_create_attach)).getChildCount());
		WorkFlowForms.type(edit, R.id.edt_app_item_title, "科务会（改期）");
		pickTime(edit, R.id.tv_app_item_create_end_time, 11, 30);
		ChatPeers.tap(edit, R.id.tv_app_item_create_ok);
		ChatPeers.waitFor("the entry changed", () -> edit.isFinishing());
		assertEquals("修改日程成功", ShadowToast.getTextOfLatestToast());

		// The day is picked again to reload the list. The new title is waited for because the
		// reload arrives asynchronously.
		pickDay(calendar, 1);
		final CalendarManageActivity shown = calendar;
		ChatPeers.waitFor("the change", () -> text(row(shown, 0), R.id.tv_app_item_title).equals("科务会（改期）"));
		assertEquals(date + " 11:30", text(row(calendar, 0), R.id.tv_app_item_endtime));
	}

	@Test
	public void anEmptyAttachmentTheServerRefusesStopsTheEntry() throws Exception {
		RoutineFlow.loginAs(WANG);
		CalendarManageActivity calendar = open();
		ChatPeers.tap(calendar, R.id.iv_new_calendar);
		final Activity form = RoutineFlow.next(calendar);
		WorkFlowForms.type(form, R.id.edt_app_item_title, "科务会");
		WorkFlowForms.type(form, R.id.edt_app_item_content, "三楼会议室");
		pickTime(form, R.id.tv_app_item_create_start_time, 9, 0);
		pickTime(form, R.id.tv_app_item_create_end_time, 10, 0);
		pickTime(form, R.id.tv_app_item_notify_time, 8, 30);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File empty = new File(Environment.getExternalStorageDirectory(), "会议议程.txt");
		// The attachment is written with zero bytes, which the server refuses.
		Files.write(empty.toPath(), new byte[0]);
		ChatPeers.tap(form, R.id.img_app_item_create_add_attach);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("result", new ArrayList<String>(Arrays.asList(empty.getPath()))));
		ChatPeers.tap(form, R.id.tv_app_item_create_ok);
		// The loading dialog closing marks the server's answer. The form must stay open with no
		// calendar entry stored.
		ChatPeers.waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络错误,请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		List<JSONObject> entries = app.server.store.tables.get("calendar");
		assertTrue(String.valueOf(entries), entries == null || entries.isEmpty());
	}

	@Test
	public void aRemarkOnAnEntryShowsInItsDetail() throws Exception {
		planned();
		RoutineFlow.loginAs(LI);
		CalendarManageActivity calendar = open();
		pickDay(calendar, 1);
		Activity detail = detail(calendar, 0);
		// LI is a participant, not the planner, so the edit action is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.tv_edit).getVisibility());
		ChatPeers.tap(detail, R.id.tv_comment);
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		final Activity remark = RoutineFlow.open(started);
		assertEquals("日程备注", text(remark.getWindow().getDecorView(), R.id.tv_title));
		WorkFlowForms.type(remark, R.id.edt_desc, "会议材料已备好");
		ChatPeers.tap(remark, R.id.tv_ok);
		ChatPeers.waitFor("the remark sent", () -> remark.isFinishing());
		assertEquals("日程备注成功", ShadowToast.getTextOfLatestToast());
		// The remark's result is passed back to the detail screen, which then finishes. Reopening
		// the row shows the one stored remark.
		ChatPeers.returnResult(detail, started, remark);
		assertTrue(detail.isFinishing());

		ListView remarks = (ListView) detail(calendar, 0).findViewById(R.id.list_app_item_detail_reply);
		assertEquals(1, remarks.getAdapter().getCount());
		View row = remarks.getAdapter().getView(0, null, remarks);
		assertEquals("李娜", text(row, R.id.tv_app_item_username));
		assertEquals("会议材料已备好", text(row, R.id.tv_app_item_detail));
	}

	@Test
	public void stoppingTheRemindersMovesTheEntryToTheHandledList() throws Exception {
		// planned() leaves WANG logged in, so this test runs as the planner.
		planned();
		final CalendarManageActivity calendar = open();
		pickDay(calendar, 1);
		final Activity detail = detail(calendar, 0);
		ChatPeers.tap(detail, R.id.tv_nonotify);
		ChatPeers.waitFor("the reminders stopped", () -> detail.findViewById(R.id.tv_nonotify).getVisibility() == View.GONE);

		// Once its reminders stop, the entry leaves the day's default list, leaving 0 rows.
		pickDay(calendar, 0);
		// Tapping the title opens a popup list. Its second item switches to the handled entries,
		// where the entry shows as handled.
		ChatPeers.tap(calendar, R.id.title);
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// as wide as half the screen the month view measured
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getWidth() > 0);
		assertEquals("我的已办日程", popup.getItemAtPosition(1));
		popup.performItemClick(null, 1, 1);
		ChatPeers.waitFor("the handled list", () -> rows(list(calendar)).getCount() == 1);
		assertEquals("已处理", text(row(calendar, 0), R.id.tv_app_item_status));
	}
}
