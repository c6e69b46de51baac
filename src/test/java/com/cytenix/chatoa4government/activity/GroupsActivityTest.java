/*
 * Creates a group through the screens as ME. GroupsActivity starts NewGroupActivity, which starts
 * the contact picker after save. The picker's result is handed back to the new-group screen with
 * returnResult. The list must then show the new group after a pause and resume. On WANG's login it
 * must show too, while LI, who was not picked, sees only the seed group.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The group list and the creation of a group (name, members, server and chat relay). */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
	private GroupsFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new GroupsFlow();
		flow.login(GroupsFlow.ME);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	@Test
	public void aNewGroupIsInTheListOfEachOfItsMembers() throws Exception {
		ActivityController<GroupsActivity> groups = flow.open(GroupsActivity.class, new Intent());
		GroupsFlow.tap(groups.get(), "新建群组");
		NewGroupActivity newGroup = flow.next(NewGroupActivity.class).get();
		((EditText) newGroup.findViewById(R.id.edit_group_name)).setText("项目组");
		GroupsFlow.tap(newGroup, "保存");

		// pick 王芳 of 综合科 (the creator is in the group anyway)
		Intent pickRequest = flow.nextIntent();
		GroupPickContactsActivity pick = flow.open(GroupPickContactsActivity.class, pickRequest).get();
		ListView tree = (ListView) pick.findViewById(R.id.list);
		// Tapping the department label expands the tree, so its members' rows exist to be found.
		GroupsFlow.tapRow(tree, R.id.id_treenode_label, "综合科");
		// The creator is not picked; checking only WANG leaves LI out of the new group.
		GroupsFlow.row(tree, R.id.name, "王芳").findViewById(R.id.checkbox).performClick();
		GroupsFlow.tap(pick, "保存");
		GroupsFlow.returnResult(pick, newGroup, pickRequest);
		// The new-group screen finishes once the group is saved.
		GroupsFlow.await(newGroup::isFinishing);

		// A pause and resume makes the list screen reload, so the new group shows without
		// reopening it.
		groups.pause().resume();
		assertTrue(GroupsFlow.texts((ListView) groups.get().findViewById(R.id.list), R.id.tv_name).contains("项目组"));

		// 王芳's phone, after her login's sync, lists it; 李娜's does not
		flow.login(GroupsFlow.WANG);
		GroupsActivity hers = flow.open(GroupsActivity.class, new Intent()).get();
		assertTrue(GroupsFlow.texts((ListView) hers.findViewById(R.id.list), R.id.tv_name).contains("项目组"));
		flow.login(GroupsFlow.LI);
		GroupsActivity lis = flow.open(GroupsActivity.class, new Intent()).get();
		assertTrue(GroupsFlow.texts((ListView) lis.findViewById(R.id.list), R.id.tv_name).contains("综合科群"));
		assertFalse(GroupsFlow.texts((ListView) lis.findViewById(R.id.list), R.id.tv_name).contains("项目组"));
	}
}
