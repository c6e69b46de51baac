/*
 * Drives the main window's routine tab under Robolectric against the fake server that a
 * WorkFlowForms instance holds for each test; start creates it and stop closes it. Each test first
 * posts records through RoutineFlow as one user. It then logs in as the user whose view is
 * checked, builds MainActivity, taps the tab and waits for the pager page before reading that
 * page's list rows. main must run before tabs and page, since both read the tab strip and pager
 * that main has waited for.
 */
package com.cytenix.chatoa4government.activity.routine;

import static com.cytenix.chatoa4government.activity.RoutineFlow.LI;
import static com.cytenix.chatoa4government.activity.RoutineFlow.WANG;
import static com.cytenix.chatoa4government.activity.RoutineFlow.rows;
import static com.cytenix.chatoa4government.activity.RoutineFlow.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.MainActivity;
import com.cytenix.chatoa4government.activity.RoutineFlow;
import com.cytenix.chatoa4government.activity.WorkFlowForms;
import com.cytenix.chatoa4government.activity.WorkTaskDetailActivity;
import com.cytenix.chatoa4government.domain.TaskEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The main window's 日常 tab: its pages by permission, the task list and the important things. */
@RunWith(RobolectricTestRunner.class)
public class RoutineFragmentTest {
	/**
	 * Owns the fake server and its store; tests read records straight out of
	 * app.server.store.tables to get generated ids and creation times.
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

	/** The main window with its 日常 tab tapped. */
	private static MainActivity main() throws Exception {
		// setup() takes the activity through create, start and resume, so the bottom tabs exist
		// before the tap.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		ChatPeers.tapText(main, "日常");
		// The tab strip fills asynchronously; waiting for at least one child keeps tabs() and
		// page() from reading an empty strip.
		ChatPeers.waitFor("the routine tab", () -> main.findViewById(R.id.tabs) != null
				&& ((ViewGroup) main.findViewById(R.id.tabs)).getChildCount() > 0);
		return main;
	}

	/**
	 * Returns the tab titles in display order, so comparing its toString with a literal list
	 * checks both which pages the user gets and their order.
	 */
	private static List<String> tabs(MainActivity main) {
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** Taps a tab and returns the list of the page it shows. */
	private static ListView page(MainActivity main, int tab) throws Exception {
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(tab).performClick();
		// Builds the tag under which the pager's fragment adapter files the page for this
		// position, so the page's fragment is found through the fragment manager without holding
		// the adapter.
		final String tag = "android:switcher:" + pager.getId() + ":" + tab;
		ChatPeers.waitFor("page " + tab, () -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
			// Both conditions are needed: the tap only schedules the page change, and the
			// fragment's view may come a pass after it is added.
			return pager.getCurrentItem() == tab && f != null && f.getView() != null;
		});
		return (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.fragment_common_list);
	}

	@Test
	public void theTabListsTasksAndImportantThingsAndOpensThem() throws Exception {
		RoutineFlow.loginAs(LI);
		// WANG is made PRINCIPAL and ATTACH carries one attachment string; the detail intent later
		// must carry it back as a one-element attachs list.
		RoutineFlow.post("restapi/task/create", "TASKNAME", "整理档案", "TASKCONTENT", "", "PRINCIPAL", WANG, "PARTICIPANTS", "",
				"COPYTO", "", "ATTACH", "file/list.txt|档案清单.txt|12");
		RoutineFlow.loginAs(WANG);
		// The store holds only this task, so index 0 is it; its TASKID is the thing id the mark
		// below points to.
		String id = app.server.store.tables.get("task").get(0).getString("TASKID");
		// marked the way the task's detail marks it
		RoutineFlow.post("restapi/importantThing/saveImportantThing", "THINGID", id, "ISVALID", "1", "TYPE", "1");
		MainActivity main = main();
		// With these three tabs, index 1 is the task page and index 2 the important things page,
		// as page() is called below.
		assertEquals("[日程, 任务, 重要事项]", tabs(main).toString());

		final ListView tasks = page(main, 1);
		ChatPeers.waitFor("the task", () -> rows(tasks).getCount() == 1);
		assertEquals("整理档案", text(rows(tasks).getView(0, null, tasks), R.id.tv_app_item_title));

		final ListView important = page(main, 2);
		ChatPeers.waitFor("the important thing", () -> rows(important).getCount() == 1);
		View row = rows(important).getView(0, null, important);
		assertEquals("任务", text(row, R.id.tv_app_item_type));
		assertEquals("整理档案", text(row, R.id.tv_app_item_title));
		important.performItemClick(null, 1, 1);
		// Only the recorded intent is read; the detail activity is not built here, so just its
		// extras are checked.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(WorkTaskDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("整理档案", ((TaskEntity) opened.getSerializableExtra("appItem")).title);
		assertEquals("[file/list.txt|档案清单.txt|12]", ((TaskEntity) opened.getSerializableExtra("appItem")).attachs.toString());

		// a finished task's mark moves to the finished important things
		RoutineFlow.loginAs(LI);
		// PERCENT 100 finishes the task; after a fresh login the unfinished important things page
		// must then show no rows.
		RoutineFlow.post("restapi/task/update", "TASKID", id, "TASKNAME", "整理档案", "TASKCONTENT", "", "PERCENT", "100",
				"PRINCIPAL", WANG, "PARTICIPANTS", "", "COPYTO", "");
		RoutineFlow.loginAs(WANG);
		// A new MainActivity loads the lists again from the server after the update.
		main = main();
		final ListView unfinished = page(main, 2);
		ChatPeers.waitFor("no unfinished important thing", () -> rows(unfinished).getCount() == 0);
	}

