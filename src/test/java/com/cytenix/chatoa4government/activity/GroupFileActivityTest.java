/*
 * Tests GroupFileActivity for GroupsFlow.GROUP with the app's account logged in. One test uploads
 * a file picked from external storage, going through the chat's menu and FileSelectorActivity. It
 * checks the record the server stored, then downloads and opens the file. The other test saves
 * file records directly over HTTP to test paging: pages of 25, no further loading once a short
 * page has come back, and a pull-down that reloads from the newest record.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.util.HTTPUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A group's files: upload, list page by page, download and open. */
@RunWith(RobolectricTestRunner.class)
public class GroupFileActivityTest {
	private GroupsFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new GroupsFlow();
		flow.login(GroupsFlow.ME);
		// Granted so the file selector may list external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	private GroupFileActivity openFiles() {
		return flow.open(GroupFileActivity.class, new Intent().putExtra("groupId", GroupsFlow.GROUP).putExtra("title", "综合科群")).get();
	}

	private static List<String> names(GroupFileActivity files) {
		return GroupsFlow.texts((ListView) files.findViewById(R.id.zhou_file_listView), R.id.tv_name);
	}

	@Test
	public void anUploadedFileIsListedAndOpensAfterItsDownload() throws Exception {
		byte[] content = "第一次会议纪要".getBytes(StandardCharsets.UTF_8);
		File picked = new File(Environment.getExternalStorageDirectory(), "会议纪要.txt");
		// 21 bytes: seven characters at three bytes each in UTF-8. The server's record must show
		// this size.
		Files.write(picked.toPath(), content);

		// from the group chat's menu
		Intent chat = new Intent().putExtra("chatType", ChatType.GroupChat.ordinal()).putExtra("groupId", GroupsFlow.GROUP)
				.putExtra("groupName", "综合科群");
		flow.open(ChatActivity.class, chat).get().findViewById(R.id.btn_details).performClick();
		// Item 0 of the group chat's details dialog opens the group's files.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final GroupFileActivity files = flow.next(GroupFileActivity.class).get();
		GroupsFlow.tap(files, "上传");
		Intent pickRequest = flow.nextIntent();
		FileSelectorActivity selector = flow.open(FileSelectorActivity.class, pickRequest).get();
		GroupsFlow.tapRow((ListView) selector.findViewById(R.id.list), android.R.id.text1, "会议纪要.txt");
		GroupsFlow.returnResult(selector, files, pickRequest);
		GroupsFlow.await(() -> names(files).contains("会议纪要.txt"));

		// The first row of the server's groupFile table, which is the only row in this test.
		JSONObject saved = flow.server.store.tables.get("groupFile").get(0);
		assertEquals(GroupsFlow.ME, saved.getString("userId"));
		assertEquals(String.valueOf(content.length), saved.getString("fileSize"));

		GroupsFlow.tapRow((ListView) files.findViewById(R.id.zhou_file_listView), R.id.tv_name, "会议纪要.txt");
		// The tap opens ShowGroupFileActivity, which downloads the file and then starts a viewer.
		flow.next(ShowGroupFileActivity.class);
		Intent view = flow.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File downloaded = new File(com.dramero.util.FileUtils.getExistOrCreateFileDir() + "会议纪要.txt");
		assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
	}

	/** Uploads bytes as the logged-in user, as GroupFileActivity.uploadFile does; the path the server keeps them under. */
	private static String upload(byte[] bytes) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
		conn.setRequestProperty("ext", "txt");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(bytes);
		}
		try (InputStream in = conn.getInputStream()) {
			// Returns only the path, which saveFiles stores as each record's file URL.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("data");
		}
	}

	/** Saves n files named 文件<from>… to the group, as members' uploads do. */
	private static void saveFiles(String url, int from, int n) {
		// Every record shares one uploaded file and claims size 1. Only the titles differ, running
		// from 文件from to 文件from+n-1.
		for (int i = from; i < from + n; i++) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("groupFile.groupFileKey.groupId", GroupsFlow.GROUP));
			params.add(new BasicNameValuePair("groupFile.fileUrl", url));
			params.add(new BasicNameValuePair("groupFile.title", "文件" + i + ".txt"));
			params.add(new BasicNameValuePair("groupFile.fileSize", "1"));
			assertTrue(HTTPUtil.HTTPRequstionWrapper("app/saveOrUpdateGroupFile.action", params, false).getState());
		}
	}

	private static void loadMore(GroupFileActivity files) {
		ListView list = (ListView) files.findViewById(R.id.zhou_file_listView);
		// Scrolls to the last row so the 加载更多 view at the end of the list is shown when it is
		// tapped by its text.
		GroupsFlow.scrollTo(list, list.getCount() - 1);
		GroupsFlow.tap(files, "加载更多");
	}

	@Test
	public void noMoreIsLoadedAfterTheLastPage() throws Exception {
		String url = upload("x".getBytes(StandardCharsets.UTF_8));
		saveFiles(url, 1, 26);

		final GroupFileActivity files = openFiles();
		// With 26 records, the first page stops at 25, which shows pages are 25 long; loading more
		// then adds the one record left.
		GroupsFlow.await(() -> names(files).size() == 25);
		loadMore(files);
		GroupsFlow.await(() -> names(files).size() == 26);

		// page 2 was short, so it was the last: more files saved since show only after a refresh
		saveFiles(url, 27, 25);
		loadMore(files);
		// Twenty idles, at least a second, give any load started by the tap time to arrive before
		// the count is checked.
		for (int i = 0; i < 20; i++) {
			GroupsFlow.idle();
		}
		assertEquals(26, names(files).size());
		// The list runs newest first, so the oldest record, 文件1, is last at index 25.
		assertEquals("文件1.txt", names(files).get(25));

		// pulled down, the list starts again from the newest
		ListView list = (ListView) files.findViewById(R.id.zhou_file_listView);
		GroupsFlow.scrollTo(list, 0);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 down to 400 in steps of 20, made while the list is at the top.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// The refresh loads one page starting from the newest record, so 文件51 leads and there are
		// 25 rows.
		GroupsFlow.await(() -> names(files).size() == 25 && names(files).get(0).equals("文件51.txt"));
	}
}
