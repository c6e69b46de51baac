/*
 * Covers the net disk screens reached from NetDiskActivity, over the server's seeded folders and
 * files, with a GroupsFlow per test. Helpers log a user in, open the hub with the title its OA
 * tile passes, scroll and tap a hub tile, and read or tap file rows by name. Uploads go through
 * the real screens: the file is written to external storage and chosen in FileSelectorActivity. An
 * upload is then followed through its UploadBigFileDBWapper record, keyed by the content's MD5,
 * whose guid plus the extension is the name the list shows. share adds files over HTTP and writes
 * share rows straight into the server's tables, and the resume test builds a half-done upload
 * record by hand.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.webview.WebViewActivity;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.UploadBigFile;
import com.dramero.db.DownloadBigFileDBWapper;
import com.dramero.db.UploadBigFileDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The net disk hub, the personal disk, shared files and the knowledge base, over the seed's folders and files
 * (stubs/server/seed.json "documents", "documentShares"); each user logged in as the start-up logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetDiskTest {
	/** The app's upload and download block (COMMON_DATA.BlockSize). */
	private static final int BLOCK = 10 * 1024 * 1024;
	/**
	 * A new flow for every test, made in setUp and closed in tearDown.
	 */
	private GroupsFlow flow;

	@Before
	public void setUp() throws Exception {
		// the wrappers keep the database of the previous test's storage open
		UploadBigFileDBWapper.clear();
		// Both are cleared before the new flow starts, so each test begins with no upload or
		// download records.
		DownloadBigFileDBWapper.clear();
		flow = new GroupsFlow();
		// Lets the file selector list external storage, which is where pick writes its files.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	/** As SplashActivity logs in, with the permissions that decide the tiles. */
	private void login(String user) throws Exception {
		flow.login(user);
		// Fetches the permission list the hub builds its tiles from, so the hub must be opened
		// after this call.
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
	}

	/** The hub as the OA tile 网盘 opens it. */
	private NetDiskActivity hub() {
		// The title extra carries 网盘, just as the OA tile passes it.
		return flow.open(NetDiskActivity.class, new Intent().putExtra("title", "网盘")).get();
	}

	/**
	 * Only grid children that have a txt_app_item count as tiles, so section headers are skipped.
	 * Only children the grid has laid out are seen, which is why open scrolls before it searches.
	 */
	private static List<View> tiles(NetDiskActivity hub) {
		GridView grid = (GridView) hub.findViewById(R.id.fragment_application_grid);
		List<View> tiles = new ArrayList<View>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.txt_app_item) != null) {
				tiles.add(grid.getChildAt(i));
			}
		}
		return tiles;
	}

	private static String name(View tile) {
		return ((TextView) tile.findViewById(R.id.txt_app_item)).getText().toString();
	}

	/** Taps the hub's tile and opens the screen it starts. */
	private <T extends Activity> T open(NetDiskActivity hub, String tile, Class<T> cls) throws Exception {
		GridView grid = (GridView) hub.findViewById(R.id.fragment_application_grid);
		// the last section's tiles lie below the screen's first rows: scroll them up
		grid.setSelection(grid.getCount() - 1);
		GroupsFlow.idle();
		for (View v : tiles(hub)) {
			if (name(v).equals(tile)) {
				// The adapter position is taken from the view, because a child's index and its
				// position differ once the grid has scrolled.
				int position = grid.getPositionForView(v);
				grid.performItemClick(v, position, grid.getItemIdAtPosition(position));
				return flow.next(cls).get();
			}
		}
		// Reached only when no laid-out tile carries that name, for instance a tile the user's
		// permissions leave out.
		throw new AssertionError("no tile " + tile);
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.zhou_file_listView);
	}

	private static List<String> names(Activity screen) {
		return GroupsFlow.texts(list(screen), R.id.zhou_file_item_name);
	}

	private static void await(final Activity screen, final String... names) throws Exception {
		// Waits until the listed names equal the given ones exactly and in order; an extra or
		// missing row keeps it waiting until GroupsFlow.await gives up.
		GroupsFlow.await(() -> names(screen).equals(Arrays.asList(names)));
	}

	private static void tap(Activity screen, String name) {
		GroupsFlow.tapRow(list(screen), R.id.zhou_file_item_name, name);
	}

	/** Puts the file in the phone's storage, and picks it with the screen's upload button. */
	private void pick(Activity screen, String name, byte[] content) throws Exception {
		// Written to the root of external storage, where the selector lists it; a file of the same
		// name from an earlier call is overwritten.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
		screen.findViewById(R.id.iv_new_file).performClick();
		// The upload button starts the selector for a result. Its request intent is kept so that
		// the choice can be returned against it.
		Intent request = flow.nextIntent();
		FileSelectorActivity selector = flow.open(FileSelectorActivity.class, request).get();
		GroupsFlow.tapRow((ListView) selector.findViewById(R.id.list), android.R.id.text1, name);
		// Handing the selector's result back to the screen is what starts the upload.
		GroupsFlow.returnResult(selector, screen, request);
	}

	/** The name the upload lists the file under (its file id and extension), once its upload record exists. */
	private static String uploaded(byte[] content, String ext) throws Exception {
		// The record is looked up by the MD5 of the bytes, so two picks of identical content find
		// the same record.
		final String hash = DigestUtils.md5Hex(content);
		GroupsFlow.await(() -> UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(hash) != null);
		// The listed name is the record's guid followed by ext as given. The first upload test
		// passes .txt for a file picked as 通知.TXT, so the list is expected to show the extension
		// in lower case.
		return UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(hash).guid + ext;
	}

	private static byte[] twoBlocks() {
		// BLOCK + 1024 bytes make exactly two blocks: one full block of 10 485 760 bytes and a
		// 1024-byte tail.
		byte[] content = new byte[BLOCK + 1024];
		// The fixed seed 16 gives the same bytes on every call, and so the same MD5. The resume
		// test relies on this, because its hand-made record must match the file pick writes later.
		new Random(16).nextBytes(content);
		return content;
	}

	@Test
	public void theHubShowsTheTilesTheUserMayUseAndAnAdvertOpensItsPage() throws Exception {
		login(GroupsFlow.WANG);
		NetDiskActivity hub = hub();
		List<String> names = new ArrayList<String>();
		for (View tile : tiles(hub)) {
			names.add(name(tile));
		}
		// 科长 have no 知识管理
		assertEquals(Arrays.asList("个人网盘", "共享我的", "我的共享"), names);

		// The first child of the advert pager holds the pages; the view found under id 0 there is
		// tapped as the first advert.
		ViewGroup pager = (ViewGroup) ((ViewGroup) hub.findViewById(R.id.view_pager_content)).getChildAt(0);
		pager.findViewById(0).performClick();
		Intent page = flow.nextIntent();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The page intent carries the advert's title and its content text as extras.
		assertEquals("网上办事大厅上线", page.getStringExtra("title"));
		assertTrue(page.getStringExtra("content").contains("网上办事大厅已上线"));

		NetSharedActivity mine = open(hub, "我的共享", NetSharedActivity.class);
		await(mine, "财务报表说明.txt");
	}

	@Test
	public void thePersonalDiskOpensSeededFoldersAndGoesBackUp() throws Exception {
		login(GroupsFlow.ME);
		NetFileActivity disk = open(hub(), "个人网盘", NetFileActivity.class);
		await(disk, "工作文件");
		tap(disk, "工作文件");
		// Inside a folder, a ... row comes first for going up, then the subfolder, then the file,
		// in that order.
		await(disk, "...", "2024年", "工作计划.txt");
		tap(disk, "2024年");
		// 2024年 holds nothing, so only the row for going up is left.
		await(disk, "...");
		tap(disk, "...");
		await(disk, "...", "2024年", "工作计划.txt");
		tap(disk, "...");
		// Waits until the top level is back: 工作文件 is shown again and the subfolder is gone.
		GroupsFlow.await(() -> names(disk).contains("工作文件") && !names(disk).contains("2024年"));
	}

	@Test
	public void aSmallFileAndAFileOfTwoBlocksAreUploadedListedAndDownloaded() throws Exception {
		login(GroupsFlow.ME);
		NetFileActivity disk = open(hub(), "个人网盘", NetFileActivity.class);
		await(disk, "工作文件");

		byte[] small = "会议通知：周五下午三点".getBytes(StandardCharsets.UTF_8);
		pick(disk, "通知.TXT", small);
		// Waits for the upload record first, since its guid is only known once the upload has
		// begun.
		String smallName = uploaded(small, ".txt");
		await(disk, "工作文件", smallName);

		byte[] big = twoBlocks();
		pick(disk, "录像.bin", big);
		String bigName = uploaded(big, ".bin");
		await(disk, "工作文件", smallName, bigName);
		// blockpos 2 means both blocks of the two-block file are recorded as sent.
		assertEquals(2, UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(DigestUtils.md5Hex(big)).blockpos);

		// Tapping a listed file opens DownloadFileActivity, which then starts an ACTION_VIEW
		// intent once the file is on the phone.
		tap(disk, bigName);
		flow.next(DownloadFileActivity.class);
		assertEquals(Intent.ACTION_VIEW, flow.nextIntent().getAction());
		// The download is written under the app's file directory under its listed name, and must
		// equal the uploaded bytes exactly.
		File downloaded = new File(com.dramero.util.FileUtils.getExistOrCreateFileDir() + bigName);
		assertArrayEquals(big, Files.readAllBytes(downloaded.toPath()));
	}

	/** 王芳 stores a file on her disk, as the upload does, and shares it with 张伟; the id of the file. */
	private String share(String name) throws Exception {
		// The body is just the name's bytes, and the ext header gives the extension. The cookie
		// ties the upload to the session of whoever logged in last.
		HttpURLConnection c = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
		c.setRequestProperty("ext", "txt");
		try (OutputStream out = c.getOutputStream()) {
			out.write(name.getBytes(StandardCharsets.UTF_8));
		}
		String url;
		try (InputStream in = c.getInputStream()) {
			// The response's data field, with a leading slash, becomes the URL that the document
			// row points to.
			url = "/" + new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("data");
		}
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		p.add(new BasicNameValuePair("PARENTFILEID", "/"));
		p.add(new BasicNameValuePair("URL", url));
		p.add(new BasicNameValuePair("SIZE", "1"));
		p.add(new BasicNameValuePair("NAME", name));
		HttpRequestionState added = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/addFile", p, false);
		assertTrue(added.getErrInfo(), added.getState());
		String id = added.jsonObject.getJSONObject("obj").getString("Id");
		// The share row goes straight into the server's documentShare table, from WANG to ME,
		// without passing through the app.
		flow.server.store.tables.get("documentShare")
				.add(new JSONObject().put("fileId", id).put("from", GroupsFlow.WANG).put("to", GroupsFlow.ME));
		return id;
	}

	@Test
	public void filesSharedWithMeAreListedPageAfterPage() throws Exception {
		login(GroupsFlow.WANG);
		// Thirty new shares plus the one already seeded make 31 rows, more than a single page, so
		// the list must load further pages to show them all.
		for (int i = 1; i <= 30; i++) {
			share("文件" + i + ".txt");
		}
		login(GroupsFlow.ME);
		NetSharedActivity shared = open(hub(), "共享我的", NetSharedActivity.class);
		// Waits for all 31 rows, the sign that every page has been fetched.
		GroupsFlow.await(() -> names(shared).size() == 31);
		// Newest first: the last share made, 文件30.txt, heads the list, and the seeded file ends
		// it.
		assertEquals("文件30.txt", names(shared).get(0));
		assertEquals("财务报表说明.txt", names(shared).get(30));
	}

	@Test
	public void aFileSharedWithMeOpensWithItsContent() throws Exception {
		login(GroupsFlow.ME);
		NetSharedActivity shared = open(hub(), "共享我的", NetSharedActivity.class);
		await(shared, "财务报表说明.txt");
		tap(shared, "财务报表说明.txt");
		flow.next(DownloadFileActivity.class);
		assertEquals(Intent.ACTION_VIEW, flow.nextIntent().getAction());
		File downloaded = new File(com.dramero.util.FileUtils.getExistOrCreateFileDir() + "财务报表说明.txt");
		assertEquals("本季度各科室经费支出情况说明。", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFileUploadedToTheKnowledgeBaseIsListedInItsFolder() throws Exception {
		login(GroupsFlow.ME);
		KnowledgeSharedActivity knowledge = open(hub(), "知识库", KnowledgeSharedActivity.class);
		await(knowledge, "规章制度");
		tap(knowledge, "规章制度");
		await(knowledge, "...", "考勤管理办法.txt");

		byte[] content = "公文处理办法".getBytes(StandardCharsets.UTF_8);
		pick(knowledge, "公文处理办法.txt", content);
		String name = uploaded(content, ".txt");
		await(knowledge, "...", "考勤管理办法.txt", name);

		tap(knowledge, "...");
		GroupsFlow.await(() -> names(knowledge).contains("规章制度") && !names(knowledge).contains(name));
	}

	@Test
	public void aStoppedUploadGoesOnFromTheBlockItHadReached() throws Exception {
		login(GroupsFlow.ME);
		byte[] big = twoBlocks();
		// what an upload stopped after its first block left: the server's file id, block 0 on the server, the record at 1
		HttpRequestionState guid = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getFileGUID", new ArrayList<BasicNameValuePair>(), false);
		UploadBigFile record = new UploadBigFile();
		// The server's fresh file id, taken from obj, becomes the record's guid, the same guid the
		// resumed upload must list the file under.
		record.guid = guid.jsonObject.getString("obj");
		// The same MD5 twoBlocks gives, so the file picked later finds this record.
		record.hashcode = DigestUtils.md5Hex(big);
		record.filename = "录像.bin";
		// The exact path pick writes 录像.bin to.
		record.filepath = new File(Environment.getExternalStorageDirectory(), "录像.bin").getPath();
		// Two blocks in all, with position 1 as the next block to send: block 0 counts as done.
		record.blockcount = 2;
		record.blockpos = 1;
		HttpURLConnection c = (HttpURLConnection) new URL(ChatSDK.getHttpOABaseUrl() + "restapi/uploadfile/uploadFileBlock").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
		// The headers name the upload's guid and file MD5 and say this body is chunk 0 of 2.
		c.setRequestProperty("guid", record.guid);
		c.setRequestProperty("md5value", record.hashcode);
		c.setRequestProperty("chunks", "2");
		c.setRequestProperty("chunk", "0");
		c.setRequestProperty("name", "录像.bin");
		try (OutputStream out = c.getOutputStream()) {
			// Only the first BLOCK bytes go, which is the whole of block 0.
			out.write(big, 0, BLOCK);
		}
		assertEquals(200, c.getResponseCode());
		// The record must be stored before pick runs, so that the upload finds it by hash.
		assertTrue(UploadBigFileDBWapper.getInstance().insertUploadBigFile(record));

		NetFileActivity disk = open(hub(), "个人网盘", NetFileActivity.class);
		await(disk, "工作文件");
		pick(disk, "录像.bin", big);
		// Listed under the guid made here, which shows the upload went on with the stored record
		// rather than asking for a new id.
		await(disk, "工作文件", record.guid + ".bin");
		// The record has reached block 2, so the missing second block was sent.
		assertEquals(2, UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(record.hashcode).blockpos);
	}

	@Test
	public void anEmptyFileIsNotUploaded() throws Exception {
		login(GroupsFlow.ME);
		NetFileActivity disk = open(hub(), "个人网盘", NetFileActivity.class);
		await(disk, "工作文件");
		// Zero bytes: the file exists but has no content.
		pick(disk, "空白.txt", new byte[0]);
		// The app refuses it with the toast 文件内容不存在.
		GroupsFlow.await(() -> "文件内容不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Its progress dialog must also close once the upload is refused.
		GroupsFlow.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The list is unchanged, with no row for the empty file.
		assertEquals(Arrays.asList("工作文件"), names(disk));
	}
}
