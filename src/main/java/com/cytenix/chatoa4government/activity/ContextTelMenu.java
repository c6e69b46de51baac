/*
 * Shows a menu for the phone number in the "tel" extra, offering to copy it or call it directly. A
 * touch outside the items closes the menu without doing either.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.NetUtils;

public class ContextTelMenu extends BaseTogetherStatusBarActivity {
	private String tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.context_menu_for_tel);

		tel = getIntent().getStringExtra("tel");
		
		
		}

	
	
	
	/**
	 * 监听touch 事件,如果点击的不是菜单项 直接退出当前activity
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	
	
	public void copyTel(View view) {
		ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(tel);
		finish();
	}
	

	public void toTel(View view) {
		// If CALL_PHONE is not granted, the method returns early and the menu stays open. The
		// ACTION_CALL intent below needs that permission.
		if(!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.CALL_PHONE)){
			return;
		}

		if (NetUtils.isEnableToTel(this )) {//有通话权限才可以进行拨打电话
			// ACTION_CALL starts the call at once instead of opening the dialer. For example, tel
			// 12345 becomes the URI tel:12345.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(this,"无法拨打电话,请检查是否拥有电话功能或者检查电话功能是否开通", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
}
