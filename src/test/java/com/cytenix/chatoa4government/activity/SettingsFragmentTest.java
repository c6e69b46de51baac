/*
 * Tests the me tab: editing personal info, whose values must come back from the server after a
 * restart, and changing the password. start() saves an account, drains older started screens,
 * starts the app and returns the SettingsFragment view. The edits go through editor screens,
 * dialogs, drags on the wheels and an image pick-and-crop chain whose results are fed back by
 * hand. Before the restart the local user info is blanked, so everything checked afterwards has to
 * come from the server.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.wheelcontrol.views.WheelView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

/** The me tab: the personal info screen, whose changes go to the server and come back at the next start, and the password change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/**
	 * Holds the server and screen state; created before and closed after each test.
	 */
	private LoginFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new LoginFlow();
		// the area database an earlier test opened (before this test's start copied it) among the rest
		ChatSDK.Instance().clear();
		// and the file provider's roots in an earlier test's storage, which the crop's source would be under
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is private and static, so it is opened by reflection and read with a null
		// receiver.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void tearDown() throws Exception {
		flow.close();
	}

	/** Starts the app with the account an earlier login saved, and shows the me tab. */
	private View start() throws Exception {
		// With server, user and password saved, the app's start logs in on its own.
		DrameRoApplication.getInstance().setServerIp("127.0.0.1");
		DrameRoApplication.getInstance().setUserName(LoginFlow.USER);
		DrameRoApplication.getInstance().setPassword(LoginFlow.PASSWORD);
		// screens the earlier ones started and the test opened itself
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// Started only after the drain, so the next screen read is the one this start opened
		// rather than a stale one.
		flow.startApp();
		MainActivity main = (MainActivity) flow.next();
		// Idling lets the tabs' fragments create their views before they are searched.
		LoginFlow.idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no me tab");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the editor a row of the personal info screen starts, types value and saves. */
	private void edit(Activity info, int row, int field, String value) throws Exception {
		LoginFlow.tap(info, row);
		Activity editor = flow.next();
		LoginFlow.type(editor, field, value);
		// Cleared so that a toast left from the previous edit cannot pass the check below.
		ShadowToast.reset();
		ChatPeers.tapText(editor, "保存");
		assertEquals("设置成功！", flow.toast("设置成功"));
		// The editor finishes itself once the save succeeds.
		assertTrue(editor.isFinishing());
	}

	/** Drags the wheel up by items rows, as a finger does. */
	private static void drag(WheelView wheel, int items) {
		// Takes the row height from the first child and begins three rows down; the finger ends
		// items rows plus half a row higher. For example, with 40-pixel rows and items 2 it goes
		// from 120 to 120 - 80 - 20 = 20.
		float row = wheel.getChildAt(0).getHeight(), y = 3 * row;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one down time and advance 100 ms per event, forming one gesture.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y - items * row - row / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y - items * row - row / 2, 0));
	}

	@Test
	public void myChangesAreKeptByTheServerAndShownAfterTheNextStart() throws Exception {
		View me = start();
		assertEquals("张伟", ((TextView) me.findViewById(R.id.tvname)).getText().toString());
		assertEquals("零距号:" + LoginFlow.USER, ((TextView) me.findViewById(R.id.tv_accout)).getText().toString());
		assertTrue(me.findViewById(R.id.setting_user).performClick());
		PrivateInfoActivity info = (PrivateInfoActivity) flow.next();
		assertEquals("县政府办公室", text(info, R.id.tv_dep));

		edit(info, R.id.llsetting_name, R.id.username, "张伟民");
		edit(info, R.id.llsetting_sign, R.id.sign, "立足本职 服务群众");
		edit(info, R.id.llsetting_tel, R.id.username, "0571-88886666");
		edit(info, R.id.llsetting_pubmail, R.id.username, "zhangwei@example.org");

		// sex: 女 in the dialog
		LoginFlow.tap(info, R.id.llsetting_sex);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Polls up to 100 idles until the row shows the choice, since the update arrives after the
		// save.
		for (int i = 0; i < 100 && !text(info, R.id.tv_sex).equals("女"); i++) {
			LoginFlow.idle();
		}

		// area: 河北省 唐山市 on the wheels
		LoginFlow.tap(info, R.id.llsetting_area);
		// Idling lays out the wheel dialog, so drag() can read a row height.
		LoginFlow.idle();
		drag(ShadowDialog.getLatestDialog().<WheelView>findViewById(R.id.wv_address_province), 2);
		// the cities of 河北省 now show on the other wheel
		LoginFlow.idle();
		drag(ShadowDialog.getLatestDialog().<WheelView>findViewById(R.id.wv_address_city), 1);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_myinfo_sure).performClick());
		// Polls until the chosen province and city reach the row.
		for (int i = 0; i < 100 && !text(info, R.id.tv_area).equals("中国 河北省 唐山市"); i++) {
			LoginFlow.idle();
		}

		// avatar: a picture from the phone, cropped square, uploaded
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// A non-square 160 by 120 picture, so a square result of at most 120 pixels shows that the
		// crop happened.
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// Written to external storage, where the picker lists it by file name.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "photo.png"))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		LoginFlow.tap(info, R.id.llsetting_img);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		SelectImageActivity picker = flow.open(SelectImageActivity.class, pick);
		final ListView images = (ListView) picker.findViewById(R.id.list);
		// The picker fills its list asynchronously; up to 100 idles are allowed.
		for (int i = 0; i < 100 && images.getCount() == 0; i++) {
			LoginFlow.idle();
		}
		ContactlistFragmentTest.tapRow(images, android.R.id.text1, "photo.png");
		// The picker's result is handed to the info screen as the system would, and the info
		// screen then starts the cropper.
		shadowOf(info).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		CropImageActivity cropper = flow.open(CropImageActivity.class, crop);
		// 完成 as soon as the crop frame shows (the picture loads on a worker thread)
		for (int i = 0; i < 100 && !cropper.isFinishing(); i++) {
			LoginFlow.idle();
			cropper.findViewById(R.id.btn_done).performClick();
		}
		// The crop result goes back to the info screen, which uploads it.
		shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertEquals("上传图像成功", flow.toast("上传图像成功"));

		// The next start takes everything from the server.
		ChatSDK.Instance().logout(null);
		// Blanking the cached info means the values checked after the restart can only have come
		// from the server.
		COMMON_DATA.myUserInfo.nick = COMMON_DATA.myUserInfo.sign = COMMON_DATA.myUserInfo.avatar = "";
		COMMON_DATA.myUserInfo.provinceId = COMMON_DATA.myUserInfo.cityId = COMMON_DATA.myUserInfo.sex = "";
		COMMON_DATA.myUserInfo.tel = COMMON_DATA.myUserInfo.public_emailUrl = "";
		me = start();
		assertEquals("张伟民", ((TextView) me.findViewById(R.id.tvname)).getText().toString());
		assertTrue(me.findViewById(R.id.setting_user).performClick());
		info = (PrivateInfoActivity) flow.next();
		assertEquals("张伟民", text(info, R.id.me_name));
		assertEquals("立足本职 服务群众", text(info, R.id.et_sign));
		assertEquals("0571-88886666", text(info, R.id.tv_tel));
		assertEquals("zhangwei@example.org", text(info, R.id.tv_pubmail));
		assertEquals("女", text(info, R.id.tv_sex));
		assertEquals("中国 河北省 唐山市", text(info, R.id.tv_area));
		// the avatar on the server is the square crop of the 160 x 120 picture
		assertTrue(COMMON_DATA.myUserInfo.avatar, COMMON_DATA.myUserInfo.avatar.startsWith("http://127.0.0.1:55555/file/image/"));
		try (InputStream in = new URL(COMMON_DATA.myUserInfo.avatar).openStream()) {
			Bitmap avatar = BitmapFactory.decodeStream(in);
			// The width can be at most 120, the shorter side of the picture, and the height must
			// equal it.
			assertTrue(avatar.getWidth() > 0 && avatar.getWidth() <= 120);
			assertEquals(avatar.getWidth(), avatar.getHeight());
		}
	}

	/** Me tab, 设置, 修改密码: types the old password and the new one twice. */
	private void changePassword(String old, String password) throws Exception {
		// Uses the saved account and the me tab's settings entry; the about screen must show its
		// version text before the password screen opens.
		View me = start();
		assertTrue(me.findViewById(R.id.tv_setting).performClick());
		AboutActivity about = (AboutActivity) flow.next();
		assertEquals("版本 9.3.0", text(about, R.id.tv_version));
		LoginFlow.tap(about, R.id.tv_modify_password);
		ResetPasswordLoginedActivity reset = (ResetPasswordLoginedActivity) flow.next();
		LoginFlow.type(reset, R.id.oldpassword, old);
		LoginFlow.type(reset, R.id.password, password);
		LoginFlow.type(reset, R.id.confirm_password, password);
		// Submits without waiting; callers check the toast that follows.
		LoginFlow.tap(reset, R.id.btn_modify);
	}

	@Test
	public void aChangedPasswordIsTheOneTheNextLoginTakes() throws Exception {
		// After the change the saved password must be the new one, so the next start uses it.
		changePassword(LoginFlow.PASSWORD, "abc789");
		assertEquals("重置密码成功", flow.toast("重置密码成功"));
		// kept for the next start
		assertEquals("abc789", DrameRoApplication.getInstance().getPassword());

		// After logout the old password must be refused and the new one must reach MainActivity.
		ChatSDK.Instance().logout(null);
		LoginActivity login = flow.open(LoginActivity.class, new Intent());
		LoginFlow.login(login, LoginFlow.USER, LoginFlow.PASSWORD);
		assertEquals("登录失败：用户名或密码错误", flow.toast("用户名或密码错误"));
		LoginFlow.login(login, LoginFlow.USER, "abc789");
		assertEquals(MainActivity.class.getName(), flow.nextIntent().getComponent().getClassName());
	}

	@Test
	public void aWrongOldPasswordChangesNothing() throws Exception {
		// A wrong old password leaves both the saved password and the server login unchanged.
		changePassword("654321", "abc789");
		assertEquals("旧密码不正确", flow.toast("旧密码不正确"));
		assertEquals(LoginFlow.PASSWORD, DrameRoApplication.getInstance().getPassword());
		assertTrue(ChatSDK.Instance().loginServer(LoginFlow.USER, LoginFlow.PASSWORD).getState());
	}
}
