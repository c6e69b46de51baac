/*
 * Walks external storage on a background thread, collecting image files recursively and sorting
 * them newest first. On the UI thread it fills images and the adapter in the same order. A row's
 * position therefore indexes images directly when a row is tapped.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择一张图片：列出外部存储里的图片（jpg、jpeg、png、gif、bmp，跳过隐藏目录，新的在前），点一张返回 RESULT_OK，extra "path" 是它的路径。
 */
public class SelectImageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Holds the full File for each adapter row, at the same index.
	 */
	private final List<File> images = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_image);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		final File root = Environment.getExternalStorageDirectory();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<File> found = new ArrayList<File>();
				find(root, found);
				Collections.sort(found, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						// b is compared before a, which gives descending order: files modified at
						// 200 and 100 list as 200 first.
						return Long.compare(b.lastModified(), a.lastModified());
					}
				});
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						images.addAll(found);
						for (File f : found) {
							// Cuts the root path plus its separator. For example, root /sd and
							// file /sd/DCIM/a.jpg give the row text DCIM/a.jpg.
							adapter.add(f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
						}
					}
				});
			}
		}).start();
	}

	private static void find(File dir, List<File> found) {
		File[] files = dir.listFiles();
		// listFiles returns null for a directory that cannot be read, which is then skipped.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Names starting with a dot are skipped, and hidden directories are not descended
			// into.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				find(f, found);
			} else if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
				found.add(f);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows exist only after the background scan fills the adapter, so positions always have a
		// matching File.
		setResult(RESULT_OK, new Intent().putExtra("path", images.get(position).getAbsolutePath()));
		finish();
	}
}
