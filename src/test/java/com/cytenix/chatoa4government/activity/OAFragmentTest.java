/*
 * Tests the 办公 tab of MainActivity under Robolectric. A test logs a user in through RoutineFlow,
 * builds the main window and taps the tab with main(), then reads OAFragment's grids through
 * cells() or taps a tile through tap() and checks the intent the tap started. The counter and
 * statistics tests call ChatSDK's polling method, ask it to refresh the UI and wait until the grid
 * shows the figures. The statistics test puts its rows straight into the server store of the
 * WorkFlowForms made before each test and closed after it.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.RoutineFlow.LI;
import static com.cytenix.chatoa4government.activity.RoutineFlow.WANG;
import static com.cytenix.chatoa4government.activity.RoutineFlow.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.work.WaitProcessActivity;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.webview.WebViewActivity;
import com.dramero.ChatSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main window's 办公 tab: its tiles by permission, the counters and statistics the server computes, and where the tiles lead. */
@RunWith(RobolectricTestRunner.class)
public class OAFragmentTest {
	private WorkFlowForms app;

	@Before
	public void start() throws Exception {
		app = new WorkFlowForms();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** The main window of the user logged in, with its 办公 tab tapped. */
	private static MainActivity main() throws Exception {
		// setup() takes the activity through create, start and resume. Each child of main_bottom
		// is cast to TextView, so a child of another kind fails with a ClassCastException.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_bottom);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals("办公")) {
				tabs.getChildAt(i).performClick();
			}
		}
		ChatPeers.idle();
		assertEquals(View.VISIBLE, oa(main).getView().getVisibility());
		assertEquals("办公", RoutineFlow.text(oa(main).getView(), R.id.message_title));
		return main;
	}

	private static OAFragment oa(MainActivity main) {
		// The tab's fragment is found by type, not by tag or id. The first OAFragment among the
		// manager's fragments is returned.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof OAFragment) {
				return (OAFragment) f;
			}
		}
		throw new AssertionError("no 办公 tab");
	}

	private static GridView grid(MainActivity main, int id) {
		return (GridView) oa(main).getView().findViewById(id);
	}

	/** What each cell of a grid shows: its texts joined by " ", headers in brackets. */
	private static List<String> cells(GridView grid) {
		List<String> cells = new ArrayList<String>();
		// Each cell is built anew with getView and no convert view, so its texts come from the
		// adapter's data whether or not the cell is laid out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			// A cell is classed by the first id it holds, checked in this order: header, tile,
			// counter, statistics card. A view holding none of them adds nothing, so the list can
			// be shorter than getCount().
			if (v.findViewById(R.id.header) != null) {
				cells.add("[" + RoutineFlow.text(v, R.id.header) + "]");
			} else if (v.findViewById(R.id.txt_app_item) != null) {
				cells.add(RoutineFlow.text(v, R.id.txt_app_item));
			} else if (v.findViewById(R.id.tv_count_name) != null) {
				cells.add(RoutineFlow.text(v, R.id.tv_count_name) + " " + RoutineFlow.text(v, R.id.tv_count_number));
			} else if (v.findViewById(R.id.tv_number_title) != null) {
				cells.add(RoutineFlow.text(v, R.id.tv_number_title) + " " + RoutineFlow.text(v, R.id.tv_number1) + " "
						+ RoutineFlow.text(v, R.id.tv_number2));
			}
		}
		return cells;
	}

	/** Taps the cell of the tile named name. */
	private static void tap(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// Only AppEntity items are matched, so headers are skipped. The first tile with that
			// name is clicked, with its position also passed as the id.
			if (item instanceof AppEntity && ((AppEntity) item).name.equals(name)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		throw new AssertionError("no tile " + name);
	}

	@Test
	public void theTabShowsTheTilesThePermissionsGrant() throws Exception {
		// 科长 王芳: no organisation admin, no sales, purchases or customers, no mail, no knowledge base
		RoutineFlow.loginAs(WANG);
		MainActivity main = main();

		assertEquals("[待我审批, 抄送我的, 未办任务, 未办日程, 工作报告]",
				cells(grid(main, R.id.gridView)).toString().replaceAll(" \\d+", ""));
		assertEquals(View.GONE, grid(main, R.id.statGridView).getVisibility());
		assertEquals(View.GONE, oa(main).getView().findViewById(R.id.btn_setting).getVisibility());
		// A tile can appear under more than one section. For example, 内勤打卡 is listed under both
		// 常用应用 and 人事管理, and each listing is a cell of its own.
		assertEquals(Arrays.asList("[个人门户]", "我的考勤", "我的工资条", "[管理中心]", "工资条", "[常用应用]", "内勤打卡", "外勤签到", "工作审批",
				"日程管理", "公告", "网盘", "[审批与汇报]", "工作审批", "工作汇报", "[协同办公]", "任务管理", "[人事管理]", "内勤打卡", "外勤签到", "工资条",
				"我的工资条"), cells(grid(main, R.id.fragment_application_grid)));
	}

	@Test
	public void theWaitingCounterCountsAnApplicationAndOpensTheWaitingList() throws Exception {
		RoutineFlow.loginAs(LI);
		// The application names WANG as its approver, so once WANG is logged in the first counter
		// should read 1.
		RoutineFlow.post("restapi/workflow/startCommonWorkFlow", "description", "申请购买打印机", "attach", "", "approver", WANG,
				"copyto", "");
		RoutineFlow.loginAs(WANG);
		MainActivity main = main();
		// what the main window's AsyncService polls
		assertTrue(ChatSDK.todoCount());
		ChatSDK.Instance().freshTodoUI();
		final GridView counters = grid(main, R.id.gridView);
		// The counter is read through cells(), so index 0 is the first counter cell, e.g. "待我审批
		// 1". The grid is held in a final local so the lambda can read it.
		ChatPeers.waitFor("the count", () -> cells(counters).get(0).equals("待我审批 1"));

		tap(counters, "待我审批");
		// getNextStartedActivity takes the latest started intent from the shadow, so each intent
		// is read once.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WaitProcessActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("待我审批", intent.getStringExtra("title"));
		final WaitProcessActivity waiting = (WaitProcessActivity) RoutineFlow.open(intent);
		ChatPeers.waitFor("the application", () -> RoutineFlow.rows((ListView) waiting.findViewById(R.id.list)).getCount() == 1);
	}

	@Test
	public void aWebTileOpensItsPageForTheUser() throws Exception {
		RoutineFlow.loginAs(WANG);
		MainActivity main = main();

		tap(grid(main, R.id.fragment_application_grid), "我的工资条");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The expected URL is ChatSDK's OA base URL followed by the page path; the intent's "url"
		// extra must equal it exactly.
		String url = ChatSDK.getHttpOABaseUrl() + "h5/oa/salarySheetDetail";
		assertEquals(url, intent.getStringExtra("url"));
		WebViewActivity page = (WebViewActivity) RoutineFlow.open(intent);
		assertEquals("我的工资条", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		// the server's page, asked with the cookies the web view holds for it, knows who asks
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The test fetches the same URL itself with the cookies CookieManager holds for it, so the
		// page's answer shows which user the web view's cookies stand for.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		String html;
		try (InputStream in = c.getInputStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// The page's HTML is the assertion message, so a failure shows what the server sent.
		assertTrue(html, html.contains("用户: 王芳 (13800000002)"));
	}

	@Test
	public void theStatisticsCardsShowTheServersFiguresAndTheGearOpensTheSettings() throws Exception {
		// Customer rows use createTime. The second row is 3 × 86400000 ms = 259200000 ms, i.e.
		// three days, older than the first.
		long now = System.currentTimeMillis();
		app.server.store.tables.computeIfAbsent("sales", k -> new ArrayList<>()).addAll(Arrays.asList(
				new JSONObject().put("owner", ZHANG).put("price", 1200).put("invoice", 1000).put("payment", 800),
				new JSONObject().put("owner", WANG).put("price", 300).put("payment", 100)));
		app.server.store.tables.computeIfAbsent("purchase", k -> new ArrayList<>()).add(
				new JSONObject().put("owner", ZHANG).put("price", 2000).put("payment", 1500));
		app.server.store.tables.computeIfAbsent("customer", k -> new ArrayList<>()).addAll(Arrays.asList(
				new JSONObject().put("owner", ZHANG).put("createTime", now),
				new JSONObject().put("owner", WANG).put("createTime", now - 3 * 86400000L)));
		// the administrator has every permission
		RoutineFlow.loginAs(ZHANG);
		MainActivity main = main();
		assertTrue(ChatSDK.statAll());
		ChatSDK.Instance().freshStatUI();
		final GridView stats = grid(main, R.id.statGridView);
		// Only the sales card is awaited. The whole list is compared once that card shows its
		// figures.
		ChatPeers.waitFor("the figures", () -> cells(stats).contains("今日销售情况 今日销售额(元):1500.0 今日收款(元):900.0"));
		// Expected figures from the rows above: sales 1200 + 300 = 1500.0, payments 800 + 100 =
		// 900.0, purchase 2000.0 and 1500.0, two customers of which only the one created now
		// counts as new, giving 2.0 and 1.0. The invoice value shows on no card.
		assertEquals(Arrays.asList("[统计]", "今日销售情况 今日销售额(元):1500.0 今日收款(元):900.0",
				"今日采购情况 今日采购额(元):2000.0 今日打款(元):1500.0", "今日客户情况 今日总成交客户(个):2.0 今日新增成交客户(个):1.0"),
				cells(stats));
		// with the permission to see all of them, the cards open all the requests
		tap(stats, "今日销售情况");
		// Each tap's intent is taken right after the tap, so the second check cannot see the first
		// card's intent.
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("h5/erp/saleRequestOrderList"));
		tap(stats, "今日采购情况");
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("h5/erp/purchaseApplyOrderList"));

		// performClick returns true only when a click listener is set, so this also checks that
		// the gear has one.
		assertTrue(oa(main).getView().findViewById(R.id.btn_setting).performClick());
		assertEquals(SettingManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void everyTileOpensADeclaredScreenOrSaysWhy() throws Exception {
		// the administrator has every tile
		RoutineFlow.loginAs(ZHANG);
		MainActivity main = main();
		GridView apps = grid(main, R.id.fragment_application_grid);
		List<String> notOpened = new ArrayList<String>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			if (apps.getAdapter().getItem(i) instanceof AppEntity) {
				String name = ((AppEntity) apps.getAdapter().getItem(i)).name;
				// The toast record is reset before each tap, so a toast from an earlier tile is
				// never reported for this one.
				ShadowToast.reset();
				apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
				Intent intent = shadowOf(main).getNextStartedActivity();
				if (intent == null) {
					notOpened.add(name + ": " + ShadowToast.getTextOfLatestToast());
				} else {
					// resolveActivity returns null for an intent that no activity in the manifest
					// handles. This checks that every started intent names a screen that can open.
					assertNotNull(name, main.getPackageManager().resolveActivity(intent, 0));
				}
			}
		}
		// Exactly two tiles start nothing, and each of them leaves the same toast.
		assertEquals("[我的考勤: 暂时不支持该应用,请在电脑端查看, 考勤统计: 暂时不支持该应用,请在电脑端查看]", notOpened.toString());

		// no network
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the 网盘 tile shows the network string and starts no screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(apps, "网盘");
		assertEquals(main.getString(R.string.network_isnot_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
