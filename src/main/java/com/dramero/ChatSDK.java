/*
 * Wraps a native chat client, loaded through JNI, in one lazily created object that logs in, sends
 * and acknowledges messages, and receives inbound events through static callbacks that the native
 * layer calls. Inbound JSON payloads become Message objects, go into shared conversation maps and
 * the ChatRecordWapper store, and are announced to listener lists. Contacts, blacklist,
 * departments, roles and groups arrive over HTTP as incremental feeds whose text timestamps
 * advance watermarks in a shared UpdateTime saved by UserDao. init(context) must run before login,
 * because it creates the native handle that every native call passes. The state becomes logined
 * only when callbackConnect fires.
 */
package com.dramero;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.DisplayMetrics;
import android.util.Log;
import com.dramero.bean.Permission;
import com.dramero.listener.MoveableListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.dramero.bean.Advert;
import com.dramero.db.AreaInfoWapper;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.ConversationDBWapper;
import com.dramero.db.DbOpenHelper;
import com.dramero.db.FriendDBWapper;
import com.dramero.db.GroupDBWapper;
import com.dramero.db.InviteMessgeDao;
import com.dramero.db.PushDBWapper;
import com.dramero.db.UserDao;
import com.dramero.db.WorkRingCollectionWapper;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.CastUtil;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.MD5Util;
import com.dramero.util.PermissionTool;
import com.dramero.util.ResultState;
import java.io.File;
import java.util.Date;
import java.util.Iterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Thread so that login can hand this object to a new Thread, whose run() performs the
 * blocking native connect. The constructor is private, so Instance() is the only way to obtain the
 * object. Most cached data sits in static fields, which the static native callbacks read and write
 * directly without going through an instance.
 */
public class ChatSDK extends Thread {

	/**
	 * The incoming-call broadcasts built in the message callbacks use this action through
	 * getIncomingCallBroadcastAction, which returns the same literal. Receivers filter on it and
	 * tell the events apart by the "type" extra, with the peer in "userId".
	 */
	public static final String INCOMING_CALL_ACTION = "com.incoming.call";
	/**
	 * MyCallReceiver is registered for this action, again through a getter that returns the same
	 * literal. It only reads the call state and error carried in the broadcast's int extras.
	 */
	public static final String OUTCOMING_CALL_ACTION = "com.outcoming.call";

	/**
	 * Preference keys that match what saveUser, saveAboutUrl and saveFunUrl write. Those methods
	 * spell the keys as literals rather than using these constants, so a key renamed here must
	 * also be renamed there, or code reading through these constants will look under keys nothing
	 * writes.
	 */
	private static final String PREF_ABOUTURL = "aboutUrl";
	private static final String PREF_PUBEMAIL = "pubEmail";
	private static final String PREF_FUNURL = "funUrl";
	private static final String PREF_WORKRING_BGURL = "bgurl";
	private static final String PREF_COMPANYID = "companyId";
	private static final String PREF_DEPARTMENTID = "departmentId";
	private static final String PREF_COUNTRYID = "countryid";
	private static final String PREF_PROVINCEID = "provinceid";
	private static final String PREF_CITYID = "cityid";
	private static final String PREF_SEX = "sex";
	private static final String PREF_TEL = "tel";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_SIGN = "sign";
	private static final String PREF_HEADURL = "headurl";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";
	private static final String PREF_NICK = "nick";
	/**
	 * Holds "chat". asyncMyDeviceMessage sends the same value as RESOURCE, and
	 * callbackReceiveMessageFromOtherResource ignores any relayed message whose sourceType equals
	 * it.
	 */
	private static String SERVER_RESOURCE = "chat";

	/**
	 * Starts as an empty string rather than null. Comparisons such as
	 * from.equals(getCurrentUser()) and the directory paths built from it therefore work before
	 * any login. It is set by login, initUserInfo, loginServer and setCurrentUser.
	 */
	private static String m_currentUsername = "";
	/**
	 * After loginServer this holds the MD5 hash of the password. login and initUserInfo store the
	 * value exactly as the caller passed it, so its form depends on which entry point ran last.
	 */
	private static String m_currentPassword;
	/**
	 * Action of the reconnect broadcast that sendReconnBroadcase sends, and that NetworkListener
	 * sends when connectivity returns. Both senders set this app's package on the intent, so only
	 * receivers inside the app get it.
	 */
	private static String RECONNECT_ACTION = "com.cytenix.tcxlife.reconnect";

	// Maps permission display names to their permission ids.
	public static final Map<String, String> permission2permissionIdMap = new HashMap<String, String>() {

		{
			// Double-brace initialization: the anonymous HashMap subclass fills itself in its
			// instance initializer when the class loads. Keys are exact display labels, so a
			// lookup must match the text character for character, including the half-width
			// parentheses in some labels.
			put("增加组织", "6011");
			put("职务管理", "51");
			put("增加职务", "53");

			put("用户管理", "60");
			put("增加用户(默认密码123456)", "61");
			put("授权职务权限", "55");
			put("内勤打卡", "101");
			put("险情上报", "130");
			put("故障上报", "131");
			put("职称评定", "232");
			put("工作流程", "200");
			put("我的流程", "201");
			put("待办流程", "205");
			put("已办流程", "204");
			put("我发起的", "202");
			put("抄送我的", "203");
			put("日程管理", "1100");
			put("公告列表", "87");
			put("外网邮件", "1520");
			put("发送邮件", "1521");
			put("收件箱", "1522");
			put("草稿箱", "1523");
			put("已发送邮件", "1524");
			put("已删除邮件", "1525");
			put("垃圾邮箱", "1526");
			put("网盘", "2001300");
			put("知识管理", "2001350");
			put("个人网盘", "2001310");
			put("共享文件", "2001320");
			put("我的共享", "2001321");
			put("共享我的", "2001322");
			put("工作报告", "1200");
			put("日报", "1210");
			put("周报", "1220");
			put("月报", "1230");
			put("年报", "1240");
			put("我收到的工作报告", "1250");
			put("我发送的工作报告", "1260");
			put("任务管理", "1420");
			put("我的考勤", "110");
			put("考勤盘点", "121");
			put("考勤统计", "122");
			put("工资条", "901");
			put("我的工资条", "902");
			put("订单管理", "22100");
			put("采购计划", "3103100");
			put("采购申请(默认版)", "2003100");
			put("采购申请(旗舰版)", "112003100");
			put("采购申请(简洁版)", "12003100");
			put("采购入库单", "2103100");
			put("采购订单列表", "3100");
			put("采购退货列表", "4000");
			put("销售申请(默认版)", "2002640");
			put("销售申请(旗舰版)", "112002640");
			put("销售申请(简洁版)", "12002640");
			put("销售出库单", "2102640");
			put("销售订单列表", "2640");
			put("销售退货列表", "4100");
			put("销售退换列表", "4200");
			put("产品调拨单列表", "3510");
			put("产品批号调整单列表", "3610");
			put("产品期初入库列表", "3210");
			put("产品报损单列表", "3310");
			put("产品报溢单列表", "3410");
			put("库存盘点单", "3010");
			put("我的盘点", "3030");
			put("销售线索", "460");
			put("客户列表", "430");
			put("所有客户", "440");
			put("今日跟进客户", "21180");
			put("客户遗失预警", "21170");
			put("资产申请", "720");
			put("我的资产", "710");
			put("资产列表", "700");
			put("会议预定", "760");
			put("我参加的会议", "770");
			put("我发起的会议", "780");
			put("项目管理", "1000");

			// Two labels can share one id, as these last two do. The map therefore cannot be
			// inverted to recover a single label from an id.
			put("所有项目", "1000");
			put("滞销产品分析", "23000");
			put("客户创利Top10分析", "686");
			put("销售查询(按客户)", "21001");
			put("商品利润top10", "6810");
			put("销售查询(按商品)", "21002");
			put("供应商TOP10", "3200");
			put("采购查询(按供应商)", "3301");
			put("供应商获利TOP10", "32010");
			put("好销售Top10分析", "685");
			put("好销售利润Top10", "6811");
			put("产品过期预警", "21110");
			put("产品到期预警", "21120");
			put("产品库存预警", "21130");
			put("产品注册证效期预警", "21140");
			put("供应商资质效期预警", "21150");
			put("客户资质效期预警", "21160");
			// Some labels are put again further down with the same id they already have, as here.
			// The later put overwrites an entry with an identical value and leaves the map
			// unchanged, so the order of these lines does not matter.
			put("客户遗失预警", "21170");
			put("今天跟进客户", "21180");

			put("加班申请", "211");
			put("报销申请", "212");
			put("请假申请", "213");
			put("补卡申请", "214");
			put("出差申请", "215");
			put("通用流程申请", "216");
			put("会议申请", "217");
			put("人事流程", "341");
			put("招聘需求申请", "219");
			put("入职流程", "220");
			put("转正申请", "221");
			put("离职申请", "222");
			put("调岗申请", "978");

			put("行政流程", "342");
			put("用印申请", "223");
			put("开具证明申请", "224");
			put("资产使用", "225");
			put("资产归还", "226");

			put("财务流程", "344");
			put("付款申请", "228");
			put("费用支出申请", "229");
			put("采购流程", "343");
			put("采购申请", "227");

			put("销售流程", "345");
			put("销售申请", "246");

			put("公文流程", "350");
			put("发文流程", "230");
			put("收文流程", "231");
			put("文件审核申请", "238");
			put("文件办理申请", "239");

			put("任务管理", "1420");
			put("日程管理", "1100");

			put("生产管理", "1000100");
			put("生产计划列表", "1000200");

			put("所有客户", "440");
			put("客户列表", "430");
			put("厂商", "50050");
			put("供应商", "50000");
			put("产品列表", "540");
			put("仓库列表", "561");
			put("订单监管", "22102");
			// 所有产品期初入库单
			put("所有产品期初入库列表", "22150");

			// 所有产品报损单列表
			put("所有产品报损单列表", "22151");
			// 所有产品报溢单列表
			put("所有产品报溢单列表", "22152");
			// 所有产品调拨单列表
			put("所有产品调拨单列表", "22153");
			// 所有产品批号调整单列表
			put("所有产品批号调整单列表", "22154");
			// 所有采购订单列表
			put("所有采购订单列表", "22155");
			// 所有采购计划
			put("所有采购计划", "22165");
			// 所有采购订单申请
			put("所有采购订单申请", "22156");
			// 所有采购入库单
			put("所有采购入库单", "22157");
			// 所有采购退货列表
			put("所有采购退货列表", "22158");
			// 所有销售订单列表
			put("所有销售订单列表", "22159");
			// 所有销售订单申请
			put("所有销售订单申请", "22160");
			// 所有销售出库单
			put("所有销售出库单", "22161");
			// 所有销售退货列表
			put("所有销售退货列表", "22162");
			// 所有销售退换列表
			put("所有销售退换列表", "22163");
			// 所有生产计划
			put("所有生产计划", "22164");

		}

	};
	/**
	 * Filled by getPermissionListFromServer and keyed by permission id. Only clear() empties it. A
	 * refetch overwrites entries with matching ids but keeps ids the server no longer returns, so
	 * stale permissions stay until clear() runs.
	 */
	public static final Map<String, Permission> permissionId2permissionMap = new HashMap<>();

	/**
	 * Both getters return the live static maps, not copies. A caller that edits the result changes
	 * what every other reader of these maps sees.
	 */
	public static Map<String, String> getPermission2permissionIdMap() {
		return permission2permissionIdMap;
	}

	public static Map<String, Permission> getPermissionId2permissionMap() {
		return permissionId2permissionMap;
	}

	/**
	 * Set once by Instance() and reused afterwards. Native callbacks reach the object only through
	 * Instance(), so they act on whatever this field holds.
	 */
	static ChatSDK g_instance = null;

	/**
	 * Handle of the native client that _newInstance returns in init. It stays 0 until init has
	 * run, and every native wrapper passes it as its first argument.
	 */
	private long m_clientPtr;
	private long m_registerClientPtr;

	private Context m_context;
	/**
	 * True only while run() is executing, from its first statement until it returns on either
	 * path.
	 */
	private boolean m_recvThreadRunning = false;
	private ServiceConnection m_sc = null;
	/**
	 * Moves from none to nologin in init, to logining in login and to logined in onConnect. It
	 * drops back to nologin on logout or onDisconnect, and to dislogin when NetworkListener sees
	 * no network. Sending and group operations test for logined before they call native code.
	 */
	private LoginState m_loginState = LoginState.none;
	/**
	 * Set by login, logout and logoutAll. onConnect calls onSuccess and clears it. While it is
	 * set, onDisconnect reports errors through it and does not notify the connection listeners.
	 */
	private DrameRoCallBack m_loginCallBack;
	private long m_connectionTimeoutSeconds = 30;
	/**
	 * Worker that runs this object's run(). login starts a new one each time, and run() sets the
	 * field back to null when it finishes.
	 */
	Thread m_thread = null;
	/**
	 * Starts true and is cleared by login or initUserInfo. While it is true, NetworkListener sends
	 * no reconnect broadcast, so a network event before the first login attempt does not start a
	 * reconnect.
	 */
	boolean isFirst = true;
	private long waitTodoCount;
	MyCallReceiver callReceiver;
	NetworkListener networkLisner;
	MoveableListener moveableListener;
	/**
	 * Outgoing messages awaiting a STATE receipt, keyed by msgId. Entries leave the map when a
	 * read or reject receipt arrives, or on any receipt for a group message. clear() does not
	 * empty this map.
	 */
	private static HashMap<String, Message> m_mapMessage = new HashMap<String, Message>();
	/**
	 * Every message passed to sendMessage while logged in is appended here. Nothing in this class
	 * removes entries, and getMessageList returns the live list.
	 */
	private static List<Message> m_listMessage = new ArrayList<Message>();
	/**
	 * Send callbacks keyed by msgId. Each receipt handler calls onSuccess and then removes the
	 * entry, so a callback runs at most once however many receipts arrive.
	 */
	private static HashMap<String, DrameRoCallBack> m_mapCallback = new HashMap<String, DrameRoCallBack>();
	/**
	 * The four conversation maps are static but created by the private constructor, so they stay
	 * null until Instance() first runs. conversationList holds every conversation. Each
	 * conversation is also held in the per-type map for its chat type, under the same key.
	 */
	private static Map<String, Conversation> conversationList;
	private static Map<String, Conversation> chatConversationList;
	private static Map<String, Conversation> deviceConversationList;
	private static Map<String, Conversation> groupConversationList;
	/**
	 * Unlike the other conversation maps, this one is an instance field, and clear() does not
	 * empty it.
	 */
	private Map<String, Conversation> roomConversationList = new HashMap<String, Conversation>();
	/**
	 * Role cache that roleList rebuilds in full on each successful call. clear() does not touch
	 * it.
	 */
	static Map<String, Role> roleMap = new HashMap<String, Role>();
	/**
	 * Static caches of departments, users from the contact feed, friends, blacklisted users and
	 * groups. The feeds add and remove entries by key. clear() empties all of them except
	 * name2Blacks, and the getters hand out the live maps.
	 */
	static Map<String, Department> departmentMap = new HashMap<String, Department>();
	static Map<String, User> name2UserX = new HashMap<String, User>();
	static Map<String, User> name2FriendX = new HashMap<String, User>();
	static Map<String, User> name2Blacks = new HashMap<String, User>();
	static Map<String, Group> name2Groups = new HashMap<String, Group>();
	/**
	 * Shared watermark holder. Async replaces it with the copy UserDao stored for the current
	 * user. The feed methods advance its fields in place and persist it.
	 */
	static UpdateTime updateTime = new UpdateTime();

	/**
	 * Static, although set through instance methods. The last listener set replaces the previous
	 * one for every caller, including the static callbacks.
	 */
	private static ContactListener contactListener = null;
	private static NewSituationListener newSituationListener = null;

	private ContactListener m_contactListener;
	private BlackListListener m_blackListListener;

	/**
	 * Reused by SettingOption, which overwrites its four keys on each call and returns this same
	 * map object.
	 */
	private Map<String, String> settingOption = new HashMap<String, String>();

	/**
	 * Built lazily by getSpecialContactMap and getSpecialContactList, each the first time it finds
	 * its collection empty.
	 */
	private Map<String, User> otherMap = new HashMap<String, User>();
	private List<User> specialContactList = new ArrayList<User>();
	/**
	 * Entry for the user's own other login. loginServer creates it the first time it succeeds, and
	 * presence callbacks addressed to the "pc" resource update its status.
	 */
	public static User myDevice;
	/**
	 * Set by logoutAll and cleared by login. While it is true, neither sendReconnBroadcase nor
	 * NetworkListener sends the reconnect broadcast.
	 */
	static boolean isForceLogout = false;
	/**
	 * Listener lists are plain ArrayLists. Adding and removing take no lock, and the dispatch
	 * loops index into the lists by position.
	 */
	static List<GroupChangeListener> m_listGroupChangeListener = new ArrayList<GroupChangeListener>();
	private static List<NotifyListen> mNotifyListens = new ArrayList<NotifyListen>();
	private static List<CallStateChangeListener> mCallStateChangeListener = new ArrayList<CallStateChangeListener>();
	List<ConnectionListener> m_listConnectionListener = new ArrayList<ConnectionListener>();

	/**
	 * Only identity is compared. isNoLogined treats none, nologin and dislogin alike, while
	 * isLoginedInitState singles out none.
	 */
	public static enum LoginState {
		none, nologin, logining, logined, dislogin,
	};

