/*
 * Application entry point that, only in the process whose name matches the package, stores itself
 * and its context in static fields, initialises the SDK helper and crash handler, then sets up
 * push by the device's system type. Its instance methods read and write user name, password,
 * server address, URLs, current user and update times by forwarding each call to the shared
 * sdkHelper. The mail fields and push handles are public statics, so in any other process, or
 * before onCreate, they keep their initial null or empty values.
 */
package com.cytenix.chatoa4government;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.huawei.android.hms.agent.HMSAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.dramero.CrashHandler;
import com.dramero.UpdateTime;
import com.dramero.User;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Store;

public class DrameRoApplication extends MultiDexApplication{

	public static Context applicationContext;  
	private static DrameRoApplication instance;  
	// login user name  
	public final String PREF_USERNAME = "username";  
	
	/** 
	 * nickname for current user
	 */  
	public static String currentUserNick = "";  
	public static PushAgent mPushAgent;
    //i/o 邮箱变量
	public static Addresser addresser;
	public static Store store;
	public static Folder folder;
	public static ArrayList<Mail> inbox = new ArrayList<Mail>();


	public static DrameRoSDKHelp sdkHelper = DrameRoSDKHelp.getInstance();
	private static DemoHandler sHandler = null;

	public static String XIAOMI_ID = "YOUR_XIAOMI_APP_ID";
	public static String XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY";
	public static String MEIZU_APPID = "YOUR_MEIZU_APP_ID";
	public static String MEIZU_APPKEY = "YOUR_MEIZU_APP_KEY";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs right after the base context is attached so classes in secondary dex files can load
		// before onCreate.
		MultiDex.install(this);
	}
	/**
	 * Finds the running process whose pid equals this one and returns its name. Returns null when
	 * the system gives no process list or no matching entry has a name.
	 */
	private String getProcessName(Context context){
		ActivityManager am =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if(processInfos==null)
		{
			return null;
		}
		for(ActivityManager.RunningAppProcessInfo processInfo : processInfos)
		{
			if(processInfo.pid == android.os.Process.myPid())
			{
				if(processInfo.processName!=null)
				{
					return processInfo.processName;
				}
			}
		}
		return null;
	}
	@Override  
	public void onCreate() {  
		super.onCreate();
		String processName = getProcessName(this);
		// A null name or any other process of the app skips all setup below, leaving
		// applicationContext, instance and the push fields unset there.
		if(processName != null && processName.equals("com.cytenix.chatoa4government")){
			applicationContext = this;
			instance = this;
			// 初始化操作  
			sdkHelper.onInit(applicationContext);
			CrashHandler crashHandler = CrashHandler.getInstance();
			// 注册崩溃异常捕捉
			crashHandler.init(applicationContext);
			// If getSystem throws, sys stays empty, matches no branch, and no push setup runs.
			String sys = "";
			try {
				sys = SystemUtils.getSystem();
			} catch (Exception e) {
			}
			if (sys.equals("sys_other")) {
				UMConfigure.setLogEnabled(true);
				UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", 1, "YOUR_UMENG_MESSAGE_SECRET");
				mPushAgent = PushAgent.getInstance(this);
			} else if (sys.equals("sys_emui")) {
				//初始化Push
				HMSAgent.init(this);
			} else if (sys.equals("sys_miui")) {
				// The handler is created once; this branch does no registration itself, since
				// MiPushClient.registerPush is called only in reInitPush.
				if (sHandler == null) {
					sHandler = new DemoHandler(applicationContext);
				}
			} else  if (sys.equals("sys_flyme")) {
				UMConfigure.setLogEnabled(true);
				UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", 1, "YOUR_UMENG_MESSAGE_SECRET");
				mPushAgent = PushAgent.getInstance(this);

			}

		}
    }

	/**
	 * Registers with the application context rather than the one passed in, so callers may pass
	 * any Context.
	 */
	public static void reInitPush(Context context) {
		String appID = XIAOMI_ID;
		String appKey = XIAOMI_KEY;
		MiPushClient.registerPush(context.getApplicationContext(), appID, appKey);
	}



	/**
	 * Returns true only when an entry in the running process list has this pid and the package
	 * name.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null unless onCreate took the sys_miui branch in the main process.
	 */
	public static DemoHandler getHandler() {
		return sHandler;
	}
	public static class DemoHandler extends Handler {

		private Context context;

		public DemoHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a String; any other type throws ClassCastException.
			String s = (String) msg.obj;
			Log.v("MiPush", s);
		}
	}

	/**
	 * Null before onCreate and in every process other than the main one, because only the
	 * main-process branch assigns it.
	 */
	public static DrameRoApplication getInstance(){  
		return instance;  
	}  


	/**
	 * This and the accessors below forward to sdkHelper, which is created when the class loads but
	 * initialised by onInit only in onCreate of the main process.
	 */
	public UpdateTime getUpdateTime(String item_id){
		return DrameRoApplication.sdkHelper.getUpdateTime(item_id);
	}

	public String getServerIp() {
		return DrameRoApplication.sdkHelper.getServerIp();
	}

	public String getUserName() {
		return DrameRoApplication.sdkHelper.getUserId();
	}

	public String getPassword() {
		return DrameRoApplication.sdkHelper.getPassword();
	}

	public void setServerIp(String ip) {
		DrameRoApplication.sdkHelper.setServerIp(ip);
	}

	public void setUserName(String userName) {
		DrameRoApplication.sdkHelper.setUserId(userName);
	}

	/**
	 * 设置about地址
	 * @param aboutUrl
	 */
	public void setAboutUrl(String aboutUrl)
	{
		DrameRoApplication.sdkHelper.setAboutUrl(aboutUrl);
	}
	/**
	 * 获取about地址
	 * @return
	 */
	public String getAboutUrl()
	{
		return DrameRoApplication.sdkHelper.getAboutUrl();
	}

	/**
	 * 设置fun地址
	 * @param funUrl
	 */
	public void setFunUrl(String funUrl)
	{
		DrameRoApplication.sdkHelper.setFunUrl(funUrl);
	}
	/**
	 * 获取fun地址
	 * @return
	 */
	public String getFunUrl()
	{
		return DrameRoApplication.sdkHelper.getFunUrl();
	}
	public void setCurrentUser(User user) {
		DrameRoApplication.sdkHelper.setUser(user);
	}
	public User getCurrentUser(){
		return DrameRoApplication.sdkHelper.getUser();
	}

	public void setPassword(String password) {
		DrameRoApplication.sdkHelper.setPassword(password);
	}
}