	@Test
	public void aCalendarEntryOpenedFromTheImportantThingsKeepsItsParticipantsCreationTimeAndFile() throws Exception {
		RoutineFlow.loginAs(WANG);
		RoutineFlow.post("restapi/calendar/create", "STARTTIME", "2027-03-01 09:00", "ENDTIME", "2027-03-01 10:00",
				"NOTIFICATIONTIME", "2027-03-01 08:30", "CONTENT", "三楼会议室", "TITLE", "科务会", "ATTACH", "", "PARTICIPANTS", WANG + "," + LI);
		// an edit adds a file, as the form sends it
		RoutineFlow.post("restapi/calendar/update", "CALENDARID", app.server.store.tables.get("calendar").get(0).getString("CALENDARID"),
				"STARTTIME", "2027-03-01 09:00", "ENDTIME", "2027-03-01 10:00", "NOTIFICATIONTIME", "2027-03-01 08:30", "CONTENT",
				"三楼会议室", "TITLE", "科务会", "ATTACH", "file/agenda.txt|会议议程.txt|18", "PARTICIPANTS", WANG + "," + LI);
		// Read after the update, so the entry holds the edited ATTACH and the CREATETIME the
		// detail screen must show.
		JSONObject entry = app.server.store.tables.get("calendar").get(0);
		RoutineFlow.post("restapi/importantThing/saveImportantThing", "THINGID", entry.getString("CALENDARID"), "ISVALID", "1",
				"TYPE", "2");
		MainActivity main = main();
		final ListView important = page(main, 2);
		ChatPeers.waitFor("the important thing", () -> rows(important).getCount() == 1);
		important.performItemClick(null, 1, 1);
		View detail = RoutineFlow.open(shadowOf(main).getNextStartedActivity()).getWindow().getDecorView();
		assertEquals("参与者:王芳、李娜", text(detail, R.id.tv_app_item_detail_part));
		// The expected time goes through the same StringUtils.timeString call, so no format or
		// time zone is written into the test.
		assertEquals(StringUtils.timeString(entry.getLong("CREATETIME")), text(detail, R.id.tv_app_item_detail_create_time));
		// One child per attachment: the single file the update added.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.ll_app_item_detail_attach)).getChildCount());
	}

	@Test
	public void theTabsFollowThePermissions() throws Exception {
		// 科员 has 日程管理 but not 任务管理
		RoutineFlow.loginAs(LI);
		// Without 任务管理 the task page is absent and the important things move to the second tab.
		assertEquals("[日程, 重要事项]", tabs(main()).toString());
	}

	@Test
	public void theTaskListLoadsMorePagesUntilAShortOne() throws Exception {
		RoutineFlow.loginAs(WANG);
		// Twelve tasks, two more than the first page of ten that the list shows below.
		for (int i = 1; i <= 12; i++) {
			RoutineFlow.post("restapi/task/create", "TASKNAME", "任务" + i, "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
					"COPYTO", "");
		}
		final ListView tasks = page(main(), 1);
		ChatPeers.waitFor("the first page", () -> rows(tasks).getCount() == 10);
		// Newest first: the last created, 任务12, heads the list.
		assertEquals("任务12", text(rows(tasks).getView(0, null, tasks), R.id.tv_app_item_title));
		// The wrapping adapter's last item is the load-more footer, which lies past the rows
		// counted by rows().
		View more = tasks.getAdapter().getView(tasks.getAdapter().getCount() - 1, null, tasks);
		more.performClick();
		// The second page brings the remaining two, so rows 0 to 11 run from 任务12 down to 任务1.
		ChatPeers.waitFor("the second page", () -> rows(tasks).getCount() == 12);
		assertEquals("任务1", text(rows(tasks).getView(11, null, tasks), R.id.tv_app_item_title));
		RoutineFlow.post("restapi/task/create", "TASKNAME", "任务13", "TASKCONTENT", "", "PRINCIPAL", LI, "PARTICIPANTS", "",
				"COPYTO", "");
		// the short second page ended the list: loading more asks nothing until a refresh
		more.performClick();
		// Twenty idle passes give any request the click could start time to finish, so a count
		// still at 12 shows that none was made, though the server now holds 13 tasks.
		for (int i = 0; i < 20; i++) {
			ChatPeers.idle();
		}
		assertEquals(12, rows(tasks).getCount());
	}
}
