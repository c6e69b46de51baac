/*
 * Shows the company-wide talk list through loadTalks with an empty user id, and adds a panel for
 * publishing a new talk. Pictures are chosen in AlbumActivity and held in the shared
 * Bimp.tempSelectBitmap list; this screen only reads that list for the count and the upload.
 * publish() runs on a worker thread: it uploads each picture in turn with uploadImage(), posts the
 * text with the joined addresses, caches the returned talk with keep() and puts it at the top of
 * the list.
 */
package com.wr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.UserInfo;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.wr.adapter.FriendRingAdapter;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作圈：全公司的说说，新的在前，滚到底加载更早的；标题栏的“发表”打开发表框（文字和相册里选的图片）。
 * 赞、评论、收藏、删除在 FriendRingAdapter 的行里。
 */
public class WRActivity extends TalkActivity {
	private static final int REQUEST_ALBUM = 1;

	private FriendRingAdapter adapter;
	private View publishPanel;
	private EditText etTalk;
	private TextView tvPics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_activity_ring);
		initViews(getIntent().getStringExtra("title"));
		adapter = new FriendRingAdapter(this);
		adapter.setData(talks);
		mListView.setAdapter(adapter);

		publishPanel = findViewById(R.id.ll_publish);
		etTalk = (EditText) findViewById(R.id.et_talk);
		tvPics = (TextView) findViewById(R.id.tv_pics);
		findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button only toggles the panel; sending is a separate button.
				publishPanel.setVisibility(publishPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.btn_add_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WRActivity.this, AlbumActivity.class).putExtra("type", "1"), REQUEST_ALBUM);
			}
		});
		findViewById(R.id.btn_send_talk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
		showPicCount();
		loadTalks("");
	}

	@Override
	protected void refresh() {
		adapter.refresh();
	}

	private void showPicCount() {
		tvPics.setText(Bimp.tempSelectBitmap.isEmpty() ? "" : "已选" + Bimp.tempSelectBitmap.size() + "张图片");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The count is refreshed whatever the result code, because it is read from the shared
		// selection rather than from the returned Intent.
		if (requestCode == REQUEST_ALBUM) {
			showPicCount();
		}
	}

	/** 上传选中的图片，再把文字和图片地址发表出去，成功后放在列表最前 */
	private void publish() {
		final String text = etTalk.getText().toString().trim();
		final List<String> paths = new ArrayList<String>();
		// Paths are copied on the UI thread, so the worker never reads the shared selection while
		// it can change.
		for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
			paths.add(Bimp.tempSelectBitmap.get(i).getImagePath());
		}
		if (text.length() == 0 && paths.isEmpty()) {
			Toast.makeText(this, "请输入内容或选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder pics = new StringBuilder();
				for (String path : paths) {
					String url = uploadImage(path);
					// The first failed upload stops the whole publish, and pictures already
					// uploaded are not sent with any talk.
					if (url == null) {
						toast("图片上传失败");
						return;
					}
					// Joins addresses with commas and no leading comma: uploads returning a and b
					// give "a,b", and no pictures give an empty string.
					pics.append(pics.length() == 0 ? "" : ",").append(url);
				}
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("talk", text));
				params.add(new BasicNameValuePair("pics", pics.toString()));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/publishTalkV2.action", params, false);
				if (!state.getState()) {
					toast(state.getErrInfo());
					return;
				}
				try {
					final UserInfo talk = parseTalk(state.resultData().getJSONObject("data"));
					keep(talk);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The selection is cleared and the panel closed only after a
							// successful response, so a failed publish keeps the text and pictures
							// for another try.
							talks.add(0, talk);
							refresh();
							etTalk.setText("");
							Bimp.clear();
							showPicCount();
							publishPanel.setVisibility(View.GONE);
							Toast.makeText(WRActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					toast("发表失败");
				}
			}
		}).start();
	}

	/** 把图片原样传到 app/uploadImg.action，返回它的完整地址；失败返回 null */
	private String uploadImage(String path) {
		try {
			File file = new File(path);
			String name = file.getName();
			HttpURLConnection conn = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl() + "app/uploadImg.action").openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "multpart/form-data;");
			// The extension after the last dot goes in the ext header, so photo.png gives png; a
			// name without a dot is sent as jpg.
			conn.setRequestProperty("ext", name.lastIndexOf('.') < 0 ? "jpg" : name.substring(name.lastIndexOf('.') + 1));
			conn.setRequestProperty("id", FileUtils.genFileId());
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			// The file bytes are written unchanged as the whole request body, 8 KiB at a time.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				answer.append(line);
			}
			reader.close();
			conn.disconnect();
			// The reply must be JSON with errno 0 and a non-empty data string. Anything else,
			// including an exception anywhere above, gives null.
			JSONObject json = new JSONObject(answer.toString());
			String url = json.optString("data");
			if (json.getInt("errno") != 0 || TextUtils.isEmpty(url)) {
				return null;
			}
			return url.contains("http://") ? url : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + url;
		} catch (Exception e) {
			return null;
		}
	}
}
