/*
 * Runs the mail screens against GreenMail, which serves IMAP and SMTP on the host and ports the
 * mailbox uses, with StandInServer answering the OA requests. start() resets ChatSDK, logs the
 * first user in, registers both mail users with GreenMail and empties the local mail tables. Each
 * test then opens the mailbox the way the 办公 tile does, follows the screens each step starts
 * through next(), and checks what was delivered by reading GreenMail over IMAP. Every controller
 * opened is kept in opened, so stop() can destroy the screens before the servers stop.
 */
package com.cytenix.chatoa4government.activity.mail;

import static com.cytenix.chatoa4government.activity.ChatPeers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.activity.MainActivity;
import com.cytenix.chatoa4government.activity.OAFragment;
import com.cytenix.chatoa4government.activity.RolePermissionActivity;
import com.cytenix.chatoa4government.db.DBHelper;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.ResultState;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import server.StandInServer;

/**
 * The company mailbox of 张伟 (13800000001), logged in as the start-up does, on GreenMail serving the host and ports
 * OAFragment gives (mx.corp.example, IMAP 143, SMTP 25; the tests' hosts file points the name here). 王芳 (13800000002)
 * writes to him and reads what he sends her.
 */
@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
	/**
	 * OTHER is the second mail account on HOST, with the password GreenMail registers for it in
	 * start().
	 */
	static final String HOST = "mx.corp.example", OTHER = "13800000002@" + HOST, OTHER_PASSWORD = "wangfang";
	private StandInServer server;
	private GreenMail greenMail;
	private String me, password;
	/**
	 * Every controller opened through open() is kept here, so stop() can take each one through
	 * pause, stop and destroy.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/** the intent of the screen next() opened last */
	private Intent started;

	@Before
	public void start() throws Exception {
		// ChatSDK.Instance() and COMMON_DATA.strCookie are shared by all tests, so both are reset
		// before the new login.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		server = StandInServer.start();
		// The OA requests go to StandInServer on the loopback address.
		ChatSDK.Instance().setServerIp("127.0.0.1");
		ResultState state = ChatSDK.Instance().loginServer("13800000001", "123456");
		// The server's error info is the assertion message, so a failed login says why.
		assertTrue(state.getErrInfo(), state.getState());
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		// The first user's GreenMail account is named me and gets ChatSDK's current password. The
		// mailbox, which logs in with that password, is then accepted.
		me = ChatSDK.getCurrentUser() + "@" + HOST;
		password = ChatSDK.getCurrentPassword();
		greenMail = new GreenMail(new ServerSetup[]{new ServerSetup(143, HOST, ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP)});
		greenMail.start();
		greenMail.setUser(me, me, password);
		greenMail.setUser(OTHER, OTHER, OTHER_PASSWORD);
		// the mail database outlives a test: this one starts with no account and no mail
		DBHelper.getInstance(ChatSDK.Instance().getContext()).getWritableDatabase().execSQL("delete from addresser_table");
		// The first user's per-account mail table is dropped and the in-memory inbox cleared. No
		// mail from an earlier test is listed.
		DBHelper.getInstance(ChatSDK.Instance().getContext()).getWritableDatabase().execSQL("drop table if exists mail_13800000001_mx_corp_example");
		DrameRoApplication.inbox.clear();
	}

	@After
	public void stop() throws Exception {
		for (ActivityController<?> c : opened) {
			try {
				// Failures while tearing down one screen are ignored, so the remaining screens and
				// the servers are still shut down.
				c.pause().stop().destroy();
			} catch (Throwable ignored) {
			}
		}
		// The screens are destroyed first, then GreenMail stops, the user logs out and the OA
		// server stops.
		greenMail.stop();
		ChatSDK.Instance().logout(null);
		server.stop();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** The screen the activity started last, opened. */
	private Activity next(Activity from) throws Exception {
		// The intent is also kept in started, so a test can later hand it to receiveResult as the
		// request the answer belongs to. The assertion fails the test when nothing was started.
		Intent intent = started = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		// The class is loaded by the name in the intent's component, so the screen opened is the
		// one the intent names.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The mailbox as the 办公 tab's tile 邮箱 opens it: OAFragment stores the account with the company's servers, then opens MailActivity. */
	private MailActivity openMailbox() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_bottom);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals("办公")) {
				tabs.getChildAt(i).performClick();
			}
		}
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// For fragments other than OAFragment, apps is null and the inner loop does not run.
			// Every tile named 邮箱 is clicked.
			GridView apps = f instanceof OAFragment ? (GridView) f.getView().findViewById(R.id.fragment_application_grid) : null;
			for (int i = 0; apps != null && i < apps.getAdapter().getCount(); i++) {
				Object item = apps.getAdapter().getItem(i);
				if (item instanceof AppEntity && ((AppEntity) item).name.equals("邮箱")) {
					apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
				}
			}
		}
		// next fails the test if the tile's tap started no screen.
		return (MailActivity) next(main);
	}

	/** The mailbox once it shows n mails. */
	private MailActivity mailbox(final int n) throws Exception {
		final MailActivity a = openMailbox();
		// The list holds two rows besides the mails, so n mails show as n + 2 rows. The wait also
		// needs the adapter set and loading finished, so a half-fetched list is not taken as done.
		waitFor(n + " mails", () -> a.mailAdapter != null && a.lvMails.getAdapter().getCount() - 2 == n && !a.isLoadingMail);
		return a;
	}

	/** The texts the list's row shows (row 1 is the first mail). */
	private static String row(MailActivity a, int position) {
		// Row 0 is not a mail. Rows are built fresh through getView with no convert view.
		return texts(a.lvMails.getAdapter().getView(position, null, a.lvMails));
	}

	private static String texts(View v) {
		// TextView texts are collected depth-first, each followed by a space. For example, a row
		// with a subject and a preview gives "subject preview ".
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	private static boolean tapText(View v, String text) {
		// The first TextView found depth-first whose whole text equals text is clicked. The result
		// is performClick's, true only when that view has a click listener; false means no match
		// was found or nothing handled the click.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tapText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static View popup() {
		// The popup is the latest one the shadow application recorded, whichever screen opened it.
		// The assertion fails if none was shown.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup", p);
		return p.getContentView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() throws InterruptedException {
		// Main-looper tasks are run first, then the thread sleeps 50 ms to give background threads
		// time.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	/** The messages in a user's GreenMail inbox, read over IMAP as a mail program would. */
	private List<Message> inboxOf(String user, String pw, int atLeast) throws Exception {
		// Up to 200 tries, each on a new IMAP connection with an idle() between, so a missing mail
		// fails after at least about 10 s of sleeps.
		for (int i = 0; i < 200; i++) {
			Store store = Session.getInstance(new Properties()).getStore("imap");
			store.connect(HOST, 143, user, pw);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			if (inbox.getMessageCount() >= atLeast) {
				List<Message> list = new ArrayList<Message>();
				for (Message m : inbox.getMessages()) {
					// Each message is copied into a MimeMessage before the store closes, because a
					// message of a closed folder can no longer be read.
					list.add(new javax.mail.internet.MimeMessage((javax.mail.internet.MimeMessage) m));
				}
				store.close();
				return list;
			}
			store.close();
			idle();
		}
		throw new AssertionError(user + " got no mail");
	}

	/** The texts of a message's parts, an attachment as "name:content". */
	private static String textOf(Part p) throws Exception {
		// Multipart parts are read recursively, each followed by a newline.
		if (p.isMimeType("multipart/*")) {
			StringBuilder s = new StringBuilder();
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				s.append(textOf(mp.getBodyPart(i))).append('\n');
			}
			return s.toString();
		}
		// An attachment's file name is decoded and followed by ':'. A text attachment "通知.txt"
		// holding "下周一放假" gives "通知.txt:下周一放假". A named non-text part gives only "name:", and an
		// unnamed text part gives only its content.
		String name = p.getFileName() == null ? "" : MimeUtility.decodeText(p.getFileName()) + ":";
		return p.isMimeType("text/*") ? name + p.getContent() : name;
	}

	@Test
	public void aDeliveredMailIsListedAndOpens() throws Exception {
		// The mail goes to me from OTHER, with a text/plain attachment named agenda.txt, through
		// GreenMail's SMTP on port 25.
		GreenMailUtil.sendAttachmentEmail(me, OTHER, "周五例会", "请各科室准时参加。", "议程一、议程二".getBytes(StandardCharsets.UTF_8),
				"text/plain", "agenda.txt", "议程", new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP));
		MailActivity mailbox = mailbox(1);
		assertTrue(row(mailbox, 1), row(mailbox, 1).contains("周五例会"));
		assertTrue(row(mailbox, 1).contains("请各科室准时参加。"));
		// One unread mail shows as "1" in the drawer's inbox counter.
		assertEquals("1", text(mailbox, R.id.tv_drawer_inbox_count));

		// Position 1 is the first mail, since row 0 is not a mail.
		mailbox.lvMails.performItemClick(null, 1, 1);
		Activity details = next(mailbox);
		assertTrue(details instanceof MailDetailsActivity);
		assertEquals("周五例会", text(details, R.id.tv_details_subject));
		assertTrue(text(details, R.id.tv_details_from).contains(OTHER));
		assertTrue(text(details, R.id.tv_details_content).contains("请各科室准时参加。"));
		LinearLayout attachs = (LinearLayout) details.findViewById(R.id.ll_details_attachs);
		assertEquals("agenda.txt", ((TextView) attachs.getChildAt(0)).getText().toString());
		// read: back in the list the unread count is gone
		shadowOf(mailbox).receiveResult(started, shadowOf(details).getResultCode(), null);
		// With no unread mail, the counter shows an empty text, not "0".
		assertEquals("", text(mailbox, R.id.tv_drawer_inbox_count));
	}

	@Test
	public void aQuickReplyReachesTheSender() throws Exception {
		GreenMailUtil.sendTextEmail(me, OTHER, "报表", "本月报表请查收", new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP));
		MailActivity mailbox = mailbox(1);
		mailbox.lvMails.performItemClick(null, 1, 1);
		MailDetailsActivity details = (MailDetailsActivity) next(mailbox);
		details.findViewById(R.id.tv_reply_content).performClick();
		View reply = popup();
		// The quick-reply popup is addressed to the sender of the mail opened.
		assertEquals(getString(R.string.to) + OTHER, ((TextView) reply.findViewById(R.id.reply_to_details)).getText().toString());
		((EditText) reply.findViewById(R.id.et_reply_content)).setText("已收到");
		assertTrue(reply.findViewById(R.id.btn_send_details).performClick());
		// sent, so not kept as a draft
		assertEquals("", text(details, R.id.tv_reply_content));

		// The reply travels through GreenMail's SMTP. Its subject is the original one prefixed
		// with "回复：", and its sender is me.
		List<Message> got = inboxOf(OTHER, OTHER_PASSWORD, 1);
		assertEquals("回复：报表", got.get(0).getSubject());
		assertEquals(me, ((javax.mail.internet.InternetAddress) got.get(0).getFrom()[0]).getAddress());
		assertTrue(textOf(got.get(0)).contains("已收到"));
		waitFor("the sent toast", () -> ShadowToast.showedToast("回复已发送"));
		assertEquals(1, DBMail.getInstance().getCount(me, 2));
	}

	@Test
	public void aWrittenMailArrivesWithItsAttachment() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "通知.txt");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("下周一放假".getBytes(StandardCharsets.UTF_8));
		}
		// The read permission is granted through the shadow application before the mailbox and the
		// file selector open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MailActivity mailbox = mailbox(0);
		mailbox.findViewById(R.id.img_right_title_plus).performClick();
		assertTrue(popup().findViewById(R.id.ll_popup_write).performClick());
		WriteMailActivity write = (WriteMailActivity) next(mailbox);
		// Later calls to next() overwrite started, so the write screen's request intent is kept
		// here for the receiveResult at the end.
		Intent writing = started;
		((EditText) write.findViewById(R.id.et_write_to)).setText(OTHER);
		((EditText) write.findViewById(R.id.et_write_subject)).setText("放假通知");
		((EditText) write.findViewById(R.id.et_write_content)).setText("详见附件");
		write.findViewById(R.id.iv_write_attach).performClick();
		assertTrue(popup().findViewById(R.id.iv_choosefile_addattach).performClick());

		// the file chosen in the file selector comes back to the mail
		Intent pick = shadowOf(write).getNextStartedActivity();
		FileSelectorActivity selector = open(FileSelectorActivity.class, pick);
		ListView files = (ListView) selector.findViewById(R.id.list);
		// row stays -1 when no list item equals the name. Items are compared to the name with
		// equals, and the last match wins.
		int row = -1;
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if ("通知.txt".equals(files.getAdapter().getItem(i))) {
				row = i;
			}
		}
		files.performItemClick(null, row, row);
		// The selector's result code and intent go back to the write screen as the answer to the
		// pick request.
		shadowOf(write).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertEquals("通知.txt", ((TextView) ((LinearLayout) write.findViewById(R.id.ll_write_attachs)).getChildAt(0)).getText().toString());

		write.findViewById(R.id.tv_write_send).performClick();
		Message got = inboxOf(OTHER, OTHER_PASSWORD, 1).get(0);
		assertEquals("放假通知", got.getSubject());
		// textOf joins the body and the attachment, so both "详见附件" and "通知.txt:下周一放假" must appear
		// in the one string.
		assertTrue(textOf(got), textOf(got).contains("详见附件") && textOf(got).contains("通知.txt:下周一放假"));
		waitFor("the sent toast", () -> ShadowToast.showedToast("发送成功"));
		// listed under sent
		shadowOf(mailbox).receiveResult(writing, shadowOf(write).getResultCode(), null);
		// With the write screen's result delivered, the drawer's sent counter shows 1.
		assertEquals("1", text(mailbox, R.id.tv_drawer_send_count));
	}

	@Test
	public void deleteAndSpamMoveMailsToTheirFolders() throws Exception {
		ServerSetup smtp = new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP);
		GreenMailUtil.sendTextEmail(me, OTHER, "会议纪要", "纪要见正文", smtp);
		GreenMailUtil.sendTextEmail(me, OTHER, "中奖通知", "恭喜中奖", smtp);
		// The mail sent last is listed first, so 中奖通知 is row 1 and 会议纪要 moves up to row 1 once it
		// is gone.
		MailActivity mailbox = mailbox(2);
		// the newest first: swipe menu "更多" of 中奖通知, then move it to spam
		assertTrue(row(mailbox, 1).contains("中奖通知"));
		// The row's swipe menu items are found by their text inside the row's view.
		assertTrue(tapText(mailbox.lvMails.getAdapter().getView(1, null, mailbox.lvMails), "更多"));
		assertTrue(popup().findViewById(R.id.iv_move).performClick());
		assertEquals("1", text(mailbox, R.id.tv_drawer_spam_count));
		// then "删除" of 会议纪要
		assertTrue(row(mailbox, 1).contains("会议纪要"));
		assertTrue(tapText(mailbox.lvMails.getAdapter().getView(1, null, mailbox.lvMails), "删除"));
		// After the move and the delete, the inbox shows no mail (row count minus the two extra
		// rows).
		assertEquals(0, mailbox.lvMails.getAdapter().getCount() - 2);

		// Opening the deleted folder from the drawer lists the deleted mail; opening spam lists
		// the moved one.
		mailbox.findViewById(R.id.rl_drawer_maildelete_item).performClick();
		assertEquals(1, mailbox.lvMails.getAdapter().getCount() - 2);
		assertTrue(row(mailbox, 1).contains("会议纪要"));
		mailbox.findViewById(R.id.rl_drawer_spam_item).performClick();
		assertEquals(1, mailbox.lvMails.getAdapter().getCount() - 2);
		assertTrue(row(mailbox, 1).contains("中奖通知"));
	}

	@Test
	public void aWrongPasswordFailsTheLogin() throws Exception {
		// GreenMail now refuses ChatSDK's current password for me, so the mailbox's login fails
		// and the screen finishes with the toast.
		greenMail.getUserManager().getUser(me).setPassword("wrong");
		MailActivity mailbox = openMailbox();
		waitFor("the login to fail", mailbox::isFinishing);
		assertEquals("邮箱账号或密码错误", ShadowToast.getTextOfLatestToast());
	}

	/** A mail deleted for good from the deleted folder is not fetched again from the server. */
	@Test
	public void aMailDeletedForGoodStaysAway() throws Exception {
		GreenMailUtil.sendTextEmail(me, OTHER, "旧通知", "作废", new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP));
		MailActivity mailbox = mailbox(1);
		// The first delete moves the mail to the deleted folder, and the second, made in that
		// folder, removes it there too.
		assertTrue(tapText(mailbox.lvMails.getAdapter().getView(1, null, mailbox.lvMails), "删除"));
		mailbox.findViewById(R.id.rl_drawer_maildelete_item).performClick();
		assertTrue(tapText(mailbox.lvMails.getAdapter().getView(1, null, mailbox.lvMails), "删除"));
		assertEquals(0, mailbox.lvMails.getAdapter().getCount() - 2);

		// back in the inbox, fetched again from the server: still nothing
		mailbox.findViewById(R.id.rl_drawer_inbox_item).performClick();
		waitFor("the fetch", () -> !mailbox.isLoadingMail);
		assertEquals(0, mailbox.lvMails.getAdapter().getCount() - 2);
		assertEquals("", text(mailbox, R.id.tv_drawer_maildelete_count));
	}

	/** The public mailbox kept on the OA server: saved after its servers answered, its password stored encrypted. */
	@Test
	public void thePublicMailboxIsSavedOnTheOAServer() throws Exception {
		String office = "office@" + HOST;
		// The public account exists on GreenMail, so logging in with it succeeds.
		greenMail.setUser(office, office, "gongwen");
		MailActivity mailbox = mailbox(0);
		// The tap only records the intent; the edit screen is built later in next(). The row added
		// in between is therefore in the store when the screen loads.
		assertTrue(tapText(mailbox.findViewById(R.id.ll_folder_fragment_mail), getString(R.string.mail_public)));
		// a setting saved before: the screen shows it once its load has answered, then it is changed
		server.store.tables.computeIfAbsent("outMail", k -> new ArrayList<JSONObject>()).add(new JSONObject().put("setId", "s1").put("accountName", "旧公网邮箱")
				.put("mailAddress", "old@" + HOST).put("mailPass", "").put("smtpHost", HOST).put("smtpPort", "25")
				.put("popHost", HOST).put("popPort", "143"));
		final Activity edit = next(mailbox);
		waitFor("the stored setting", () -> "旧公网邮箱".equals(text(edit, R.id.et_mail_name)));
		((EditText) edit.findViewById(R.id.et_mail_name)).setText("县政府办公室");
		((EditText) edit.findViewById(R.id.et_mail_account)).setText(office);
		((EditText) edit.findViewById(R.id.et_mail_psd)).setText("gongwen");
		edit.findViewById(R.id.btn_mail_login).performClick();
		// the mailbox behind may toast its own refresh meanwhile
		waitFor("the save", () -> ShadowToast.showedToast("修改公网邮箱成功"));

		// The first outMail row holds the new address, while the hosts and ports are the same as
		// those in the old row.
		JSONObject kept = server.store.tables.get("outMail").get(0);
		assertEquals(office, kept.getString("mailAddress"));
		assertEquals(HOST, kept.getString("smtpHost"));
		assertEquals("143", kept.getString("popPort"));
		// Only this is checked of the stored password: it is not the typed text.
		assertNotEquals("gongwen", kept.getString("mailPass"));
		// opened again, the screen shows what the server keeps
		final Activity again = open(EditMailActivity.class, new Intent());
		waitFor("the setting", () -> "gongwen".equals(text(again, R.id.et_mail_psd)));
		assertEquals("县政府办公室", text(again, R.id.et_mail_name));
	}

	/** After 张伟 logs out, 王芳's mailbox does not hold his account: adding it asks his mail server for the password. */
	@Test
	public void theNextUserDoesNotGetTheAccountsOfTheLastOne() throws Exception {
		mailbox(0);
		// 张伟 grants 科长 (王芳's role) the mailbox
		Activity grant = open(RolePermissionActivity.class, new Intent().putExtra("roleId", "2"));
		final ListView tree = (ListView) grant.findViewById(R.id.list);
		waitFor("the permissions", () -> tree.getAdapter() != null);
		((EditText) grant.findViewById(R.id.query)).setText("外网邮件");
		waitFor("the search", () -> tree.getAdapter().getCount() == 1);
		assertTrue(tree.getAdapter().getView(0, null, tree).findViewById(R.id.checkbox).performClick());
		assertTrue(tapText(grant.getWindow().getDecorView(), "保存"));
		waitFor("the grant", () -> ShadowToast.showedToast("职务授权成功"));

		// The same reset as in start() comes before the second user logs in.
		ChatSDK.Instance().logout(null);
		ChatSDK.Instance().clear();
		COMMON_DATA.strCookie = null;
		assertTrue(ChatSDK.Instance().loginServer("13800000002", "123456").getState());
		assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
		// The second user's GreenMail password is set to her ChatSDK password, so her mailbox logs
		// in.
		greenMail.getUserManager().getUser(OTHER).setPassword(ChatSDK.getCurrentPassword());
		MailActivity mailbox = mailbox(0);

		// Adding the first user's address with another password must fail at his mail server,
		// which shows that his stored account was not handed on.
		assertTrue(tapText(mailbox.findViewById(R.id.ll_folder_fragment_mail), getString(R.string.mail_add_account)));
		final Activity add = next(mailbox);
		((EditText) add.findViewById(R.id.et_mail_account)).setText(me);
		((EditText) add.findViewById(R.id.et_mail_psd)).setText("000000");
		add.findViewById(R.id.btn_mail_login).performClick();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
		// still reads it.
		waitFor("the login", () -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals(ServerSettingsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		assertEquals("邮箱账号或密码错误", ShadowToast.getTextOfLatestToast());
	}

	private static String getString(int id) {
		// Strings are read from the application's resources, not from a screen.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
