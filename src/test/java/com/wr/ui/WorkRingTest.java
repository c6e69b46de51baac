/*
 * Drives the work-ring screens through ChatPeers, which runs the app against a local server and a
 * chat relay, switching between ZHANG and WANG by logging out and back in between steps. Helpers
 * act as a user does, such as opening a feed, publishing, tapping a row's popup, commenting,
 * confirming dialogs and choosing a gallery picture. They then read back what the screen shows and
 * what the server's tables hold. Most steps wait on network answers, so reads that depend on one
 * go through ChatPeers.waitFor or wait for a toast first.
 */
package com.wr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ChatPeers;
import com.cytenix.chatoa4government.activity.MainActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.MD5Util;
import com.dramero.util.ResultState;
import com.wr.widget.NoScrollGridView;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The work ring of 张伟 and 王芳 (the seed's colleagues), each working in the app as that user, logged in as the
 * start-up does; 王芳 is also connected to the chat relay (ChatPeers' other user), where her pushes arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkRingTest {
	/**
	 * ZHANG is the user the app is logged in as from the start, so tests that never call loginAs
	 * act as ZHANG.
	 */
	static final String ZHANG = ChatPeers.ME, WANG = ChatPeers.OTHER;
	private ChatPeers app;

	@Before
	public void start() throws Exception {
		app = new ChatPeers();
		// Bimp keeps the selected pictures in static state; clearing it stops one test's choice
		// from reaching the next.
		Bimp.clear();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

	/** Logs out, then in as the start-up does: the server login, the contacts stored by earlier syncs, then a sync. */
	private static void loginAs(String user) {
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		// With the maps and the cookie cleared after logout, the requests that follow carry only
		// the new user's session.
		COMMON_DATA.strCookie = null;
		ResultState state = ChatSDK.Instance().loginServer(user, "123456");
		assertTrue(state.getErrInfo(), state.getState());
		// As at start-up, the departments and contacts stored by earlier syncs are loaded before
		// Async runs.
		ChatSDK.Instance().initializeDeparts2DB();
		ChatSDK.Instance().initializeContacts2DB();
		assertTrue(ChatSDK.Instance().Async(false));
	}

	/** The feed as the contacts' 工作圈 entry opens it, once its first page has come. */
	private WRActivity feed(final int talks) throws Exception {
		// These are the extras the contacts entry passes: the session cookie, the title, feed type
		// 0 and the user's mobile.
		final WRActivity feed = app.open(WRActivity.class, new Intent().putExtra("JSESSIONID", COMMON_DATA.strCookie)
				.putExtra("title", "工作圈").putExtra("type", "0").putExtra("mobile", COMMON_DATA.myUserInfo.getUsername()));
		// An asynchronous request fills the list, so the feed is returned only once its adapter
		// holds the expected number of talks.
		ChatPeers.waitFor(talks + " talks", () -> rows(feed).getCount() == talks);
		return feed;
	}

	/** The user types a talk in the feed's publish box and sends it. */
	private static void publish(WRActivity feed, String text) throws Exception {
		ChatPeers.tap(feed, R.id.btn_publish);
		((TextView) feed.findViewById(R.id.et_talk)).setText(text);
		ChatPeers.tap(feed, R.id.btn_send_talk);
		// The success toast shows that the server has answered; reading earlier would race the
		// request.
		waitForToast("发表成功");
	}

	/** A talk sent the way the feed's publish box sends it. */
	private static void talk(String text) {
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		p.add(new BasicNameValuePair("talk", text));
		// Posts through HTTPUtil with the current session and no screen involved, so only the
		// server's table changes and a feed opened afterwards loads the talk.
		assertTrue(HTTPUtil.HTTPRequstionWrapper("app/publishTalkV2.action", p, false).getState());
	}

	private static void waitForToast(final String text) throws Exception {
		ChatPeers.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ListAdapter rows(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.lv_talks)).getAdapter();
		// The list has a header view, so its adapter is a HeaderViewListAdapter and the talk rows
		// are counted on the wrapped adapter.
		return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	/** Lays the screen out as a frame does and returns the row of the list's item i. */
	private static View row(Activity a, int i) {
		// Measuring and laying out the decor view at 1080 × 4000 makes the list create child views
		// for the rows that fit.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 4000);
		ListView list = (ListView) a.findViewById(R.id.lv_talks);
		// Only visible positions have child views, and headers come first, so item i is child
		// headers + i − firstVisible; for example, with one header and first visible 0, item 2 is
		// child 3.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// A depth-first search that includes the root itself and returns the first view of the
		// class, or null if there is none.
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The comments under a talk as they read. */
	private static List<String> comments(View row) {
		MyListView list = find(row, MyListView.class);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each comment row is built through the inner list's adapter rather than taken from
			// its children, so every comment is read even if it has not been laid out.
			shown.add(text(list.getAdapter().getView(i, null, list), R.id.tv_comment));
		}
		return shown;
	}

	/** Taps a row's "…" button and then 赞/取消 or 评论 in the popup it opens. */
	private static void popup(View row, int action) {
		ArrayList<View> button = new ArrayList<View>();
		// The row's "…" button is found by its content description; the popup it opens is the
		// latest popup window the application shadow recorded.
		row.findViewsWithText(button, "评论", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertTrue(button.get(0).performClick());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.getContentView().findViewById(action).performClick());
	}

	private static void comment(Activity a, String text) {
		// Fails early if the preceding tap did not open the comment bar.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_comment_bar).getVisibility());
		((TextView) a.findViewById(R.id.et_comment)).setText(text);
		ChatPeers.tap(a, R.id.btn_send_comment);
	}

	private void confirm() {
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	private List<JSONObject> held(String kind) {
		List<JSONObject> rows = app.server.store.tables.get(kind);
		// A table exists only after a row has been written to it, so a kind never written reads as
		// an empty list instead of null.
		return rows == null ? new ArrayList<JSONObject>() : rows;
	}

	/** The phone's gallery: one picture, as MediaStore lists it. */
	private static String galleryWithOnePicture() throws Exception {
		final File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meeting.png");
		FileOutputStream out = new FileOutputStream(picture);
		// The decoded bytes become the gallery's only file, whose length is later compared with
		// what the server returns.
		out.write(java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQ63gKRAwQCgAoJgYtPxbTHgAAAABJRU5ErkJggg=="));
		out.close();
		// A provider registered for the media authority answers every query with one row, whose
		// three values must match the columns AlbumHelper asks for.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { "1", "Camera", picture.getAbsolutePath() });
				return c;
			}

			@Override
			public String getType(Uri uri) {
				return "image/png";
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		AlbumHelper.getHelper().init(RuntimeEnvironment.getApplication());
		// Building the bucket list now reads that one row through the provider above.
		AlbumHelper.getHelper().getImagesBucketList(true);
		return picture.getAbsolutePath();
	}

	/** In the feed, 添加图片 opens the album; the user ticks the gallery's picture and taps 完成. */
	private void choosePicture(WRActivity feed) throws Exception {
		ChatPeers.tap(feed, R.id.btn_publish);
		ChatPeers.tap(feed, R.id.btn_add_pic);
		// The album is started for a result, and its type extra must be "1".
		Intent started = shadowOf(feed).getNextStartedActivityForResult().intent;
		assertEquals("1", started.getStringExtra("type"));
		AlbumActivity album = app.open(AlbumActivity.class, started);
		GridView grid = (GridView) album.findViewById(R.id.myGrid);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertTrue(((ToggleButton) cell.findViewById(R.id.toggle_button)).performClick());
		ChatPeers.tap(album, R.id.ok_button);
		// returnResult hands the album's result back to the feed, which then shows how many
		// pictures were chosen.
		ChatPeers.returnResult(feed, started, album);
		assertEquals("已选1张图片", ((TextView) feed.findViewById(R.id.tv_pics)).getText().toString());
	}

	@Test
	public void aTalkWithAPicturePublishedByOneUserIsInAnothersFeed() throws Exception {
		String path = galleryWithOnePicture();
		loginAs(WANG);
		WRActivity feed = feed(0);
		assertEquals("工作圈", ((TextView) feed.findViewById(R.id.tv_title)).getText().toString());
		choosePicture(feed);
		publish(feed, "周五下午三点开会");
		assertEquals(View.GONE, feed.findViewById(R.id.ll_publish).getVisibility());
		// A successful publish empties the shared selection.
		assertTrue(Bimp.tempSelectBitmap.isEmpty());
		JSONObject held = held("talks").get(0);
		assertEquals(WANG, held.getString("userId"));
		String url = held.getJSONArray("pics").getString(0);
		// The server keeps the upload and gives the talk a file URL under its image path.
		assertTrue(url, url.startsWith("http://127.0.0.1:55555/file/image/"));

		loginAs(ZHANG);
		feed = feed(1);
		View row = row(feed, 0);
		assertEquals("王芳", text(row, R.id.name));
		assertEquals("周五下午三点开会", text(row, R.id.content_all));
		// The delete button stays invisible because the viewer is not the talk's author.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.delete).getVisibility());
		NoScrollGridView pictures = find(row, NoScrollGridView.class);
		assertEquals(1, pictures.getAdapter().getCount());
		// The picture the grid shows is the one taken from the gallery, as the server keeps it.
		assertEquals(new File(path).length(), new URL(url).openStream().readAllBytes().length);
	}

	@Test
	public void praiseAndCommentShowInTheAuthorsNewActivityAndTalkDetail() throws Exception {
		loginAs(WANG);
		talk("明天去县里调研");
		loginAs(ZHANG);
		WRActivity feed = feed(1);
		popup(row(feed, 0), R.id.like);
		waitForToast("点赞");
		assertEquals("0张伟等1位好友觉得很赞", text(row(feed, 0), R.id.listgood));
		popup(row(feed, 0), R.id.comment);
		comment(feed, "我也去");
		// Comments arrive asynchronously, so the row is laid out and read again until one shows.
		ChatPeers.waitFor("the comment", () -> comments(row(feed, 0)).size() == 1);
		assertEquals("[张伟: 我也去]", comments(row(feed, 0)).toString());
		assertEquals(View.GONE, feed.findViewById(R.id.ll_comment_bar).getVisibility());
		// 王芳's phone is told twice, by the praise and by the comment.
		for (int i = 0; i < 2; i++) {
			// next waits on the relay connection for the next push matching the filter, whose body
			// is a JSON string carrying the notice type.
			JSONObject push = app.other.next(l -> l.optString("op").equals("friend") && l.optString("from").equals(ZHANG));
			assertEquals("NewSituation", new JSONObject(push.getString("body")).getString("type"));
		}

		loginAs(WANG);
		final NSActivity news = app.open(NSActivity.class, new Intent().putExtra("title", "新的动态"));
		assertEquals("新的动态", ((TextView) news.findViewById(R.id.tv_title)).getText().toString());
		// Two rows, newest first: the comment comes above the praise.
		ChatPeers.waitFor("2 rows", () -> rows(news).getCount() == 2);
		View newest = row(news, 0);
		assertEquals("张伟", text(newest, R.id.name));
		assertEquals("评论", text(newest, R.id.good));
		assertEquals("我也去", text(newest, R.id.content));
		assertEquals("明天去县里调研", text(newest, R.id.talkContent));
		assertEquals("点赞", text(row(news, 1), R.id.good));
		assertTrue(newest.findViewById(R.id.talkContent).performClick());
		// Tapping the talk's text starts the talk detail with isNetGet set to "1".
		Intent started = shadowOf(news).getNextStartedActivity();
		assertEquals("1", started.getStringExtra("isNetGet"));
		final TDActivity detail = app.open(TDActivity.class, started);
		ChatPeers.waitFor("the talk", () -> rows(detail).getCount() == 1);
		assertEquals("明天去县里调研", text(row(detail, 0), R.id.content_all));
		assertEquals("0张伟等1位好友觉得很赞", text(row(detail, 0), R.id.listgood));
		assertEquals("[张伟: 我也去]", comments(row(detail, 0)).toString());
	}

	/** 王芳 praises a talk from her own phone (the identity parameters the app's native client computes). */
	private static void praiseFromHerPhone(String talkId) throws Exception {
		String ts = String.valueOf(System.currentTimeMillis());
		StringBuilder flag1 = new StringBuilder();
		byte[] user = WANG.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < user.length; i++) {
			// UserFlag1 XORs each byte of the user with the timestamp's characters in turn and
			// writes the result as two hex digits; for example, '1' (0x31) against '1' gives 00.
			flag1.append(String.format("%02x", (user[i] ^ ts.charAt(i % ts.length())) & 0xff));
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:55555/dramero_restapi/app/praiseTalk.action").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = http.getOutputStream()) {
			// UserFlag2 is the MD5 of the password's MD5 followed by the timestamp, so the flag
			// matches only that timestamp.
			out.write(("timestamp=" + ts + "&UserFlag1=" + flag1 + "&UserFlag2=" + MD5Util.getMD5(MD5Util.getMD5("123456") + ts)
					+ "&talkId=" + talkId).getBytes(StandardCharsets.UTF_8));
		}
		// errno 0 means the server accepted the identity and recorded the praise.
		assertEquals(0, new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("errno"));
	}

	@Test
	public void aPraiseOnMyTalkRaisesTheNewActivityCountOfTheMainWindow() throws Exception {
		// The main window is open before the praise, so its new-activity badge starts hidden and
		// has to be raised by the push.
		final MainActivity main = app.open(MainActivity.class, new Intent());
		final TextView unread = (TextView) main.findViewById(R.id.unread_new_situation);
		assertEquals(View.INVISIBLE, unread.getVisibility());
		talk("我的说说");
		// WANG praises ZHANG's talk while the app stays logged in as ZHANG, so the badge is raised
		// by the push that reaches ZHANG's session.
		praiseFromHerPhone(held("talks").get(0).getString("talkId"));
		ChatPeers.waitFor("the count", () -> unread.getVisibility() == View.VISIBLE);
		assertEquals("1", unread.getText().toString());
	}

	@Test
	public void aFavouriteIsListedThenRemoved() throws Exception {
		loginAs(WANG);
		talk("通知：下周一全员体检");
		loginAs(ZHANG);
		WRActivity feed = feed(1);
		assertTrue(row(feed, 0).findViewById(R.id.content_all).performLongClick());
		// Item 1 of the talk's long-press menu is the favourite entry, as the toast that follows
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForToast("收藏成功");

		final MCActivity favourites = app.open(MCActivity.class, new Intent());
		ChatPeers.waitFor("the favourite", () -> rows(favourites).getCount() == 1);
		View row = row(favourites, 0);
		assertEquals("王芳", text(row, R.id.name));
		assertEquals("通知：下周一全员体检", text(row, R.id.content_all));
		assertTrue(row.findViewById(R.id.delete).performClick());
		confirm();
		waitForToast("删除成功");
		assertEquals(0, rows(favourites).getCount());
		// Removing the favourite leaves the talk itself on the server.
		assertTrue(held("favourites").isEmpty());
		assertEquals(1, held("talks").size());
	}

	@Test
	public void aPersonsPageListsOnlyTheirTalks() throws Exception {
		loginAs(WANG);
		talk("王芳的说说");
		loginAs(ZHANG);
		talk("张伟的说说");
		WRActivity feed = feed(2);
		View hers = row(feed, 1);
		assertEquals("王芳", text(hers, R.id.name));
		// Tapping the author's avatar opens that person's page, carrying their mobile.
		assertTrue(hers.findViewById(R.id.imgUrl).performClick());
		Intent started = shadowOf(feed).getNextStartedActivity();
		assertEquals(WANG, started.getStringExtra("mobile"));
		final MPActivity page = app.open(MPActivity.class, started);
		// The wait checks the text as well as the count, so a page showing some other talk does
		// not pass.
		ChatPeers.waitFor("her talks", () -> rows(page).getCount() == 1 && "王芳的说说".equals(text(row(page, 0), R.id.content_all)));
		assertEquals("王芳", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.INVISIBLE, row(page, 0).findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void deletingOnesOwnTalkRemovesIt() throws Exception {
		WRActivity feed = feed(0);
		publish(feed, "这条发错了");
		assertEquals(1, rows(feed).getCount());
		String talkId = held("talks").get(0).getString("talkId");
		// The published talk is also kept in the local database under its talkId.
		assertEquals("这条发错了", WorkRingTalkDBWapper.getInstance().getTalkByTalkId(talkId).getTalk());
		View delete = row(feed, 0).findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertTrue(delete.performClick());
		confirm();
		waitForToast("删除成功");
		assertEquals(0, rows(feed).getCount());
		assertTrue(held("talks").isEmpty());
		// After the delete, the lookup returns an object with no talkId rather than null.
		assertNull(WorkRingTalkDBWapper.getInstance().getTalkByTalkId(talkId).getTalkId());
	}

	@Test
	public void aPictureOpensInThePagerWithItsExtras() throws Exception {
		galleryWithOnePicture();
		WRActivity feed = feed(0);
		choosePicture(feed);
		publish(feed, "");
		NoScrollGridView pictures = find(row(feed, 0), NoScrollGridView.class);
		// Tapping the first picture starts the pager with the talk's URLs, the tapped index and
		// the author.
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		Intent started = shadowOf(feed).getNextStartedActivity();
		String url = held("talks").get(0).getJSONArray("pics").getString(0);
		assertEquals(url, started.getStringArrayExtra("image_urls")[0]);
		assertEquals(0, started.getIntExtra("image_index", -1));
		assertEquals(ZHANG, started.getStringExtra("image_user"));
		ImagePagerActivity pager = app.open(ImagePagerActivity.class, started);
		// The indicator reads the picture's position, starting at 1, over the picture count.
		assertEquals("1/1", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
	}

	@Test
	public void aSecondTapOnTheLikeButtonTakesThePraiseBack() throws Exception {
		talk("今天的会议纪要");
		WRActivity feed = feed(1);
		popup(row(feed, 0), R.id.like);
		waitForToast("点赞");
		assertEquals(1, held("talkPraises").size());
		popup(row(feed, 0), R.id.like);
		// On the second tap the popup's like button reads the take-back text, because the row now
		// knows it has been praised.
		assertEquals("取消", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.like)).getText().toString());
		waitForToast("取消赞");
		assertTrue(held("talkPraises").isEmpty());
		// With no praise left, the praise area is hidden.
		assertEquals(View.INVISIBLE, row(feed, 0).findViewById(R.id.rl_good).getVisibility());
	}

	@Test
	public void aReplyNamesTheRepliedUserAndOnlyTheReplyIsDeletedWithIt() throws Exception {
		talk("请大家提意见");
		loginAs(WANG);
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		p.add(new BasicNameValuePair("talkId", held("talks").get(0).getString("talkId")));
		p.add(new BasicNameValuePair("content", "建议改到下午"));
		assertTrue(HTTPUtil.HTTPRequstionWrapper("app/commentTalkV2.action", p, false).getState());

		loginAs(ZHANG);
		WRActivity feed = feed(1);
		MyListView list = find(row(feed, 0), MyListView.class);
		// Tapping a comment makes its author the reply target, and the comment box hint names that
		// author.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("回复王芳:", ((TextView) feed.findViewById(R.id.et_comment)).getHint().toString());
		comment(feed, "好的");
		ChatPeers.waitFor("the reply", () -> comments(row(feed, 0)).size() == 2);
		assertEquals("[王芳: 建议改到下午, 张伟 回复 王芳: 好的]", comments(row(feed, 0)).toString());
		// The reply is stored with toId set to the user being replied to.
		assertEquals(WANG, held("talkComments").get(1).getString("toId"));

		list = find(row(feed, 0), MyListView.class);
		AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
		// The listener is called directly with the reply's position; item 1 of the menu it opens
		// deletes that comment.
		assertTrue(longPress.onItemLongClick(list, list.getChildAt(1), 1, 1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForToast("删除评论成功");
		assertEquals("[王芳: 建议改到下午]", comments(row(feed, 0)).toString());
		// Only the reply is removed, and the first comment stays on the server.
		assertEquals(1, held("talkComments").size());
		assertEquals("建议改到下午", held("talkComments").get(0).getString("content"));
	}

	@Test
	public void theFeedShowsTenTalksAndTheOlderOnesWhenScrolledToTheEnd() throws Exception {
		// Twelve talks shown newest first; the first page holds ten, so the feed opens with 第12条
		// down to 第3条.
		for (int i = 1; i <= 12; i++) {
			talk("第" + i + "条");
		}
		final WRActivity feed = feed(10);
		assertEquals("第12条", text(row(feed, 0), R.id.content_all));
		ListView list = (ListView) feed.findViewById(R.id.lv_talks);
		// Selecting row 9 and laying it out brings the last loaded row into view, which loads the
		// next page; the two older talks then join the list, with the oldest last.
		list.setSelection(9);
		row(feed, 9);
		ChatPeers.waitFor("the older talks", () -> rows(feed).getCount() == 12);
		assertEquals("第1条", text(row(feed, 11), R.id.content_all));
	}
}
