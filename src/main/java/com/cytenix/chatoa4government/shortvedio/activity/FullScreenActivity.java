/*
 * Plays a local video full screen with the system media controls, showing the title passed in.
 */
package com.cytenix.chatoa4government.shortvedio.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;

/**
 * 全屏播放本地视频文件。extras: url 文件路径，title 标题（文件名）。
 */
public class FullScreenActivity extends BaseActivity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView. Requesting it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_full_screen);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		videoView = (VideoView) findViewById(R.id.video_view);
		// Gives the user play, pause and seek controls when the video is tapped.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("url"));
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses when the screen leaves the foreground.
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		// Releases the player before the activity is torn down.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
