/*
 * Stores four on/off flags under fixed keys in one SharedPreferences object that init obtains
 * once. Every setter writes one key synchronously and every getter reads it back. init must run
 * before getInstance is used, and calling init again replaces the instance with one bound to the
 * new context.
 */
package com.cytenix.applib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the new-message notification settings (notification, sound, vibration, speaker) in the
 * default SharedPreferences; each setting is on until it is switched off.
 */
public class DrameRoPreferenceUtils {

	/**
	 * These strings are the stored keys. Renaming one makes earlier saved choices unreadable, and
	 * that setting then reads back as true.
	 */
	private static final String SHARED_KEY_SETTING_NOTIFICATION = "shared_key_setting_notification";
	private static final String SHARED_KEY_SETTING_SOUND = "shared_key_setting_sound";
	private static final String SHARED_KEY_SETTING_VIBRATE = "shared_key_setting_vibrate";
	private static final String SHARED_KEY_SETTING_SPEAKER = "shared_key_setting_speaker";

	private static DrameRoPreferenceUtils instance = null;
	/**
	 * Held for the instance's lifetime; all four settings share this one file, the app's default
	 * preferences.
	 */
	private final SharedPreferences preferences;

	private DrameRoPreferenceUtils(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Synchronized on the class, so concurrent callers each publish a fully constructed instance;
	 * the last call wins.
	 */
	public static synchronized void init(Context context) {
		instance = new DrameRoPreferenceUtils(context);
	}

	/**
	 * Null until init has been called.
	 */
	public static DrameRoPreferenceUtils getInstance() {
		return instance;
	}

	public void setSettingMsgNotification(boolean paramBoolean) {
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded; that flag is not used here, and the same holds for the other setters.
		preferences.edit().putBoolean(SHARED_KEY_SETTING_NOTIFICATION, paramBoolean).commit();
	}

	public boolean getSettingMsgNotification() {
		return preferences.getBoolean(SHARED_KEY_SETTING_NOTIFICATION, true);
	}

	public void setSettingMsgSound(boolean paramBoolean) {
		preferences.edit().putBoolean(SHARED_KEY_SETTING_SOUND, paramBoolean).commit();
	}

	public boolean getSettingMsgSound() {
		return preferences.getBoolean(SHARED_KEY_SETTING_SOUND, true);
	}

	public void setSettingMsgVibrate(boolean paramBoolean) {
		preferences.edit().putBoolean(SHARED_KEY_SETTING_VIBRATE, paramBoolean).commit();
	}

	public boolean getSettingMsgVibrate() {
		return preferences.getBoolean(SHARED_KEY_SETTING_VIBRATE, true);
	}

	public void setSettingMsgSpeaker(boolean paramBoolean) {
		preferences.edit().putBoolean(SHARED_KEY_SETTING_SPEAKER, paramBoolean).commit();
	}

	public boolean getSettingMsgSpeaker() {
		return preferences.getBoolean(SHARED_KEY_SETTING_SPEAKER, true);
	}
}
