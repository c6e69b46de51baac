/*
 * Lets the user walk the directory tree and pick one file. onCreate resolves the root and start
 * directories from the FileConfig extra, copies them into the static FileSelector settings that
 * fileutils.FileUtils reads, and then calls show. show rebuilds two parallel lists, the File
 * targets and the adapter labels, so one clicked position indexes both. onItemClick either
 * descends into a directory through show or returns the file.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.fileutils.FileType;
import com.cytenix.chatoa4government.activity.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择一个文件：从 FileConfig.startPath 开始列出目录（fileutils.FileUtils.getFileList：目录在前），点目录进入，点 ".." 回到上一层（不超过
 * rootPath），点文件返回 RESULT_OK，extra "result" 是只有这个文件路径的 ArrayList&lt;String&gt;。
 */
public class FileSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String UP = "..";
	private File root;
	private File current;
	/**
	 * Click targets, kept in the same order as the adapter's labels.
	 */
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_selector);
		FileConfig config = (FileConfig) getIntent().getSerializableExtra("fileConfig");
		if (config == null) {
			config = new FileConfig();
		}
		// A missing config or a null path falls back to "/" for the root, and a missing start path
		// falls back to the root.
		root = new File(config.rootPath == null ? "/" : config.rootPath);
		current = new File(config.startPath == null ? root.getPath() : config.startPath);
		// fileutils.FileUtils 列目录时读这些设置
		FileSelector.rootPath = root.getPath();
		FileSelector.fileConfig = config;
		FileSelector.theme = new FileTheme.White();
		FileSelector.selectType = FileType.FILE;
		FileSelector.filterModel = -1;
		titleView = (TextView) findViewById(R.id.tv_title);
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Must run last: show needs titleView and adapter, and FileUtils needs the static settings
		// set above.
		show(current);
	}

	private void show(File dir) {
		current = dir;
		titleView.setText(dir.getPath());
		files.clear();
		adapter.clear();
		List<HashMap<String, Object>> rows = FileUtils.getFileList(dir.getPath());
		if (rows != null) {
			for (HashMap<String, Object> row : rows) {
				File f = new File((String) row.get("path"));
				// For an UPTO row the target is the parent of the row's path; if there is no
				// parent the row is dropped, so no ".." appears.
				if ((Integer) row.get("type") == FileType.UPTO) {
					if (f.getParentFile() == null) {
						continue;
					}
					files.add(f.getParentFile());
					adapter.add(UP);
				} else {
					files.add(f);
					// Directories get a trailing "/", e.g. "DCIM/", to set them apart from files.
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) {
			show(f);
			return;
		}
		ArrayList<String> result = new ArrayList<String>();
		result.add(f.getAbsolutePath());
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
		finish();
	}
}
