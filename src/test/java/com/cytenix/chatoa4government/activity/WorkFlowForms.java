/*
 * Sets up each workflow or calendar test. It clears any earlier login, SDK data and cookie, starts
 * StandInServer and points ChatSDK at the local address. It then logs in as LI and syncs before
 * any screen is built. The static helpers fill form widgets the way taps and dialogs would.
 * stored() reads what the server has kept, and close() must be called after each test to stop the
 * server.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.ResultState;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** A clerk (李娜, department 综合科, whose approver is 王芳) logged in as the app starts, with the stand-in server running. */
public final class WorkFlowForms {
	/**
	 * The users are identified by these phone numbers, which are also the login names.
	 */
	public static final String LI = "13800000003", WANG = "13800000002", CHEN = "13800000005";

	public final StandInServer server;

	public WorkFlowForms() throws Exception {
		// Logout, clear and the null cookie come before the server starts, so no session from an
		// earlier test is reused.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		server = StandInServer.start();
		ChatSDK.Instance().setServerIp("127.0.0.1");
		ResultState state = ChatSDK.Instance().loginServer(LI, "123456");
		assertTrue(state.getErrInfo(), state.getState());
		// The sync must report success, or forms would open without the data they list.
		assertTrue(ChatSDK.Instance().Async(false));
	}

	public void close() throws Exception {
		server.stop();
	}

	/** A form as the launcher opens it, once its approver list has come (the department's approver preselected). */
	public static <T extends Activity> T open(Class<T> cls, String title) throws Exception {
		// The approver grid fills asynchronously; a count of 1 means the department's approver is
		// already chosen.
		final T form = Robolectric.buildActivity(cls, new Intent().putExtra("title", title)).setup().get();
		ChatPeers.waitFor("the approver", () -> ((GridView) form.findViewById(R.id.gv_approval)).getAdapter().getCount() == 1);
		return form;
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a choice field and picks the item at index in the dialog it opens. */
	public static void choose(Activity a, int id, int index) {
		ChatPeers.tap(a, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Taps the copy-to "+" and picks the user from the contact dialog. */
	public static void copyTo(Activity a, String user) {
		ChatPeers.tap(a, R.id.img_cost_relate_add);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			if (((User) d.getListView().getAdapter().getItem(i)).getUsername().equals(user)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(user + " is not offered");
	}

	/** Taps a date (and time) field, turns the wheels of the picker dialog to the values given, and confirms. */
	public static void pickDate(Activity a, int id, int... yearMonthDayHourMinute) {
		ChatPeers.tap(a, id);
		Dialog d = ShadowDialog.getLatestDialog();
		List<NumberPicker> wheels = new ArrayList<NumberPicker>();
		// Wheels are taken in layout order, datePicker children first and then timePicker. A
		// picker the dialog lacks adds none. Values are applied in the same order, so more values
		// than wheels would throw.
		for (int w : new int[] { R.id.datePicker, R.id.timePicker }) {
			android.view.ViewGroup picker = (android.view.ViewGroup) d.findViewById(w);
			for (int i = 0; picker != null && i < picker.getChildCount(); i++) {
				wheels.add((NumberPicker) picker.getChildAt(i));
			}
		}
		for (int i = 0; i < yearMonthDayHourMinute.length; i++) {
			wheels.get(i).setValue(yearMonthDayHourMinute[i]);
		}
		// performClick returns true only when a click listener ran, so a confirm button with no
		// handler fails here.
		assertTrue(d.findViewById(R.id.get_time_btn).performClick());
	}

	/** The applications the server holds, oldest first. */
	public List<JSONObject> stored() {
		// Returns the server's own table list when "workflow" exists, or a new empty list before
		// anything is stored.
		List<JSONObject> t = server.store.tables.get("workflow");
		return t == null ? new ArrayList<JSONObject>() : t;
	}
}
