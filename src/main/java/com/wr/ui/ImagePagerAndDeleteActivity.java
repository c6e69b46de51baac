/*
 * Shows one local image at a time from the path list passed in, with a position counter,
 * previous/next stepping and deletion. Every button leads into show(), which clamps the index and
 * redraws, so index is only in range right after show(). The screen finishes itself as soon as the
 * list is empty.
 */
package com.wr.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 预览选中的图片（extra "image_urls" 本地路径，"image_index" 从哪张开始）：上一张/下一张，删除把它从
 * Bimp.tempSelectBitmap 去掉并广播 "data.broadcast.action"，让相册刷新。
 */
public class ImagePagerAndDeleteActivity extends BaseActivity implements View.OnClickListener {
	private List<String> urls;
	private int index;
	private ImageView image;
	private TextView count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_camera_image_pager);
		String[] given = getIntent().getStringArrayExtra("image_urls");
		// The list is copied into an ArrayList because deletion removes entries, and the list from
		// Arrays.asList cannot shrink. A missing extra gives an empty list, which makes the first
		// show() finish at once.
		urls = new ArrayList<String>(given == null ? new ArrayList<String>() : Arrays.asList(given));
		index = getIntent().getIntExtra("image_index", 0);
		image = (ImageView) findViewById(R.id.iv_pager_image);
		count = (TextView) findViewById(R.id.tv_pager_count);
		findViewById(R.id.btn_pager_prev).setOnClickListener(this);
		findViewById(R.id.btn_pager_next).setOnClickListener(this);
		findViewById(R.id.btn_pager_delete).setOnClickListener(this);
		show();
	}

	private void show() {
		if (urls.isEmpty()) {
			finish();
			return;
		}
		index = Math.max(0, Math.min(index, urls.size() - 1));
		image.setImageBitmap(BitmapFactory.decodeFile(urls.get(index)));
		count.setText((index + 1) + "/" + urls.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pager_prev:
				index--;
				break;
			case R.id.btn_pager_next:
				index++;
				break;
			case R.id.btn_pager_delete:
				// Takes the path out of urls and out of the shared selection in one step. show()
				// then clamps the index, so deleting the last image moves back one, for example
				// index 2 of 3 becomes index 1 of 2.
				Bimp.tempSelectBitmap.remove(new ImageItem(null, urls.remove(index)));
				sendBroadcast(new Intent("data.broadcast.action"));
				break;
			default:
				break;
		}
		show();
	}
}
