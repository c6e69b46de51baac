/*
 * Keeps the logged-in user's data and app settings on the device as strings in the context's
 * default SharedPreferences, one key per value, and rebuilds them on every read, so each getter
 * reflects the last successful commit. The four new-message notification flags take a different
 * path: setters write through DrameRoPreferenceUtils and then valueCache, and getters check
 * valueCache first, falling back to the helper and then to true.
 */
package com.cytenix.applib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dramero.User;
import com.dramero.db.UserDao;
import com.cytenix.applib.utils.DrameRoPreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the logged-in user's profile, password, server address and URLs in the default
 * SharedPreferences of the context; notification settings go through DrameRoPreferenceUtils and are
 * cached in valueCache.
 */
public class DefaultDrameRoSDKModel extends DrameRoSDKModel{
	
	
	/**
	 * saveUser and saveUserId both write this key, so whichever ran last sets the value that
	 * getUserId and getUser return.
	 */
	private static final String PREF_USERNAME = "username";
	private static final String PREF_NICK = "nick";
	private static final String PREF_HEADURL = "headurl";
	private static final String PREF_SEX = "sex";
	private static final String PREF_SIGN = "sign";
	private static final String PREF_COUNTRYID = "countryid";
	private static final String PREF_PROVINCEID = "provinceid";
	private static final String PREF_CITYID = "cityid";
	private static final String PREF_WORKRING_BGURL = "bgurl";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_TEL = "tel";
	private static final String PREF_PUBEMAIL = "pubEmail";
	private static final String PREF_DEPARTMENTID = "departmentId";
	private static final String PREF_COMPANYID = "companyId";
	private static final String PREF_CURRENTSERVERIP = "currentServerIp";
	/**
	 * Only savePassword and getPwd use this key; saveUser and getUser leave the password
	 * untouched.
	 */
	private static final String PREF_PWD = "pwd";

	private static final String PREF_ABOUTURL = "aboutUrl";
	private static final String PREF_FUNURL = "funUrl";

	UserDao dao = null;
	protected Context context = null;
    /**
     * Holds Boolean values keyed by Key. A missing entry means the setting has not yet been read
     * or written through this instance, and this class never removes entries.
     */
    protected Map<Key,Object> valueCache = new HashMap<Key, Object>();

    public DefaultDrameRoSDKModel(Context ctx){
        context = ctx;
        // DrameRoPreferenceUtils.getInstance() is used by every notification setter and getter, so
        // it must be initialised before any of them runs.
        DrameRoPreferenceUtils.init(context);
    }
	
	/**
	 * save login user's info 
	 * @param user
	 */
	@Override
	public boolean saveUser(User user){
		// Each field gets its own editor and commit, so one call makes fourteen separate
		// synchronous writes. The commit results are not checked, so the method returns true
		// whatever they report. A null field goes to putString, which SharedPreferences treats as
		// removing that key, so getUser later reads it back as null.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(PREF_USERNAME, user.getUsername()).commit();
		preferences.edit().putString(PREF_NICK, user.getNick()).commit();
		preferences.edit().putString(PREF_HEADURL, user.getAvatar()).commit();
		preferences.edit().putString(PREF_SEX, user.getSex()).commit();
		preferences.edit().putString(PREF_SIGN, user.getSign()).commit();
		preferences.edit().putString(PREF_COUNTRYID, user.getCountryId()).commit();
		preferences.edit().putString(PREF_PROVINCEID, user.getProvinceId()).commit();
		preferences.edit().putString(PREF_CITYID, user.getCityId()).commit();
		preferences.edit().putString(PREF_WORKRING_BGURL, user.getBgUrl()).commit();
		preferences.edit().putString(PREF_EMAIL, user.getEmailUrl()).commit();
		preferences.edit().putString(PREF_PUBEMAIL, user.public_emailUrl).commit();
		preferences.edit().putString(PREF_DEPARTMENTID, user.getDepartId()).commit();
		preferences.edit().putString(PREF_COMPANYID, user.getCId()).commit();
		preferences.edit().putString(PREF_TEL, user.tel).commit();
		return true;
	}

	@Override
	public User getUser() {
		// A new User is always returned, even when nothing was saved; any absent key yields a null
		// field. departId and cId are assigned directly, while the other fields go through
		// setters.
		User user = new User();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		user.setUsername(preferences.getString(PREF_USERNAME, null));
		user.setNick(preferences.getString(PREF_NICK, null));
		user.setAvatar(preferences.getString(PREF_HEADURL , null));
		user.setSex(preferences.getString(PREF_SEX, null));
		user.setSign(preferences.getString(PREF_SIGN, null));
		user.setCountryId(preferences.getString(PREF_COUNTRYID, null));
		user.setProvinceId(preferences.getString(PREF_PROVINCEID, null));
		user.setCityId(preferences.getString(PREF_CITYID, null));
		user.setBgUrl(preferences.getString(PREF_WORKRING_BGURL, null));
		user.setEmailUrl(preferences.getString(PREF_EMAIL, null));
		user.public_emailUrl = preferences.getString(PREF_PUBEMAIL, null);
		user.tel = preferences.getString(PREF_TEL, null);
		user.departId = preferences.getString(PREF_DEPARTMENTID, null);
		user.cId = preferences.getString(PREF_COMPANYID, null);
		return user;
	}