	static {
		// Runs when the class loads. A load failure is only printed, so the class still
		// initializes, but the first native method call after such a failure throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("jni_chat_lib");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigns fresh maps to the static conversation fields. Instance() constructs only once, so
	 * these maps live for the rest of the process and are emptied, never replaced, by clear().
	 */
	private ChatSDK() {
		conversationList = new HashMap<String, Conversation>();
		chatConversationList = new HashMap<String, Conversation>();
		deviceConversationList = new HashMap<String, Conversation>();
		groupConversationList = new HashMap<String, Conversation>();
	}

	/**
	 * Synchronized, unlike the other writes of m_loginState in this class, which assign the field
	 * directly.
	 */
	public synchronized void setConnectState(LoginState state) {
		this.m_loginState = state;
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same object on every
	 * later call.
	 */
	public static ChatSDK Instance() {
		if (g_instance == null) {
			g_instance = new ChatSDK();
		}
		return g_instance;
	}

	public static String getHttpUrl() {
		return "http://" + Instance().getServerIp() + ":55555";
	}

	public static String getHttpBaseUrl() {
		return "http://" + Instance().getServerIp() + ":55555/dramero_restapi/";
	}

	public static String getHttpOABaseUrl() {
		return "http://" + Instance().getServerIp() + ":55555/dramero_admin/";
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * The context is stored on every call, but the native client is created only while the state
	 * is still none. Repeated calls after the first only replace the stored context.
	 */
	public void init(Context context) {
		m_context = context;

		if (m_loginState != LoginState.none)
			return;

		// Creates the native client. The handle is logged for diagnosis and later passed to every
		// native wrapper.
		m_clientPtr = _newInstance();
		Log.d("MsgClient", String.format("m_clientPtr : %d", m_clientPtr));

		// Leaving none here also makes NetworkListener start reacting to network changes, since it
		// ignores every event while the state is none.
		m_loginState = LoginState.nologin;

		// Receiver registration runs on a separate thread, and any error there is caught and
		// ignored. init returns without waiting and never fails because of it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initNetworkListener();

					initCallReceiver();

				} catch (Throwable e) {

				}
			}
		}).start();
	}

	/**
	 * Calls onConnected on each registered connection listener in list order. The size is read
	 * once before the loop.
	 */
	public void refreshConnection() {
		int size = m_listConnectionListener.size();
		int i;
		for (i = 0; i < size; ++i) {
			m_listConnectionListener.get(i).onConnected();
		}
	}

	/**
	 * Reports a network disconnect to every connection listener, passing the ordinal of
	 * NET_DISCONNECT as the code, as NetworkListener does.
	 */
	public void refreshDisConnection() {
		int size = m_listConnectionListener.size();
		int i;
		for (i = 0; i < size; ++i) {
			m_listConnectionListener.get(i).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
		}
	}

	// Reads the bundled license data (at most 1024 bytes) and hands it to the native client.
	boolean initLicenseInfo() {
		// Returns false if the resource is missing, cannot be read or yields no bytes. It returns
		// true once the native client has received the text.
		try {
			InputStream is = m_context.getResources().openRawResource(R.raw.txlife);
			byte[] arrayInfo = new byte[1024];
			// A single read call. The bytes it returns are decoded with the platform default
			// charset before they are handed over.
			int len = is.read(arrayInfo);
			if (len <= 0) {
				return false;
			}
			String strInfo = new String(arrayInfo, 0, len);
			_setLicenseInfo(m_clientPtr, strInfo);
		} catch (Throwable e) {
			return false;
		}

		return true;
	}

	/**
	 * Multiplies the physical pixel width by the density factor. For example, 1080 pixels at
	 * density 3.0 returns 3240.
	 */
	public int getWinWidth() {
		DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels * dm.density);
	}


	/**
	 * The same calculation as getWinWidth, applied to the height: 1920 pixels at density 3.0
	 * returns 5760.
	 */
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
		// Listens for the platform connectivity broadcast. NetworkListener decides what each event
		// means for the session.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver object is created once and kept in the field, so unregistering later needs
		// this same instance.
		if (networkLisner == null) {
			networkLisner = new NetworkListener();
		}
		m_context.registerReceiver(networkLisner, intentFilter);
	}

	protected void initCallReceiver() {
		// Filters on the outgoing-call action, which MyCallReceiver handles.
		IntentFilter intentFilter = new IntentFilter(Instance().getOutcomingCallBroadcastAction());
		if (callReceiver == null) {
			callReceiver = new MyCallReceiver();
		}
		m_context.registerReceiver(callReceiver, intentFilter);
	}

	/**
	 * Starts an asynchronous login. The result arrives later through callBack: onSuccess from
	 * onConnect, or onError from onDisconnect or from the empty-IP check below.
	 */
	public void login(String username, String password, DrameRoCallBack callBack) {
		// Both flags change before the state guard. Even a call that is ignored because a login is
		// in progress still clears an earlier forced logout and the first-run flag.
		isForceLogout = false;
		isFirst = false;
		// Returns without calling callBack when the state is logining or logined, so the caller
		// gets no answer for an ignored request.
		if (!isNoLogined()) {
			return;
		}
		m_loginState = LoginState.logining;

		m_loginCallBack = callBack;

		m_currentUsername = username;

		m_currentPassword = password;

		// Passes the credentials to the native client before any connect, because run() connects
		// with whatever the native side holds.
		setLoginInfo(username, password);

		// Without a server IP no connect can be attempted. The state goes back to nologin so that
		// a later login is allowed.
		if (TextUtils.isEmpty(getServerIp())) {
			callBack.onError(-1, "数字证书过期");
			m_loginState = LoginState.nologin;
			return;
		}

		// A previous worker thread, if one is still referenced, is stopped before a new one
		// starts.
		if (m_thread != null) {
			try {
				m_thread.stop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// The new Thread runs this object's run(), since ChatSDK itself is the Runnable passed in.
		m_thread = new Thread(this);
		m_thread.start();
	}
	
	/**
	 * Sets the credentials locally and in the native client without connecting or changing the
	 * login state.
	 */
	public void initUserInfo(String username, String password) {
		m_currentUsername = username;

		m_currentPassword = password;

		setLoginInfo(username, password);
		
		isFirst = false;
	}

	/**
	 * HTTP login that fills COMMON_DATA.myUserInfo, saves the profile to preferences and loads the
	 * advert list. It returns the request state, set to false with an error text when the account
	 * is invalid or barred from phone login.
	 */
	public ResultState loginServer(String username, String password) {
		// The password is hashed before it is stored or passed to the native client, so native
		// logins that follow use the hash.
		String md5 = MD5Util.getMD5(password);
		m_currentUsername = username;
		m_currentPassword = md5;
		setLoginInfo(username, md5);
		String url = "app/loginExt.action";
		String deviceId = "";
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		// Milliseconds since the epoch as a decimal string. The native client derives both user
		// flags from it, and it is also sent as timestamp.
		String timeStamp = String.valueOf(new Date().getTime());

		list.add(new BasicNameValuePair("UserFlag1", Instance().getUserFlag1(timeStamp)));
		list.add(new BasicNameValuePair("UserFlag2", Instance().getUserFlag2(timeStamp)));

		list.add(new BasicNameValuePair("timestamp", timeStamp));

		if (m_context != null) {
			TelephonyManager telManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// The device id is read only when READ_PHONE_STATE is granted. Without it the
				// literal "NO DEVICEID" is sent, and an exception leaves an empty id.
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
		// deviceType is always android. onDisconnect later compares the server's stored deviceType
		// and deviceId with values computed the same way.
		list.add(new BasicNameValuePair("deviceType", "android"));

		// The server flags come from the native client with no input.
		list.add(new BasicNameValuePair("ServerFlag1", Instance().getServerFlag1()));
		list.add(new BasicNameValuePair("ServerFlag2", Instance().getServerFlag2()));
		HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper(url, list, true, false);

		if (httpRequestionState.getState()) {

			try {
				// Only an isValid of "1" counts as a valid account. Any other value, empty
				// included, marks the returned state failed with the text "用户不存在".
				String isValid = httpRequestionState.jsonObject.getJSONObject("data").getString("isValid");
				if (!StringUtils.isEmpty(isValid) && isValid.equals("1")) {
					// 禁止在手机端登录标识
					String isNoLoginPhone = "";
					// isNoLoginPhone is optional. A missing key leaves it empty, which allows the
					// login.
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

					// The background URL follows the same three cases as the avatar.
					String url_bgUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("bgUrl");
					if (StringUtils.isEmpty(url_bgUrl)) {
						
						COMMON_DATA.myUserInfo.bgUrl = "";
						
					} else if (url_bgUrl.contains("http://")) {
						
						COMMON_DATA.myUserInfo.bgUrl = url_bgUrl;
						
					} else {
						
						COMMON_DATA.myUserInfo.bgUrl = "http://" + getServerIp() + ":55555/" + url_bgUrl;
					}
					
					// These fields are read with getString, which throws on a missing key. The
					// throw lands in the outer catch, which leaves the successful request state
					// unchanged and keeps the fields assigned before it.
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
					
					// aboutUrl and funUrl are also required. They are kept in COMMON_DATA and
					// saved to preferences below.
					COMMON_DATA.aboutUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("aboutUrl");
					COMMON_DATA.functionUrl = httpRequestionState.jsonObject.getJSONObject("data").getString("funUrl");
					
					// Created only once per process. Later logins keep the first object even if
					// the current user changes.
					if (myDevice == null) {
						User user = new User();
						user.setUsername(getCurrentUser());
						user.setNick("我的电脑");
						user.setDepartId("我的设备");
						user.setOrderNO(0);
						myDevice = user;
					}
					
					// Profile fields reach the default preferences only after every required key
					// was read, so a failed parse writes nothing.
					saveUser(COMMON_DATA.myUserInfo);
					
					saveAboutUrl(COMMON_DATA.aboutUrl);
					
					saveFunUrl(COMMON_DATA.functionUrl);
					
					//最新公告
					JSONArray jsonArrayAdvert = httpRequestionState.jsonObject.getJSONObject("data").getJSONArray("listAdvert");
					
					// Each advert needs id, title, picUrl and content. A missing key throws, and
					// COMMON_DATA.listAvert keeps its previous value, because the new list is
					// assigned only after the loop.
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
					// The HTTP request itself succeeded, but the account is not valid, so the
					// state is turned into a failure with a message.
					httpRequestionState.state = false;
					httpRequestionState.errInfo = "用户不存在";
				}
			} catch (Throwable e) {
				// 服务器返回值不匹配！！！
			}
		}
		// Returns the request state. A parsing failure inside the try does not change it.
		return httpRequestionState;
	}
	
	//从服务器获取权限
	public ResultState getPermissionListFromServer() {

		// Reads every permission of the logged-in user from the OA endpoint into
		// permissionId2permissionMap, keyed by id. A missing string key stops the loop. Entries
		// stored before it stay, and the returned state still reports success.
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

					// createTime and updateTime are optional numbers. A missing or non-numeric
					// value leaves the field at its default and does not stop the loop.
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

		// Appends the permissions of one role to the caller's list. It does not clear the list
		// first, so two calls with the same list add every permission twice.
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
					// This endpoint names its fields differently: parentId comes from pId, type
					// from other, and checked is kept as the raw string.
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

		// Appends roles to the caller's list from the same endpoint roleList uses, without
		// touching roleMap. Entries read before a parse failure stay in the list.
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
		m_loginState = LoginState.nologin;
	}

	/**
	 * True for none, nologin and dislogin. False only while logining or logined.
	 */
	public boolean isNoLogined() {
		return m_loginState == LoginState.logined || m_loginState == LoginState.logining ? false : true;
	}

	/**
	 * True only before init has created the native client.
	 */
	public boolean isLoginedInitState() {
		return m_loginState == LoginState.none;
	}

	private boolean running() {
		return m_recvThreadRunning;
	}

	private void setLoginInfo(String username, String password) {
		_setLoginInfo(m_clientPtr, username, password);
	}

	/**
	 * Logs out the native session. When not logged in, the callback receives onError(0, "") and
	 * true is returned without touching the native client.
	 */
	public boolean logout(DrameRoCallBack callBack) {
		m_loginCallBack = callBack;

		if (m_loginState != LoginState.logined) {
			if (m_loginCallBack != null) {
				m_loginCallBack.onError(0, "");
			}
			// 没有登录 也主动退出了
			return true;
		}

		// The state drops before the native disconnect, so sends started during a slow disconnect
		// are already refused.
		m_loginState = LoginState.nologin;
		return _disConnect(m_clientPtr);
	}

	/**
	 * Like logout, but it also empties every cache through clear(), unbinds the call service and
	 * sets isForceLogout so no reconnect broadcast follows. The cleanup runs whether or not a
	 * session was open.
	 */
	public boolean logoutAll(DrameRoCallBack callBack) {
		isForceLogout = true;
		
		m_loginCallBack = callBack;

		if (m_loginState != LoginState.logined) {
			if (m_loginCallBack != null) {
				m_loginCallBack.onError(0, "");
			}
			
			// 没有登录 也主动退出了
			try {
				// Errors from the cleanup are printed and swallowed, so logoutAll still returns
				// true in this branch.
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

	/**
	 * Unbinds only when a service connection has been stored.
	 */
	public void stopCallService() {
		if (m_sc != null) {
			m_context.unbindService(m_sc);
		}
	}

	private boolean recv() {

		if (m_loginState != LoginState.logining && m_loginState != LoginState.logining) {
			return false;
		}

		// A native result of 0 counts as success, and the code is logged either way.
		int result = _recv(m_clientPtr);
		Log.d("MsgClient", String.format("recv() result is %d.", result));
		return result == 0;
	}

	private void stopRecv() {
		m_recvThreadRunning = false;
	}

	@Override
	public void run() {
		// Thread.run with no target does nothing here, because this object was constructed without
		// a Runnable.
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
		// Rejoining groups runs on a new thread, so the native callback does not wait for one
		// joinGroup call per cached group.
		new Thread(new Runnable() {

			@Override
			public void run() {
				freshGroupState();
			}
		}).start();
		// From here on, sends and group calls are accepted.
		m_loginState = LoginState.logined;

		// The login callback is told once and then dropped, so a later reconnect does not call it
		// again.
		if (m_loginCallBack != null) {
			m_loginCallBack.onSuccess();

			m_loginCallBack = null;
		}
	}

	/**
	 * Empties the conversation, user, friend, group, department and permission caches and resets
	 * each database wrapper. The blacklist, roles, tracked outgoing messages and the room map are
	 * left as they are.
	 */
	public void clear() {

		// Each conversation map is emptied while holding its own lock, the same lock the message
		// callbacks take before inserting into it.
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

		// Each wrapper's static clear() is called in turn. An exception from one stops the rest
		// and propagates to the caller.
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


    /**
     * State drops to nologin before the worker thread starts, so login-gated calls such as
     * sendMessage and createGroup return false as soon as this is called. Listener dispatch runs
     * on a new thread, partly because code 1 makes a blocking HTTP request first.
     */
    public void onDisconnect(final int errorCode) {
        this.m_loginState = LoginState.nologin;
        Thread t = new Thread() {
            public void run() {
                // Code 3 is deliberately silent: neither the login callback nor any connection
                // listener is told.
                if (errorCode == 3) {
                } else if (ChatSDK.this.m_loginCallBack != null) {
                    // Codes 9 and 10 also drop the login callback, so later disconnects reach the
                    // connection listeners. Other codes keep it, and each further disconnect is
                    // reported to the same callback.
                    if (errorCode == 16) {
                        ChatSDK.this.m_loginCallBack.onError(errorCode, "用户或者密码错误");
                    } else if (errorCode == 17) {
                        ChatSDK.this.m_loginCallBack.onError(errorCode, "退出登录成功");
                    } else if (errorCode == 9) {
                        ChatSDK.this.m_loginCallBack.onError(errorCode, "没有网络连接");
                        ChatSDK.this.m_loginCallBack = null;
                    } else if (errorCode == 10) {
                        ChatSDK.this.m_loginCallBack.onError(errorCode, "没有网络连接");
                        ChatSDK.this.m_loginCallBack = null;
                    } else {
                        ChatSDK.this.m_loginCallBack.onError(errorCode, "网络错误");
                    }
                } else {
                    int size;
                    int i;
                    // With no login callback pending, every code except 1 reaches listeners as
                    // NET_DISCONNECT, whatever the native code was.
                    if (errorCode != 1) {
                        size = ChatSDK.this.m_listConnectionListener.size();
                        for(i = 0; i < size; ++i) {
                            (ChatSDK.this.m_listConnectionListener.get(i)).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
                        }
                    } else {
                        // Code 1: ask the server which device holds the login; if it is this device, treat it as a plain disconnect
                        HttpRequestionState rs = HTTPUtil.HTTPRequstionWrapper("app/loginDevice.action", new ArrayList(), false, false);
                        // If the device query fails, this falls back to a plain disconnect rather
                        // than reporting a login elsewhere.
                        if (!rs.getState()) {
                            size = ChatSDK.this.m_listConnectionListener.size();

                            for(i = 0; i < size; ++i) {
                                (ChatSDK.this.m_listConnectionListener.get(i)).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
                            }

                            return;
                        }

                        // If the data object or either field is missing, the exception is caught
                        // and control reaches onOtherDeviceLogin below. A malformed answer
                        // therefore counts as a login elsewhere.
                        try {
                            JSONObject object = rs.jsonObject.getJSONObject("data");
                            String deviceType = object.getString("deviceType");
                            String deviceId = object.getString("deviceId");
                            // Only an android record can match this device. Any other deviceType,
                            // or a mismatched id, falls through to onOtherDeviceLogin below.
                            if (deviceType != null && deviceType.equals("android")) {
                                // "phone" is the value of Context.TELEPHONY_SERVICE.
                                TelephonyManager tm = (TelephonyManager)ChatSDK.this.m_context.getSystemService("phone");
                                String t = "";
                                try {
                                    // Without READ_PHONE_STATE the local id is the literal "NO
                                    // DEVICEID", so a match needs the server to hold that same
                                    // string. If getDeviceId throws, t stays "" and a match needs
                                    // an empty server id.
                                    if (PermissionTool.checkPermission(ChatSDK.this.m_context, "android.permission.READ_PHONE_STATE")) {
                                        t = tm.getDeviceId();
                                    } else {
                                        t = "NO DEVICEID";
                                    }
                                } catch (Exception ignored) {
                                }

                                if (deviceId != null && deviceId.equals(t)) {
                                    size = ChatSDK.this.m_listConnectionListener.size();

                                    for(i = 0; i < size; ++i) {
                                        (ChatSDK.this.m_listConnectionListener.get(i)).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
                                    }

                                    return;
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        size = ChatSDK.this.m_listConnectionListener.size();

                        for(i = 0; i < size; ++i) {
                            (ChatSDK.this.m_listConnectionListener.get(i)).onOtherDeviceLogin();
                        }
                    }
                }

            }
        };
        t.start();
    }


    /**
     * Throwables from listeners are caught, so one failing listener stops the remaining ones from
     * being notified but does not propagate.
     */
    public void toDoDiskFull() {
        try {
            int size = this.m_listConnectionListener.size();

            for(int i = 0; i < size; ++i) {
                (this.m_listConnectionListener.get(i)).onDiskFull();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * All native calls pass m_clientPtr, the handle of the underlying native client instance.
     */
    public String decryptMessage(String content) {
        return this._decryptMessage(this.m_clientPtr, content);
    }

    public String encryptMessage(String content) {
        return this._encryptMessage(this.m_clientPtr, content);
    }

    /**
     * Must be set before login, because login refuses to connect with an empty IP and every HTTP
     * URL in this class is built from getServerIp.
     */
    public void setServerIp(String ip) {
        this._setServerIp(this.m_clientPtr, ip);
    }

    /**
     * Read from the native client on every call, so a later setServerIp changes every URL built
     * after it.
     */
    public String getServerIp() {
        return this._getServerIp(this.m_clientPtr);
    }

    public int getServerPort() {
        return this._getServerPort(this.m_clientPtr);
    }

    public String getServerName() {
        return this._getServerName(this.m_clientPtr);
    }

    public String getGroupServerName() {
        return this._getGroupServerName(this.m_clientPtr);
    }

    public int getUserCount() {
        return this._getUserCount(this.m_clientPtr);
    }

    /**
     * loginServer passes its timestamp string here, not a user name.
     */
    public String getUserFlag1(String userName) {
        return this._getUserFlag1(this.m_clientPtr, userName);
    }

    public String getUserFlag2(String userName) {
        return this._getUserFlag2(this.m_clientPtr, userName);
    }

    public String getServerFlag1() {
        return this._getServerFlag1(this.m_clientPtr);
    }

    public String getServerFlag2() {
        return this._getServerFlag2(this.m_clientPtr);
    }

    public String getHTTPFlag(String key) {
        return this._getHTTPFlag(this.m_clientPtr, key);
    }

    /**
     * Disconnects the native client without changing m_loginState, unlike logout.
     */
    public boolean disConnect() {
        return this._disConnect(this.m_clientPtr);
    }

    /**
     * Static entry points for the native layer. They forward to the singleton instance.
     */
    public static void callbackConnect() {
        Instance().onConnect();
    }

    public static void callbackDisconnect(final int code) {
        // onDisconnect sets the state and dispatches on a new thread, so this native entry returns
        // at once.
        Instance().onDisconnect(code);
    }

    /**
     * Friend acceptance, requests, deletion and blacklisting go over HTTP, while decline goes
     * through the native client. message and the img arguments are not sent.
     */
    public boolean agreeFriend(String fromUserName, String to, String message) {
        // to is sent as GROUPID and message is not sent. The result is the request state only, and
        // no local cache changes.
        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("reqmobile", fromUserName));
        params.add(new BasicNameValuePair("GROUPID", to));
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/acceptReq.action", params, false, false);
        return state.getState();
    }

    /**
     * Written to the "START" preferences, the same file SettingOption reads from.
     */
    public boolean setSettingOption(String key, String option) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously. Any failure, including a missing
        // context, is caught and returns false.
        try {
            SharedPreferences.Editor editor = this.m_context.getSharedPreferences("START", 0).edit();
            editor.putString(key, option);
            editor.commit();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Absent keys come back as "". The returned map is this instance's shared field, refreshed
     * with these four keys on each call.
     */
    public Map<String, String> SettingOption() {
        SharedPreferences sp = this.m_context.getSharedPreferences("START", 0);
        String no = sp.getString("Notification", "");
        this.settingOption.put("Notification", no);
        String sound = sp.getString("SoundNotification", "");
        this.settingOption.put("SoundNotification", sound);
        String move = sp.getString("MoveNotification", "");
        this.settingOption.put("MoveNotification", move);
        String play = sp.getString("VoicePlay", "");
        this.settingOption.put("VoicePlay", play);
        return this.settingOption;
    }

    /**
     * Unlike the other friend operations, declining goes through the native client and passes all
     * three arguments.
     */
    public boolean declineFriend(String fromUserName, String to, String message) {
        return this._declineFriend(this.m_clientPtr, fromUserName, to, message);
    }

    public boolean addFriend(String toUserName, String msg, String nickName) {
        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("requestedId", toUserName));
        // msg is sent as GROUPID and nickName as reason.
        params.add(new BasicNameValuePair("GROUPID", msg));
        params.add(new BasicNameValuePair("reason", nickName));
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/request.action", params, false, false);
        return state.getState();
    }

    /**
     * Only the user id is sent, and no local friend map changes here. The friend feed reflects the
     * deletion on its next sync.
     */
    public boolean delFriend(String username, String img, String message) {
        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("userId", username));
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/delFriend.action", params, false, false);
        return state.getState();
    }

    /**
     * Posts to the same endpoint as the one-argument addBlackList. Neither version updates
     * name2Blacks.
     */
    public boolean addBlackList(String username, String img, String message) {
        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("username", username));
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/addBlackList.action", params, false, false);
        return state.getState();
    }

    /**
     * The single sender is wrapped in a list because the listener takes a list. Nothing happens if
     * no contact listener is set.
     */
    public static void callbackAddedFriend(String fromUserName, String message) {
        List<String> userNameList = new ArrayList();
        userNameList.add(fromUserName);
        if (contactListener != null) {
            contactListener.onContactAdded(userNameList);
        }

    }

    public static void callbackDeclinedFriend(String fromUserName, String message) {
        if (contactListener != null) {
            contactListener.onContactRefused(fromUserName);
        }

    }

    public static void callbackAgreedFriend(String fromUserName, String message) {
        if (contactListener != null) {
            contactListener.onContactAgreed(fromUserName);
        }

    }

    /**
     * Passes the native message text as the reason. The REQUEST payload in
     * callbackReceiveMessageFromFriend passes an empty reason instead.
     */
    public static void callbackInvitedFriend(String fromUserName, String message) {
        if (contactListener != null) {
            contactListener.onContactInvited(fromUserName, message);
        }

    }

    /**
     * As in callbackAddedFriend, the single name is wrapped in a list for the listener.
     */
    public static void callbackDeletedFriend(String fromUserName, String message) {
        List<String> userNameList = new ArrayList();
        userNameList.add(fromUserName);
        if (contactListener != null) {
            contactListener.onContactDeleted(userNameList);
        }
    }

    public boolean createGroup(String groupName) {
        // Group operations below are refused locally with false unless the state is logined,
        // without calling into the native client.
        return this.m_loginState != LoginState.logined ? false : this._createGroup(this.m_clientPtr, groupName);
    }

    /**
     * message is not passed on. Only the group name and the member ids reach the native client.
     */
    public boolean createGroup(String groupName, String[] jids, String message) {
        return this.m_loginState != LoginState.logined ? false : this._createGroupAndMembers(this.m_clientPtr, groupName, jids);
    }

    /**
     * The group must be cached in name2Groups. If it is missing after a successful native rename,
     * get returns null and setGroupName throws to the caller.
     */
    public boolean changeGroupName(String groupId, String groupName) {
        if (this.m_loginState != LoginState.logined) {
            return false;
        } else if (this._changeGroupName(this.m_clientPtr, groupId, groupName)) {
            // The local group cache is renamed only after the native rename succeeds.
            Map<String, Group> mapGroup = this.getAllGroups();
            mapGroup.get(groupId).setGroupName(groupName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized on the instance, so joins from groupList, joinGroups and freshGroupState run
     * one at a time.
     */
    public synchronized boolean joinGroup(String groupId, String reason) {
        return this.m_loginState != LoginState.logined ? false : this._joinGroup(this.m_clientPtr, groupId, reason);
    }

    public boolean agreeGroup(String jid, String to) {
        return this.m_loginState != LoginState.logined ? false : this._agreeGroup(this.m_clientPtr, jid, to);
    }

    public boolean leaveGroup(String groupId, String reason) {
        return this.m_loginState != LoginState.logined ? false : this._leaveGroup(this.m_clientPtr, groupId, reason);
    }

    public boolean delGroup(String groupId, String message) {
        return this.m_loginState != LoginState.logined ? false : this._delGroup(this.m_clientPtr, groupId, message);
    }

    public boolean addGroupMember(String groupId, String member, String message) {
        return this.m_loginState != LoginState.logined ? false : this._addGroupMember(this.m_clientPtr, groupId, member, message);
    }

    public boolean delGroupMember(String groupId, String member, String message) {
        return this.m_loginState != LoginState.logined ? false : this._delGroupMember(this.m_clientPtr, groupId, member, message);
    }

    /**
     * An invitation is not applied directly. It triggers a group list fetch starting from the last
     * group update time, and is kept (msg is the group's id) for the new-friends list, where the
     * user agrees to it (agreeGroup).
     */
    public static void callbackInvitedGroup(String to, String from, String msg) {
        UpdateTime time = Instance().getUpdateTime();
        // The fetch runs on the native callback's thread and blocks it until the HTTP group
        // request finishes. Passing true also rechecks every cached group after the new rows are
        // applied.
        Instance().groupList(time.getGroupLastTime(), true);
        Group group = Instance().getGroup(msg);
        InviteMessage invite = new InviteMessage();
        invite.setFrom(from);
        invite.setGroupId(msg);
        // If the group is still unknown after the fetch, its id stands in as its name.
        invite.setGroupName(group == null ? msg : group.getGroupName());
        invite.setReason("");
        invite.setTime(System.currentTimeMillis());
        invite.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
        // A new DAO is created for each invitation, and the invite is saved with status
        // BEINVITEED.
        new InviteMessgeDao(Instance().getContext()).saveMessage(invite);
    }


    /**
     * Synchronized so the three registries are filled together for one message before the native
     * send starts. The message and callback are registered even when the send then returns false,
     * including for an unhandled chat type.
     */
    public synchronized boolean sendMessage(Message message, DrameRoCallBack back) {
        if (this.m_loginState != LoginState.logined) {
            return false;
        } else {
            // Keyed by msgId, so a second message with the same id replaces the earlier map
            // entries. m_listMessage still keeps both.
            m_mapMessage.put(message.getMsgId(), message);
            m_listMessage.add(message);
            m_mapCallback.put(message.getMsgId(), back);
            // The chat type picks the native channel. Only these four types send anything.
            switch(message.getChatType()) {
                case Chat:
                    return this.sendMessage2Friend(message);
                case Chat2OtherResource:
                    return this.sendMessage2OtherResource(message);
                case GroupChat:
                    return this.sendMessage2Group(message);
                case ChatRoom:
                    return this.sendMessage2Room(message);
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Public and unguarded. Called directly, it neither checks the login state nor registers the
     * message in m_mapMessage, so a receipt for it only updates the stored record.
     */
    public boolean sendMessage2Friend(Message message) {
        message.status = Message.Status.INPROGRESS;
        // toName addresses the peer, and getContent supplies the payload exactly as the native
        // client sends it.
        return this._sendMessage2Friend(this.m_clientPtr, message.toName, message.getContent());
    }

    public boolean sendMessage2OtherResource(Message message) {
        message.status = Message.Status.INPROGRESS;
        // Messages to another resource always target the resource named "pc".
        return this._sendMessage2OtherResource(this.m_clientPtr, message.toName, "pc", message.getContent());
    }

    /**
     * Acknowledgement payload sent as JSON: type STATE, with id holding the message time as a
     * decimal string, and event "0" for delivered. For example, time 1500000000000 gives
     * {"type":"STATE","id":"1500000000000","event":"0"}.
     */
    public boolean ackMessage2Friend(Message message) {
        // The flag is set before the payload is built, so it stays true even if building or
        // sending fails.
        message.isAcked = true;
        String xml = null;
        String time = String.valueOf(message.getMsgTime());

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", time);
            object.put("event", "0");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        // The receipt goes back to the message's sender, fromName.
        return this._ackMessage2Friend(this.m_clientPtr, message.fromName, xml);
    }

    /**
     * Same payload as ackMessage2Friend(Message), but sent to the sender's "pc" resource through
     * the other-resource channel.
     */
    public boolean ackMessage2OtherResource(Message message) {
        message.isAcked = true;
        String xml = null;
        String time = String.valueOf(message.getMsgTime());

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", time);
            object.put("event", "0");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, message.fromName, "pc", xml);
    }

    /**
     * Same STATE/event "0" payload as above, but the caller supplies the id directly instead of
     * taking it from a Message.
     */
    public boolean ackMessage2Friend(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", msgId);
            object.put("event", "0");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackMessage2Friend(this.m_clientPtr, toName, xml);
    }

    /**
     * Withdraw requests carry the withdrawn message's time under "msgid" (and "id", which the
     * receiver requires of every message) and have no event field. They go through the same native
     * ack channel as acknowledgements.
     */
    public boolean withdrawMessage2Friend(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "WITHDRAW");
            object.put("id", msgId);
            object.put("msgid", msgId);
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackMessage2Friend(this.m_clientPtr, toName, xml);
    }

    /**
     * Carries only msgid, the time of the withdrawn message, and no id field.
     */
    public boolean ackWithdrawMessage2Friend(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "WITHDRAWSUCCESS");
            object.put("msgid", msgId);
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackMessage2Friend(this.m_clientPtr, toName, xml);
    }

    /**
     * String-id form of the other-resource acknowledgement. The payload matches
     * ackMessage2Friend(String, String).
     */
    public boolean ackMessage2OtherResource(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", msgId);
            object.put("event", "0");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, toName, "pc", xml);
    }

    /**
     * Carries only msgid. callbackReceiveMessageFromOtherResource accepts that, because its read
     * of "id" is caught and leaves msgid empty before the WITHDRAW branch reads "msgid".
     */
    public boolean withdrawMessage2OtherResource(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "WITHDRAW");
            object.put("msgid", msgId);
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, toName, "pc", xml);
    }

    /**
     * Confirms a withdrawal to the other resource, with type WITHDRAWSUCCESS and the original time
     * under msgid.
     */
    public boolean ackWithdrawMessage2OtherResource(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "WITHDRAWSUCCESS");
            object.put("msgid", msgId);
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, toName, "pc", xml);
    }

    /**
     * event "1" marks the message read, unlike the "0" delivery ack. Both flags are set up front,
     * before the payload is built.
     */
    public boolean ackReadedMessage2Friend(Message message) {
        message.isAcked = true;
        message.isAckReaded = true;
        String xml = null;
        String time = String.valueOf(message.getMsgTime());

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", time);
            object.put("event", "1");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackReadedMessage2Friend(this.m_clientPtr, message.fromName, xml);
    }

    /**
     * Read receipt for a relayed message. Same payload as ackReadedMessage2Friend, sent to the
     * "pc" resource.
     */
    public boolean ackReadedMessage2OtherResource(Message message) {
        message.isAcked = true;
        message.isAckReaded = true;
        String xml = null;
        String time = String.valueOf(message.getMsgTime());

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", time);
            object.put("event", "1");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, message.fromName, "pc", xml);
    }

    /**
     * event "-1" marks rejection. It is sent over the read-ack channel, not the plain ack channel.
     */
    public boolean rejectMessage2Friend(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", msgId);
            object.put("event", "-1");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackReadedMessage2Friend(this.m_clientPtr, toName, xml);
    }

    /**
     * Rejection sent to the other resource. That side has a single channel, so the reject travels
     * the same way as the acknowledgements.
     */
    public boolean rejectMessage2OtherResource(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "STATE");
            object.put("id", msgId);
            object.put("event", "-1");
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._sendMessage2OtherResource(this.m_clientPtr, toName, "pc", xml);
    }

    /**
     * Logs out with no callback before broadcasting the reconnect, so the broadcast follows the
     * local logout.
     */
    public static synchronized void callbackRelogin() {
        Instance().logout((DrameRoCallBack)null);
        Instance().sendReconnBroadcase();
    }

    /**
     * A presence whose target resource is "pc" updates only myDevice. Any other target updates the
     * contact found by from.
     */
    public static synchronized void callbackReceiveMyPrecense(String from, String to, int show) {
        User user = null;
        try {
            if (to.equals("pc")) {
                if (myDevice != null) {
                    User.OnlineStatus[] vs = User.OnlineStatus.values();
                    // show indexes OnlineStatus by ordinal. An out-of-range value throws and
                    // returns early, before listeners are notified.
                    myDevice.onlineStatus = vs[show];
                }
            } else {
                // For any other resource, the contact map is checked first and the friend map
                // second.
                user = Instance().getUserByUserId(from);
            }
        } catch (Exception e) {
            return;
        }

        // In this branch a bad show is ignored and listeners are still notified.
        if (user != null) {
            try {
                User.OnlineStatus[] vs = User.OnlineStatus.values();
                user.onlineStatus = vs[show];
            } catch (Exception e) {
            }
        }

        for(int i = 0; i < mNotifyListens.size(); ++i) {
            mNotifyListens.get(i).onRefreshOnlineStatus();
        }

    }

    /**
     * A bad show index or an unknown sender leaves the status unchanged, but listeners are still
     * asked to refresh.
     */
    public static synchronized void callbackReceivePrecense(String from, String to, int show) {
        User user = Instance().getUserByUserId(from);
        if (user != null) {
            try {
                User.OnlineStatus[] vs = User.OnlineStatus.values();
                user.onlineStatus = vs[show];
            } catch (Exception e) {
            }
        }

        for(int i = 0; i < mNotifyListens.size(); ++i) {
            mNotifyListens.get(i).onRefreshOnlineStatus();
        }

    }


    /**
     * Entry point for every inbound payload from a friend. It is static synchronized, so all
     * incoming payloads are handled one at a time under the class lock. The work handed to new
     * threads below runs outside that lock. Any parse or lookup failure that reaches the outer
     * catch drops the payload without a trace, so required JSON keys must always be present.
     */
    public synchronized static void callbackReceiveMessageFromFriend(
            final String _strFrom, String _strBody, String _strIPAddress) {
        String strBody = null;
        try {
            // The body is copied before parsing. If that copy fails, the payload is dropped.
            strBody = new String(_strBody);
        } catch (Throwable e1) {
            e1.printStackTrace();
            return;
        }
        try {
            Message message = null;
            // A body that is not JSON, or has no "type", throws here, and the outer catch drops
            // it.
            JSONObject json = new JSONObject(strBody);
            String _type = json.getString("type");
            // NewSituation goes to the listener when one is registered. Otherwise the unread count
            // on the special "item_newsituation_circle" contact goes up by one, and that contact
            // must exist.
            if (_type.equals("NewSituation")) {
                if (newSituationListener != null)
                    newSituationListener.onUpdateUnread();
                else {
                    User tempUser = Instance().getSpecialContactMap()
                            .get("item_newsituation_circle");
                    tempUser.setUnreadMsgCount(tempUser.getUnreadMsgCount() + 1);
                }
            } else if (_type.equals("AsyncGroup")) {
                // Waits 3000 ms before refreshing the group list from the last group update time.
                // This runs on its own thread, so the wait does not hold the class lock, and any
                // failure is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            final UpdateTime updateTime = Instance()
                                    .getUpdateTime();
                            Instance().groupList(updateTime.getGroupLastTime(),
                                    true);
                        } catch (Throwable e) {
                        }
                    }
                }).start();
            } else if (_type.equals(Message.Type.WORKFLOW.name())) {
                // The workflow unread check runs on a separate thread, while the workflow message
                // itself is built and stored on the calling thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (newSituationListener != null && todoCount())
                                newSituationListener
                                        .onWorkFlowUpdateUnread();
                        } catch (Throwable e) {
                        }
                    }
                }).start();
                WorkFlowMessageBody body = new WorkFlowMessageBody(json, true);
                // createReceiveMessage generates the message id. Only this workflow case uses that
                // generated id as the message time.
                message = Message.createReceiveMessage(Message.Type.WORKFLOW);
                // A workflow message takes its time from its own generated message id. That id
                // must parse as a long, or the payload is dropped.
                message.setMsgTime(Long.parseLong(message.getMsgId()));
                message.setChatType(ChatType.Chat);
                message.addBody(body);
                message.setFrom(_strFrom);
                message.setTo(m_currentUsername);
                Conversation conversation = null;
                // Conversations are keyed by the sender id. A missing one is created from the
                // sender's user record and put into both maps.
                conversation = chatConversationList.get(_strFrom);
                if (conversation != null) {
                    conversation.addMessage(message);
                } else {
                    // If the sender is unknown, u is null and the next line throws, so the outer
                    // catch drops the workflow message. The unread-check thread has already
                    // started by then.
                    User u = Instance().getUserByUserId(_strFrom);
                    conversation = new Conversation(u.getUsername(),
                            u.getNick(), ChatType.Chat, 0);
                    conversation.addMessage(message);
                    synchronized (chatConversationList) {
                        chatConversationList.put(_strFrom, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        conversationList.put(_strFrom, conversation);
                    }
                }
                // A workflow message is announced only when the settings list exists and does not
                // contain the sender.
                List<String> notificationSetList = FriendDBWapper
                        .getInstance().getSetting();
                if (message != null) {
                    if (notificationSetList != null
                            && !notificationSetList.contains(_strFrom)) {
                        for (int i = 0; i < mNotifyListens.size(); i++)
                            mNotifyListens.get(i).onNewMsg(message);
                    }
                }

            } else if (_type.equals("ACCEPT")) {
                // On ACCEPT, the friend list is refreshed from the last user update time, the UI
                // is refreshed, and only then is the listener told. This runs on its own thread,
                // and failures are ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UpdateTime vUpdateTime = Instance()
                                    .getUpdateTime();
                            // friendList2C takes the class lock. This thread waits for it while
                            // another sync or message callback holds it.
                            ChatSDK.Instance().friendList2C(
                                    vUpdateTime.getUserLastTime());
                            ChatSDK.Instance().freshUI();
                            if (contactListener != null) {
                                contactListener
                                        .onContactAgreed(_strFrom);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }).start();
            } else if (_type.equals("REQUEST")) {
                // A contact request passes an empty reason to the listener.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (contactListener != null) {
                                contactListener.onContactInvited(_strFrom, "");
                            }
                        } catch (Throwable e) {
                        }
                    }
                }).start();
            } else {
                // Every type below this point must carry an "id". A sender found in the black list
                // gets a reject for that id and nothing else is done. If the black-list lookup
                // itself throws, the payload is dropped.
                String id = json.getString("id");
                try {
                    if (Instance().getAllBlacks().containsKey(_strFrom)) {
                        Instance().rejectMessage2Friend(_strFrom, id);
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
                if (_type.equals("STATE")) {
                    String event = json.getString("event");
                    // STATE events: "0" marks the message delivered, "1" marks it read, and "-1"
                    // marks it failed and rejected. The tracked message stays in m_mapMessage
                    // after "0", so a later "1" or "-1" for the same id still finds it. Both "1"
                    // and "-1" remove it.
                    Message ackMessage = m_mapMessage.get(id);
                    if (ackMessage != null) {
                        // The status becomes SUCCESS before the event is checked. An event other
                        // than "0", "1" or "-1" therefore still marks success but leaves the
                        // callback and the tracked entry in place.
                        ackMessage.status = Message.Status.SUCCESS;
                        if (event.equals("0")) {
                            ackMessage.setDelivered(true);
                            try {
                                ChatRecordWapper.getInstance().updateMessage(
                                        _strFrom, ackMessage);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // The callback fires at most once per id, on whichever STATE event
                            // arrives first. It is removed right after it is called.
                            DrameRoCallBack call = m_mapCallback.get(id);
                            if (call != null) {
                                call.onSuccess();
                                m_mapCallback.remove(id);
                            }
                        } else if (event.equals("1")) {
                            ackMessage.isReaded = true;
                            try {
                                ChatRecordWapper.getInstance().updateMessage(
                                        _strFrom, ackMessage);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            DrameRoCallBack call = m_mapCallback.get(id);
                            if (call != null) {
                                call.onSuccess();
                                m_mapCallback.remove(id);
                            }
                            m_mapMessage.remove(id);
                        } else if (event.equals("-1")) {
                            // A rejection still calls onSuccess on the callback. Only the
                            // message's status and isReject flag record the failure.
                            ackMessage.status = Message.Status.FAIL;
                            ackMessage.isReject = true;
                            try {
                                ChatRecordWapper.getInstance().updateMessage(
                                        _strFrom, ackMessage);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            DrameRoCallBack call = m_mapCallback.get(id);
                            if (call != null) {
                                call.onSuccess();
                                m_mapCallback.remove(id);
                            }
                            m_mapMessage.remove(id);
                        }
                    } else {
                        // This branch runs when the message is not tracked in memory. Only the
                        // stored record is updated, with event "0" becoming "1", "1" becoming "2",
                        // and "-1" staying "-1". Any other event value changes nothing.
                        try {
                            if (event.equals("0")) {
                                ChatRecordWapper.getInstance()
                                        .updateMessageStateById(_strFrom, id,
                                                "1");
                            } else if (event.equals("1")) {
                                ChatRecordWapper.getInstance()
                                        .updateMessageStateById(_strFrom, id,
                                                "2");
                            } else if (event.equals("-1")) {
                                ChatRecordWapper.getInstance()
                                        .updateMessageStateById(_strFrom, id,
                                                "-1");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } else if (_type.equals("WITHDRAW")) {
                    // For WITHDRAW, "msgid" is the original message time, not its id. It must
                    // parse as a long, or the payload is dropped. The stored row is updated first,
                    // then the cached message if one exists.
                    String msgid = json.getString("msgid");
                    try {
                        ChatRecordWapper.getInstance().updateMessageStateByTime(_strFrom, msgid, "2");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // getConversation must return a conversation here, since its result is used
                    // without a null check.
                    Conversation conversation = ChatSDK.Instance().getConversation(_strFrom, ChatType.Chat);
                    Message backMessage = conversation.getMessageByTime(Long.parseLong(msgid));
                    if (backMessage != null) {
                        backMessage.status = Message.Status.SUCCESS;
                        backMessage.isWithdrawed = true;
                        // Listeners are asked to refresh only when the withdrawn message is in the
                        // cached conversation. A withdrawal that matches only the stored row gives
                        // no UI refresh.
                        for (int i = 0; i < mNotifyListens.size(); i++) {
                            mNotifyListens.get(i).onRefreshMessages(_strFrom, ChatType.Chat);
                        }
                    }
                } else if (_type.equals("MsgBody")) {
                    try {
                        // Duplicate check, first against stored records, then against the cached
                        // conversation, where the id doubles as the message time. A duplicate is
                        // acknowledged again but is not stored or announced twice. A failure in
                        // either check is ignored, and the message is handled as new.
                        if (ChatRecordWapper.getInstance().isExitReceiveMessage(
                                _strFrom, id)) {
                            // The repeated acknowledgement uses the string-id form, so the reply
                            // carries the same id the sender used.
                            Instance().ackMessage2Friend(_strFrom, id);
                            return;
                        }
                    } catch (Exception e1) {
                    }
                    try {
                        Conversation conversation = chatConversationList
                                .get(_strFrom);
                        if (conversation != null) {
                            Message currentMesssage = conversation
                                    .getMessageByTime(Long.valueOf(id));
                            if (currentMesssage != null) {
                                Instance().ackMessage2Friend(_strFrom, id);
                                return;
                            }
                        }
                    } catch (Throwable e) {
                    }
                    // encryptType is required and must be a decimal integer string.
                    // Integer.valueOf throws on anything else, and the payload is dropped.
                    String _encryptType = json.getString("encryptType");
                    JSONObject _jsonInfo = null;
                    // encryptType is compared as the ordinal of Message.EncryptType. Only the
                    // NOENCRYPT ordinal reads "body" as an object. Every other value treats "body"
                    // as a string to decrypt, then parses the result as JSON.
                    if (Integer.valueOf(_encryptType) == Message.EncryptType.NOENCRYPT
                            .ordinal()) {
                        _jsonInfo = json.getJSONObject("body");
                    } else {
                        String msg = json.getString("body");
                        // The native client does the decryption, and its result must be JSON or
                        // the payload is dropped.
                        msg = Instance().decryptMessage(msg);
                        _jsonInfo = new JSONObject(msg);
                    }
                    String _necType = _jsonInfo.getString("type");
                    // NOTIFY only passes a fixed notice text to the listeners. It builds no
                    // message, stores nothing and sends no ack.
                    if (_necType.equals("NOTIFY")) {
                        for (int i = 0; i < mNotifyListens.size(); i++)
                            mNotifyListens.get(i).onNewNotify(_strFrom,
                                    "对方忙，请稍候再试");
                    } else {
                        if (_necType.equals("TEXT")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.TXT);
                            // The same encryptType number indexes Message.EncryptType.values(). A
                            // value outside that range throws, and the payload is dropped.
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            // The received id becomes the message time. This is what lets the
                            // duplicate check above look messages up by time.
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // For TEXT bodies, content holds the text itself.
                            String content = _jsonInfo.getString("content");
                            TextMessageBody body = new TextMessageBody(content);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            // to is the current username, read from the static field when the
                            // message arrives.
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("SHAKE")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.SHAKE);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            ShakeMessageBody body = new ShakeMessageBody();
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("IMAGE")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.IMAGE);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // localPath starts empty only so that an empty or "null" content can
                            // fall back to it. It is then reassigned from thumbnailUrl.
                            String localPath = "";
                            String url = _jsonInfo.getString("content");
                            if (StringUtils.isEmpty(url) || url.equals("null"))
                                url = localPath;
                            else if (!url.contains("http://"))
                                url = "http://" + Instance().getServerIp()
                                        + ":55555/" + url;
                            // The thumbnail is checked only for emptiness, not for the literal
                            // "null", before the server prefix is added.
                            localPath = _jsonInfo.getString("thumbnailUrl");
                            if (StringUtils.isEmpty(localPath))
                                localPath = "";
                            else if (!localPath.contains("http://"))
                                localPath = "http://" + Instance().getServerIp()
                                        + ":55555/" + localPath;
                            // name is the attachment's file name, passed to the body unchanged.
                            String fileName = _jsonInfo.getString("name");
                            // "size" arrives as a string and must parse as a long. A missing or
                            // non-numeric value drops the whole payload.
                            long size = Long.parseLong(_jsonInfo
                                    .getString("size"));
                            // ImageMessageBody takes the thumbnail first and the full URL second.
                            ImageMessageBody body = new ImageMessageBody(localPath,
                                    url, fileName, size);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("VIDEO")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.VIDEO);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            String url = _jsonInfo.getString("content");
                            if (StringUtils.isEmpty(url) || url.equals("null"))
                                url = "";
                            else if (!url.contains("http://"))
                                url = "http://" + Instance().getServerIp()
                                        + ":55555/" + url;
                            String localPath = _jsonInfo
                                    .getString("thumbnailUrl");
                            if (StringUtils.isEmpty(localPath))
                                localPath = "";
                            else if (!localPath.contains("http://"))
                                localPath = "http://" + Instance().getServerIp()
                                        + ":55555/" + localPath;
                            String fileName = _jsonInfo.getString("name");
                            long size = Long.parseLong(_jsonInfo
                                    .getString("size"));
                            // VideoMessageBody takes the full URL first and the thumbnail second,
                            // the reverse of the image case.
                            VideoMessageBody body = new VideoMessageBody(url,
                                    localPath, fileName, size);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("VOICE")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.VOICE);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            String url = _jsonInfo.getString("content");
                            if (StringUtils.isEmpty(url) || url.equals("null"))
                                url = "";
                            else if (!url.contains("http://"))
                                url = "http://" + Instance().getServerIp()
                                        + ":55555/" + url;
                            String fileName = _jsonInfo.getString("name");
                            long size = Long.parseLong(_jsonInfo
                                    .getString("size"));
                            // The voice length comes from "time" and must parse as an int. No
                            // local path exists yet, so an empty string is passed.
                            int length = Integer.parseInt(_jsonInfo
                                    .getString("time"));
                            VoiceMessageBody body = new VoiceMessageBody("",
                                    url, fileName, size, length);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("FILE")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.FILE);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            String url = _jsonInfo.getString("content");
                            if (StringUtils.isEmpty(url) || url.equals("null"))
                                url = "";
                            else if (!url.contains("http://"))
                                url = "http://" + Instance().getServerIp()
                                        + ":55555/" + url;
                            String fileName = _jsonInfo.getString("name");
                            long size = Long.parseLong(_jsonInfo
                                    .getString("size"));
                            // A received file has no local path yet, so an empty string is passed.
                            FileMessageBody body = new FileMessageBody("", url,
                                    fileName, size);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("LOCATION")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.LOCATION);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // For a location, content is the address text.
                            String address = _jsonInfo.getString("content");
                            // Latitude and longitude arrive as strings and must parse as doubles.
                            Double latitude = Double.parseDouble(_jsonInfo
                                    .getString("latitude"));
                            Double longitude = Double.parseDouble(_jsonInfo
                                    .getString("longitude"));
                            LocationMessageBody body = new LocationMessageBody(
                                    address, latitude, longitude);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("VIDEOCALL")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.VIDEO_CALL);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // Unlike the group handler, a VIDEOCALL or VOICECALL record from a
                            // friend sends no incoming-call broadcast. The record is only stored
                            // and announced.
                            String content = _jsonInfo.getString("content");
                            // Call records keep "content", "opeCallType" and "time" as raw
                            // strings.
                            String opeCallType = _jsonInfo
                                    .getString("opeCallType");
                            String times = _jsonInfo.getString("time");
                            VideoCallMessageBody body = new VideoCallMessageBody(
                                    content, opeCallType, times);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("VOICECALL")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.VOICE_CALL);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            String content = _jsonInfo.getString("content");
                            String opeCallType = _jsonInfo
                                    .getString("opeCallType");
                            String times = _jsonInfo.getString("time");
                            VoiceCallMessageBody body = new VoiceCallMessageBody(
                                    content, opeCallType, times);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("CARD")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.NAMECARD);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // For a card, "content" holds the carded user's id.
                            String userId = _jsonInfo.getString("content");
                            String userName = "";
                            // The name is sent as a hex string of UTF-8 bytes. If it is missing or
                            // cannot be decoded, the name stays empty, or stays the raw hex if
                            // only the decoding failed.
                            try {
                                userName = _jsonInfo.getString("name");
                                // For example, the hex "414243" decodes to "ABC".
                                userName = new String(CastUtil
                                        .hexStringToBytes(userName), "UTF-8");
                            } catch (Throwable e) {
                            }

                            String headImageUrl = _jsonInfo.getString("headUrl");
                            if (StringUtils.isEmpty(headImageUrl)
                                    || headImageUrl.equals("null"))
                                headImageUrl = "";
                            else if (!headImageUrl.contains("http://"))
                                headImageUrl = "http://"
                                        + Instance().getServerIp()
                                        + ":55555/" + headImageUrl;
                            String sex = _jsonInfo.getString("sex");
                            // area is the region text shown on the card.
                            String address = _jsonInfo.getString("area");
                            String signature = "";
                            // The signature is hex-encoded UTF-8 like the name, with the same
                            // fallback.
                            try {
                                signature = _jsonInfo.getString("signature");
                                signature = new String(CastUtil
                                        .hexStringToBytes(signature), "UTF-8");
                            } catch (Throwable e) {
                            }
                            CardMessageBody body = new CardMessageBody(userId,
                                    userName, headImageUrl, sex, address,
                                    signature);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);
                        } else if (_necType.equals("SIGNALLING")) {
                            message = Message
                                    .createReceiveMessage(Message.Type.SIGNALLING);
                            message.encryptType = Message.EncryptType.values()[Integer
                                    .valueOf(_encryptType)];
                            message.setMsgTime(Long.parseLong(id));
                            message.setChatType(ChatType.Chat);
                            // Both signalling numbers index enum values() arrays. An out-of-range
                            // number throws, and the payload is dropped.
                            Integer signallingType = _jsonInfo
                                    .getInt("signallingType");
                            Integer signallingControlType = _jsonInfo
                                    .getInt("signallingControlType");
                            String streamUrl = _jsonInfo.getString("streamUrl");
                            SignallingMessageBody body = new SignallingMessageBody(
                                    streamUrl, SignallingMessageBody.SIGNALLING_TYPE
                                    .values()[signallingType],
                                    SignallingMessageBody.SIGNALLING_CONTROL_TYPE
                                            .values()[signallingControlType]);
                            message.addBody(body);
                            message.setFrom(_strFrom);
                            message.setTo(m_currentUsername);

                            // Call broadcasts go out only when no IP address came with the
                            // payload. With an address present, the signalling is only
                            // acknowledged.
                            if (_strIPAddress.isEmpty()) {
                                // Each signalling and control pair maps to one "type" extra on the
                                // incoming-call broadcast, with "userId" set to the sender. A pair
                                // with no case sends nothing.
                                switch (body.getSignallingType()) {
                                    case CALL_AUDIO_CMD:
                                        switch (body.getSignallingControlType()) {
                                            case REQUEST:
                                                // Every intent here reuses the incoming-call action,
                                                // so one receiver handles all call events and tells
                                                // them apart by the "type" extra.
                                                Intent voiceCallIntent = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntent.putExtra("userId", _strFrom);
                                                voiceCallIntent.putExtra("type", "VOICECALL");
                                                voiceCallIntent.setPackage(Instance().getContext().getPackageName());
                                                Instance().getContext().sendBroadcast(voiceCallIntent);
                                                break;
                                            case REJECT:
                                                Intent voiceCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntentReject.putExtra("userId", _strFrom);
                                                voiceCallIntentReject.putExtra("type", "VOICECALL_REJECT");
                                                Instance().getContext().sendBroadcast(voiceCallIntentReject);
                                                break;
                                            case ACCEPT:
                                                Intent voiceCallIntentAccept = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntentAccept.putExtra("userId", _strFrom);
                                                voiceCallIntentAccept.putExtra("type", "VOICECALL_ACCEPT");
                                                Instance().getContext().sendBroadcast(voiceCallIntentAccept);
                                                break;
                                            case END:
                                                Intent voiceCallIntentEnd = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntentEnd.putExtra("userId", _strFrom);
                                                voiceCallIntentEnd.putExtra("type", "VOICECALL_END");
                                                Instance().getContext().sendBroadcast(voiceCallIntentEnd);
                                                break;
                                            case CANCEL:
                                                Intent voiceCallIntentCancel = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntentCancel.putExtra("userId", _strFrom);
                                                voiceCallIntentCancel.putExtra("type", "VOICECALL_CANCEL");
                                                Instance().getContext().sendBroadcast(voiceCallIntentCancel);
                                                break;
                                            case EXCEPTION_END:
                                                Intent voiceCallIntentExceptionEnd = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntentExceptionEnd.putExtra("userId", _strFrom);
                                                voiceCallIntentExceptionEnd.putExtra("type", "VOICECALL_EXCEPTIONEND");
                                                Instance().getContext().sendBroadcast(voiceCallIntentExceptionEnd);
                                                break;
                                        }
                                        break;
                                    case CALL_VEDIO_CMD:
                                        switch (body.getSignallingControlType()) {
                                            case REQUEST:
                                                Intent videoCallIntent = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntent.putExtra("userId", _strFrom);
                                                videoCallIntent.putExtra("type", "VIDEOCALL");
                                                videoCallIntent.setPackage(Instance().getContext().getPackageName());
                                                Instance().getContext().sendBroadcast(videoCallIntent);
                                                break;
                                            case REJECT:
                                                Intent videoCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntentReject.putExtra("userId", _strFrom);
                                                videoCallIntentReject.putExtra("type", "VIDEOCALL_REJECT");
                                                Instance().getContext().sendBroadcast(videoCallIntentReject);
                                                break;
                                            case ACCEPT:
                                                Intent videoCallIntentAccept = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntentAccept.putExtra("userId", _strFrom);
                                                videoCallIntentAccept.putExtra("type", "VIDEOCALL_ACCEPT");
                                                Instance().getContext().sendBroadcast(videoCallIntentAccept);
                                                break;
                                            case END:
                                                Intent videoCallIntentEnd = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntentEnd.putExtra("userId", _strFrom);
                                                videoCallIntentEnd.putExtra("type", "VIDEOCALL_END");
                                                Instance().getContext().sendBroadcast(videoCallIntentEnd);
                                                break;
                                            case CANCEL:
                                                Intent videoCallIntentCancel = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntentCancel.putExtra("userId", _strFrom);
                                                videoCallIntentCancel.putExtra("type", "VIDEOCALL_CANCEL");
                                                Instance().getContext().sendBroadcast(videoCallIntentCancel);
                                                break;
                                            case EXCEPTION_END:
                                                Intent videoCallIntentExceptionEnd = new Intent(Instance().getIncomingCallBroadcastAction());
                                                videoCallIntentExceptionEnd.putExtra("userId", _strFrom);
                                                videoCallIntentExceptionEnd.putExtra("type", "VIDEOCALL_EXCEPTIONEND");
                                                Instance().getContext().sendBroadcast(videoCallIntentExceptionEnd);
                                                break;
                                        }
                                        break;
                                    case SCREEM_SHARE_CMD:
                                        // Within this switch, each case builds its own Intent
                                        // before sending it. The two declared variables are reused
                                        // across cases.
                                        Intent screenCallIntent;
                                        Intent screenCallIntentReject;
                                        switch (body.getSignallingControlType()) {
                                            case REQUEST:
                                                screenCallIntent = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntent.putExtra("userId", _strFrom);
                                                screenCallIntent.putExtra("type", "SHARESCREEN");
                                                screenCallIntent.setPackage(Instance().getContext().getPackageName());
                                                Instance().getContext().sendBroadcast(screenCallIntent);
                                                break;
                                            case REJECT:
                                                screenCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntentReject.putExtra("userId", _strFrom);
                                                screenCallIntentReject.putExtra("type", "SHARESCREEN_REJECT");
                                                Instance().getContext().sendBroadcast(screenCallIntentReject);
                                                break;
                                            case ACCEPT:
                                                screenCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntentReject.putExtra("userId", _strFrom);
                                                screenCallIntentReject.putExtra("type", "SHARESCREEN_ACCEPT");
                                                Instance().getContext().sendBroadcast(screenCallIntentReject);
                                                break;
                                            case END:
                                                screenCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntentReject.putExtra("userId", _strFrom);
                                                screenCallIntentReject.putExtra("type", "SHARESCREEN_END");
                                                Instance().getContext().sendBroadcast(screenCallIntentReject);
                                                break;
                                            case CANCEL:
                                                screenCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntentReject.putExtra("userId", _strFrom);
                                                screenCallIntentReject.putExtra("type", "SHARESCREEN_CANCEL");
                                                Instance().getContext().sendBroadcast(screenCallIntentReject);
                                                break;
                                            case EXCEPTION_END:
                                                screenCallIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                screenCallIntentReject.putExtra("userId", _strFrom);
                                                screenCallIntentReject.putExtra("type", "SHARESCREEN_EXCEPTIONEND");
                                                Instance().getContext().sendBroadcast(screenCallIntentReject);
                                                break;
                                        }
                                        break;
                                    case REMOTE_CONTROL_CMD:
                                        Intent remoteControlIntent;
                                        Intent remoteControlIntentReject;
                                        switch (body.getSignallingControlType()) {
                                            case REQUEST:
                                                remoteControlIntent = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntent.putExtra("userId", _strFrom);
                                                remoteControlIntent.putExtra("type", "REMOTECONTROL");
                                                remoteControlIntent.setPackage(Instance().getContext().getPackageName());
                                                Instance().getContext().sendBroadcast(remoteControlIntent);
                                                break;
                                            case REJECT:
                                                remoteControlIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntentReject.putExtra("userId", _strFrom);
                                                remoteControlIntentReject.putExtra("type", "REMOTECONTROL_REJECT");
                                                Instance().getContext().sendBroadcast(remoteControlIntentReject);
                                                break;
                                            case ACCEPT:
                                                remoteControlIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntentReject.putExtra("userId", _strFrom);
                                                remoteControlIntentReject.putExtra("type", "REMOTECONTROL_ACCEPT");
                                                Instance().getContext().sendBroadcast(remoteControlIntentReject);
                                                break;
                                            case END:
                                                remoteControlIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntentReject.putExtra("userId", _strFrom);
                                                remoteControlIntentReject.putExtra("type", "REMOTECONTROL_END");
                                                Instance().getContext().sendBroadcast(remoteControlIntentReject);
                                                break;
                                            case CANCEL:
                                                remoteControlIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntentReject.putExtra("userId", _strFrom);
                                                remoteControlIntentReject.putExtra("type", "REMOTECONTROL_CANCEL");
                                                Instance().getContext().sendBroadcast(remoteControlIntentReject);
                                                break;
                                            case EXCEPTION_END:
                                                remoteControlIntentReject = new Intent(Instance().getIncomingCallBroadcastAction());
                                                remoteControlIntentReject.putExtra("userId", _strFrom);
                                                remoteControlIntentReject.putExtra("type", "REMOTECONTROL_EXCEPTIONEND");
                                                Instance().getContext().sendBroadcast(remoteControlIntentReject);
                                                break;
                                        }
                                        break;
                                }
                            }

                            // A signalling message is acknowledged and then returns. It is never
                            // added to a conversation or announced to listeners.
                            Instance().ackMessage2Friend(message);
                            return;
                        }
                        // Every other message is acknowledged before it is stored locally. The
                        // sender is told of receipt even if storing fails afterwards.
                        Instance().ackMessage2Friend(message);
                        // Friend conversations are keyed by the sender id, the same key
                        // getConversation(id, Chat) uses.
                        Conversation conversation = null;
                        conversation = chatConversationList.get(_strFrom);
                        if (conversation != null) {
                            conversation.addMessage(message);
                        } else {
                            // getUserByUserId must return a user for any sender not yet in
                            // chatConversationList, since its username and nick name the new
                            // conversation.
                            User u = Instance().getUserByUserId(_strFrom);
                            conversation = new Conversation(u.getUsername(),
                                    u.getNick(), ChatType.Chat, 0);
                            conversation.addMessage(message);
                            // A new conversation is put into both maps under the same sender key,
                            // each map locked on its own. Readers of either map then see the same
                            // Conversation object.
                            synchronized (chatConversationList) {
                                chatConversationList.put(_strFrom,
                                        conversation);
                            }
                            synchronized (ChatSDK.conversationList) {
                                conversationList.put(_strFrom, conversation);
                            }
                        }
                        // Listeners are told of the new message only when the settings list exists
                        // and does not contain the sender. A null list means no one is notified.
                        List<String> notificationSetList = FriendDBWapper
                                .getInstance().getSetting();
                        if (message != null) {
                            if (notificationSetList != null
                                    && !notificationSetList.contains(_strFrom)) {
                                for (int i = 0; i < mNotifyListens.size(); i++)
                                    mNotifyListens.get(i).onNewMsg(message);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
    }
// 好友设备会话

    /**
     * Handles a message relayed from another login of the current user, never from a contact: it
     * returns at once unless from equals the current user and sourceType is not "chat".
     * Synchronized on the class, so relayed messages are processed one at a time.
     */
    public static synchronized void callbackReceiveMessageFromOtherResource(String from, String sourceType, String data, String time) {
        if (!from.equals(ChatSDK.getCurrentUser()) || sourceType.equals("chat")) {
            return;
        }

        // The defaults are empty strings, so the later type comparisons work even when parsing
        // failed.
        String strBody = "";
        String type = "";
        String msgid = "";
        Message message = null;
        JSONObject jsonObject = null;
        try {
            // Copies the payload. A null data throws here, and the message is dropped.
            strBody = new String(data);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        try {
            jsonObject = new JSONObject(strBody);
        } catch (Throwable e) {
            jsonObject = null;
        }

        // If the payload was not valid JSON, jsonObject is null and getString throws here; the
        // empty catch swallows it, and the jsonObject check below then skips all handling.
        try {
            type = jsonObject.getString("type");
            if (type.equals("NewSituation")) {
                if (newSituationListener != null) {
                    newSituationListener.onUpdateUnread();
                } else {
                    // With no listener attached, the unread count is kept on the
                    // "item_newsituation_circle" special contact so it can be shown later; this
                    // assumes that entry exists in the map.
                    User user = ChatSDK.Instance().getSpecialContactMap().get("item_newsituation_circle");
                    user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
                }
                return;
            } else if (type.equals("AsyncGroup")) {
                // Group sync runs on its own thread after a 3000 ms delay, so this synchronized
                // callback is not blocked while groupList fetches changes since the last group
                // update time. Failures are ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            UpdateTime updateTime = ChatSDK.Instance().getUpdateTime();
                            ChatSDK.Instance().groupList(updateTime.getGroupLastTime(), true);
                        } catch (Throwable e) {
                        }
                    }
                }).start();
                return;
            }
            // Only messages that get past the "NewSituation" and "AsyncGroup" branches read "id".
            // If it is absent, msgid stays "" and the lookups below find nothing.
            msgid = jsonObject.getString("id");
        } catch (Throwable e) {
        }

        if (jsonObject != null) {
            try {
                // A state receipt from another login of the same user settles a message this login
                // sent through sendMessage2OtherResource, found by msgid.
                if (type.equals("STATE")) {
                    String event = jsonObject.getString("event");
                    // A message still tracked in m_mapMessage is updated in memory and through its
                    // callback. Otherwise only the stored record's state is changed: event "0"
                    // becomes "1", "1" becomes "2", and "-1" stays "-1".
                    Message msg = m_mapMessage.get(msgid);
                    if (msg == null) {
                        try {
                            if (event.equals("0")) {
                                ChatRecordWapper.getInstance().updateMessageStateById(from, msgid, "1");
                            } else if (event.equals("1")) {
                                ChatRecordWapper.getInstance().updateMessageStateById(from, msgid, "2");
                            } else if (event.equals("-1")) {
                                ChatRecordWapper.getInstance().updateMessageStateById(from, msgid, "-1");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // Any state event first marks the send as successful; event "-1" then
                    // overrides this with FAIL and sets the reject flag.
                    msg.status = Message.Status.SUCCESS;
                    if (event.equals("0")) {
                        // A delivered message ("0") stays in m_mapMessage so a later read receipt
                        // ("1") can still find it. Only read or rejected messages are removed.
                        msg.setDelivered(true);
                        try {
                            ChatRecordWapper.getInstance().updateMessage(from, msg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Each callback fires at most once, because it is removed right after
                        // onSuccess. That is why a read receipt after a delivery receipt does not
                        // call it again, and a rejection also reports through onSuccess.
                        DrameRoCallBack callBack = m_mapCallback.get(msgid);
                        if (callBack != null) {
                            callBack.onSuccess();
                            m_mapCallback.remove(msgid);
                        }
                    } else if (event.equals("1")) {
                        msg.isReaded = true;
                        try {
                            ChatRecordWapper.getInstance().updateMessage(from, msg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        DrameRoCallBack callBack = m_mapCallback.get(msgid);
                        if (callBack != null) {
                            callBack.onSuccess();
                            m_mapCallback.remove(msgid);
                        }
                        m_mapMessage.remove(msgid);
                    } else if (event.equals("-1")) {
                        msg.status = Message.Status.FAIL;
                        msg.isReject = true;
                        try {
                            ChatRecordWapper.getInstance().updateMessage(from, msg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        DrameRoCallBack callBack = m_mapCallback.get(msgid);
                        if (callBack != null) {
                            callBack.onSuccess();
                            m_mapCallback.remove(msgid);
                        }
                        m_mapMessage.remove(msgid);
                    }
                    return;
                } else if (type.equals("WITHDRAW")) {
                    // For a withdrawal, "msgid" carries the original message's send time, so the
                    // stored record is matched by time and the in-memory message through
                    // getMessageByTime(Long.parseLong(msgId)).
                    String msgId = jsonObject.getString("msgid");
                    try {
                        ChatRecordWapper.getInstance().updateMessageStateByTime(from, msgId, "2");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // getConversation never returns null for this chat type, so only a non-numeric
                    // msgId can throw here. That drops the withdrawal after the stored row was
                    // already updated.
                    Message msg = ChatSDK.Instance().getConversation(from, ChatType.Chat2OtherResource).getMessageByTime(Long.parseLong(msgId));
                    if (msg != null) {
                        msg.status = Message.Status.SUCCESS;
                        msg.isWithdrawed = true;
                        for (int i = 0; i < mNotifyListens.size(); i++) {
                            mNotifyListens.get(i).onRefreshMessages(from, ChatType.Chat2OtherResource);
                        }
                    }
                    return;
                } else if (!type.equals("MsgBody")) {
                    return;
                }

                try {
                    // Duplicate check: if this message is already stored, it is acknowledged again
                    // without being added a second time. The sender presumably resends until it
                    // gets a receipt.
                    if ((ChatRecordWapper.getInstance().isExitReceiveMessage(from, msgid))) {
                        ChatSDK.Instance().ackMessage2OtherResource(from, msgid);//已收到过的消息直接回执
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    // Second duplicate check against the in-memory device conversation, keyed by
                    // the message time parsed from msgid, for messages that are held in memory but
                    // not yet found in storage.
                    Conversation conversation = deviceConversationList.get(from);
                    if (conversation != null && conversation.getMessageByTime(Long.valueOf(msgid)) != null) {
                        // The repeated acknowledgement uses the string-id form with the received
                        // id.
                        ChatSDK.Instance().ackMessage2OtherResource(from, msgid);
                        return;
                    }
                } catch (Throwable e) {
                }

                JSONObject bodyObject = null;
                // encryptType is required. A missing key or non-integer text throws into the catch
                // below, which drops the message without a receipt.
                String encryptTypeStr = jsonObject.getString("encryptType");
                // encryptType is the ordinal of Message.EncryptType. When it is unencrypted,
                // "body" is a nested JSON object; otherwise "body" is a string that must be
                // decrypted and then parsed as JSON.
                if (Integer.valueOf(encryptTypeStr) == Message.EncryptType.NOENCRYPT.ordinal()) {//不加密
                    bodyObject = jsonObject.getJSONObject("body");
                } else {
                    String encryptbody = jsonObject.getString("body");
                    String body = ChatSDK.Instance().decryptMessage(encryptbody);
                    bodyObject = new JSONObject(body);
                }
                // The body's "type" is required, and a missing key throws into the catch below.
                String bodyType = bodyObject.getString("type");
                // A NOTIFY body is not stored or acknowledged; every listener just gets the fixed
                // busy notice.
                if (bodyType.equals("NOTIFY")) {
                    for (int i = 0; i < mNotifyListens.size(); i++) {
                        mNotifyListens.get(i).onNewNotify(from, "对方忙，请稍候再试");
                    }
                    return;
                } else if (bodyType.equals("TEXT")) {
                    message = Message.createReceiveMessage(Message.Type.TXT);
                    // For every body type, the encryptType index is used directly on values(), so
                    // an out-of-range ordinal throws and the outer catch drops the message. The id
                    // is parsed as a long and becomes the message time, which later duplicate and
                    // withdraw lookups rely on.
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    // Chat2OtherResource routes the message into the device conversation.
                    message.setChatType(ChatType.Chat2OtherResource);

                    String content = bodyObject.getString("content");

                    TextMessageBody txtBody = new TextMessageBody(content);
                    message.addBody(txtBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("SHAKE")) {
                    message = Message.createReceiveMessage(Message.Type.SHAKE);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    ShakeMessageBody shakeBody = new ShakeMessageBody();
                    message.addBody(shakeBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("IMAGE")) {
                    message = Message.createReceiveMessage(Message.Type.IMAGE);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String urlPath = bodyObject.getString("content");
                    if (StringUtils.isEmpty(urlPath) || urlPath.equals("null")) {
                        urlPath = "";
                    } else if (!urlPath.contains("http://")) {
                        urlPath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + urlPath;
                    }
                    String thumbnailUrl = bodyObject.getString("thumbnailUrl");
                    // Unlike content, a thumbnail given as the literal string "null" is not
                    // cleared, so it gets the server prefix like any relative path.
                    if (StringUtils.isEmpty(thumbnailUrl)) {
                        thumbnailUrl = "";
                    } else if (!thumbnailUrl.contains("http://")) {
                        thumbnailUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumbnailUrl;
                    }
                    String fileName = bodyObject.getString("name");
                    // Numeric fields arrive as strings and are parsed here. A value that cannot be
                    // parsed throws, and the outer catch drops the whole message without sending a
                    // receipt.
                    long size = Long.parseLong(bodyObject.getString("size"));

                    // The thumbnail goes first and the full URL second, matching the friend
                    // handler.
                    ImageMessageBody imgBody = new ImageMessageBody(thumbnailUrl, urlPath, fileName, size);
                    message.addBody(imgBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("VIDEO")) {
                    message = Message.createReceiveMessage(Message.Type.VIDEO);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String urlPath = bodyObject.getString("content");
                    if (StringUtils.isEmpty(urlPath) || urlPath.equals("null")) {
                        urlPath = "";
                    } else if (!urlPath.contains("http://")) {
                        urlPath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + urlPath;
                    }
                    String thumbnailUrl = bodyObject.getString("thumbnailUrl");
                    if (StringUtils.isEmpty(thumbnailUrl)) {
                        thumbnailUrl = "";
                    } else if (!thumbnailUrl.contains("http://")) {
                        thumbnailUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumbnailUrl;
                    }
                    String fileName = bodyObject.getString("name");
                    long size = Long.parseLong(bodyObject.getString("size"));

                    // Here the full URL goes first and the thumbnail second.
                    VideoMessageBody videoBody = new VideoMessageBody(urlPath, thumbnailUrl, fileName, size);
                    message.addBody(videoBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("VOICE")) {
                    message = Message.createReceiveMessage(Message.Type.VOICE);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String urlPath = bodyObject.getString("content");
                    if (StringUtils.isEmpty(urlPath) || urlPath.equals("null")) {
                        urlPath = "";
                    } else if (!urlPath.contains("http://")) {
                        urlPath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + urlPath;
                    }
                    String fileName = bodyObject.getString("name");
                    long size = Long.parseLong(bodyObject.getString("size"));
                    // The voice duration is sent as "time" and parsed as an int.
                    int length = Integer.parseInt(bodyObject.getString("time"));

                    // There is no local file yet, so the local path is empty. length is the
                    // duration parsed from "time".
                    VoiceMessageBody voiceBody = new VoiceMessageBody("", urlPath, fileName, size, length);
                    message.addBody(voiceBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("FILE")) {
                    message = Message.createReceiveMessage(Message.Type.FILE);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String urlPath = bodyObject.getString("content");
                    if (StringUtils.isEmpty(urlPath) || urlPath.equals("null")) {
                        urlPath = "";
                    } else if (!urlPath.contains("http://")) {
                        urlPath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + urlPath;
                    }
                    String fileName = bodyObject.getString("name");
                    long size = Long.parseLong(bodyObject.getString("size"));

                    // A received file has no local path yet, so the first argument is empty.
                    FileMessageBody binBody = new FileMessageBody("", urlPath, fileName, size);
                    message.addBody(binBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("LOCATION")) {
                    message = Message.createReceiveMessage(Message.Type.LOCATION);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String address = bodyObject.getString("content");
                    Double latitude = Double.parseDouble(bodyObject.getString("latitude"));//纬度
                    Double longitude = Double.parseDouble(bodyObject.getString("longitude"));//经度

                    // content carries the address text, and the coordinates come from their own
                    // fields.
                    LocationMessageBody locationBody = new LocationMessageBody(address, latitude, longitude);
                    message.addBody(locationBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("VIDEOCALL")) {
                    message = Message.createReceiveMessage(Message.Type.VIDEO_CALL);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String content = bodyObject.getString("content");
                    String opeCallType = bodyObject.getString("opeCallType");
                    String callTime = bodyObject.getString("time");

                    VideoCallMessageBody videoCallBody = new VideoCallMessageBody(content, opeCallType, callTime);
                    message.addBody(videoCallBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("VOICECALL")) {
                    message = Message.createReceiveMessage(Message.Type.VOICE_CALL);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    String content = bodyObject.getString("content");
                    String opeCallType = bodyObject.getString("opeCallType");
                    String callTime = bodyObject.getString("time");

                    VoiceCallMessageBody voiceCallBody = new VoiceCallMessageBody(content, opeCallType, callTime);
                    message.addBody(voiceCallBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                } else if (bodyType.equals("CARD")) {
                    message = Message.createReceiveMessage(Message.Type.NAMECARD);
                    message.encryptType = Message.EncryptType.values()[Integer.valueOf(encryptTypeStr)];
                    message.setMsgTime(Long.parseLong(msgid));
                    message.setChatType(ChatType.Chat2OtherResource);

                    // content carries the id of the user on the card.
                    String chatId = bodyObject.getString("content");
                    String nickname = "";
                    try {
                        nickname = bodyObject.getString("name");
                        // The card's nickname and signature are hex-encoded UTF-8. If a field is
                        // missing or cannot be decoded, the catch leaves "" or the raw hex string,
                        // and the card is still built.
                        nickname = new String(CastUtil.hexStringToBytes(nickname), "UTF-8");
                    } catch (Throwable e) {
                    }
                    String headImgUrl = bodyObject.getString("headUrl");
                    if (StringUtils.isEmpty(headImgUrl) || headImgUrl.equals("null")) {
                        headImgUrl = "";
                    } else if (!headImgUrl.contains("http://")) {
                        headImgUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + headImgUrl;
                    }
                    String sex = bodyObject.getString("sex");
                    // area holds the region text.
                    String region = bodyObject.getString("area");
                    String signature = "";
                    try {
                        signature = bodyObject.getString("signature");
                        signature = new String(CastUtil.hexStringToBytes(signature), "UTF-8");
                    } catch (Throwable e) {
                    }

                    CardMessageBody cardBody = new CardMessageBody(chatId, nickname, headImgUrl, sex, region, signature);
                    message.addBody(cardBody);
                    message.setFrom(from);
                    message.setTo(m_currentUsername);
                }

                // If bodyType matched none of the branches above, message is still null when it
                // reaches this receipt. Any exception that follows is swallowed by the outer
                // catch.
                ChatSDK.Instance().ackMessage2OtherResource(message); // 回执

                // 管理消息列表
                Conversation conversation = deviceConversationList.get(from);
                // Device conversations are keyed by from, which the guard at the top made equal to
                // the current user.
                if (conversation != null) {
                    conversation.addMessage(message);
                } else {
                    // The first relayed message creates the device conversation under the fixed
                    // title "我的电脑". The conversation is added to both the device map and the
                    // overall conversation map, each under its own lock.
                    conversation = new Conversation(from, "我的电脑", ChatType.Chat2OtherResource, 0);
                    conversation.addMessage(message);
                    synchronized (deviceConversationList) {
                        deviceConversationList.put(from, conversation);
                    }
                    synchronized (conversationList) {
                        conversationList.put(from, conversation);
                    }
                }

                // Listeners are notified only when the sender is not on the do-not-disturb list. A
                // null setting list suppresses notification entirely.
                List<String> setting = FriendDBWapper.getInstance().getSetting(); // 消息免打扰
                if (message != null && setting != null && !setting.contains(from)) {
                    for (int i = 0; i < mNotifyListens.size(); i++) {
                        mNotifyListens.get(i).onNewMsg(message);
                    }
                }
                return;
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Returns the live list of every sent message. Callers see later additions and can modify the
     * list.
     */
    public List<Message> getMessageList() {
        return m_listMessage;
    }

    /**
     * Stores an incoming message in the sender's conversation. When there is none yet, a Chat
     * conversation named after the sender's user record is created and registered in both the chat
     * and overall maps before the message is added.
     */
    public void saveMessage(Message message) {
        // getConversation creates and registers a conversation when none exists for the chat type,
        // so the message is normally added in the first branch.
        String toChatUsername = message.getFrom();
        Conversation conversation = getConversation(toChatUsername, message.getChatType());

        // 管理消息列表
        if (conversation != null) {
            conversation.addMessage(message);
        } else {
            // Assumes getUserByUserId returns a user for this sender. The new conversation is
            // always of type Chat, whatever the message's chat type.
            User user = ChatSDK.Instance().getUserByUserId(toChatUsername);
            conversation = new Conversation(user.getUsername(), user.getNick(), ChatType.Chat, 0);
            synchronized (chatConversationList) {
                chatConversationList.put(toChatUsername, conversation);
            }
            synchronized (conversationList) {
                conversationList.put(toChatUsername, conversation);
            }
            conversation.addMessage(message);
        }
    }

    /**
     * 发送消息给群
     */
    public synchronized boolean sendMessage2Group(Message message) {
        // The message is marked INPROGRESS before the native send. The boolean result only reports
        // whether the send was handed off; this method does not change the status again.
        message.status = Message.Status.INPROGRESS;
        // The content is passed unchanged to the native group channel.
        String encryptBody = message.getContent();
        return _sendMessage2Group(m_clientPtr, message.toName, encryptBody);
    }


    /**
     * 撤销消息给群
     */
    public boolean withdrawMessage2Group(String toName, String sendTime) {
        // Sends the withdrawal through the group channel, with type WITHDRAW and the original send
        // time under msgid. No id field is set.
        JSONObject msg = null;
        String content;
        try {
            msg = new JSONObject();
            msg.put("type", "WITHDRAW");
            msg.put("msgid", sendTime);
            content = msg.toString();
        } catch (Throwable e) {
            return false;
        }
        return _sendMessage2Group(m_clientPtr, toName, content);
    }

    /**
     * 确认消息撤销
     */
    public boolean ackWithdrawMessage2Group(String toName, String sendTime) {
        // Confirms a group withdrawal with type WITHDRAWSUCCESS and the same send time under
        // msgid.
        JSONObject msg = null;
        String content;
        try {
            msg = new JSONObject();
            msg.put("type", "WITHDRAWSUCCESS");
            msg.put("msgid", sendTime);
            content = msg.toString();
        } catch (Throwable e) {
            return false;
        }
        return _sendMessage2Group(m_clientPtr, toName, content);
    }


    /**
     * Handles every payload arriving in a group. It is static synchronized, so it shares the class
     * lock with the friend and other-resource handlers and with the static sync methods. STATE,
     * WITHDRAW and MsgBody payloads are handled. Anything else, and any failure caught at the end,
     * is dropped without a receipt.
     */
    public synchronized static void callbackReceiveMessageFromGroup(final String groupId,
																	final String username,
																	final String body,
																	final String conAdd) {
		String xmlString;
		try {
			String curUsername = ChatSDK.Instance().getCurrentUser();
			// Payloads whose sender is the current user are skipped, so a message this login sent
			// is not stored a second time as received.
			if (username.equals(curUsername)) return;
			
			// Copies the body. A null body throws, and the payload is dropped.
			xmlString = new String(body);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		try {
			Message recvMessage = null;		
			org.json.JSONObject xmlObj = null;		
			String dataType = "";
			
			String msgid = "";
			try{
				// Both "id" and "type" are required before any dispatch. If either is missing, the
				// payload is ignored.
				xmlObj = new org.json.JSONObject(xmlString);
				msgid = xmlObj.getString("id");
				dataType = xmlObj.getString("type");
			}catch (Throwable t) {
				return;
			}
			
			String tmpMsgType = "";
			String tmpContent = "";

			if (dataType.equals("STATE")) {// 状态消息
				// event is required for a STATE receipt. A missing key throws, and the outer catch
				// drops it.
				String event = xmlObj.getString("event");
				
				// Unlike the friend handler, the tracked message is removed on every receipt,
				// delivery ("0") included. A later read receipt for it therefore takes the
				// stored-record path below.
				Message m = m_mapMessage.get(msgid);
				if(m != null) {
					m.status = Message.Status.SUCCESS;
					m_mapMessage.remove(msgid);					
					if(event.equals("0")) {
						m.setDelivered(true);
					}else if(event.equals("1")) {
						m.isReaded = true;
					}else if(event.equals("-1")) {
						// A rejection overrides the SUCCESS status set above and marks the message
						// rejected.
						m.status = Message.Status.FAIL;
						m.isReject = true;
					}
					try{
						// The stored group row is rewritten from the message's updated flags.
						ChatRecordWapper.getInstance().updateGroupMessage(groupId, m);
					}catch (Throwable t) {
						t.printStackTrace();
					}
					// The callback gets onSuccess on any receipt, a rejection or an unknown event
					// included, and is removed so it runs once.
					DrameRoCallBack callback = m_mapCallback.get(msgid);
					if(callback != null){
						callback.onSuccess();
						m_mapCallback.remove(msgid);
					}
				}else {
					// Untracked messages update only the stored group row: "0" becomes "1", "1"
					// becomes "2" and "-1" stays "-1". Other events change nothing.
					try{
						if(event.equals("0"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"1");
						}
						else if(event.equals("1"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"2");
						}
						else if(event.equals("-1"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"-1");
						}
					}catch (Throwable t){
						t.printStackTrace();
					}
				}
				return;
				
			}else if(dataType.equals("WITHDRAW")){//撤回消息
				// msgid here is the withdrawn message's send time. It updates the stored row, and,
				// parsed as a long, it finds the cached message by time.
				String messageId = xmlObj.getString("msgid");
				try{
					ChatRecordWapper.getInstance().updateGroupMessageState(groupId,messageId,"2");
				}catch (Throwable t){
					t.printStackTrace();
				}
				// getConversation creates an empty conversation if none is cached. A withdrawal
				// for a group with no cached messages therefore finds nothing and triggers no
				// refresh.
				Conversation conversation = ChatSDK.Instance().getConversation(groupId,ChatType.GroupChat);
				Message recallMessage = conversation.getMessageByTime(Long.parseLong(messageId));
				if(recallMessage != null)
				{
					recallMessage.status = Message.Status.SUCCESS;
					recallMessage.isWithdrawed = true;
					for (int i = 0; i < mNotifyListens.size(); i++) {
						mNotifyListens.get(i).onRefreshMessages(groupId,ChatType.GroupChat);
					}
				}
				return;
			}else if (dataType.equals("MsgBody")) {// 消息体
				try{
					// Duplicates are recognized by group, sender and id and dropped silently. This
					// handler sends no receipts for group messages, so nothing goes back either
					// way.
					boolean isExit = ChatRecordWapper.getInstance().isExitReceiveGroupMessage(groupId,username,msgid);
					if(isExit)
					{
						return;
					}
				}catch (Exception exception){}
				
				try{
					// A second duplicate check runs against the cached group conversation, where
					// the id doubles as the message time. A failure here is ignored.
					Conversation conversation = groupConversationList.get(groupId);
					if(conversation != null)
					{
						if(conversation.getMessageByTime(Long.valueOf(msgid)) != null)
							return;
					}
				}catch (Throwable t){}

				// encryptType is required and must be a decimal integer.
				String encrypttype = xmlObj.getString("encryptType");
				// "AT" is required. getString throws if it is absent, and the payload is dropped.
				// Its text becomes the message's atUsers below.
				String atlist = xmlObj.getString("AT");

				org.json.JSONObject bodyObject;
				// As in the other handlers, encryptType is an ordinal of Message.EncryptType. Only
				// NOENCRYPT reads body as an object, and other values decrypt a string first.
				if(Integer.valueOf(encrypttype) == Message.EncryptType.NOENCRYPT.ordinal()) {
					bodyObject = xmlObj.getJSONObject("body");
				}
				else {
					String body1 = xmlObj.getString("body");
					String tmpdecrypt = ChatSDK.Instance().decryptMessage(body1);
					bodyObject = new org.json.JSONObject(tmpdecrypt);
				}

				tmpMsgType = bodyObject.getString("type");

				if(tmpMsgType.equals("TEXT")) {// 文本消息
					recvMessage = Message.createReceiveMessage(Message.Type.TXT);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					// The id becomes the message time, which the duplicate and withdrawal lookups
					// rely on.
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);		
					tmpContent = bodyObject.getString("content");
					TextMessageBody txtBody = new TextMessageBody(tmpContent);				
					recvMessage.addBody(txtBody);				
					// Group messages keep the group id as userName, the sender as from and the
					// current user as to. Every body type below does the same.
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);

				}else if(tmpMsgType.equals("IMAGE")) {// 图片消息
					recvMessage = Message.createReceiveMessage(Message.Type.IMAGE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String thumUrl = bodyObject.getString("thumbnailUrl");
					if(StringUtils.isEmpty(thumUrl))
						thumUrl = "";
					else if(!thumUrl.contains("http://"))
						thumUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumUrl;


					String filename = bodyObject.getString("name");
					// size must parse as a long, or the payload is dropped.
					long filesize = Long.parseLong(bodyObject.getString("size"));				
					// The thumbnail goes first and the full URL second, as in the friend handler.
					ImageMessageBody imgBody = new ImageMessageBody(thumUrl,content,filename,filesize);
					recvMessage.addBody(imgBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VIDEO")) {// 视频消息
					recvMessage = Message.createReceiveMessage(Message.Type.VIDEO);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://"+ ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String thumUrl = bodyObject.getString("thumbnailUrl");
					if(StringUtils.isEmpty(thumUrl))
						thumUrl = "";
					else if(!thumUrl.contains("http://"))
						thumUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumUrl;

					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					// The full URL goes first and the thumbnail second.
					VideoMessageBody videoBody = new VideoMessageBody(content,thumUrl,filename,filesize);
					recvMessage.addBody(videoBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VOICE")) {// 语音			
					recvMessage = Message.createReceiveMessage(Message.Type.VOICE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					// The duration in "time" must parse as an int, or the payload is dropped.
					int playTime = Integer.parseInt(bodyObject.getString("time"));
					VoiceMessageBody voiceBody = new VoiceMessageBody("",content,filename,filesize, playTime);
					recvMessage.addBody(voiceBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("FILE")) {// 文件消息
					recvMessage = Message.createReceiveMessage(Message.Type.FILE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					// A received file has no local path yet, so the first argument is empty.
					FileMessageBody fileBody = new FileMessageBody("",content,filename,filesize);
					recvMessage.addBody(fileBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);			
				}else if(tmpMsgType.equals("LOCATION")) {// 位置
					recvMessage = Message.createReceiveMessage(Message.Type.LOCATION);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					// Latitude and longitude arrive as strings and must parse as doubles.
					Double latitude = Double.parseDouble(bodyObject.getString("latitude"));
					Double longitude = Double.parseDouble(bodyObject.getString("longitude"));
					LocationMessageBody locaBody = new LocationMessageBody(content,latitude,longitude);
					recvMessage.addBody(locaBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VIDEOCALL")) {				
					recvMessage = Message.createReceiveMessage(Message.Type.VIDEO_CALL);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					String opeCallType = bodyObject.getString("opeCallType");
					String callTime = bodyObject.getString("time");
					VideoCallMessageBody videocallBody = new VideoCallMessageBody(content,opeCallType,callTime);
					recvMessage.addBody(videocallBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					// An incoming-call broadcast goes out only when no address came with the
					// payload and opeCallType is "0". The userId extra carries the body content,
					// not the sender. The group's name and picture are added when the group is
					// cached. The message is still stored and announced afterwards.
					if(StringUtils.isEmpty(conAdd) && !StringUtils.isEmpty(opeCallType) && opeCallType.equals("0")) {
						// Announce the incoming call
						Intent intentback = new Intent(ChatSDK.Instance().getIncomingCallBroadcastAction());
						intentback.putExtra("userId", content);
						// getAllGroups() with no argument returns the cached group map.
						Group groupObj = ChatSDK.Instance().getAllGroups().get(groupId);
						if(groupObj != null) {
							intentback.putExtra("username", groupObj.getGroupName());
							intentback.putExtra("headUrl", groupObj.getGroupPicUrl());
						}
						intentback.putExtra("type", "VIDEO");
						// The broadcast is limited to this app's package.
						intentback.setPackage(ChatSDK.Instance().getContext().getPackageName());
						ChatSDK.Instance().getContext().sendBroadcast(intentback);					
					}
				}else if(tmpMsgType.equals("VOICECALL")) {
					recvMessage = Message.createReceiveMessage(Message.Type.VOICE_CALL);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					String opeCallType = bodyObject.getString("opeCallType");
					String callTime = bodyObject.getString("time");
					VoiceCallMessageBody voicecallBody = new VoiceCallMessageBody(content,opeCallType,callTime);
					recvMessage.addBody(voicecallBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					// Voice calls follow the same rule, with type "VOICE" on the broadcast.
					if(StringUtils.isEmpty(conAdd) && !StringUtils.isEmpty(opeCallType) && opeCallType.equals("0")) {
						// Announce the incoming call
						Intent intentback = new Intent(ChatSDK.Instance().getIncomingCallBroadcastAction());
						intentback.putExtra("userId", content);
						Group groupObj = ChatSDK.Instance().getAllGroups().get(groupId);
						if(groupObj != null) {
							intentback.putExtra("username", groupObj.getGroupName());
							intentback.putExtra("headUrl", groupObj.getGroupPicUrl());
						}
						intentback.putExtra("type", "VOICE");
						intentback.setPackage(ChatSDK.Instance().getContext().getPackageName());
						ChatSDK.Instance().getContext().sendBroadcast(intentback);					
					}
				}else if(tmpMsgType.equals("CARD")) {// 名片消息
					recvMessage = Message.createReceiveMessage(Message.Type.NAMECARD);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					// name is hex-encoded UTF-8. A missing key leaves "", and a decoding failure
					// leaves the raw hex. For example, "414243" decodes to "ABC".
					String name = "";
					try{
						name = bodyObject.getString("name");
						name = new String(CastUtil.hexStringToBytes(name), "UTF-8");
					}catch (Throwable t) {
					}					
					// headUrl follows the usual rule: empty or "null" becomes "", and a relative
					// path gets the server prefix.
					String headUrl = bodyObject.getString("headUrl");						
					if(StringUtils.isEmpty(headUrl) || headUrl.equals("null"))
						headUrl = "";
					else if(!headUrl.contains("http://"))
						headUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + headUrl;
					
					String sex = bodyObject.getString("sex");
					String area = bodyObject.getString("area");
					// Unlike name, signature is read outside the try, so a missing "signature" key
					// drops the whole payload. Only the decoding is allowed to fail.
					String signature = bodyObject.getString("signature");
					try{					
						signature = new String(CastUtil.hexStringToBytes(signature), "UTF-8");
					}catch (Throwable t) {
					}
					
					CardMessageBody cardBody = new CardMessageBody(content,name,headUrl,sex,area,signature);
					recvMessage.addBody(cardBody);
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else  if(tmpMsgType.equals("SIGNALLING")) {
					recvMessage = Message.createReceiveMessage(Message.Type.SIGNALLING);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					// signallingType and signallingControlType are read as ints and index the
					// enums' values(). An out-of-range number throws, and the payload is dropped.
					Integer signallingType = bodyObject.getInt("signallingType");				
					Integer signallingControlType = bodyObject.getInt("signallingControlType");			
					String streamUrl = bodyObject.getString("streamUrl");
					SignallingMessageBody signallingBody = new SignallingMessageBody(streamUrl,
							SignallingMessageBody.SIGNALLING_TYPE.values()[signallingType],
							SignallingMessageBody.SIGNALLING_CONTROL_TYPE.values()[signallingControlType]);
					recvMessage.addBody(signallingBody);
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					// Broadcasts happen only when conAdd is empty. Either way the method returns
					// after this block, so signalling is never stored or announced.
					if(conAdd.isEmpty())
					{
						switch (signallingBody.getSignallingType())
						{
						// Each inner switch returns from every case, default included, so no case
						// falls through into the next signalling type.
						case CALL_AUDIO_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									// OBJ_LIST is required for a request and lists the invited
									// user ids separated by "|". For example, with "alice|bob" and
									// current user "bob", the loop finds a match and the broadcast
									// goes out. Otherwise the request is ignored.
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									// split takes a regular expression, so the pipe must be
									// escaped. An unescaped "|" would split between every
									// character.
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										// The request broadcast carries the group id, the sender
										// as userId and the full OBJ_LIST.
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPVOICECALL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								// Reject, accept, end, cancel and exception-end are broadcast with
								// the group id and the sender, whether or not the current user was
								// invited.
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								// An unknown control type also returns, and nothing is sent.
								default:return;
							}
						// Video calls follow the audio pattern, with GROUPVIDEOCALL types.
						case CALL_VEDIO_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPVIDEOCALL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						// Screen sharing follows the same pattern, with GROUPSHARESCREEN types.
						case SCREEM_SHARE_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPSHARESCREEN");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						// Remote control follows the same pattern, with GROUPREMOTECONTROL types.
						case REMOTE_CONTROL_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPREMOTECONTROL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						}
					}
					return;
				}
				// recvMessage stays null when the body type matched no branch above. atUsers is
				// set only on a built message.
				if(recvMessage != null)
					recvMessage.atUsers = atlist == null ? "" : atlist;
				
				Conversation conversation = groupConversationList.get(groupId);
				if(conversation != null) {
					conversation.addMessage(recvMessage);
				}else{			
					Group groupTemp = ChatSDK.Instance().getAllGroups().get(groupId);
					// A group not yet cached gets a conversation with an empty name. It is
					// registered in the group map and the combined map, each under its own lock.
					Conversation newConversation = groupTemp != null ? new Conversation(groupTemp.getGroupId(), groupTemp.getGroupName(), ChatType.GroupChat, 0) : new Conversation(groupId, "", ChatType.GroupChat, 0);
					synchronized (groupConversationList) {
						groupConversationList.put(groupId, newConversation);
					}
					synchronized (conversationList) {
						conversationList.put(groupId, newConversation);
					}
					// The message is added after the new conversation is registered in both maps.
					newConversation.addMessage(recvMessage);
				}
				// Groups in this settings list are muted: their messages are stored but not
				// announced. A null list announces nothing.
				List<String> blackGroupList = GroupDBWapper.getInstance().getSetting();
				if(recvMessage != null && blackGroupList != null && !blackGroupList.contains(groupId)) {
					for (int i = 0; i < mNotifyListens.size(); i++) {
						mNotifyListens.get(i).onNewMsg(recvMessage);
					}
				}
			}
		}catch (Throwable t){
			
		}
	}


    /**
     * Drops the id only from its per-type map. The combined list and the database row are left in
     * place; the three-argument overload clears those too.
     */
    public void deleteConversation(String id, ChatType chatType) {
        switch (chatType) {
            case Chat:
                chatConversationList.remove(id);
                break;
            case Chat2OtherResource:
                deviceConversationList.remove(id);
                break;
            case GroupChat:
                groupConversationList.remove(id);
                break;
            case ChatRoom:
                this.roomConversationList.remove(id);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the cached conversation, or creates one, and registers it in both the per-type map
     * and the combined list. Lookups by id therefore always return a non-null conversation once
     * created.
     */
    public Conversation getConversation(String id, ChatType chatType) {
        Conversation conversation = null;
        switch (chatType) {
            case Chat:
                conversation = chatConversationList.get(id);
                if (conversation == null) {
                    User user = ChatSDK.Instance().getUserByUserId(id);
                    if (user != null) {
                        conversation = new Conversation(user.getUsername(), user.getNick(), chatType, 0);
                        synchronized (chatConversationList) {
                            chatConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    } else {
                        // An unknown user still gets a conversation, with the id as its name and
                        // an empty nick.
                        conversation = new Conversation(id, "", chatType, 0);
                        synchronized (chatConversationList) {
                            chatConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    }
                }
                break;
            case Chat2OtherResource:
                conversation = deviceConversationList.get(id);
                if (conversation == null) {
                    // All other-device conversations share this fixed display name, whatever the
                    // id.
                    conversation = new Conversation(id, "我的电脑", chatType, 0);
                    synchronized (deviceConversationList) {
                        deviceConversationList.put(id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, conversation);
                    }
                }
                break;
            case GroupChat:
                conversation = groupConversationList.get(id);
                if (conversation == null) {
                    Group group = ChatSDK.Instance().getAllGroups().get(id);
                    if (group != null) {
                        conversation = new Conversation(group.getGroupId(), group.getGroupName(), chatType, 0);
                        synchronized (groupConversationList) {
                            groupConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    } else {
                        // A group not in the local group list still gets a conversation, with an
                        // empty name.
                        conversation = new Conversation(id, "", chatType, 0);
                        synchronized (groupConversationList) {
                            groupConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    }
                }
                break;
            case ChatRoom:
                Conversation roomConversation = this.roomConversationList.get(id);
                if (roomConversation == null) {
                    Group roomGroup = ChatSDK.Instance().getAllGroups().get(id);
                    // A ChatRoom conversation needs the group cached in name2Groups. If it is not,
                    // roomGroup is null and this line throws.
                    roomConversation = new Conversation(roomGroup.getGroupId(), roomGroup.getGroupName(), chatType, 0);
                    synchronized (this.roomConversationList) {
                        this.roomConversationList.put(id, roomConversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, roomConversation);
                    }
                }
                conversation = roomConversation;
                break;
            default:
                // Other chat types are kept in the single-chat map and need a known user, because
                // user is dereferenced without a check.
                conversation = chatConversationList.get(id);
                if (conversation == null) {
                    User user = ChatSDK.Instance().getUserByUserId(id);
                    conversation = new Conversation(user.getUsername(), user.getNick(), chatType, 0);
                    synchronized (chatConversationList) {
                        chatConversationList.put(id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, conversation);
                    }
                }
                break;
        }
        return conversation;
    }

    /**
     * Record and database deletions are best effort: their exceptions are swallowed, and the
     * in-memory maps are cleared regardless. ChatRoom records are never deleted here.
     */
    public void deleteConversation(String id, ChatType chatType, boolean deleteRecords) {
        if (deleteRecords)
            try {
                if (chatType == ChatType.Chat) {
                    ChatRecordWapper.getInstance().deleteRecordsByUserName(id);
                } else if (chatType == ChatType.Chat2OtherResource) {
                    ChatRecordWapper.getInstance().deleteRecordsByUserName(id);
                } else if (chatType == ChatType.GroupChat) {
                    ChatRecordWapper.getInstance().deleteRecordsByGroupName(id);
                }
            } catch (Exception e) {
            }
        try {
            // The stored conversation row is removed for every chat type, unlike the record
            // deletion above.
            ConversationDBWapper.getInstance().deleteConversationById(id, chatType);
        } catch (Exception e) {
        }
        synchronized (ChatSDK.conversationList) {
            ChatSDK.conversationList.remove(id);
        }
        switch (chatType) {
            case Chat:
                chatConversationList.remove(id);
                break;
            case Chat2OtherResource:
                deviceConversationList.remove(id);
                break;
            case GroupChat:
                groupConversationList.remove(id);
                break;
            case ChatRoom:
                this.roomConversationList.remove(id);
                break;
            default:
                // Unlisted chat types are assumed to be stored in the single-chat map, matching
                // getConversation's default branch.
                chatConversationList.remove(id);
        }
    }

    /**
     * Loads from the database only while the combined map is empty. If the read fails, the list
     * stays empty and the load is retried on the next call instead of being cached.
     */
    public Map<String, Conversation> getAllConversations() {
        if (ChatSDK.conversationList.size() == 0) {
            List<ConversationDBWapper.ConversationType> list = new ArrayList<>();
            try {
                list = ConversationDBWapper.getInstance().getConversation();
            } catch (Exception e) {
            }
            // A failed read leaves the empty list. The loop then does nothing, and the empty map
            // is returned.
            Iterator<ConversationDBWapper.ConversationType> iterator = list.iterator();
            while (iterator.hasNext()) {
                ConversationDBWapper.ConversationType entity = iterator.next();
                Conversation conversation = null;
                if (entity.chatType == ChatType.Chat) {
                    User user = Instance().getUserByUserId(entity.id);
                    // A known user's current nick takes priority over the name stored with the
                    // conversation.
                    conversation = user != null ? new Conversation(entity.id, user.getNick(), entity.chatType, entity.unread) : new Conversation(entity.id, entity.name, entity.chatType, entity.unread);
                } else if (entity.chatType == ChatType.Chat2OtherResource) {
                    // The conversation is built for the current user, but it is keyed by the
                    // stored id.
                    conversation = new Conversation(ChatSDK.getCurrentUser(), "我的电脑", entity.chatType, entity.unread);
                } else {
                    Group group = Instance().getAllGroups().get(entity.id);
                    if (group != null)
                        conversation = new Conversation(group.getGroupId(), group.getGroupName(), entity.chatType, entity.unread);
                    else
                        conversation = new Conversation(entity.id, entity.name, entity.chatType, entity.unread);
                }
                if (entity.chatType == ChatType.Chat) {
                    synchronized (chatConversationList) {
                        chatConversationList.put(entity.id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(entity.id, conversation);
                    }
                    continue;
                }
                if (entity.chatType == ChatType.Chat2OtherResource) {
                    synchronized (deviceConversationList) {
                        deviceConversationList.put(entity.id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(entity.id, conversation);
                    }
                    continue;
                }
                // Every type other than Chat and Chat2OtherResource, ChatRoom included, ends up in
                // groupConversationList.
                conversation.getLastMessage();
                synchronized (groupConversationList) {
                    groupConversationList.put(entity.id, conversation);
                }
                synchronized (ChatSDK.conversationList) {
                    ChatSDK.conversationList.put(entity.id, conversation);
                }
            }
        }
        return ChatSDK.conversationList;
    }

    /**
     * Returns the live static role map that roleList fills.
     */
    public static Map<String, Role> getRoleMap() {
        return roleMap;
    }

    /**
     * Plain getter and setter. The value changes only through setWaitTodoCount.
     */
    public long getWaitTodoCount() {
        return waitTodoCount;
    }

    public void setWaitTodoCount(long waitTodoCount) {
        this.waitTodoCount = waitTodoCount;
    }

    /**
     * Rebuilt whenever the map is empty, so clearing it restores the five fixed entries on the
     * next call.
     */
    public Map<String, User> getSpecialContactMap() {
        if (otherMap == null || otherMap.size() == 0) {
            initSpecialContactMap();
        }
        return otherMap;
    }

    /**
     * Same lazy rule as the map: an empty list is rebuilt with five fixed entries.
     */
    public List<User> getSpecialContactList() {
        if (specialContactList == null || specialContactList.size() == 0) {
            initSpecialContactList();
        }
        return specialContactList;
    }

    /**
     * These entries are placeholders keyed by their username, not real users. The keys must match
     * the usernames in initSpecialContactList.
     */
    private void initSpecialContactMap() {
        //群组
        User user = new User();
        user.setUsername("item_groups");
        user.setNick("群聊");
        user.setHeader("");
        otherMap.put("item_groups", user);
        //工作圈
        User user1 = new User();
        user1.setUsername("item_friends_circle");
        user1.setNick("工作圈");
        user1.setHeader("");
        otherMap.put("item_friends_circle", user1);
        //新的动态
        User user2 = new User();
        user2.setUsername("item_newsituation_circle");
        user2.setNick("新的动态");
        user2.setHeader("");
        otherMap.put("item_newsituation_circle", user2);
        //新的朋友
        User user3 = new User();
        user3.setUsername("item_new_friends");
        user3.setNick("新的朋友");
        user3.setHeader("");
        otherMap.put("item_new_friends", user3);
        //我的朋友
        User user4 = new User();
        user4.setUsername("item_my_friends");
        user4.setNick("我的朋友");
        user4.setHeader("");
        otherMap.put("item_my_friends", user4);
    }

    /**
     * Each entry is inserted at index 0, so the final order is the reverse of insertion:
     * item_new_friends, item_newsituation_circle, item_friends_circle, item_my_friends,
     * item_groups.
     */
    private void initSpecialContactList() {
        User user = new User();
        user.setUsername("item_groups");
        user.setNick("群聊");
        user.setHeader("");
        specialContactList.add(0, user);

        User user4 = new User();
        user4.setUsername("item_my_friends");
        user4.setNick("我的朋友");
        user4.setHeader("");
        specialContactList.add(0, user4);

        User user1 = new User();
        user1.setUsername("item_friends_circle");
        user1.setNick("工作圈");
        user1.setHeader("");
        specialContactList.add(0, user1);

        User user2 = new User();
        user2.setUsername("item_newsituation_circle");
        user2.setNick("新的动态");
        user2.setHeader("");
        specialContactList.add(0, user2);

        User user3 = new User();
        user3.setUsername("item_new_friends");
        user3.setNick("新的朋友");
        user3.setHeader("");
        specialContactList.add(0, user3);

    }

    /**
     * Synchronized on the instance, but it returns the shared object, so callers read and modify
     * it outside the lock.
     */
    public synchronized UpdateTime getUpdateTime() {
        return updateTime;
    }

    /**
     * These refresh helpers call the static listeners when they are set and do nothing otherwise.
     */
    public void freshUI() {
        if (contactListener != null)
            contactListener.onContactFresh();
    }

    public void freshTodoUI() {
        if (newSituationListener != null)
            newSituationListener.onWorkFlowUpdateUnread();
    }

    public void freshStatUI() {
        if (newSituationListener != null)
            newSituationListener.onStatData();
    }

    /**
     * Runs the sync steps in a fixed order and stops at the first one that fails. The combined
     * update times are written back only when every step succeeds, so a failed run repeats from
     * the same watermarks next time. Any exception, including errors, is printed and reported as
     * false.
     */
    public synchronized boolean Async(boolean forceGroups) {
        try {
            UserDao userDao = new UserDao(m_context);
            // Replaces the shared watermark object with the copy stored for the current user, so
            // every step below starts from what was last persisted.
            updateTime = userDao.getUpdateTime(getCurrentUser());
            // org
            if (!roleList(updateTime.getDepartLastTime()))
                return false;
            // departList also stores the update time itself, so the department watermark can
            // advance even if a later step fails.
            if (!departList(updateTime.getDepartLastTime()))
                return false;

            // 通用部分
            if (!blackList(updateTime.getBlackLastTime()))
                return false;
            // departList, blackList, friendList2C and friendList each persist the shared
            // watermarks themselves once their rows are applied. Their advances therefore survive
            // a failure in a later step.
            if (!friendList2C(updateTime.getFriendLastTime()))
                return false;
            if (!friendList(updateTime.getUserLastTime()))
                return false;
            // groupList does not persist its watermark, so the group time is saved only by the
            // write below, after every step has succeeded.
            if (!groupList(updateTime.getGroupLastTime(), forceGroups))
                return false;

            userDao.replaceUpdateTime(updateTime);
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Static synchronized methods lock on ChatSDK.class, while Async locks on the instance. The
     * two kinds of method therefore do not exclude each other.
     */
    public synchronized static boolean departList(String lastTime) {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("lastTime", lastTime));
        // A new DAO is used per call. Departments are saved row by row, so a failure midway keeps
        // the rows already written.
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/getOrglistExt.action",
                list, false, false);
        if (!httpRequestionState.getState())
            return false;
        JSONArray jsonData;

        try {
            UserDao userDao = new UserDao(ChatSDK.Instance().getContext());
            UpdateTime updateTime = ChatSDK.Instance().getUpdateTime();
            jsonData = httpRequestionState.jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject data = jsonData.getJSONObject(i);
                Department department = new Department();
                // orgId, name, parentOrgId, updateTime and isValid are required, and a missing one
                // aborts the batch with false.
                department.setDepartId(data.getString("orgId"));
                department.setDepartName(data.getString("name"));
                department.setParentDepartId(data.getString("parentOrgId"));
                // The watermark is compared as text, so it only advances correctly if the server
                // sends fixed-width timestamps. For example, "2020-01-10" sorts after
                // "2020-01-09", but "9" would sort after "10".
                String departUpdateTime = data.getString("updateTime");
                int orderNO = 0;
                try {
                    // A missing or non-numeric orderNO is not an error; the department keeps order
                    // 0.
                    orderNO = data.getInt("orderNO");
                } catch (Throwable ex) {
                }
                department.setDepartOrder(orderNO);
                // 更新update time
                if (!StringUtils.isEmpty(departUpdateTime)) {
                    if (departUpdateTime.compareTo(updateTime.getDepartLastTime()) > 0)
                        updateTime.setDepartLastTime(departUpdateTime);
                }
                // Only "1" keeps a department. Any other value removes it from both the map and
                // the database, so this delta feed also delivers deletions.
                String isValid = data.getString("isValid");
                if (!StringUtils.isEmpty(isValid) && isValid.equals("1")) {
                    departmentMap.put(department.getDepartId(), department);
                    userDao.saveDepartment(department);
                } else {
                    departmentMap.remove(department.getDepartId());
                    userDao.deleteDepartment(department.getDepartId());
                }
            }
            // The watermark is saved once, after all rows. A throw before this returns false and
            // keeps the stored time.
            userDao.replaceUpdateTime(updateTime);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Every count field is required. A missing key aborts with false, and any fields assigned
     * before it keep their new values.
     */
    public synchronized static boolean todoCount() {
        // Fetches the pending and unread counters into COMMON_DATA. The workflow branch of the
        // friend handler calls this before telling its listener.
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/count/getAllTotalCount", new ArrayList<>(), false);
        if (!httpRequestionState.getState())
            return false;

        // parse json
        try {
            JSONObject data = httpRequestionState.jsonObject.getJSONObject("obj");
            COMMON_DATA.todoTotalCount = data.getLong("todoTotalCount");
            COMMON_DATA.copytoTotalCount = data.getLong("copytoTotalCount");
            COMMON_DATA.mailTotalCount = data.getLong("mailTotalCount");
            COMMON_DATA.todoCalendarCount = data.getLong("todoCalendarCount");
            COMMON_DATA.todoWorkTaskCount = data.getLong("todoWorkTaskCount");
            COMMON_DATA.workReportCount = data.getLong("workReportCount");
            COMMON_DATA.todoImportantThingCount = data.getLong("todoImportantThingCount");

            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Loads customer, sales and purchase statistics into COMMON_DATA. Counts are longs and money
     * values are doubles. Any missing key returns false, with the earlier fields already updated.
     */
    public synchronized static boolean statAll() {
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/count/statAll", new ArrayList<>(), false);
        if (!httpRequestionState.getState())
            return false;

        // parse json
        try {
            JSONObject data = httpRequestionState.jsonObject.getJSONObject("obj");
            COMMON_DATA.allCustomerCount = data.getLong("allCustomerCount");
            COMMON_DATA.allNewCustomerCount = data.getLong("allNewCustomerCount");
            COMMON_DATA.myCustomerCount = data.getLong("myCustomerCount");
            COMMON_DATA.myNewCustomerCount = data.getLong("myNewCustomerCount");

            COMMON_DATA.totalCount2Sales = data.getLong("totalCount2Sales");
            COMMON_DATA.myTotalCount2Sales = data.getLong("myTotalCount2Sales");

            COMMON_DATA.totalPrice2Sales = data.getDouble("totalPrice2Sales");
            COMMON_DATA.totalInvoice2Sales = data.getDouble("totalInvoice2Sales");
            COMMON_DATA.totalPayment2Sales = data.getDouble("totalPayment2Sales");
            COMMON_DATA.myTotalPrice2Sales = data.getDouble("myTotalPrice2Sales");
            COMMON_DATA.myTotalInvoice2Sales = data.getDouble("myTotalInvoice2Sales");
            COMMON_DATA.myTotalPayment2Sales = data.getDouble("myTotalPayment2Sales");

            COMMON_DATA.totalPrice2Purchases = data.getDouble("totalPrice2Purchases");
            COMMON_DATA.totalInvoice2Purchases = data.getDouble("totalInvoice2Purchases");
            COMMON_DATA.totalPaymentMoney2Purchases = data.getDouble("totalPaymentMoney2Purchases");
            COMMON_DATA.totalPaymentIntegral2Purchases = data.getDouble("totalPaymentIntegral2Purchases");
            COMMON_DATA.totalPayment2Purchases = data.getDouble("totalPayment2Purchases");
            COMMON_DATA.myTotalPrice2Purchases = data.getDouble("myTotalPrice2Purchases");
            COMMON_DATA.myTotalInvoice2Purchases = data.getDouble("myTotalInvoice2Purchases");
            COMMON_DATA.myTotalPaymentMoney2Purchases = data.getDouble("myTotalPaymentMoney2Purchases");
            COMMON_DATA.myTotalPaymentIntegral2Purchases = data.getDouble("myTotalPaymentIntegral2Purchases");
            COMMON_DATA.myTotalPayment2Purchases = data.getDouble("myTotalPayment2Purchases");

            return true;
        } catch (Throwable ex) {
        }

        return false;
    }

    public static boolean roleList(String lastTime) {
        // Takes the same lock as the static synchronized methods, so role and department loads
        // never overlap.
        synchronized (ChatSDK.class) {
            // The lastTime argument is not sent, so every call fetches the complete role list.
            HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", new ArrayList<>(), false);
            if (!httpRequestionState.getState())
                return false;

            // parse json
            try {
                JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");
                // The map is cleared before parsing, so a malformed entry leaves it holding only
                // the roles read before the failure.
                roleMap.clear();
                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = (JSONObject) jsonArray.get(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    Role role = new Role();
                    role.roleId = id;
                    role.roleName = name;
                    roleMap.put(role.roleId, role);
                }
                return true;
            } catch (Throwable ex) {
                return false;
            }

        }
    }

	
	/**
	 * Applies the incremental blacklist feed to name2Blacks and the blacklist table. Unlike the
	 * friend feeds it is not synchronized, so it can run alongside them.
	 */
	public boolean blackList(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/getBlackList.action", list, false, false);

		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					// mobile is the key the user is stored under, both in memory and in the table.
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					// Timestamps are compared as strings, so the watermark only advances correctly
					// if the server sends them in one fixed-width, sortable format. The watermark
					// only moves forward, so the next request asks only for rows changed after the
					// newest one seen here.
					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getBlackLastTime()) > 0)
					{
						updateTime.setBlackLastTime(modificationDate);
					}

					// Only an isValid of exactly "1" keeps the entry. Any other value, including
					// an empty one, removes it from both the in-memory map and the database, so
					// this is how the server reports deletions in an incremental sync.
					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						name2Blacks.put(user.getUsername(), user);
						userDao.saveBlack(user);
					}
					else
					{
						name2Blacks.remove(user.getUsername());
						userDao.deleteBlack(user.getUsername());
					}
				}

				// The advanced watermark is persisted once, after every row has been applied. If
				// any row throws, the catch returns false before this line, so the stored time
				// stays put and the next sync fetches the same rows again.
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Success here only reflects the request state. Neither the in-memory blacklist nor the
	 * database is changed; a later blackList sync picks up the change.
	 */
	public boolean addBlackList(String username)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/addBlackList.action", list, false, false);

		if (state.getState())
		{

		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Like addBlackList, this only reports the request state. name2Blacks and the table change on
	 * the next blackList sync.
	 */
	public boolean deleteBlackList(String username)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteBlackList.action", list, false, false);

		if (state.getState())
		{

		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * The method is static synchronized, so it shares the class lock with friendList and
	 * asyncMyDeviceMessage. Two syncs never run at the same time against the shared maps and the
	 * update time.
	 */
	public static synchronized boolean friendList2C(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		// Friend feed. Rows carry the full profile and are stored in name2FriendX and the friend
		// table.
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/friendListExt2C.action", list, false, false);
		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String bgUrl = jsonArray.getJSONObject(i).getString("bgUrl");
					if (StringUtils.isEmpty(bgUrl))
					{
						user.bgUrl = "";
					}
					else
					{
						if (bgUrl.contains("http://"))
						{
							user.bgUrl = bgUrl;
						}
						else
						{
							user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
						}
					}

					user.sex = jsonArray.getJSONObject(i).getString("sex");
					user.sign = jsonArray.getJSONObject(i).getString("signature");
					user.emailUrl = jsonArray.getJSONObject(i).getString("email");
					user.countryId = jsonArray.getJSONObject(i).getString("countryId");
					user.provinceId = jsonArray.getJSONObject(i).getString("provinceId");
					user.cityId = jsonArray.getJSONObject(i).getString("cityId");
					user.departId = jsonArray.getJSONObject(i).getString("orgId");
					user.cId = jsonArray.getJSONObject(i).getString("cid");
					user.public_emailUrl = jsonArray.getJSONObject(i).getString("pubEmail");
					user.tel = jsonArray.getJSONObject(i).getString("tel");
					// A missing or non-numeric orderNO falls back to 0 instead of aborting the
					// whole sync. Every other field uses getString, so a missing key there fails
					// the entire batch.
					try
					{
						user.orderNO = jsonArray.getJSONObject(i).getInt("orderNO");
					}
					catch (Throwable e)
					{
						user.orderNO = 0;
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					// A row time that sorts after the stored friend time replaces it. An earlier
					// or equal time leaves it alone.
					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getFriendLastTime()) > 0)
					{
						updateTime.setFriendLastTime(modificationDate);
					}

					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						// The server row carries no presence information. The online status is
						// copied from the cached entry so that refreshing the friend list does not
						// reset it.
						User currenUser = name2FriendX.get(user.getUsername());
						if (currenUser != null)
						{
							user.onlineStatus = currenUser.onlineStatus;
						}

						name2FriendX.put(user.getUsername(), user);
						userDao.saveFriend(user);
					}
					else
					{
						name2FriendX.remove(user.getUsername());
						userDao.deleteFriend(user.getUsername());
					}

				}
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * This has the same flow as friendList2C, but it fills name2UserX through the contact tables
	 * and advances the user watermark instead of the friend watermark.
	 */
	public static synchronized boolean friendList(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/friendListExt.action", list, false, false);

		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String bgUrl = jsonArray.getJSONObject(i).getString("bgUrl");
					if (StringUtils.isEmpty(bgUrl))
					{
						user.bgUrl = "";
					}
					else
					{
						if (bgUrl.contains("http://"))
						{
							user.bgUrl = bgUrl;
						}
						else
						{
							user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
						}
					}

					user.sex = jsonArray.getJSONObject(i).getString("sex");
					user.sign = jsonArray.getJSONObject(i).getString("signature");
					user.emailUrl = jsonArray.getJSONObject(i).getString("email");
					user.countryId = jsonArray.getJSONObject(i).getString("countryId");
					user.provinceId = jsonArray.getJSONObject(i).getString("provinceId");
					user.cityId = jsonArray.getJSONObject(i).getString("cityId");
					user.departId = jsonArray.getJSONObject(i).getString("orgId");
					user.cId = jsonArray.getJSONObject(i).getString("cid");
					user.public_emailUrl = jsonArray.getJSONObject(i).getString("pubEmail");
					user.tel = jsonArray.getJSONObject(i).getString("tel");
					try
					{
						user.orderNO = jsonArray.getJSONObject(i).getInt("orderNO");
					}
					catch (Throwable e)
					{
						user.orderNO = 0;
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getUserLastTime()) > 0)
					{
						updateTime.setUserLastTime(modificationDate);
					}

					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						// Presence is carried over from the cached contact, as in friendList2C.
						User currenUser = name2UserX.get(user.getUsername());
						if (currenUser != null)
						{
							user.onlineStatus = currenUser.onlineStatus;
						}

						name2UserX.put(user.getUsername(), user);
						userDao.saveContact(user);
					}
					else
					{
						name2UserX.remove(user.getUsername());
						userDao.deleteContact(user.getUsername());
					}

				}
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	
	/**
	 * The lastTime value is read inside the class lock, so two callers cannot fetch the same
	 * window twice. Each message is delivered to the callback before the watermark moves past its
	 * time.
	 */
	public static boolean asyncMyDeviceMessage()
	{
		synchronized (ChatSDK.class)
		{
			UserDao userDao = new UserDao(Instance().getContext());

			UpdateTime updateTime = Instance().getUpdateTime();

			String lastTime = updateTime.getMyDeviceMessageLastTime();

			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("lastTime", lastTime));
			// Rows whose fromResource is "chat", or whose fromId is not the current user, are
			// ignored by the callback they are handed to.
			list.add(new BasicNameValuePair("RESOURCE", "chat"));
			HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/chatmessage/asyncAllMyDeviceChatMessage", list, false);
			if (state.getState())
			{
				try
				{
					JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
					for (int i = 0; i < jsonArray.length(); i++)
					{
						String fromId = jsonArray.getJSONObject(i).getString("fromId");
						String fromResource = jsonArray.getJSONObject(i).getString("fromResource");
						String content = jsonArray.getJSONObject(i).getString("content");
						// time is required like the other fields. It advances the device-message
						// watermark after its row is handled.
						String time = jsonArray.getJSONObject(i).getString("time");

						// A failure in the callback, or while parsing a later message, returns
						// false without saving the watermark. Messages already delivered in this
						// batch can then be delivered again on the next call.
						Instance().callbackReceiveMessageFromOtherResource(fromId, fromResource, content, time);

						if (!StringUtils.isEmpty(time) && time.compareTo(updateTime.getMyDeviceMessageLastTime()) > 0)
						{
							updateTime.setMyDeviceMessageLastTime(time);
						}
					}

					userDao.replaceUpdateTime(updateTime);
				}
				catch (Throwable e)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

			return true;
		}
	}

	/**
	 * This method is synchronized on the instance, not the class, so it does not exclude the
	 * static sync methods. The flag value also triggers a full pass over every cached group once
	 * the incremental rows have been applied.
	 */
	public synchronized boolean groupList(String lastTime, boolean flag)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/groupListV2Ext.action", list, false, false);

		if (state.getState())
		{
			UserDao userDao = new UserDao(Instance().getContext());
			UpdateTime updateTime = Instance().getUpdateTime();
			try
			{
				// data is required. Each row needs groupId, groupName, groupPicUrl, myRole and
				// isValid, and valid rows also need members.
				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String groupId = jsonObject.getString("groupId");

					// Memory is checked before the database, and a new Group is created only when
					// neither has it. Groups that are already cached skip the reload and only get
					// their name, picture and role refreshed.
					Group group = name2Groups.get(groupId);

					if (group == null)
					{
						// A group not in memory is loaded from the database first. Whatever the
						// stored group holds is kept, and the feed's member rows update it.
						group = userDao.getGroup(groupId);

						if (null == group)
						{
							group = new Group();
						}

						group.setGroupId(groupId);

						group.setGroupName(jsonObject.getString("groupName"));

						String groupPicUrl = jsonObject.getString("groupPicUrl");
						if (!StringUtils.isEmpty(groupPicUrl) && !groupPicUrl.equals("null"))
						{
							if (!groupPicUrl.contains("http://"))
							{
								groupPicUrl = "http://" + Instance().getServerIp() + ":55555/" + groupPicUrl;
							}
						}
						else
						{
							groupPicUrl = "";
						}

						group.setGroupPicUrl(groupPicUrl);

						String myRole = jsonObject.getString("myRole");
						// The role code "10" sets the owner flag and "20" sets the admin flag.
						// Other codes change neither flag.
						if (myRole.equals("10"))
						{
							group.setIsOwner(true);
						}
						else if (myRole.equals("20"))
						{
							group.setIsAdmin(true);
						}

						String isValid = jsonObject.getString("isValid");

						if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
						{
							name2Groups.put(group.getGroupId(), group);
						}
						else
						{
							// An invalid group is removed from the cache, the database and the
							// conversation list. Then the group is left and the loop skips its
							// member list with continue.
							name2Groups.remove(group.getGroupId());
							userDao.deleteGroup(group.getGroupId());
							Instance().deleteConversation(group.getGroupId(), ChatType.GroupChat, true);
							// leaveGroup returns false without a native call unless logged in, and
							// its result is ignored.
							leaveGroup(group.getGroupId(), "");
							continue;
						}
					}
					else
					{
						String _groupName = jsonObject.getString("groupName");
						String _groupPicUrl = jsonObject.getString("groupPicUrl");
						if (!StringUtils.isEmpty(_groupPicUrl) && !_groupPicUrl.equals("null"))
						{
							if (!_groupPicUrl.contains("http://"))
							{
								_groupPicUrl = "http://" + Instance().getServerIp() + ":55555/" + _groupPicUrl;
							}
						}
						else
						{
							_groupPicUrl = "";
						}

						String isValid = jsonObject.getString("isValid");
						String myRole = jsonObject.getString("myRole");

						if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
						{
							group.setGroupId(groupId);
							group.setGroupName(_groupName);
							group.setGroupPicUrl(_groupPicUrl);

							if (myRole.equals("10"))
							{
								group.setIsOwner(true);
							}
							else if (myRole.equals("20"))
							{
								group.setIsAdmin(true);
							}
						}
						else
						{
							name2Groups.remove(group.getGroupId());
							userDao.deleteGroup(group.getGroupId());
							Instance().deleteConversation(group.getGroupId(), ChatType.GroupChat, true);
							leaveGroup(group.getGroupId(), "");
							continue;
						}
					}

					JSONArray jsonArray2 = jsonObject.getJSONArray("members");
					for (int j = 0; j < jsonArray2.length(); j++)
					{
						JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
						User user = new User();
						// Member rows need cid, orgId, userId, userName, headUrl, countryId,
						// provinceId, cityId, bgUrl, role, creationDate0, isValid0, isValid and
						// modificationDate0. A missing key aborts the whole sync.
						user.setCId(jsonObject2.getString("cid"));
						user.setDepartId(jsonObject2.getString("orgId"));
						user.setUsername(jsonObject2.getString("userId"));
						user.setNick(jsonObject2.getString("userName"));
						String headUrl = jsonObject2.getString("headUrl");
						if (StringUtils.isEmpty(headUrl))
						{
							user.avatar = "";
						}
						else
						{
							if (headUrl.contains("http://"))
							{
								user.avatar = headUrl;
							}
							else
							{
								user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
							}
						}

						user.setCountryId(jsonObject2.getString("countryId"));
						user.setProvinceId(jsonObject2.getString("provinceId"));
						user.setCityId(jsonObject2.getString("cityId"));

						String bgUrl = jsonObject2.getString("bgUrl");
						if (StringUtils.isEmpty(bgUrl))
						{
							user.bgUrl = "";
						}
						else
						{
							if (bgUrl.contains("http://"))
							{
								user.bgUrl = bgUrl;
							}
							else
							{
								user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
							}
						}

						user.setGroupRole(jsonObject2.getString("role"));
						user.setGroupCreateTime(jsonObject2.getString("creationDate0"));

						// A member is kept only when both isValid0 and isValid are "1". Either
						// flag failing removes the member from the group and from the stored
						// member table.
						if (!StringUtils.isEmpty(jsonObject2.getString("isValid0")) && jsonObject2.getString("isValid0").equals("1") && !StringUtils.isEmpty(jsonObject2.getString("isValid")) && jsonObject2.getString("isValid").equals("1"))
						{
							group.addMember(user);
						}
						else
						{
							group.deleteMember(user);
							userDao.deleteGroupMember(group.getGroupId(), user.getUsername());
						}

						String modificationDate = jsonObject2.getString("modificationDate0");
						// The group watermark takes the newest time from both the member rows
						// (modificationDate0) and the group row (updateTime). A change on either
						// side is then covered by the next request.
						if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getGroupLastTime()) > 0)
						{
							updateTime.setGroupLastTime(modificationDate);
						}
					}

					String _modificationDate = jsonObject.getString("updateTime");

					if (!StringUtils.isEmpty(_modificationDate) && _modificationDate.compareTo(updateTime.getGroupLastTime()) > 0)
					{
						updateTime.setGroupLastTime(_modificationDate);
					}

					// When the current user is no longer among the members, the group is dropped
					// from the cache and left. If other members remain, only the user's own row is
					// deleted. If the member map is empty, the whole group row is deleted.
					if (!group.getMembersMap().containsKey(Instance().getCurrentUser()))
					{
						name2Groups.remove(group.getGroupId());

						leaveGroup(group.getGroupId(), "");

						if (group.getMembersMap().size() > 0)
						{
							userDao.deleteGroupMember(group.getGroupId(), Instance().getCurrentUser());
						}
						else
						{
							userDao.deleteGroup(group.getGroupId());
						}
					}
					else
					{
						// The user is still a member, so the group with its merged members is
						// written back to the database.
						userDao.updateGroup(group);
					}
				}

				// With the flag set, every cached group is checked again after the incremental
				// pass. Groups the user still belongs to are rejoined, and all others are dropped
				// in the same way as above.
				if (flag)
				{
					// Iterates over a copy of the values, so removing groups inside the loop does
					// not disturb the map being walked.
					for (Group _group : new ArrayList<Group>(name2Groups.values()))
					{
						if (!_group.getMembersMap().containsKey(Instance().getCurrentUser()))
						{
							name2Groups.remove(_group.getGroupId());
							if (_group.getMembersMap().size() > 0)
							{
								userDao.deleteGroupMember(_group.getGroupId(), Instance().getCurrentUser());
							}
							else
							{
								userDao.deleteGroup(_group.getGroupId());
							}
						}
						else
						{
							// joinGroup goes through only when logged in. Otherwise it returns
							// false and nothing happens.
							Instance().joinGroup(_group.getGroupId(), "");
						}
					}
				}

			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;

	}

	/**
	 * Groups are joined only while logged in. When the user is not logged in, this call does
	 * nothing.
	 */
	public synchronized void joinGroups()
	{
		if (Instance().isLogined())
		{
			for (Group group : name2Groups.values())
			{
				Instance().joinGroup(group.getGroupId(), "");
			}
		}
		
	}

	/**
	 * This rejoins every cached group without checking login state, unlike joinGroups.
	 */
	void freshGroupState()
	{
		// Walks the live key set. joinGroup does not modify name2Groups, so the iteration is not
		// disturbed.
		Iterator<String> it_f = name2Groups.keySet().iterator();
		while (it_f.hasNext())
		{
			String key = it_f.next();
			Instance().joinGroup(key, "");
		}
	}


	/**
	 * Returns the live static map, not a copy.
	 */
	public synchronized Map<String, Department> getAllDepartments()
	{
		return departmentMap;
	}

	/**
	 * These loaders read the persisted tables using the stored context and hand the results to the
	 * shared instance. They make no network call, so they reflect only what earlier syncs saved.
	 */
	public void initializeContacts2DB()
	{
		// Reads contacts through a new DAO on the stored context and merges them into name2UserX.
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getContactList();

		Instance().setAllUsers(users);
	}

	public void initializeFriends2DB()
	{
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getFriendList();

		Instance().setAllFriends(users);
	}

	public void initializeBlacks2DB()
	{
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getBlackList();

		Instance().setAllBlacks(users);
	}

	public void initializeGroups2DB()
	{
		UserDao userDao = new UserDao(m_context);
		Map<String, Group> groups = userDao.getGroupList();
		Instance().putAllGroups(groups);
	}

	public void initializeDeparts2DB()
	{
		UserDao userDao = new UserDao(m_context);
		Map<String, Department> departments = userDao.getDepartmentList();
		Instance().setAllDepartments(departments);
	}

	public void setAllDepartments(Map<String, Department> departments)
	{
		// putAll merges entries and never clears the map, so departments missing from the input
		// stay cached.
		departmentMap.putAll(departments);
	}

	/**
	 * Live map. A caller that changes it changes the cache everyone uses.
	 */
	public Map<String, Group> getAllGroups()
	{
		return name2Groups;
	}


    /**
     * Merges by group id. Groups absent from the input stay cached.
     */
    public void putAllGroups(Map<String, Group> groups){
        name2Groups.putAll(groups);
    }

    public void putGroup(Group group){
        // Keyed by group id, so adding a group with an id already present replaces the earlier
        // entry.
        name2Groups.put(group.getGroupId(),group);
    }

    //获取群组列表
    public Map<String, Group> getAllGroups(String name) {
        // Collects groups whose name equals or contains the text. For example, "dev" matches "dev"
        // and "web dev team" but not "Dev", because contains is case-sensitive.
        Map<String,Group> groups=new HashMap<>();
        for(Group group:name2Groups.values()){
            String groupId=group.getGroupId();
            String groupName=group.getGroupName();
            // Because contains also covers equality, an empty name matches every group. A group
            // with a null name throws here.
            if(groupName.equals(name)||groupName.contains(name)){
                groups.put(groupId,group);
            }
        }
        return groups;
    }

    //根据userId获取User
    public User getUserByUserId(String userId) {
        // The all-users map is checked first, so a user present in both maps is returned from
        // name2UserX, not from the friends map.
        User user=name2UserX.get(userId);
           if(user==null){
               return name2FriendX.get(userId);
           }
        return user;
    }

    //获取用户列表
    public Map<String,User> getAllUsers() {
        // Returns the live static map rather than a copy, so callers' changes affect every
        // instance.
        return name2UserX;
    }

    public void setAllUsers(Map<String, User> users){
         // putAll merges into the existing map: entries missing from the new map are kept, not
         // removed, and entries with matching keys are overwritten.
         name2UserX.putAll(users);
    }

    /**
     * Returns the live friend map without copying it.
     */
    public Map<String,User> getAllFriends() {
        return name2FriendX;
    }

    /**
     * Merges friends in. Existing entries that are not in the input stay.
     */
    public void setAllFriends(Map<String, User> friends){
        name2FriendX.putAll(friends);
    }

    public Map<String,User> getAllBlacks() {
        return name2Blacks;
    }

    /**
     * Merges blacklisted users in. Entries missing from the input remain.
     */
    public void setAllBlacks(Map<String, User> blacks){
        name2Blacks.putAll(blacks);
    }

    //根据groupId获取群组
    public Group getGroup(String name) {
        // Despite the parameter name, the key is the group id.
        return name2Groups.get(name);
    }

    /**
     * Static, so native callbacks and static helpers read it without an instance.
     */
    public static String getCurrentUser() {
        return m_currentUsername;
    }

    public static void setCurrentUser(String currentUsername) {
        ChatSDK.m_currentUsername = currentUsername;
    }

    public static String getCurrentPassword() {
        return m_currentPassword;
    }

    public static void setCurrentPassword(String currentPassword) {
        ChatSDK.m_currentPassword = currentPassword;
    }

    public void sendReconnBroadcase() {
        //被强制登出时不发送重连广播
        if (!isForceLogout) {
            Intent cccc = new Intent(RECONNECT_ACTION);
            cccc.setPackage(m_context.getPackageName());
            m_context.sendBroadcast(cccc);
        }
    }

    //设置好友变化监听器
    public void setContactListener(ContactListener listener) {
        // Assigns the static field, so the listener is shared by every caller and replaces any
        // earlier one.
        contactListener = listener;
    }

    public void setNewSituationListener(NewSituationListener newListener){
        newSituationListener=newListener;
    }

    /**
     * Duplicates are allowed, and remove takes out one occurrence.
     */
    public static void addGroupChangeListener(GroupChangeListener listener){
        m_listGroupChangeListener.add(listener);
    }

    public static void removeGroupChangeListener(GroupChangeListener listener){
        m_listGroupChangeListener.remove(listener);
    }

    /**
     * Creates the native client. The returned pointer is what every other native call takes as
     * clientPtr, and it must be released with _deleteInstance.
     */
    public native long _newInstance();

    /**
     * Releases a native client created by _newInstance.
     */
    public native void _deleteInstance(long clientPtr);

    /**
     * Native receive step that recv uses, where 0 counts as success.
     */
    public native int _recv(long clientPtr);

    /**
     * Blocking connect that run() calls on the worker thread.
     */
    public native boolean _connect(long clientPtr);

    public native boolean _disConnect(long clientPtr);

    /**
     * Stores the credentials in the native client. loginServer passes the MD5 hash, and login
     * passes the caller's value.
     */
    public native void _setLoginInfo(long clientPtr, String userName, String password);

    public native boolean _addFriend(long clientPtr, String fromName, String operatorName, String toName);

    public native boolean _delFriend(long clientPtr, String fromName, String operatorName, String toName);

    public native boolean _addBlackList(long clientPtr, String fromName, String operatorName, String toName);

    public native boolean _createRoom(long clientPtr, String roomName);

    public native boolean _delRoom(long clientPtr, String roomId);

    public native boolean _joinRoom(long clientPtr, String userName, String roomId);

    public native boolean _leaveRoom(long clientPtr, String userName, String roomId);

    public native boolean _addRoomMember(long clientPtr, String fromName, String operatorName,
                                         String roomId);

    public native boolean _delRoomMember(long clientPtr, String fromName, String operatorName,
                                         String roomId);


    public native String _getServerName(long clientPtr);

    public native String _getServerFlag1(long clientPtr);

    public native String _getServerFlag2(long clientPtr);

    public native void _setServerIp(long clientPtr, String serverIp);

    public native String _getServerIp(long clientPtr);

    public native int _getServerPort(long clientPtr);

    /**
     * Native encryption pair. The message callbacks parse decryptMessage's result as JSON.
     */
    public native String _encryptMessage(long clientPtr, String content);

    public native String _decryptMessage(long clientPtr, String content);

    public native boolean _createGroup(long clientPtr, String userName);

    public native boolean _createGroupAndMembers(long clientPtr, String userName, String[] members);

    public native boolean _changeGroupName(long clientPtr, String groupId, String groupName);

    public native boolean _delGroup(long clientPtr, String userName, String groupId);

    public native boolean _joinGroup(long clientPtr, String userName, String groupId);

    public native boolean _leaveGroup(long clientPtr, String userName, String groupId);

    public native boolean _agreeFriend(long clientPtr, String userName, String roomId, String operatorName);

    //群组同意
    public native boolean _agreeGroup(long clientPtr, String userName, String groupId);

    public native boolean _addGroupMember(long clientPtr, String fromName, String operatorName,
                                          String groupId);

    public native boolean _delGroupMember(long clientPtr, String fromName, String operatorName,
                                          String groupId);

    public native boolean _declineFriend(long clientPtr, String userName, String roomId, String operatorName);

    //发送消息
    public native boolean _sendMessage2Friend(long clientPtr, String toName, String content);

    /**
     * Channel to another resource of a user. Every caller in this class passes "pc" as the
     * resource.
     */
    public native boolean _sendMessage2OtherResource(long clientPtr, String toName, String resource,
                                                     String content);

    public native boolean _sendMessage2Group(long clientPtr, String toName, String content);

    public native boolean _sendMessage2Room(long clientPtr, String toName, String content);

    public native int _getUserCount(long clientPtr);

    public native String _getUserFlag1(long clientPtr, String content);

    public native String _getUserFlag2(long clientPtr, String content);

    public native String _getHTTPFlag(long clientPtr, String content);

    public native String _getGroupServerName(long clientPtr);

    public native void _setLicenseInfo(long clientPtr, String content);

    /**
     * Acknowledgements, withdrawals and withdrawal confirmations to friends use
     * _ackMessage2Friend. Read receipts and rejections use _ackReadedMessage2Friend.
     */
    public native boolean _ackMessage2Friend(long clientPtr, String toName, String mIds);

    public native boolean _ackReadedMessage2Friend(long clientPtr, String toName, String mIds);


    /**
     * Two constants, in declaration order: Delivered, then Displayed.
     */
    enum EVENTTYPE {
        Delivered,
        Displayed
    }

    /**
     * Native callbacks with empty bodies. The native layer can call them, and these events are
     * discarded.
     */
    public static void callbackGroups(ArrayList<Group> groups) {

    }

    public static void callbackInvitedRoom(String usrname, String fromName, String roomId) {
    }

    public static void callbackDeletedRoom(String usrname, String fromName, String roomId) {
    }

    public static void callbackNewMemberRoom(String usrname, String fromName, String roomId) {
    }

    public static void callbackKickedRoom(String usrname, String fromName, String roomId) {
    }

    public static void callbackDeletedMemberRoom(String usrname, String fromName, String roomId) {
    }

    public static void callbackAddedBlackList(String usrname, String fromName) {
    }

    public static void callbackKickedGroup(String usrname, String fromName, String groupId) {
    }

    public static void callbackDeletedMemberGroup(String usrname, String fromName, String groupId) {
    }

    public static void callbackNewMemberGroup(String usrname, String fromName, String groupId) {
    }

    public static void callbackReceiveMessageFromPublic(String jsonString) {
    }

    public static void callbackReceiveMessageFromRoom(String usrname, String roomId, String jsonString) {
    }

    /**
     * Empty: nothing is bound and m_sc is not set here.
     */
    protected void initCall(ServiceConnection connection) {

    }

    /**
     * Returns the same literal as INCOMING_CALL_ACTION.
     */
    public String getIncomingCallBroadcastAction() {
        return "com.incoming.call";
    }

    public String getOutcomingCallBroadcastAction() {
        return "com.outcoming.call";
    }

    /**
     * Registered by initNetworkListener for connectivity changes. Losing the network marks the
     * session dislogin and notifies the connection listeners. Regaining it can send the reconnect
     * broadcast.
     */
    public class NetworkListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager;
                NetworkInfo info;
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // When the login state is still in its initial phase, network changes are ignored
                // entirely, so no disconnect is reported and no reconnect is requested.
                if (isLoginedInitState()) {
                    return;
                }
                Boolean isNetAvail = false;

                // getActiveNetworkInfo returns null when no network is active, which is treated
                // the same as a network that is not connected.
                info = connectivityManager.getActiveNetworkInfo();
                if ((info == null) || (!info.isConnected())) {
                    // Skipping the native disconnect while not logged in avoids tearing down a
                    // session that was never established; the state still drops to dislogin and
                    // listeners are notified either way.
                    if (!isNoLogined()) {
                        _disConnect(m_clientPtr);
                    }
                    m_loginState = LoginState.dislogin;
                    // The listener count is read once before the loop, so a listener added during
                    // notification is not called in this pass, and one removed during notification
                    // can make get(i) go out of bounds.
                    int count = m_listConnectionListener.size();
                    for (int i = 0; i < count; i++) {
                        // Listeners receive the ordinal of NET_DISCONNECT rather than the enum, so
                        // reordering ChatSDKError changes the code they see.
                        m_listConnectionListener.get(i).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
                    }
                } else {
                    // A reconnect broadcast goes out only when connectivity returns after a drop:
                    // not on the first network event (isFirst), not while a session is live, and
                    // never after a forced logout.
                    if (isNoLogined() && !isFirst && false == isForceLogout) {
                        Intent cccc = new Intent(RECONNECT_ACTION);
                        cccc.setPackage(m_context.getPackageName());
                        m_context.sendBroadcast(cccc);
                    }
                }

            }
        }
    }

    /**
     * Registered for the outgoing-call action. It turns the int call state in each broadcast into
     * onCallStateChanged calls on every call-state listener, and it is synchronized on the
     * receiver instance.
     */
    public class MyCallReceiver extends BroadcastReceiver {
        //只能处理主动发起的通话回调
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            // Call events are dropped unless the shared instance is logged in, so a call that ends
            // after logout never reaches listeners.
            if (!Instance().isLogined()) {
                return;
            }
            if (intent.getAction().equals(getOutcomingCallBroadcastAction())) {
                // A missing "callstate" extra defaults to 0, which matches whichever CallState has
                // ordinal 0.
                int state = intent.getIntExtra("callstate", 0);
                // userId is null when the sender omits it, and it is passed on unchanged.
                String userId = intent.getStringExtra("userId");

                // Call state and error arrive as enum ordinals in int extras, so CallState and
                // CallError must keep the same order as the sender that fills "callstate" and
                // "callerror".
                if (state == CallState.ACCEPTED.ordinal()) {
                    int counti = mCallStateChangeListener.size();
                    for (int i = 0; i < counti; i++) {
                        mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.ACCEPTED, CallError.NONE);
                    }
                } else if (state == CallState.CONNECTED.ordinal()) {
                    int counti = mCallStateChangeListener.size();
                    for (int i = 0; i < counti; i++) {
                        mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.CONNECTED, CallError.NONE);
                    }
                } else if (state == CallState.CONNECTING.ordinal()) {
                    int counti = mCallStateChangeListener.size();
                    for (int i = 0; i < counti; i++) {
                        mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.CONNECTING, CallError.NONE);
                    }
                } else if (state == CallState.DISCONNNECTED.ordinal()) {
                    // A missing "callerror" defaults to 0, so it is reported with the error whose
                    // ordinal is 0. An error ordinal not listed below produces no callback at all.
                    int error = intent.getIntExtra("callerror", 0);
                    if (error == CallError.NONE.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.NONE);
                        }
                    } else if (error == CallError.ERROR_NORESPONSE.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.ERROR_NORESPONSE);
                        }
                    } else if (error == CallError.REJECTED.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.REJECTED);
                        }
                    } else if (error == CallError.ERROR_BUSY.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.ERROR_BUSY);
                        }
                    } else if (error == CallError.ERROR_INAVAILABLE.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.ERROR_INAVAILABLE);
                        }
                    } else if (error == CallError.ERROR_OTHER.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.ERROR_OTHER);
                        }
                    } else if (error == CallError.ERROR_TRANSPORT.ordinal()) {
                        int counti = mCallStateChangeListener.size();
                        for (int i = 0; i < counti; i++) {
                            mCallStateChangeListener.get(i).onCallStateChanged(userId, CallState.DISCONNNECTED, CallError.ERROR_TRANSPORT);
                        }
                    }
                }
            }

        }
    }

    /**
     * Duplicates are allowed, and remove drops the first matching entry.
     */
    public void addConnectionListener(ConnectionListener connectionListener) {
        m_listConnectionListener.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        m_listConnectionListener.remove(connectionListener);
    }

    public void setMoveableListener(MoveableListener listener) {
        moveableListener = listener;
    }

    public MoveableListener getMoveableListener() {
        return moveableListener;
    }

    /**
     * Notify listeners live in a static list, so every static callback uses the same set.
     */
    public void addNotifyListen(NotifyListen listener) {
        mNotifyListens.add(listener);
    }

    public void removeNotifyListen(NotifyListen listener) {
        mNotifyListens.remove(listener);
    }

    /**
     * Call-state listeners are static too. MyCallReceiver calls them.
     */
    public void addCallStateChangeListener(CallStateChangeListener listener) {
        mCallStateChangeListener.add(listener);
    }

    public void removeCallStateChangeListener(CallStateChangeListener listener) {
        mCallStateChangeListener.remove(listener);
    }

    public int getUnreadMsgsCount() {

        int unreadMsgCountTotal = 0;
        // Locks the shared conversation map so the sum is not taken while another thread adds or
        // removes conversations.
        synchronized (conversationList) {
            int chatroomUnreadMsgCount = 0;
            for (Map.Entry<String, Conversation> entry : conversationList.entrySet()) {
                // Each conversation's count is added in int; totals above Integer.MAX_VALUE would
                // wrap to negative.
                chatroomUnreadMsgCount = entry.getValue().getUnreadMsgCount();
                unreadMsgCountTotal += chatroomUnreadMsgCount;
            }
        }
        return unreadMsgCountTotal;
    }

    /**
     * Unlike the other send paths, this one does not set the message status to INPROGRESS.
     */
    private boolean sendMessage2Room(Message message) {
        return _sendMessage2Room(m_clientPtr, message.toName, message.getContent());
    }


    boolean isExistOrCreateUserDir() {
        // Builds TCXLIFE/OA/<current user>/<company id> one level at a time, because mkdir creates
        // only the last path element. Any level that cannot be created returns false.
        String path = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
        File destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return false;
            }
        }

        path = path + "/OA";
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return false;
            }
        }
        // An empty current username leaves the path ending in "/", so the user level is skipped.
        path = path + "/" + ChatSDK.getCurrentUser();
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return false;
            }
        }
        // Reads myUserInfo without a null check, so this throws if the profile has not been loaded
        // yet.
        path = path + "/" + COMMON_DATA.myUserInfo.cId;
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the chat or group database directory under the per-user tree, or "" if any level
     * cannot be created; callers must treat "" as failure.
     */
    public String existOrCreateDBDir(boolean isGroup) {

        // The leaf is "group" or "chat" under the company-id folder, created only when missing.
        String path = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";

        File destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/OA";
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/" + ChatSDK.getCurrentUser();
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/" + COMMON_DATA.myUserInfo.cId;
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }

        if (isGroup) {
            path = path + "/group";
            destDir = new File(path);
            if (!destDir.exists()) {
                if (!destDir.mkdir()) {
                    return "";
                }
            }
        } else {
            path = path + "/chat";
            destDir = new File(path);
            if (!destDir.exists()) {
                if (!destDir.mkdir()) {
                    return "";
                }
            }
        }

        return path;
    }

    /**
     * Same as the overload above but stops at the company-id level.
     */
    public String existOrCreateDBDir() {

        String path = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";

        File destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/OA";
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/" + ChatSDK.getCurrentUser();
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/" + COMMON_DATA.myUserInfo.cId;
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        return path;
    }


    //只是创建目录，不判断用户目录是否存在
    public String existOrCreateDBDir2All() {

        // Creates only TCXLIFE/OA, so it works before a user is logged in and does not depend on
        // myUserInfo.
        String path = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
        File destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        path = path + "/OA";
        destDir = new File(path);
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                return "";
            }
        }
        return path;
    }

    /**
     * Each field is committed in a separate synchronous write, so a failure partway leaves earlier
     * fields saved. Failures are not checked, and the method always returns true.
     */
    public boolean saveUser(User user) {
        // Uses the default preferences file, not the "START" file that setSettingOption and
        // SettingOption use.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        preferences.edit().putString("username", user.getUsername()).commit();
        preferences.edit().putString("nick", user.getNick()).commit();
        preferences.edit().putString("headurl", user.getAvatar()).commit();
        preferences.edit().putString("sex", user.getSex()).commit();
        preferences.edit().putString("sign", user.getSign()).commit();
        preferences.edit().putString("countryid", user.getCountryId()).commit();
        preferences.edit().putString("provinceid", user.getProvinceId()).commit();
        preferences.edit().putString("cityid", user.getCityId()).commit();
        preferences.edit().putString("bgurl", user.getBgUrl()).commit();
        preferences.edit().putString("email", user.getEmailUrl()).commit();
        // pubEmail and tel are read from public fields, and the rest go through getters.
        preferences.edit().putString("pubEmail", user.public_emailUrl).commit();
        preferences.edit().putString("departmentId", user.getDepartId()).commit();
        preferences.edit().putString("companyId", user.getCId()).commit();
        preferences.edit().putString("tel", user.tel).commit();

        return true;
    }

    public boolean saveAboutUrl(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        // Returns the result of commit, so false means the value was not persisted.
        return preferences.edit().putString("aboutUrl", url).commit();
    }
    /**
     * Same pattern as saveAboutUrl: the commit result is returned.
     */
    public boolean saveFunUrl(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        return preferences.edit().putString("funUrl", url).commit();
    }
}
