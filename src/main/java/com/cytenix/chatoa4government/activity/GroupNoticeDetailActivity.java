/*
 * Shows one group notice full-screen: it reads the serializable GroupNotice that the list screen
 * puts in the "groupNotice" extra and puts its title and content into the two text views.
 */
package com.cytenix.chatoa4government.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramero.bean.GroupNotice;
import com.cytenix.chatoa4government.R;

public class GroupNoticeDetailActivity extends BaseActivity {

	LinearLayout mainLL;
	
	private TextView titleTextView;
	private TextView contentTextView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_groupnoticedetail);
		
		titleTextView = (TextView)findViewById(R.id.tv_title);
		
		contentTextView = (TextView)findViewById(R.id.tv_content);
		
		GroupNotice groupNotice = (GroupNotice) getIntent().getSerializableExtra("groupNotice");
		titleTextView.setText(groupNotice.getTitle());
		contentTextView.setText(groupNotice.getContent());
		
	}

}
