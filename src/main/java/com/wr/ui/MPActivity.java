/*
 * Shows one person's talks. The phone number comes from the mobile extra, or falls back to the
 * signed-in user, and is passed to loadTalks so only that person's talks are fetched.
 */
package com.wr.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.cytenix.chatoa4government.R;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.wr.adapter.MyPrivateAdapter;

/**
 * 个人中心：一个人（extra mobile，没有时是自己）的说说，新的在前。
 */
public class MPActivity extends TalkActivity {
	private MyPrivateAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_activity_talks);
		String mobile = getIntent().getStringExtra("mobile");
		if (TextUtils.isEmpty(mobile)) {
			mobile = COMMON_DATA.myUserInfo.getUsername();
		}
		User user = ChatSDK.Instance().getUserByUserId(mobile);
		// The title is the personal-center string for oneself or for an unknown user, and that
		// user's nickname otherwise.
		initViews(mobile.equals(COMMON_DATA.myUserInfo.getUsername()) || user == null ? getString(R.string.wr_private_center) : user.getNick());
		adapter = new MyPrivateAdapter(this);
		adapter.currentUserId = mobile;
		adapter.setData(talks);
		mListView.setAdapter(adapter);
		loadTalks(mobile);
	}

	@Override
	protected void refresh() {
		adapter.refresh();
	}
}
