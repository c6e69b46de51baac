/*
 * Builds mList once in onCreate from permission checks made through has(), then hands it to
 * SettingManageAdapter. has() looks up the permission's id by name, then checks that id against
 * the user's id-to-permission map. The web admin entry is always added. onItemClick picks the
 * screen to open by matching the tapped item's display name.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dramero.ChatSDK;
import com.dramero.bean.Permission;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.SettingManageAdapter;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 管理设置：按用户的权限列出组织管理的几个界面（增加组织、增加职务、增加用户、授权职务权限），和人人可看的Web管理后台地址，点一项打开它。
 */
public class SettingManageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private List<AppEntity> mList = new ArrayList<AppEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_manage);

		if (has("增加组织")) {
			mList.add(new AppEntity(0, "管理", "增加组织", R.drawable.setting_department));
		}
		if (has("增加职务")) {
			mList.add(new AppEntity(0, "管理", "增加职务", R.drawable.setting_role));
		}
		// The permission name checked here differs from the item's label. onItemClick matches the
		// label, so both strings must stay as they are.
		if (has("增加用户(默认密码123456)")) {
			mList.add(new AppEntity(0, "管理", "增加用户", R.drawable.setting_user));
		}
		// The grant entry appears only when the user holds both permissions.
		if (has("授权职务权限") && has("职务管理")) {
			mList.add(new AppEntity(0, "管理", "授权职务权限", R.drawable.setting_permission));
		}
		mList.add(new AppEntity(0, "管理", "Web管理后台", R.drawable.setting_web));

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new SettingManageAdapter(this, R.layout.row_application, mList));
		listView.setOnItemClickListener(this);
	}

	/** 用户的权限里有这个名字对应的权限 */
	private boolean has(String permission) {
		Map<String, Permission> permissionId2permissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
		String permissionId = ChatSDK.Instance().getPermission2permissionIdMap().get(permission);
		// An unknown or empty permission id counts as not granted.
		return !StringUtils.isEmpty(permissionId) && permissionId2permissionMap.get(permissionId) != null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppEntity item = mList.get(position);
		Class<?> screen;
		// Matched by display name. Any name not listed opens RoleManageActivity, which is where
		// the grant entry leads.
		if (item.name.equals("增加组织")) {
			screen = NewDepartmentActivity.class;
		} else if (item.name.equals("增加职务")) {
			screen = NewRoleActivity.class;
		} else if (item.name.equals("增加用户")) {
			screen = NewUserActivity.class;
		} else if (item.name.equals("Web管理后台")) {
			screen = ShowTextActivity.class;
		} else {
			screen = RoleManageActivity.class;
		}
		Intent intent = new Intent(this, screen);
		intent.putExtra("title", item.name);
		if (screen == ShowTextActivity.class) {
			// Only the text screen gets a data extra, holding the web admin label and the SDK's
			// HTTP base URL.
			intent.putExtra("data", "Web管理后台地址:" + ChatSDK.getHttpOABaseUrl());
		}
		startActivity(intent);
	}
}
