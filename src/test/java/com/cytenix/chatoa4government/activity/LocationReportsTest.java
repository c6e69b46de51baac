/*
 * Runs the three location screens with a device position set through the LocationClient.DEVICE
 * system property, and checks what each posts to the server that WorkFlowForms starts. Each screen
 * is built as its tile opens it, with a "title" extra, and is used only after it shows the
 * address. A photo goes in through SelectImageActivity, the confirm dialog's positive button
 * sends, and the test waits for the screen to finish before reading the server's table for that
 * kind. The refusal test sends nothing, and the last test clears the position to show a report
 * still goes out with empty coordinates.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.ChatPeers.tap;
import static com.cytenix.chatoa4government.activity.ChatPeers.tapText;
import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.LI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.cytenix.chatoa4government.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** 李娜 out of the office, where the phone locates her: a field check-in (外勤签到), a hazard report (险情上报) and a fault report (故障上报). */
@RunWith(RobolectricTestRunner.class)
public class LocationReportsTest {
	/**
	 * Also the third field of the device property, so it is the text each screen must show once
	 * located.
	 */
	private static final String ADDRESS = "湖北省武汉市江岸区沿江大道188号";
	private WorkFlowForms app;
	/**
	 * Screens built in this class, kept so leave can end them.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void start() throws Exception {
		// Set before WorkFlowForms starts: latitude, longitude and address separated by commas;
		// the first two come back as the stored latitude and longitude strings.
		System.setProperty(LocationClient.DEVICE, "30.5928,114.3055," + ADDRESS);
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		// Screens go down before the property is cleared and the server stops.
		leave();
		System.clearProperty(LocationClient.DEVICE);
		app.close();
	}

	/** What the server holds of a kind. */
	private List<JSONObject> stored(String kind) {
		List<JSONObject> t = app.server.store.tables.get(kind);
		// A kind never written has no table, so an empty list stands in and size checks read 0.
		return t == null ? new ArrayList<JSONObject>() : t;
	}

	/** Takes the screens opened so far through their ends, as Android does once they have finished. */
	private void leave() {
		for (ActivityController<?> c : opened) {
			// Robolectric keeps finished screens alive, so each is taken through pause, stop and
			// destroy here.
			c.pause().stop().destroy();
		}
		// Cleared so the stop after a test's own leave does not destroy the same screens twice.
		opened.clear();
	}

