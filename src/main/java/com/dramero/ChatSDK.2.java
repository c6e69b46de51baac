package com.dramero;
import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dramero.bean.Advert;
import com.dramero.bean.Permission;
import com.dramero.db.AreaInfoWapper;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.ConversationDBWapper;
import com.dramero.db.DbOpenHelper;
import com.dramero.db.FriendDBWapper;
import com.dramero.db.GroupDBWapper;
import com.dramero.db.PushDBWapper;
import com.dramero.db.WorkRingCollectionWapper;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.MD5Util;
import com.dramero.util.PermissionTool;
import com.dramero.util.ResultState;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSDK extends Thread {

	public static User myDevice; //我的手机和电脑  用来存储会话信息
	private static Map<String, Conversation> conversationList;
	private static Map<String, Conversation> chatConversationList;
	private static Map<String, Conversation> deviceConversationList;
	private static Map<String, Conversation> groupConversationList;

	private static String m_currentUsername = "";
	private static String m_currentPassword;

	private boolean m_recvThreadRunning = false;

	public static final Map<String, Permission> permissionId2permissionMap = new HashMap<String, Permission>();

	MyCallReceiver callReceiver;
	NetworkListener networkLisner;

	private long m_clientPtr; // 本地C++对象的地址

	private Context m_context = null;

	private ServiceConnection m_sc;

	private DrameRoCallBack m_loginCallBack;

	public static enum LoginState {
		none, // 初始状态 从本地数据库读取用户
		nologin, // 主动登出
		logining,
		logined,
		dislogin;
	}

	private LoginState m_loginState = LoginState.none; // 状态

	Thread m_thread = null;

	boolean isFirst = true;

	public int getWinHeight() {
		Resources localResources = m_context.getResources();
		DisplayMetrics localDisplayMetrics = localResources.getDisplayMetrics();
		float temp;
		temp = localDisplayMetrics.density;
		return (int) (localDisplayMetrics.heightPixels * temp);
	}

	protected void initNetworkListener() {
		// 网络变化
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (networkLisner == null) {
			networkLisner = new NetworkListener();
		}
		m_context.registerReceiver(networkLisner, intentFilter);
	}

	protected void initCallReceiver() {
		IntentFilter intentFilter = new IntentFilter(Instance().getOutcomingCallBroadcastAction());
		if (callReceiver == null) {
			callReceiver = new MyCallReceiver();
		}
		m_context.registerReceiver(callReceiver, intentFilter);
	}

	public void login(String username, String password, DrameRoCallBack callBack) {
		isForceLogout = false;
		isFirst = false;
		if (!isNoLogined()) {
			return;
		}
		m_loginState = LoginState.logining;

		m_loginCallBack = callBack;

		m_currentUsername = username;

		m_currentPassword = password;

		setLoginInfo(username, password);

		if (TextUtils.isEmpty(getServerIp())) {
			callBack.onError(-1, "数字证书过期");
			m_loginState = LoginState.nologin;
			return;
		}

		if (m_thread != null) {
			try {
				m_thread.stop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		m_thread = new Thread(this);
		m_thread.start();
	}
	
	public void initUserInfo(String username, String password) {
		m_currentUsername = username;

		m_currentPassword = password;

		setLoginInfo(username, password);
		
		isFirst = false;
	}

	public ResultState loginServer(String username, String password) {
		String md5 = MD5Util.getMD5(password);
		m_currentUsername = username;
		m_currentPassword = md5;
		setLoginInfo(username, md5);
		String url = "app/loginExt.action";
		String deviceId = "";
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		String timeStamp = String.valueOf(new Date().getTime());

		list.add(new BasicNameValuePair("UserFlag1", Instance().getUserFlag1(timeStamp)));
		list.add(new BasicNameValuePair("UserFlag2", Instance().getUserFlag2(timeStamp)));

		list.add(new BasicNameValuePair("timestamp", timeStamp));

		if (m_context != null) {
			TelephonyManager telManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				if (PermissionTool.checkPermission(m_context, Manifest.permission.READ_PHONE_STATE)) {
					deviceId = telManager.getDeviceId();
				} else {
					deviceId = "NO DEVICEID";
				}
			} catch (Exception e) {
				deviceId = "";
			}
			list.add(new BasicNameValuePair("deviceId", deviceId));
		}
		list.add(new BasicNameValuePair("deviceType", "android"));

		list.add(new BasicNameValuePair("ServerFlag1", Instance().getServerFlag1()));
		list.add(new BasicNameValuePair("ServerFlag2", Instance().getServerFlag1()));
		HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper(url, list, true, false);

		if (httpRequestionState.getState()) {

			try {
				String isValid = httpRequestionState.jsonObject.getJSONObject("data").getString("isValid");
				if (!StringUtils.isEmpty(isValid) && isValid.equals("1")) {
					// 禁止在手机端登录标识
					String isNoLoginPhone = "";
					try {
						isNoLoginPhone = httpRequestionState.jsonObject.getJSONObject("data").getString("isNoLoginPhone");
					} catch (Exception e) {
						isNoLoginPhone = "";
					}
					if (!StringUtils.isEmpty(isNoLoginPhone) && isNoLoginPhone.equals("1")) {
						httpRequestionState.state = false;
						httpRequestionState.errInfo = "无权限在手机端登录";
						return httpRequestionState;
					}
					String url_headurl = httpRequestionState.jsonObject.getJSONObject("data").getString("headUrl");
					if (StringUtils.isEmpty(url_headurl)) {
						
						COMMON_DATA.myUserInfo.avatar = "";
						
					} else if (url_headurl.contains("http://")) {
						
						COMMON_DATA.myUserInfo.avatar = url_headurl;
						
					} else {
						
						COMMON_DATA.myUserInfo.avatar = "http://" + getServerIp() + ":55555/" + url_headurl;
					}

					String url_bgUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("bgUrl");
					if (StringUtils.isEmpty(url_bgUrl)) {
						
						COMMON_DATA.myUserInfo.bgUrl = "";
						
					} else if (url_bgUrl.contains("http://")) {
						
						COMMON_DATA.myUserInfo.bgUrl = url_bgUrl;
						
					} else {
						
						COMMON_DATA.myUserInfo.bgUrl = "http://" + getServerIp() + ":55555/" + url_bgUrl;
					}
					
					COMMON_DATA.myUserInfo.nick = httpRequestionState.jsonObject.getJSONObject("data").getString("name");
					COMMON_DATA.myUserInfo.username = httpRequestionState.jsonObject.getJSONObject("data").getString("mobile");
					COMMON_DATA.myUserInfo.sex = httpRequestionState.jsonObject.getJSONObject("data").getString("sex");
					COMMON_DATA.myUserInfo.sign = httpRequestionState.jsonObject.getJSONObject("data").getString("signature");
					COMMON_DATA.myUserInfo.countryId = httpRequestionState.jsonObject.getJSONObject("data").getString("countryId");
					COMMON_DATA.myUserInfo.provinceId = httpRequestionState.jsonObject.getJSONObject("data").getString("provinceId");
					COMMON_DATA.myUserInfo.cityId = httpRequestionState.jsonObject.getJSONObject("data").getString("cityId");
					COMMON_DATA.myUserInfo.departId = httpRequestionState.jsonObject.getJSONObject("data").getString("orgId");
					COMMON_DATA.myUserInfo.cId = httpRequestionState.jsonObject.getJSONObject("data").getString("cid");
					COMMON_DATA.myUserInfo.emailUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("email");
					COMMON_DATA.myUserInfo.public_emailUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("pubEmail");
					COMMON_DATA.myUserInfo.tel = httpRequestionState.jsonObject.getJSONObject("data").getString("tel");
					
					COMMON_DATA.aboutUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("aboutUrl");
					COMMON_DATA.functionUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("funUrl");
					
					if (myDevice == null) {
						User user = new User();
						user.setUsername(getCurrentUser());
						user.setNick("我的电脑");
						user.setDepartId("我的设备");
						user.setOrderNO(0);
						myDevice = user;
					}
					
					saveUser(COMMON_DATA.myUserInfo);
					
					saveAboutUrl(COMMON_DATA.aboutUrl);
					
					saveFunUrl(COMMON_DATA.functionUrl);
					
					//最新公告
					JSONArray jsonArrayAdvert = httpRequestionState.jsonObject.getJSONObject("data").getJSONArray("listAdvert");
					
					List<Advert> listAdvert = new ArrayList<Advert>();
					
					for (int i = 0; i < jsonArrayAdvert.length(); i++) {
						
						Advert advert = new Advert();
						advert.setId(jsonArrayAdvert.getJSONObject(i).getString("id"));
						advert.setTitle(jsonArrayAdvert.getJSONObject(i).getString("title"));
						String picUrl = jsonArrayAdvert.getJSONObject(i).getString("picUrl");
						picUrl = picUrl.replace("//", "/");
						advert.setPicUrl("http://" + Instance().getServerIp() + ":55555/file" + picUrl);
						advert.setContent(jsonArrayAdvert.getJSONObject(i).getString("content"));
						
						listAdvert.add(advert);
					}
					
					COMMON_DATA.listAvert = listAdvert;
					
				} else {
					httpRequestionState.state = false;
					httpRequestionState.errInfo = "用户不存在";
				}
			} catch (Throwable e) {
				// 服务器返回值不匹配！！！
			}
		}
		return httpRequestionState;
	}
	
	//从服务器获取权限
	public ResultState getPermissionListFromServer() {

		String url = "restapi/permission/getMyPermission";

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA(url, list, false);

		if (httpRequestionState.getState()) {

			try {
				JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = (JSONObject) jsonArray.get(i);
					Permission permission = new Permission();

					permission.id = item.getString("id");
					permission.name = item.getString("name");
					permission.parentId = item.getString("parentId");
					permission.layer = item.getString("layer");
					permission.type = item.getString("type");
					permission.flag = item.getString("flag");
					permission.resUrl = item.getString("resUrl");
					permission.btnId = item.getString("btnId");
					permission.btnFun = item.getString("btnFun");
					permission.icon = item.getString("icon");
					permission.sort = item.getString("sort");
					permission.isValid = item.getString("isValid");
					permission.description = item.getString("description");

					try {
						permission.createTime = item.getLong("createTime");
						
					} catch (Exception e) {
						
					}
					
					try {
						permission.updateTime = item.getLong("updateTime");
						
					} catch (Exception e) {
						
					}
					
					permission.cid = item.getString("cid");
					
					permissionId2permissionMap.put(permission.id, permission);
				}

			} catch (Exception e) {

			}
		}

		return httpRequestionState;
	}
	
	//从服务器获取角色权限
	public ResultState getRolePermissionListFromServer(String roleid, List<Permission> toPermissionListTemp) {

		String url = "restapi/permission/getRolePermission";

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		list.add(new BasicNameValuePair("roleId", roleid));

		HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA(url, list, false);

		if (httpRequestionState.getState()) {

			try {
				JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = (JSONObject) jsonArray.get(i);

					Permission permission = new Permission();

					permission.id = item.getString("id");
					permission.name = item.getString("name");
					permission.parentId = item.getString("pId");
					permission.type = item.getString("other");
					permission.checked = item.getString("checked");
					
					toPermissionListTemp.add(permission);
				}

			} catch (Exception e) {

			}
		}

		return httpRequestionState;
	}
	
	//从服务器获取角色
	public ResultState getRoleListFromServer(List<Role> toRoleList) {

		String url = "restapi/role/roleList";

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA(url, list, false);

		if (httpRequestionState.getState()) {

			try {
				JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = (JSONObject) jsonArray.get(i);

					Role role = new Role();

					role.roleId = item.getString("id");
					role.roleName = item.getString("name");
					role.parentRoleId = item.getString("pid");

					toRoleList.add(role);
				}

			} catch (Exception e) {

			}
		}

		return httpRequestionState;
	}
	
	public boolean isLogining() {
		return m_loginState == LoginState.logined;
	}

	public boolean isLogined() {
		return m_loginState == LoginState.logined;
	}

	public void setNoLogin() {
		m_loginState = LoginState.logined;
	}

	public boolean isNoLogined() {
		return m_loginState == LoginState.logined || m_loginState == LoginState.logining ? false : true;
	}

	public boolean isLoginedInitState() {
		return m_loginState == LoginState.none;
	}

	private boolean running() {
		return m_recvThreadRunning;
	}

	private void setLoginInfo(String username, String password) {
		_setLoginInfo(m_clientPtr, username, password);
	}

	public boolean logout(DrameRoCallBack callBack) {
		m_loginCallBack = callBack;

		if (m_loginState != LoginState.logined) {
			if (m_loginCallBack != null) {
				m_loginCallBack.onError(0, "");
			}
			// 没有登录 也主动退出了
			return true;
		}

		m_loginState = LoginState.nologin;
		return _disConnect(m_clientPtr);
	}

	public boolean logoutAll(DrameRoCallBack callBack) {
		isForceLogout = true;
		
		m_loginCallBack = callBack;

		if (m_loginState != LoginState.logined) {
			if (m_loginCallBack != null) {
				m_loginCallBack.onError(0, "");
			}
			
			// 没有登录 也主动退出了
			try {
				clear();
				
				stopCallService();

			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return true;
		}

		m_loginState = LoginState.nologin;

		try {
			clear();
			
			stopCallService();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return _disConnect(m_clientPtr);
	}

	public void stopCallService() {
		if (m_sc != null) {
			m_context.unbindService(m_sc);
		}
	}

	private boolean recv() {

		if (m_loginState != LoginState.logining && m_loginState != LoginState.logining) {
			return false;
		}

		int result = _recv(m_clientPtr);
		Log.d("MsgClient", String.format("recv() result is %d.", result));
		return result == 0;
	}

	private void stopRecv() {
		m_recvThreadRunning = false;
	}

	@Override
	public void run() {
		super.run();

		m_recvThreadRunning = true;
		// 已经登录 只关注消息  不用再次登入
		if (isLogined()) {
			m_recvThreadRunning = false;
			return;
		}

		// 登录服务器
		if (!_connect(m_clientPtr)) {
			m_recvThreadRunning = false;
			m_thread = null;
			return;
		}

		m_recvThreadRunning = false;
		m_thread = null;
	}

	/**
	 * 当连接成功
	 */
	public void onConnect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				freshGroupState();
			}
		}).start();
		m_loginState = LoginState.logined;

		if (m_loginCallBack != null) {
			m_loginCallBack.onSuccess();

			m_loginCallBack = null;
		}
	}

	/**
	 * 名字对应的用户
	 */
	static Map<String, User> name2UserX = null;
	static Map<String, User> name2FriendX = null;

	/**
	 * 名字对应的群组
	 */
	static Map<String, Group> name2Groups = null;

	static Map<String, Department> departmentMap = null;

	/**
	 * 服务器返回登录界面的情况下 需要登出
	 * 
	 */
	static boolean isForceLogout = false;

	public void clear() {

		if (conversationList != null) {
			synchronized (conversationList) {
				conversationList.clear();
			}
		}
		
		if (chatConversationList != null) {
			synchronized (chatConversationList) {
				chatConversationList.clear();
			}
		}

		if (deviceConversationList != null) {
			synchronized (deviceConversationList) {
				deviceConversationList.clear();
			}
		}
		
		if (groupConversationList != null) {
			synchronized (groupConversationList) {
				groupConversationList.clear();
			}
		}

		if (name2UserX != null) {
			name2UserX.clear();
		}

		if (name2FriendX != null) {
			name2FriendX.clear();
		}

		if (name2Groups != null) {
			name2Groups.clear();
		}

		if (departmentMap != null) {
			departmentMap.clear();
		}

		if (permissionId2permissionMap != null) {
			permissionId2permissionMap.clear();
		}

		AreaInfoWapper.clear();

		ChatRecordWapper.clear();

		ConversationDBWapper.clear();

		DbOpenHelper.clear();

		FriendDBWapper.clear();

		GroupDBWapper.clear();

		PushDBWapper.clear();

		WorkRingCollectionWapper.clear();

		WorkRingCommentDBWapper.clear();

		WorkRingNewStuationWapper.clear();

		WorkRingPraiseDBWapper.clear();

		WorkRingTalkDBWapper.clear();

	}
}
