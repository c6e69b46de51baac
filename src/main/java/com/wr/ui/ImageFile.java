/*
 * An album picker that reads the album list AlbumActivity stored in a static field. Before
 * returning, it writes the picked album's pictures back to another static field.
 */
package com.wr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择相册：AlbumActivity.contentList 的相册列表；点一个相册，AlbumActivity.dataList 换成它的图片，
 * 返回 RESULT_OK 和相册名 "folderName"。
 */
public class ImageFile extends BaseActivity implements AdapterView.OnItemClickListener {
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_camera_image_file);
		// Without that list, the screen shows nothing to pick.
		if (AlbumActivity.contentList != null) {
			buckets = AlbumActivity.contentList;
		}
		List<String> names = new ArrayList<String>();
		for (ImageBucket b : buckets) {
			// Labels are built in the same order as buckets, so a clicked position indexes buckets
			// directly, e.g. "Camera (12)".
			names.add(b.bucketName + " (" + b.imageList.size() + ")");
		}
		ListView list = (ListView) findViewById(R.id.lv_image_file);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageBucket bucket = buckets.get(position);
		// A copy, so later edits to dataList leave the album's own list unchanged.
		AlbumActivity.dataList = new ArrayList<ImageItem>(bucket.imageList);
		setResult(RESULT_OK, new Intent().putExtra("folderName", bucket.bucketName));
		finish();
	}
}
