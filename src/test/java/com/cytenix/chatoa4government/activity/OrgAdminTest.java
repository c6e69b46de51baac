/*
 * Drives the organisation admin screens reached from SettingManageActivity, with a LoginFlow per
 * test and the administrator logged in by setUp through ChatSDK directly. Helpers open the screen
 * a tap started, read tree rows and check boxes from adapter views, pick a department in
 * PickUserGroupNoCheckboxActivity and return its result, and pick a role from the dialog the role
 * field opens. Each test submits a form and waits for its toast. It then proves the change by a
 * fresh sync, by reopening a screen, or by logging in as the affected user through LoginActivity.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.friend.PickUserGroupNoCheckboxActivity;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.Role;
import com.dramero.util.ResultState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Organisation admin as the administrator 张伟 (role 管理员, every permission) works it from the OA tab's gear
 * (SettingManageActivity): departments, roles, users and the permissions of a role, with the stand-in server running.
 */
@RunWith(RobolectricTestRunner.class)
public class OrgAdminTest {
	/**
	 * Both accounts log in with LoginFlow.PASSWORD; ADMIN is the same number as LoginFlow.USER.
	 */
	static final String ADMIN = "13800000001", CLERK = "13800000003";
	private LoginFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new LoginFlow();
		// Runs after LoginFlow has cleared the chat core and started the server, since loginAs
		// logs in against 127.0.0.1.
		loginAs(ADMIN);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	/** Logs in as the start-up does on a fresh start: the server login, the user's permissions, then a sync. */
	private static void loginAs(String user) {
		// Clearing the core and dropping the cookie throw away the previous user's data and
		// session, so loginServer opens a new one.
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		ChatSDK.Instance().setServerIp("127.0.0.1");
		// Login, permissions, then sync, each asserted in turn, so a failure stops the test at the
		// step that failed and shows the server's error text.
		ResultState state = ChatSDK.Instance().loginServer(user, LoginFlow.PASSWORD);
		assertTrue(state.getErrInfo(), state.getState());
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		// The sync comes last, after login and permissions, so the organisation data is loaded for
		// the user now logged in.
		assertTrue(ChatSDK.Instance().Async(false));
	}

