/*
 * Static helpers shared by the routine tab's tests, with no state of their own beyond the static
 * SDK and cookie the login helper resets. loginAs switches the session the way start-up does, and
 * post sends form fields as the current user. pickUser drives the contact dialog a "+" opens.
 * rows, next and open read lists and follow the screen started last.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.ResultState;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The routine tab's tests: users logged in as the start-up does (with their permissions), and what they tap. */
public final class RoutineFlow {
	/**
	 * WANG and LI are the same accounts the form tests use, so both sets of tests see the same
	 * users.
	 */
	public static final String ZHANG = "13800000001", WANG = WorkFlowForms.WANG, LI = WorkFlowForms.LI;

	/** Logs out, then in as the start-up does: the server login, the permissions, the contacts stored by earlier syncs, then a sync. */
	public static void loginAs(String user) {
		// Logout, clear and the dropped cookie together leave no trace of the previous user before
		// the new login.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		ResultState state = ChatSDK.Instance().loginServer(user, "123456");
		assertTrue(state.getErrInfo(), state.getState());
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		// Departments and contacts go into the local database before the sync, in start-up order.
		ChatSDK.Instance().initializeDeparts2DB();
		ChatSDK.Instance().initializeContacts2DB();
		assertTrue(ChatSDK.Instance().Async(false));
	}

	/** Sends what a form sends, as the user logged in. */
	public static void post(String path, String... params) {
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		// params are key/value pairs; an odd count throws on the last key.
		for (int i = 0; i < params.length; i += 2) {
			p.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		// The path is the failure message, so a refused request names the endpoint.
		assertTrue(path, HTTPUtil.HTTPRequstionWrapper4OA(path, p, false).getState());
	}

	/** Taps a "+" and picks the user from the contact dialog it opens. */
	public static void pickUser(Activity a, int add, String user) {
		ChatPeers.tap(a, add);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			// Every dialog entry is cast to User, so the dialog's adapter must hold only users.
			if (((User) d.getListView().getAdapter().getItem(i)).getUsername().equals(user)) {
				// Only the first matching entry is clicked, and the method returns at once.
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(user + " is not offered");
	}

	/** The rows of a list with a pull-down header (CustomListView). */
	public static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unlike a bare cast, this unwraps only when a header adapter is present and returns plain
		// adapters unchanged.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The screen an activity started, opened. */
	public static Activity next(Activity from) throws Exception {
		// Consumes the started intent; with none started, open gets null and throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open(intent);
	}

	public static Activity open(Intent intent) throws Exception {
		// The class named in the intent is built with setup(), so its views exist on return.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}
}
