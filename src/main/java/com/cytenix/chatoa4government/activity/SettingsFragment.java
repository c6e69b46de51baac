/*
 * Shows the signed-in user's avatar, nickname and account name, read from the shared
 * COMMON_DATA.myUserInfo, and opens a different activity for each of four tapped rows.
 * onCreateView inflates the layout. onActivityCreated then binds the views and registers the
 * fragment as their click listener. onResume calls fresh, so the header is redrawn each time the
 * fragment returns to the foreground, after the views were bound.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wr.ui.MCActivity;
import com.wr.ui.MPActivity;
import com.dramero.COMMON_DATA;
import com.cytenix.chatoa4government.R;

public class SettingsFragment extends Fragment implements View.OnClickListener{
	private RelativeLayout rlsetting_user;
	private TextView tv_name;
	private TextView tv_account;
	private TextView tv_privatecenter;
	private TextView tv_collection;//我的收藏
	private TextView tv_setting;//设置
	private ImageView iv_me;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the restored state carries the isConflict flag, the views are not looked up and no
		// click listeners are registered.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			return;
		}
		rlsetting_user = (RelativeLayout) getView().findViewById(R.id.setting_user);
		rlsetting_user.setOnClickListener(this);
		
		iv_me = (ImageView) getView().findViewById(R.id.head);
		tv_name = (TextView) getView().findViewById(R.id.tvname);
		tv_account = (TextView) getView().findViewById(R.id.tv_accout);
		tv_privatecenter = (TextView) getView().findViewById(R.id.tv_privatecenter);
		tv_privatecenter.setOnClickListener(this);
		tv_collection = (TextView) getView().findViewById(R.id.tv_collect);
		tv_collection.setOnClickListener(this);
		tv_setting = (TextView) getView().findViewById(R.id.tv_setting);
		tv_setting.setOnClickListener(this);
	}
	
	public void fresh(){
		// Each field is set only when its value is non-empty, so an empty value leaves what the
		// layout or an earlier call already shows.
		if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.getAvatar())){
			// The avatar value gets "x200" and ".jpg" appended before loading, so a value "a"
			// becomes "ax200.jpg".
			ImageLoader.getInstance().displayImage( COMMON_DATA.myUserInfo.getAvatar() + "x200" +".jpg", iv_me);
		}
		if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.getNick())){
			tv_name.setText(COMMON_DATA.myUserInfo.getNick());
		}
		if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.getUsername())){
			tv_account.setText("零距号:" + COMMON_DATA.myUserInfo.getUsername());
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the tapped view's id; any id not listed reaches default and does nothing.
		switch (v.getId()) {
		case R.id.setting_user:
			startActivity(new Intent(getActivity(), PrivateInfoActivity.class));

			break;
		case R.id.tv_privatecenter:
			startActivity(new Intent(getActivity(), MPActivity.class));
			break;
			
//----收藏		
		case R.id.tv_collect:
			startActivity(new Intent(getActivity(), MCActivity.class));
			break;
		case R.id.tv_setting:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		default:
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only delegates to the superclass; this fragment adds nothing of its own to the bundle.
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		fresh();
	}

}
