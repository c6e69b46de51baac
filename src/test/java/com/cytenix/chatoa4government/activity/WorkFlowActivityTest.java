package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.domain.VarEntity;
import com.dramero.ChatSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The launcher ("电子流"): a tile for each form the user's permissions allow and each workflow the server lists; a tap opens its form. */
@RunWith(RobolectricTestRunner.class)
public class WorkFlowActivityTest {
	private WorkFlowForms app;
	private WorkFlowActivity launcher;

	@Before
	public void open() throws Exception {
		app = new WorkFlowForms();
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		launcher = Robolectric.buildActivity(WorkFlowActivity.class, new Intent().putExtra("title", "工作审批")).setup().get();
		ChatPeers.waitFor("the server's workflows", () -> tiles().contains("用车申请"));
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	private ListAdapter grid() {
		return ((GridView) launcher.findViewById(R.id.fragment_application_grid)).getAdapter();
	}

	private List<String> tiles() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid().getCount(); i++) {
			if (grid().getItem(i) instanceof AppEntity) {
				names.add(((AppEntity) grid().getItem(i)).name);
			}
		}
		return names;
	}

	private Intent tap(String tile) throws Exception {
		GridView grid = (GridView) launcher.findViewById(R.id.fragment_application_grid);
		for (int i = 0; i < grid().getCount(); i++) {
			if (grid().getItem(i) instanceof AppEntity && ((AppEntity) grid().getItem(i)).name.equals(tile)) {
				grid.performItemClick(null, i, i);
				Intent started = null;
				for (int n = 0; n < 400 && started == null; n++) {
					ChatPeers.idle();
					started = shadowOf(launcher).getNextStartedActivity();
				}
				return started;
			}
		}
		throw new AssertionError("no tile " + tile);
	}

	@Test
	public void theTilesFollowThePermissionsAndOpenTheirForms() throws Exception {
		assertEquals("电子流", ((TextView) launcher.findViewById(R.id.message_title)).getText().toString());
		List<String> tiles = tiles();
		// A clerk may ask for leave, expenses, overtime and general approval, not for make-up, trips or payments.
		assertTrue(tiles.containsAll(java.util.Arrays.asList("请假", "报销", "加班", "通用", "用车申请", "食堂报餐")));
		assertFalse(tiles.contains("补卡"));
		assertFalse(tiles.contains("出差"));
		assertFalse(tiles.contains("付款申请"));

		Intent leave = tap("请假");
		assertEquals(LeaveWorkFlowCreateActivity.class.getName(), leave.getComponent().getClassName());
		assertEquals("请假", leave.getStringExtra("title"));
		// A server workflow without a web form opens the user-defined form with its definition.
		Intent own = tap("用车申请");
		assertEquals(UserDefineWorkFlowCreateActivity.class.getName(), own.getComponent().getClassName());
		assertEquals("3001", ((AppEntity) own.getSerializableExtra("appItem")).processDefId);
		// A value typed in a row stays with its variable when the row is reused for another one.
		final ListView vars = (ListView) RoutineFlow.open(own).findViewById(R.id.var_list);
		ChatPeers.waitFor("the variables", () -> vars.getAdapter().getCount() == 2);
		View row = vars.getAdapter().getView(0, null, vars);
		// the adapter gives each value field its row's position as id
		((EditText) row.findViewById(0)).setText("皖A12345");
		vars.getAdapter().getView(1, row, vars);
		assertEquals("皖A12345", ((VarEntity) vars.getAdapter().getItem(0)).VAR_VALUE);
		// One with a web form opens its page.
		Intent web = tap("食堂报餐");
		assertTrue(web.getStringExtra("url").endsWith("h5/erp/workflowFormSelf/3002"));
	}
}
