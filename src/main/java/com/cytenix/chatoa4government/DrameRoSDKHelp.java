/*
 * Keeps a process-wide singleton that onInit wires up once with a context: it builds the settings
 * model, configures the global image loader with memory and disc caching, and starts the chat
 * core. The account, server address, URL and user getters and setters all forward to that model.
 * They throw a NullPointerException if called before onInit, because the model is still null. The
 * stored context is also reused to open the user database and to obtain the HPRTHelper.
 */
package com.cytenix.chatoa4government;

import android.content.Context;

import com.cytenix.applib.model.DefaultDrameRoSDKModel;
import com.cytenix.applib.model.DrameRoSDKModel;
import com.dramero.ChatSDK;
import com.dramero.UpdateTime;
import com.dramero.User;
import com.dramero.db.UserDao;
import com.evbelor.m300lib.HPRTHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the chat core and the image loader for the application, and keeps the logged-in user's
 * account, server address and settings through a DrameRoSDKModel.
 */
public class DrameRoSDKHelp {

	private static DrameRoSDKHelp instance = null;

	/**
	 * True while a call screen is open; a second call screen refuses to start.
	 */
	public boolean isCalling = false;

	private Context appContext = null;
	private DrameRoSDKModel model = null;

	private DrameRoSDKHelp() {
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls still receive the same
	 * object.
	 */
	public static synchronized DrameRoSDKHelp getInstance() {
		if (instance == null) {
			instance = new DrameRoSDKHelp();
		}
		return instance;
	}

	public synchronized void onInit(Context context) {
		appContext = context;
		// The model's constructor also initialises DrameRoPreferenceUtils.
		model = new DefaultDrameRoSDKModel(context);

		// Images shown through displayImage are kept in memory (ShowMeImage reads thumbnails from
		// there) and on disc.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options)
				.build();
		// Must run before any ImageLoader display call elsewhere in the app, because the loader
		// refuses to display without a configuration.
		ImageLoader.getInstance().init(config);

		ChatSDK.Instance().init(context);
	}

	public HPRTHelper getHPRTHelper() {
		// Uses the context stored by onInit, so before onInit the helper is requested with a null
		// context.
		return HPRTHelper.getHPRTHelper(appContext);
	}

	public DrameRoSDKModel getModel() {
		return model;
	}

	public UpdateTime getUpdateTime(String userId) {
		// Opens a new UserDao on every call, so the update times for userId are read from the
		// database each time rather than cached.
		return new UserDao(appContext).getUpdateTime(userId);
	}

	public String getServerIp() {
		return model.getCurrentServerIp();
	}

	public void setServerIp(String ip) {
		model.saveCurrentServerIp(ip);
	}

	public String getUserId() {
		return model.getUserId();
	}

	public void setUserId(String userId) {
		model.saveUserId(userId);
	}

	public String getPassword() {
		return model.getPwd();
	}

	public void setPassword(String password) {
		model.savePassword(password);
	}

	public String getAboutUrl() {
		return model.getAboutUrl();
	}

	public void setAboutUrl(String aboutUrl) {
		model.saveAboutUrl(aboutUrl);
	}

	public String getFunUrl() {
		return model.getFunUrl();
	}

	public void setFunUrl(String funUrl) {
		model.saveFunUrl(funUrl);
	}

	public User getUser() {
		return model.getUser();
	}

	public void setUser(User user) {
		model.saveUser(user);
	}
}
