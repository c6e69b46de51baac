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

public class ChatSDK extends Thread {

	public static final String INCOMING_CALL_ACTION = "com.incoming.call";
	public static final String OUTCOMING_CALL_ACTION = "com.outcoming.call";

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
	private static String SERVER_RESOURCE = "chat";

	private static String m_currentUsername = "";
	private static String m_currentPassword;
	private static String RECONNECT_ACTION = "com.cytenix.tcxlife.reconnect";

	// Maps permission display names to their permission ids.
	public static final Map<String, String> permission2permissionIdMap = new HashMap<String, String>() {

		{
			put("增加组织", "6011");
			put("职务管理", "51");
			put("增加职务", "53");

			put("用户管理", "60");
			put("增加用户(默认密码123456)", "61");
			put("授权职务权限", "55");
			put("内勤打卡", "101");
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
	public static final Map<String, Permission> permissionId2permissionMap = new HashMap<>();

	public static Map<String, String> getPermission2permissionIdMap() {
		return permission2permissionIdMap;
	}

	public static Map<String, Permission> getPermissionId2permissionMap() {
		return permissionId2permissionMap;
	}

	static ChatSDK g_instance = null;

	private long m_clientPtr;
	private long m_registerClientPtr;

	private Context m_context;
	private boolean m_recvThreadRunning = false;
	private ServiceConnection m_sc = null;
	private LoginState m_loginState = LoginState.none;
	private DrameRoCallBack m_loginCallBack;
	private long m_connectionTimeoutSeconds = 30;
	Thread m_thread = null;
	boolean isFirst = true;
	private long waitTodoCount;
	MyCallReceiver callReceiver;
	NetworkListener networkLisner;
	MoveableListener moveableListener;
	private static HashMap<String, Message> m_mapMessage = new HashMap<String, Message>();
	private static List<Message> m_listMessage = new ArrayList<Message>();
	private static HashMap<String, DrameRoCallBack> m_mapCallback = new HashMap<String, DrameRoCallBack>();
	private static Map<String, Conversation> conversationList;
	private static Map<String, Conversation> chatConversationList;
	private static Map<String, Conversation> deviceConversationList;
	private static Map<String, Conversation> groupConversationList;
	private Map<String, Conversation> roomConversationList;
	static Map<String, Role> roleMap = new HashMap<String, Role>();
	static Map<String, Department> departmentMap = new HashMap<String, Department>();
	static Map<String, User> name2UserX = new HashMap<String, User>();
	static Map<String, User> name2FriendX = new HashMap<String, User>();
	static Map<String, User> name2Blacks = new HashMap<String, User>();
	static Map<String, Group> name2Groups = new HashMap<String, Group>();
	static UpdateTime updateTime = new UpdateTime();

	private static ContactListener contactListener = null;
	private static NewSituationListener newSituationListener = null;

	private ContactListener m_contactListener;
	private BlackListListener m_blackListListener;

	private Map<String, String> settingOption = new HashMap<String, String>();

	private Map<String, User> otherMap = new HashMap<String, User>();
	private List<User> specialContactList = new ArrayList<User>();
	public static User myDevice;
	static boolean isForceLogout = false;
	static List<GroupChangeListener> m_listGroupChangeListener = new ArrayList<GroupChangeListener>();
	private static List<NotifyListen> mNotifyListens = new ArrayList<NotifyListen>();
	private static List<CallStateChangeListener> mCallStateChangeListener = new ArrayList<CallStateChangeListener>();
	List<ConnectionListener> m_listConnectionListener = new ArrayList<ConnectionListener>();

	public static enum LoginState {
		none, nologin, logining, logined, dislogin,
	};

	static {
		try {
			System.loadLibrary("jni_chat_lib");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private ChatSDK() {
		conversationList = new HashMap<String, Conversation>();
		chatConversationList = new HashMap<String, Conversation>();
		deviceConversationList = new HashMap<String, Conversation>();
		groupConversationList = new HashMap<String, Conversation>();
	}

	public synchronized void setConnectState(LoginState state) {
		this.m_loginState = state;
	}

	public static ChatSDK Instance() {
		if (g_instance == null) {
			g_instance = new ChatSDK();
		}
		return g_instance;
	}

	public static String getHttpUrl() {
		String url = "http://" + Instance().getServerIp() + ":55555";
		return url;
	}

	public static String getHttpBaseUrl() {
		String url = "http://" + Instance().getServerIp() + ":55555/dramero_restapi/";
		return url;
	}

	public static String getHttpOABaseUrl() {
		String url = "http://" + Instance().getServerIp() + ":55555/dramero_admin/";
		return url;
	}

	public Context getContext() {
		return m_context;
	}

	public void init(Context context) {
		m_context = context;

		if (m_loginState != LoginState.none)
			return;

		m_clientPtr = _newInstance();
		Log.d("MsgClient", String.format("m_clientPtr : %d", m_clientPtr));

		m_loginState = LoginState.nologin;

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

	public void refreshConnection() {
		int size = m_listConnectionListener.size();
		int i;
		for (i = 0; i < size; ++i) {
			m_listConnectionListener.get(i).onConnected();
		}
	}

	public void refreshDisConnection() {
		int size = m_listConnectionListener.size();
		int i;
		for (i = 0; i < size; ++i) {
			m_listConnectionListener.get(i).onDisconnected(ChatSDKError.NET_DISCONNECT.ordinal());
		}
	}

	// Reads the bundled license data (at most 1024 bytes) and hands it to the native client.
	boolean initLicenseInfo() {
		try {
			InputStream is = m_context.getResources().openRawResource(R.raw.txlife);
			byte[] arrayInfo = new byte[1024];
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

	public int getWinWidth() {
		DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels * dm.density);
	}

}