	/** A screen as its tile opens it, once it shows where the phone is. */
	private <T extends Activity> T open(Class<T> cls, String title) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent().putExtra("title", title)).setup();
		opened.add(c);
		final T screen = c.get();
		// The location comes in asynchronously; waiting for the address means it has arrived
		// before anything is filled in or sent.
		waitFor("the location", () -> ADDRESS.equals(((TextView) screen.findViewById(R.id.tv_location)).getText().toString()));
		return screen;
	}

	/** A photo in the camera's folder, picked through the screen's photo button. */
	private static void attachPhoto(Activity screen) throws Exception {
		// The picker reads shared storage only with this permission granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Under DCIM/Camera, so the picker lists it by its path relative to external storage,
		// checked below.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
		photo.getParentFile().mkdirs();
		// A 64×48 blue image saved as JPEG at quality 90, so the server gets a non-empty file.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		tap(screen, R.id.btn_selectimg);
		// The photo button starts the picker; its intent is used to build the picker screen
		// directly.
		Intent started = shadowOf(screen).getNextStartedActivity();
		SelectImageActivity picker = Robolectric.buildActivity(SelectImageActivity.class, started).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.list);
		waitFor("the photos", () -> list.getAdapter().getCount() == 1);
		assertEquals("DCIM/Camera/IMG_0001.jpg", list.getAdapter().getItem(0));
		// Picks the only photo, at position 0.
		list.performItemClick(null, 0, 0);
		// Hands the picker's result back to the screen with the request that started it.
		ChatPeers.returnResult(screen, started, picker);
	}

	private static void confirm(Activity screen, int button) {
		tap(screen, button);
		// The send goes through a confirm dialog; its positive button starts the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The record's place is where the phone was, and its photo is the one the server serves under picUrl. */
	private static void assertPlaceAndPhoto(JSONObject record) throws Exception {
		assertEquals(LI, record.getString("user"));
		assertEquals(ADDRESS, record.getString("location"));
		assertEquals("30.5928", record.getString("latitude"));
		assertEquals("114.3055", record.getString("longitude"));
		// The server serves files on port 55555 under the relative picUrl; a non-empty body shows
		// the photo was uploaded.
		assertTrue(new URL("http://127.0.0.1:55555/" + record.getString("picUrl")).openStream().readAllBytes().length > 0);
	}

	@Test
	public void aFieldCheckInWithAPhotoIsStoredAndListedInTheFootprints() throws Exception {
		final SignOutActivity screen = open(SignOutActivity.class, "外勤签到");
		((TextView) screen.findViewById(R.id.et_desc)).setText("走访东湖社区");
		attachPhoto(screen);
		confirm(screen, R.id.btn_signout);
		// The screen finishes only after the check-in is sent.
		waitFor("the check-in", () -> screen.isFinishing());
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		List<JSONObject> checkIns = stored("signout");
		assertEquals(1, checkIns.size());
		assertEquals("走访东湖社区", checkIns.get(0).getString("desc"));
		assertPlaceAndPhoto(checkIns.get(0));

		// The first screen is ended before the second one opens.
		leave();
		SignOutActivity again = open(SignOutActivity.class, "外勤签到");
		tap(again, R.id.btn_more);
		// btn_more shows a popup menu whose content is a ListView of item names, with "足迹" first.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("足迹", menu.getAdapter().getItem(0));
		menu.performItemClick(null, 0, 0);
		HistoryLocationActivity footprints = Robolectric.buildActivity(HistoryLocationActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals("我的足迹", ((TextView) footprints.findViewById(R.id.tv_title)).getText().toString());
		final ListView rows = (ListView) footprints.findViewById(R.id.list);
		waitFor("the footprints", () -> rows.getAdapter().getCount() == 1);
		String row = rows.getAdapter().getItem(0).toString();
		// A footprint row holds the address and ends with a newline and the description.
		assertTrue(row, row.contains(ADDRESS) && row.endsWith("\n走访东湖社区"));
	}

	@Test
	public void aHazardReportIsStoredWithItsTypePlaceAndPhoto() throws Exception {
		final DangerReportActivity screen = open(DangerReportActivity.class, "险情上报");
		((TextView) screen.findViewById(R.id.et_desc)).setText("江堤出现管涌");
		attachPhoto(screen);
		confirm(screen, R.id.btn_dangerreport);
		waitFor("the report", () -> screen.isFinishing());
		assertEquals("险情上报成功", ShadowToast.getTextOfLatestToast());
		// Hazard and fault reports are both stored as "abnormal", told apart by their type.
		List<JSONObject> reports = stored("abnormal");
		assertEquals(1, reports.size());
		assertEquals("险情上报", reports.get(0).getString("type"));
		assertEquals("江堤出现管涌", reports.get(0).getString("content"));
		assertPlaceAndPhoto(reports.get(0));
	}

	@Test
	public void aFaultReportWithoutADescriptionIsRefused() throws Exception {
		BadReportActivity screen = open(BadReportActivity.class, "故障上报");
		// No description typed, so the screen refuses with a toast and sends nothing.
		confirm(screen, R.id.btn_dangerreport);
		waitFor("the refusal", () -> "请输入情况描述".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(0, stored("abnormal").size());
	}

	@Test
	public void withoutAFixMyPositionIsIgnoredAndAFaultReportStillGoesOut() throws Exception {
		// With the property cleared the device has no position, so the screen is built without
		// waiting for an address.
		System.clearProperty(LocationClient.DEVICE);
		ActivityController<BadReportActivity> c = Robolectric.buildActivity(BadReportActivity.class,
				new Intent().putExtra("title", "故障上报")).setup();
		opened.add(c);
		final BadReportActivity screen = c.get();
		// Tapping the position field with no fix does nothing visible: the screen stays open.
		tapText(screen, "我的位置");
		assertFalse(screen.isFinishing());
		((TextView) screen.findViewById(R.id.et_desc)).setText("路灯不亮");
		confirm(screen, R.id.btn_dangerreport);
		waitFor("the report", () -> screen.isFinishing());
		assertEquals("故障上报成功", ShadowToast.getTextOfLatestToast());
		List<JSONObject> reports = stored("abnormal");
		assertEquals(1, reports.size());
		assertEquals("路灯不亮", reports.get(0).getString("content"));
		// With no fix the latitude goes out as an empty string rather than being left out.
		assertEquals("", reports.get(0).getString("latitude"));
	}
}