	/** Opens the screen that the last tap started, and gives back its intent in started[0]. */
	private Activity next(Intent[] started) throws Exception {
		Intent intent = flow.nextIntent();
		// started[0] lets the caller keep the request intent for returning a result. If no screen
		// was started, nextIntent gives null and getComponent throws.
		started[0] = intent;
		return flow.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The admin screen of that name, tapped in the gear's list. */
	private Activity fromGear(String entry) throws Exception {
		SettingManageActivity gear = flow.open(SettingManageActivity.class, new Intent());
		ListView list = (ListView) gear.findViewById(R.id.list);
		// The failure message prints the entries actually offered.
		assertTrue(entries(gear) + "", entries(gear).contains(entry));
		int i = entries(gear).indexOf(entry);
		// No row view is passed, only the entry's position as both position and id.
		list.performItemClick(null, i, i);
		return next(new Intent[1]);
	}

	private static List<String> entries(SettingManageActivity gear) {
		ListView list = (ListView) gear.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** What the tree rows show, top to bottom. */
	static List<String> rows(ListView tree) {
		List<String> rows = new ArrayList<String>();
		// A tree whose adapter is not set yet gives an empty list instead of failing.
		for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++) {
			rows.add(label(tree.getAdapter().getView(i, null, tree)));
		}
		return rows;
	}

	private static String label(View row) {
		TextView label = (TextView) row.findViewById(R.id.id_treenode_label);
		// Tree rows carry their text in id_treenode_label, and other rows in name.
		return (label != null ? label : (TextView) row.findViewById(R.id.name)).getText().toString();
	}

	static void tapRow(ListView tree, String name) {
		// indexOf takes the first row with that text, so with duplicate names the top one is
		// tapped.
		int i = rows(tree).indexOf(name);
		assertTrue(name + " is not shown in " + rows(tree), i >= 0);
		tree.performItemClick(null, i, i);
	}

	/** The row's check box, as the user sees it. */
	static CheckBox box(ListView tree, String name) {
		int i = rows(tree).indexOf(name);
		assertTrue(name + " is not shown in " + rows(tree), i >= 0);
		// box builds a new row view on each call, so a re-read after a click shows checked only if
		// the click changed the adapter's data.
		return (CheckBox) tree.getAdapter().getView(i, null, tree).findViewById(R.id.checkbox);
	}

	/** Taps a department field, picks the department in the organisation tree, and hands it back. */
	private void pickDepartment(Activity form, int field, String... path) throws Exception {
		ChatPeers.tap(form, field);
		Intent[] started = new Intent[1];
		// The department field must start the organisation picker, and the test fails on any other
		// screen.
		Activity picker = next(started);
		assertEquals(PickUserGroupNoCheckboxActivity.class, picker.getClass());
		ListView tree = (ListView) picker.findViewById(R.id.list);
		for (String name : path) {
			tapRow(tree, name);
		}
		// Tapping the path in order opens each level; the picked department then goes back to the
		// form as the picker's result.
		ChatPeers.returnResult(form, started[0], picker);
	}

	/** Waits for the role list the form loads at its start, then picks the role in the dialog the field opens. */
	private static void pickRole(Activity form, String name) throws Exception {
		// The form shows a dialog while its roles load; once that dialog is closed, the role list
		// is ready to be tapped.
		ChatPeers.waitFor("the roles", () -> !ShadowDialog.getLatestDialog().isShowing());
		ChatPeers.tap(form, R.id.edt_pid);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter roles = d.getListView().getAdapter();
		for (int i = 0; i < roles.getCount(); i++) {
			if (((Role) roles.getItem(i)).roleName.equals(name)) {
				// Clicking the matching item picks that role in the form's field.
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	private static ListView loadedTree(final Activity a) throws Exception {
		final ListView tree = (ListView) a.findViewById(R.id.list);
		// The tree loads asynchronously, so the test waits until an adapter has been set.
		ChatPeers.waitFor("the tree", () -> tree.getAdapter() != null);
		return tree;
	}

	@Test
	public void theGearListsTheAdminScreensTheUserMayUse() throws Exception {
		SettingManageActivity gear = flow.open(SettingManageActivity.class, new Intent());
		// The administrator sees all five entries, while the clerk in a later test sees only two.
		assertEquals(Arrays.asList("增加组织", "增加职务", "增加用户", "授权职务权限", "Web管理后台"), entries(gear));

		ListView list = (ListView) gear.findViewById(R.id.list);
		// Position 2 is 增加用户, which starts NewUserActivity with that title.
		list.performItemClick(null, 2, 2);
		Intent started = flow.nextIntent();
		assertEquals(NewUserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("增加用户", started.getStringExtra("title"));
	}

	@Test
	public void theWebAdminEntryShowsTheServersAdminAddressAndALongPressCopiesIt() throws Exception {
		Activity screen = fromGear("Web管理后台");
		assertEquals(ShowTextActivity.class, screen.getClass());
		assertEquals("Web管理后台", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		TextView text = (TextView) screen.findViewById(R.id.textview);
		assertEquals("Web管理后台地址:http://127.0.0.1:55555/dramero_admin/", text.getText().toString());
		// A long press copies only the address, without its label, to the clipboard.
		text.performLongClick();
		ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://127.0.0.1:55555/dramero_admin/", clip.getText().toString());
	}

	@Test
	public void aDepartmentAddedUnderAnotherIsInTheSyncedOrganisation() throws Exception {
		Activity form = fromGear("增加组织");
		assertEquals(NewDepartmentActivity.class, form.getClass());
		LoginFlow.type(form, R.id.edt_name, "网络安全科");
		pickDepartment(form, R.id.edt_pid, "信息科");
		// The field then shows the picked department's name.
		assertEquals("信息科", ((TextView) form.findViewById(R.id.edt_pid)).getText().toString());
		LoginFlow.type(form, R.id.edt_desc, "负责网络安全");
		ChatPeers.tap(form, R.id.tv_ok);
		assertEquals("添加部门成功", flow.toast("添加部门成功"));
		assertTrue(form.isFinishing());

		// the next sync brings it; the organisation tree shows it under 信息科
		assertTrue(ChatSDK.Instance().Async(false));
		// A fresh picker shows the tree from the data just synced.
		PickUserGroupNoCheckboxActivity picker = flow.open(PickUserGroupNoCheckboxActivity.class, new Intent());
		ListView tree = (ListView) picker.findViewById(R.id.list);
		// The new department is not yet shown, since its parent starts closed.
		assertFalse(rows(tree).contains("网络安全科"));
		tapRow(tree, "信息科");
		// Tapping a department that has children opens it rather than picking it and finishing.
		assertFalse(picker.isFinishing());
		List<String> rows = rows(tree);
		// The new department is the row right below 信息科.
		assertEquals("网络安全科", rows.get(rows.indexOf("信息科") + 1));
		Department d = null;
		for (Department each : ChatSDK.Instance().getAllDepartments().values()) {
			if (each.getDepartName().equals("网络安全科")) {
				d = each;
			}
		}
		assertEquals("4", d.getParentDepartId());
	}

	@Test
	public void aRoleAddedIsInTheRoleTree() throws Exception {
		Activity roles = fromGear("授权职务权限");
		assertEquals(RoleManageActivity.class, roles.getClass());
		loadedTree(roles);
		ChatPeers.tap(roles, R.id.iv_new_role);
		Activity form = next(new Intent[1]);
		assertEquals(NewRoleActivity.class, form.getClass());
		LoginFlow.type(form, R.id.edt_name, "副科长");
		// Picks 科长 as the role the new one sits under.
		pickRole(form, "科长");
		pickDepartment(form, R.id.edt_department_id, "综合科");
		LoginFlow.type(form, R.id.edt_desc, "协助科长");
		ChatPeers.tap(form, R.id.tv_ok);
		assertEquals("添加职位成功", flow.toast("添加职位成功"));

		// the role tree, opened again, holds it under 科长 (a tap on 科长 opens it, and asks about authorising, declined)
		ListView tree = loadedTree(flow.open(RoleManageActivity.class, new Intent()));
		tapRow(tree, "科长");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Under 科长, the role just added comes last, after 科员.
		assertEquals(Arrays.asList("管理员", "科长", "科员", "副科长"), rows(tree));
		// closing the top role hides every role below it
		tapRow(tree, "管理员");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("管理员"), rows(tree));
	}

	@Test
	public void aUserAddedLogsInWithTheDefaultPassword() throws Exception {
		Activity form = fromGear("增加用户");
		assertEquals(NewUserActivity.class, form.getClass());
		LoginFlow.type(form, R.id.edt_user_id, "13900000011");
		LoginFlow.type(form, R.id.edt_name, "孙丽");
		pickRole(form, "科员");
		pickDepartment(form, R.id.edt_department_id, "财务科");
		ChatPeers.tap(form, R.id.tv_ok);
		assertEquals("添加用户成功", flow.toast("添加用户成功"));

		LoginActivity login = flow.open(LoginActivity.class, new Intent());
		// The new user logs in with 123456, the password no one set on the form.
		LoginFlow.login(login, "13900000011", "123456");
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		// After that login, the chat core's own user info carries the name typed on the form.
		assertEquals("孙丽", COMMON_DATA.myUserInfo.getNick());
	}

	@Test
	public void aPermissionGrantedToARoleReachesAUserOfThatRole() throws Exception {
		Activity roles = fromGear("授权职务权限");
		ListView tree = loadedTree(roles);
		// Declining the dialog on 科长 still opens the role, so 科员 comes into view.
		tapRow(tree, "科长");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tapRow(tree, "科员");
		// Accepting on 科员 opens that role's permission screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity permissions = next(new Intent[1]);
		assertEquals(RolePermissionActivity.class, permissions.getClass());
		ListView permissionTree = loadedTree(permissions);
		// 科员 already holds 内勤打卡 but not 增加组织.
		assertTrue(box(permissionTree, "内勤打卡").isChecked());
		assertFalse(box(permissionTree, "增加组织").isChecked());
		// A click on the rebuilt row's box flips the adapter's state, as the re-read below shows.
		box(permissionTree, "增加组织").performClick();
		assertTrue(box(permissionTree, "增加组织").isChecked());
		ChatPeers.tapText(permissions, "保存");
		assertEquals("职务授权成功", flow.toast("职务授权成功"));

		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		LoginActivity login = flow.open(LoginActivity.class, new Intent());
		LoginFlow.login(login, CLERK, LoginFlow.PASSWORD);
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
		// The clerk's gear now offers 增加组织 alongside Web管理后台.
		assertEquals(Arrays.asList("增加组织", "Web管理后台"), entries(flow.open(SettingManageActivity.class, new Intent())));
	}

	@Test
	public void aSearchFiltersThePermissionTreeAndTheTappedPermissionIsGranted() throws Exception {
		// Opened directly with the roleId extra, not through the role tree.
		Activity permissions = flow.open(RolePermissionActivity.class, new Intent().putExtra("roleId", "3"));
		final ListView tree = loadedTree(permissions);
		LoginFlow.type(permissions, R.id.query, "邮件");
		// Fewer than ten rows is the sign that the filter has been applied.
		ChatPeers.waitFor("the search", () -> rows(tree).size() < 10);
		// Only the four mail permissions match the search.
		assertEquals(Arrays.asList("外网邮件", "发送邮件", "已发送邮件", "已删除邮件"), rows(tree));
		box(tree, "已删除邮件").performClick();
		ChatPeers.tapText(permissions, "保存");
		assertEquals("职务授权成功", flow.toast("职务授权成功"));

		// the role's permissions, opened again: that one, and no other of the search, added to the ones it had
		ListView again = loadedTree(flow.open(RolePermissionActivity.class, new Intent().putExtra("roleId", "3")));
		assertTrue(box(again, "已删除邮件").isChecked());
		assertFalse(box(again, "已发送邮件").isChecked());
		assertFalse(box(again, "外网邮件").isChecked());
		// A permission the role held before the save is still granted.
		assertTrue(box(again, "内勤打卡").isChecked());
	}

	@Test
	public void aNumberAlreadyRegisteredIsRefusedWithTheServersReason() throws Exception {
		Activity form = flow.open(NewUserActivity.class, new Intent().putExtra("title", "增加用户"));
		// A number of ten digits, which the form refuses before sending anything.
		LoginFlow.type(form, R.id.edt_user_id, "1380000000");
		LoginFlow.type(form, R.id.edt_name, "王芳");
		pickRole(form, "科员");
		pickDepartment(form, R.id.edt_department_id, "综合科");
		ChatPeers.tap(form, R.id.tv_ok);
		// Waits for any toast containing 手机号 and checks its full text.
		assertEquals("请输入合法手机号", flow.toast("手机号"));

		LoginFlow.type(form, R.id.edt_user_id, CLERK);
		ChatPeers.tap(form, R.id.tv_ok);
		// The clerk's number is already taken; the server's reason is shown, and the form stays
		// open.
		assertEquals("该手机号已注册", flow.toast("已注册"));
		assertFalse(form.isFinishing());
	}
}