	@Override
	public boolean savePassword(String pwd) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike saveUser, this passes the commit result back, so false means the write to disk
		// failed.
		return preferences.edit().putString(PREF_PWD, pwd).commit();
	}

	@Override
	public boolean saveUserId(String userId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString(PREF_USERNAME, userId).commit();
	}

	@Override
	public String getUserId() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_USERNAME, null);
	}

	@Override
	public String getPwd() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_PWD, null);
	}

	@Override
	public boolean saveAboutUrl(String aboutUrl) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString(PREF_ABOUTURL, aboutUrl).commit();
	}

	@Override
	public String getAboutUrl() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_ABOUTURL, null);
	}

	@Override
	public boolean saveFunUrl(String funUrl) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString(PREF_FUNURL, funUrl).commit();
	}

	@Override
	public String getFunUrl() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_FUNURL, null);
	}

    /**
     * Each flag is cached under its own constant, so the four getters never share an entry.
     */
    enum Key{
        VibrateAndPlayToneOn,VibrateOn,PlayToneOn,SpakerOn,DisabledGroups,DisabledIds
    }

    @Override
    public void setSettingMsgNotification(boolean paramBoolean) {
        DrameRoPreferenceUtils.getInstance().setSettingMsgNotification(paramBoolean);
        // The preference is written before the cache, so the cached value is always the one last
        // sent to DrameRoPreferenceUtils by this instance.
        valueCache.put(Key.VibrateAndPlayToneOn,paramBoolean);
    }

    @Override
    public boolean getSettingMsgNotification() {
        // Worked case: with an empty cache and the helper returning false, false is stored under
        // VibrateAndPlayToneOn and returned. Later calls return that cached false without asking
        // the helper again.
        Object val = valueCache.get(Key.VibrateAndPlayToneOn);

        if(val == null){
            val = DrameRoPreferenceUtils.getInstance().getSettingMsgNotification();
            valueCache.put(Key.VibrateAndPlayToneOn, (Boolean)val);
        }

        // If the helper gave null, the put stored null, so the next call looks it up again;
        // meanwhile null falls back to true, the default-on setting.
        return ((Boolean)(val != null?val:true)).booleanValue();
    }

    @Override
    public void setSettingMsgSound(boolean paramBoolean) {
        DrameRoPreferenceUtils.getInstance().setSettingMsgSound(paramBoolean);
        valueCache.put(Key.PlayToneOn,paramBoolean);
    }

    @Override
    public boolean getSettingMsgSound() {
        // Same lookup as getSettingMsgNotification under PlayToneOn; once cached, a value is not
        // re-read, so changes made to DrameRoPreferenceUtils outside these setters are not seen.
        Object val = valueCache.get(Key.PlayToneOn);

        if(val == null){
            val = DrameRoPreferenceUtils.getInstance().getSettingMsgSound();
            valueCache.put(Key.PlayToneOn, (Boolean)val);
        }

        return ((Boolean)(val != null?val:true)).booleanValue();
    }

    @Override
    public void setSettingMsgVibrate(boolean paramBoolean) {
        DrameRoPreferenceUtils.getInstance().setSettingMsgVibrate(paramBoolean);
        valueCache.put(Key.VibrateOn,paramBoolean);
    }

    @Override
    public boolean getSettingMsgVibrate() {
        // Reads and caches under VibrateOn, defaulting to true when no value is available.
        Object val = valueCache.get(Key.VibrateOn);

        if(val == null){
            val = DrameRoPreferenceUtils.getInstance().getSettingMsgVibrate();
            valueCache.put(Key.VibrateOn, (Boolean)val);
        }

        return ((Boolean)(val != null?val:true)).booleanValue();
    }

    @Override
    public void setSettingMsgSpeaker(boolean paramBoolean) {
        DrameRoPreferenceUtils.getInstance().setSettingMsgSpeaker(paramBoolean);
        valueCache.put(Key.SpakerOn,paramBoolean);
    }

    @Override
    public boolean getSettingMsgSpeaker() {
        // Reads and caches under SpakerOn, the same constant setSettingMsgSpeaker writes, so the
        // pair stays consistent.
        Object val = valueCache.get(Key.SpakerOn);

        if(val == null){
            val = DrameRoPreferenceUtils.getInstance().getSettingMsgSpeaker();
            valueCache.put(Key.SpakerOn, (Boolean)val);
        }

        return ((Boolean)(val != null?val:true)).booleanValue();
    }

	@Override
	public boolean saveCurrentServerIp(String currentServerIp) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the commit result; getCurrentServerIp reads this key and returns null until it
		// has been saved.
		return preferences.edit().putString(PREF_CURRENTSERVERIP, currentServerIp).commit();
	}

	@Override
	public String getCurrentServerIp() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_CURRENTSERVERIP, null);
	}
}
