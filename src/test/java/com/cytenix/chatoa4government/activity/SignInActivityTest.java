/*
 * Drives the clock-in screen end to end under Robolectric against a WorkFlowForms harness that
 * each test builds fresh and closes afterwards. Each test opens the screen as its tile does and
 * waits until the schedule line is filled. It then either fakes a Wi-Fi connection and confirms
 * the clock-in dialog, or picks a past date and follows the make-up entries. Results are checked
 * in three places: the latest toast, the records the harness server keeps under "attendance", and
 * the slot rows of a freshly opened screen.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.ChatPeers.tap;
import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static com.cytenix.chatoa4government.activity.WorkFlowForms.LI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 李娜's office clock-in (内勤打卡) under the seed's rule for 县政府办公室 and the departments below it, with its Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
	/**
	 * The accepted access point; the refusal test uses the same SSID with another BSSID, so the
	 * two outcomes differ only by BSSID.
	 */
	private static final String OFFICE_BSSID = "02:00:00:0a:01:01";
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		// A new harness per test keeps the server tables from carrying over, which the refusal
		// test needs for its count of zero records.
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** What the server holds of a kind. */
	private List<JSONObject> stored(String kind) {
		// The tables map has no entry for a kind never written, so this falls back to an empty
		// list and size checks read 0 instead of failing on null.
		List<JSONObject> t = app.server.store.tables.get(kind);
		return t == null ? new ArrayList<JSONObject>() : t;
	}

	/** The screen as its tile opens it, once the day has loaded. */
	private static SignInActivity open() throws Exception {
		// The "title" extra is what the tile passes; setup() runs the activity through to resumed
		// and visible.
		final SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, new Intent().putExtra("title", "内勤打卡")).setup().get();
		// The schedule arrives after the screen is up, so a non-empty rule line marks the day as
		// loaded and keeps later asserts from racing the load.
		waitFor("the day's schedule", () -> ((TextView) screen.findViewById(R.id.tv_signRule)).length() > 0);
		return screen;
	}

	/** Joins the phone to a Wi-Fi access point, then taps 打卡 and confirms. */
	private static void clockIn(SignInActivity screen, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("GOV-OFFICE");
		shadowOf(info).setBSSID(bssid);
		// The fake connection is installed before the tap, so whatever the screen reads from
		// WifiManager during the clock-in is this access point.
		shadowOf(screen.getSystemService(WifiManager.class)).setConnectionInfo(info);
		tap(screen, R.id.btn_signin);
		// The tap only shows a confirmation dialog, and the clock-in is sent when its positive
		// button is pressed; getLatestAlertDialog relies on the tap having shown one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void clockingInSignsTheNextSlotAndTheDayShowsIt() throws Exception {
		final SignInActivity screen = open();
		assertEquals("县政府办公室作息(09:00-12:00, 14:00-18:00)", ((TextView) screen.findViewById(R.id.tv_signRule)).getText().toString());
		clockIn(screen, OFFICE_BSSID);
		// A successful clock-in finishes the screen, so the test waits on isFinishing rather than
		// on the toast.
		waitFor("the clock-in", () -> screen.isFinishing());
		assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());

		List<JSONObject> records = stored("attendance");
		assertEquals(1, records.size());
		JSONObject record = records.get(0);
		assertEquals(LI, record.getString("user"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), record.getString("date"));
		assertEquals(OFFICE_BSSID, record.getString("bssid"));
		int[] rows = { R.id.time1, R.id.time2, R.id.time3, R.id.time4 };
		// The record's type is a 1-based slot number, so type "2" reads rows[1], which is time2; a
		// second open() reloads the day from the server, so the time shown there proves the record
		// round-trips.
		String shown = ((TextView) open().findViewById(rows[Integer.parseInt(record.getString("type")) - 1])).getText().toString();
		assertTrue(shown, shown.contains("打卡时间" + record.getString("time")));
	}

	@Test
	public void aClockInAwayFromTheOfficeWifiIsRefused() throws Exception {
		SignInActivity screen = open();
		clockIn(screen, "02:00:00:0b:02:02");
		// A refusal leaves the screen open, so the test waits on the toast text instead.
		waitFor("the refusal", () -> "请连接考勤WIFI后打卡".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(0, stored("attendance").size());
	}

	/** A past day is over: its slots without a record are missed, whatever the time of day, and each offers the make-up form for that day. */
	@Test
	public void aPastDaysMissedSlotsOfferTheMakeUpForm() throws Exception {
		SignInActivity screen = open();
		Calendar lastMonth = Calendar.getInstance();
		// Calendar.add rolls the year back as well when the current month is January.
		lastMonth.add(Calendar.MONTH, -1);
		// Calendar.MONTH is 0-based and pickDate takes 1-based months, so from January this passes
		// December of the previous year as 12; day 1 exists in every month.
		WorkFlowForms.pickDate(screen, R.id.apinner, lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1, 1);
		// The expected extra is the same day written as yyyy-MM-dd.
		String day = new SimpleDateFormat("yyyy-MM").format(lastMonth.getTime()) + "-01";
		final TextView morning = (TextView) screen.findViewById(R.id.time1);
		final TextView evening = (TextView) screen.findViewById(R.id.time4);
		// Today's records load first: wait for the past day's, whose evening slot is missed whatever the hour.
		waitFor("the past day", () -> morning.getText().toString().equals("09:00(未打卡)")
				&& evening.getText().toString().equals("18:00(未打卡)"));
		// A finished day cannot be clocked into, so the button is hidden while the make-up button
		// is shown.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_signin).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_patch1).getVisibility());

		tap(screen, R.id.btn_patch1);
		// Both entries, the button and the menu item, must start the same form with the same day.
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(PatchCardWorkFlowCreateActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(day, form.getStringExtra("signInTime"));

		ChatPeers.tapText(screen, "更多");
		// The "更多" popup's content is a ListView whose third item must be the make-up entry.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("补卡", menu.getAdapter().getItem(2));
		menu.performItemClick(null, 2, 2);
		form = shadowOf(screen).getNextStartedActivity();
		assertEquals(PatchCardWorkFlowCreateActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(day, form.getStringExtra("signInTime"));
	}
}
