/*
 * Hosts the main screen's bottom tab bar and turns ChatSDK callbacks into refreshes of the tab
 * fragments. addTabs creates each fragment through addTab, which appends a button and attaches the
 * fragment to the shared container. It also registers method references of those fragments in
 * per-event Runnable lists. Each SDK callback passes one of these lists to refresh, which runs
 * every entry on the UI thread. Listeners registered in onCreate are removed in onDestroy. When
 * the account is deleted or signed in elsewhere, a flag is set and saved in onSaveInstanceState,
 * and a recreated activity goes straight to LoginActivity.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dramero.AppManager;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.ConnectionListener;
import com.dramero.Constant;
import com.dramero.ContactListener;
import com.dramero.GroupChangeListener;
import com.dramero.Message;
import com.dramero.NewSituationListener;
import com.dramero.NotifyListen;
import com.dramero.User;
import com.dramero.service.AsyncService;
import com.dramero.service.ResendService;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.routine.RoutineFragment;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面：底部标签页（通讯录、办公、日常、我）的宿主。它接收 ChatSDK 的事件，交给各标签页的刷新方法；
 * 账号在其它设备登录或被删除时回到登录界面。
 */
public class MainActivity extends BaseActivity implements ContactListener, NotifyListen, NewSituationListener,
		GroupChangeListener, ConnectionListener {

	/** 账号在其它设备登录 */
	public boolean isConflict = false;
	/** 账号已被删除 */
	private boolean isCurrentAccountRemoved = false;

	private LinearLayout tabBar;
	private TextView unreadNewSituation;
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<Button> tabButtons = new ArrayList<Button>();
	/**
	 * Index of the visible tab in fragments and tabButtons. It starts at 0, so the first tab added
	 * (contacts) is the one shown and selected at start.
	 */
	private int currentTabIndex = 0;

	// 各事件要调用的标签页刷新方法，由 addTabs() 登记
	final List<Runnable> onContactsChanged = new ArrayList<Runnable>();
	final List<Runnable> onOnlineStatusChanged = new ArrayList<Runnable>();
	/**
	 * Run for new messages, refreshed message lists and every new-situation unread update, so the
	 * contacts tab's notification badge follows all three.
	 */
	final List<Runnable> onUnreadChanged = new ArrayList<Runnable>();
	final List<Runnable> onTodoChanged = new ArrayList<Runnable>();
	final List<Runnable> onStatChanged = new ArrayList<Runnable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 标签页每次新建，不从保存的状态恢复
		super.onCreate(null);
		// If the saved state marks a conflict or removed account, no UI is built and no listener
		// is registered. The return stops the rest of onCreate from running after finish().
		if (savedInstanceState != null && (savedInstanceState.getBoolean("isConflict", false)
				|| savedInstanceState.getBoolean(Constant.ACCOUNT_REMOVED, false))) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		tabBar = (LinearLayout) findViewById(R.id.main_bottom);
		unreadNewSituation = (TextView) findViewById(R.id.unread_new_situation);

		// Must come after tabBar is looked up, because addTab inserts each button into it.
		addTabs();

		// Every registration here has a matching removal in onDestroy.
		ChatSDK.Instance().setContactListener(this);
		ChatSDK.Instance().addNotifyListen(this);
		ChatSDK.Instance().setNewSituationListener(this);
		ChatSDK.addGroupChangeListener(this);
		ChatSDK.Instance().addConnectionListener(this);

		// Both services are stopped again in backToLogin.
		startService(new Intent(this, AsyncService.class));
		startService(new Intent(this, ResendService.class));
		// 小米手机登录后注册小米推送（见 DrameRoApplication.reInitPush）
		try {
			if (SystemUtils.SYS_MIUI.equals(SystemUtils.getSystem())) {
				DrameRoApplication.reInitPush(this);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 标签页：通讯录、办公、日常、我，并登记各事件要调用的刷新方法
	 */
	private void addTabs() {
		// Tabs are indexed in the order they are added. Contacts gets index 0 and is therefore the
		// tab that starts visible.
		ContactlistFragment contacts = addTab(new ContactlistFragment(), "通讯录");
		onContactsChanged.add(contacts::refresh);
		onOnlineStatusChanged.add(contacts::refreshOnlineStatus);
		onUnreadChanged.add(contacts::refreshNofication);
		OAFragment oa = addTab(new OAFragment(), "办公");
		onTodoChanged.add(oa::refreshTodoCount);
		onStatChanged.add(oa::refreshStatCount);
		// 日常：有日程管理或任务管理权限才有内容
		Map<String, String> permissionIds = ChatSDK.getPermission2permissionIdMap();
		// The routine tab is added when either permission id is a key in the user's permission
		// map. When it is missing, SettingsFragment gets index 2 instead of 3, so a tab's index is
		// not fixed.
		if (ChatSDK.getPermissionId2permissionMap().containsKey(permissionIds.get("日程管理"))
				|| ChatSDK.getPermissionId2permissionMap().containsKey(permissionIds.get("任务管理"))) {
			addTab(new RoutineFragment(), "日常");
		}
		addTab(new SettingsFragment(), "我");
	}

	<T extends Fragment> T addTab(T fragment, String title) {
		// The size before the add becomes the new tab's index, which keeps fragments, tabButtons
		// and the bar's children aligned. For example, the third tab gets index 2, and its click
		// listener captures that 2.
		final int index = fragments.size();
		fragments.add(fragment);
		Button button = new Button(this);
		button.setText(title);
		button.setBackgroundResource(R.drawable.main_tab_bg);
		// Only the button whose index equals currentTabIndex starts selected.
		button.setSelected(index == currentTabIndex);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(index);
			}
		});
		// A width of 0 with weight 1 splits the bar equally among the buttons. With four tabs,
		// each takes a quarter of the width.
		tabBar.addView(button, index, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tabButtons.add(button);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment);
		// Every tab except the current one is attached hidden. All fragments therefore stay added,
		// and switching tabs only toggles hide and show.
		if (index != currentTabIndex) {
			ft.hide(fragment);
		}
		ft.commit();
		return fragment;
	}

	void showTab(int index) {
		// Tapping the tab that is already shown does nothing.
		if (index == currentTabIndex) {
			return;
		}
		getSupportFragmentManager().beginTransaction().hide(fragments.get(currentTabIndex))
				.show(fragments.get(index)).commit();
		tabButtons.get(currentTabIndex).setSelected(false);
		tabButtons.get(index).setSelected(true);
		currentTabIndex = index;
	}

	/**
	 * Refreshers may touch views, so the whole list is posted to the UI thread whatever thread the
	 * SDK callback arrives on.
	 */
	private void refresh(final List<Runnable> refreshers) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Runnable refresher : refreshers) {
					refresher.run();
				}
			}
		});
	}

	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	/**
	 * 显示新动态的未读数
	 */
	public void updateUnreadNewSituation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the count from the special new-situation contact. A missing contact counts
				// as 0.
				User user = ChatSDK.Instance().getSpecialContactMap().get(Constant.NEWSITUATION_CIRCLE);
				int count = user == null ? 0 : user.getUnreadMsgCount();
				unreadNewSituation.setText(String.valueOf(count));
				// INVISIBLE rather than GONE keeps the badge's layout space when the count is 0.
				unreadNewSituation.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * 账号在其它设备登录或被删除：退出登录，回到登录界面
	 */
	private void backToLogin(final String reason) {
		// Everything runs on the UI thread in this order: toast, stored password overwritten, both
		// services stopped, all activities finished, SDK logout and clear, and only then
		// LoginActivity started.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				DrameRoApplication.getInstance().setPassword("");
				stopService(new Intent(MainActivity.this, AsyncService.class));
				stopService(new Intent(MainActivity.this, ResendService.class));
				AppManager.getAppManager().finishAllActivity();
				ChatSDK.Instance().logout(null);
				ChatSDK.Instance().clear();
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onCreate to decide whether to go straight to login.
		outState.putBoolean("isConflict", isConflict);
		outState.putBoolean(Constant.ACCOUNT_REMOVED, isCurrentAccountRemoved);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Undoes every registration made in onCreate.
		ChatSDK.Instance().setContactListener(null);
		ChatSDK.Instance().removeNotifyListen(this);
		ChatSDK.Instance().setNewSituationListener(null);
		ChatSDK.removeGroupChangeListener(this);
		ChatSDK.Instance().removeConnectionListener(this);
		super.onDestroy();
	}

	// ContactListener
	@Override
	public void onContactAgreed(String username) {
		refresh(onContactsChanged);
	}

	@Override
	public void onContactDeleted(List<String> username) {
		refresh(onContactsChanged);
	}

	@Override
	public void onContactInvited(String username, String reason) {
		refresh(onContactsChanged);
	}

	@Override
	public void onContactRefused(String username) {
		refresh(onContactsChanged);
	}

	@Override
	public void onContactAdded(List<String> username) {
		refresh(onContactsChanged);
	}

	@Override
	public void onContactFresh() {
		refresh(onContactsChanged);
	}

	// NotifyListen
	@Override
	public void onNewMsg(Message msg) {
		refresh(onUnreadChanged);
	}

	@Override
	public void onNewNotify(String tostring, final String content) {
		// Only the content is shown, as a short toast. The first argument is not used.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onRefreshMessages(String username, ChatType chatType) {
		refresh(onUnreadChanged);
	}

	@Override
	public void onRefreshOnlineStatus() {
		refresh(onOnlineStatusChanged);
	}

	// NewSituationListener
	@Override
	public void onStatData() {
		refresh(onStatChanged);
	}

	@Override
	public void onUpdateUnread() {
		// 有监听器时 ChatSDK 不再自己累加新动态未读数
		User user = ChatSDK.Instance().getSpecialContactMap().get(Constant.NEWSITUATION_CIRCLE);
		// Adds one to the stored count when the special contact exists (2 becomes 3), then updates
		// the badge and the unread refreshers. Without the contact, only the refreshes run.
		if (user != null) {
			user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
		}
		updateUnreadNewSituation();
		refresh(onUnreadChanged);
	}

	@Override
	public void onWorkFlowUpdateUnread() {
		refresh(onTodoChanged);
	}

	// GroupChangeListener
	@Override
	public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
		refresh(onContactsChanged);
	}

	@Override
	public void onInvitationAccpted(String groupId, String inviter, String reason) {
		refresh(onContactsChanged);
	}

	@Override
	public void onInvitationDeclined(String groupId, String invitee, String reason, String flag) {
		refresh(onContactsChanged);
	}

	@Override
	public void onUserRemoved(String groupId, String groupName) {
		refresh(onContactsChanged);
	}

	@Override
	public void onGroupDestroy(String groupId, String groupName) {
		refresh(onContactsChanged);
	}

	@Override
	public void onRefleshGroup() {
		refresh(onContactsChanged);
	}

	// ConnectionListener
	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(int error) {
	}

	@Override
	public void onDiskFull() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "存储空间不足", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onAccountDeleted() {
		// Set before backToLogin so that a state save during teardown records it.
		isCurrentAccountRemoved = true;
		backToLogin("账号已被删除，请重新登录");
	}

	@Override
	public void onOtherDeviceLogin() {
		// Set before backToLogin so that a state save during teardown records the conflict.
		isConflict = true;
		backToLogin("您的账号已在其它设备登录");
	}
}
