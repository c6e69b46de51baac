/*
 * Opens the notice list against the fake server. The test checks its heading, the hidden add
 * button and the two rows the server returns. It then checks that tapping a row starts the web
 * page screen for a result, with that notice's title and HTML body as extras.
 */
package com.cytenix.chatoa4government.activity.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.WorkFlowForms;
import com.cytenix.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notices (公告) the server publishes, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class SimpleNoticeActivityTest {
	/**
	 * Fake server and store, created before each test and closed after it.
	 */
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	@Test
	public void thePublishedNoticesAreListedAndOpen() throws Exception {
		SimpleNoticeActivity notices = Robolectric.buildActivity(SimpleNoticeActivity.class).setup().get();
		final ListView list = (ListView) notices.findViewById(R.id.list);
		// The ListView wraps its rows in a header adapter; counting the wrapped one leaves header
		// and footer rows out.
		final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The company's notices, published on the server: nothing to publish here.
		assertEquals("公告", ((TextView) notices.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, notices.findViewById(R.id.btn_toAdd).getVisibility());
		// The rows come from a background load, so the test waits before reading them.
		ChatPeers.waitFor("the notices", () -> rows.getCount() == 2);
		assertEquals("关于春节放假安排的通知", ((TextView) rows.getView(0, null, list).findViewById(R.id.title)).getText().toString());

		// ListView positions count the header rows; the page opened here holds a notice other than
		// the one at wrapped row 0.
		list.performItemClick(null, 2, 2);
		// The page is started for a result, so it is recorded by getNextStartedActivityForResult
		// rather than getNextStartedActivity.
		Intent page = shadowOf(notices).getNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("县政府办公室年度工作会议通知", page.getStringExtra("title"));
		assertEquals("<p>定于本周五下午三点在三楼会议室召开年度工作会议，请准时参加。</p>", page.getStringExtra("content"));
	}
}
