/*
 * Shows the app version and two entries on the settings screen. Whether the about row appears is
 * decided once in onCreate from the shared COMMON_DATA.aboutUrl, so a URL that arrives later only
 * shows after the screen is created again.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.BuildConfig;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.SystemUtils;
import com.dramero.COMMON_DATA;

/**
 * 设置（“我”标签页的“设置”）：版本号，服务器给的关于页（COMMON_DATA.aboutUrl，没有就不显示这一行），修改密码。
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
		View about = findViewById(R.id.tv_about);
		// TextUtils.isEmpty treats both null and a zero-length string as no URL, and either one
		// hides the row.
		about.setVisibility(TextUtils.isEmpty(COMMON_DATA.aboutUrl) ? View.GONE : View.VISIBLE);
		about.setOnClickListener(this);
		findViewById(R.id.tv_modify_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_about:
			// The URL is read again at click time, so this opens whatever COMMON_DATA.aboutUrl
			// holds now, not necessarily the value checked in onCreate.
			SystemUtils.toActivity(this, getString(R.string.about_title), COMMON_DATA.aboutUrl);
			break;
		case R.id.tv_modify_password:
			startActivity(new Intent(this, ResetPasswordLoginedActivity.class));
			break;
		default:
			break;
		}
	}
}
