package com.dramero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import com.dramero.listener.MoveableListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//客户端
public class ChatSDK extends Thread{
    private static String m_currentUsername = "";
    private static String m_currentPassword;
    private static String RECONNECT_ACTION = "com.cytenix.tcxlife.reconnect";

    private LoginState m_loginState = LoginState.none;//初始化状态
    boolean isFirst = true;
    List<ConnectionListener> m_listConnectionListener = new ArrayList<>();

    static Map<String, User> name2UserX;//所有用户信息
    static Map<String, User> name2FriendX;//所有好友信息
    static Map<String, User> name2Blacks;//所有黑名单信息
    static Map<String, Group> name2Groups;//群信息
    static private Map<String, Conversation> conversationList;

    private static ContactListener contactListener;
    private static NewSituationListener newSituationListener;

    private Context m_context;
    private long m_clientPtr;//底层客户端指针
    static boolean isForceLogout = false;

    //群监听器事件列表
    static List<GroupChangeListener> m_listGroupChangeListener;
    //注册全局监听器
    private static List<NotifyListen> mNotifyListens;
    //整个应用程序唯一的通话监听器
    private static List<CallStateChangeListener> mCallStateChangeListener;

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

    public Map<String,User> getAllFriends() {
        return name2FriendX;
    }

    public void setAllFriends(Map<String, User> friends){
        name2FriendX.putAll(friends);
    }

    public Map<String,User> getAllBlacks() {
        return name2Blacks;
    }

    public void setAllBlacks(Map<String, User> blacks){
        name2Blacks.putAll(blacks);
    }

    //根据groupId获取群组
    public Group getGroup(String name) {
        // Despite the parameter name, the key is the group id.
        return name2Groups.get(name);
    }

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
            m_context.sendBroadcast(cccc);
        }
    }

    //设置好友变化监听器
    public void setContactListener(ContactListener listener) {
        contactListener = listener;
    }

    public void setNewSituationListener(NewSituationListener newListener){
        newSituationListener=newListener;
    }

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

    public native void _deleteInstance(long clientPtr);

    public native int _recv(long clientPtr);

    public native boolean _connect(long clientPtr);

    public native boolean _disConnect(long clientPtr);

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

    public native boolean _ackMessage2Friend(long clientPtr, String toName, String mIds);

    public native boolean _ackReadedMessage2Friend(long clientPtr, String toName, String mIds);


    enum EVENTTYPE {
        Delivered,
        Displayed
    }

    //登录状态
    public enum LoginState {
        none, //初始状态
        nologin, //未登录
        logining, //正在登录
        logined, //已登录
        dislogin //未连接
    }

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

    protected void initCall(ServiceConnection connection) {

    }

    public String getIncomingCallBroadcastAction() {
        return "com.incoming.call";
    }

    public String getOutcomingCallBroadcastAction() {
        return "com.outcoming.call";
    }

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
                        m_context.sendBroadcast(cccc);
                    }
                }

            }
        }
    }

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

    public void addConnectionListener(ConnectionListener connectionListener) {
        m_listConnectionListener.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        m_listConnectionListener.remove(connectionListener);
    }

    MoveableListener moveableListener;

    public void setMoveableListener(MoveableListener listener) {
        moveableListener = listener;
    }

    public MoveableListener getMoveableListener() {
        return moveableListener;
    }

    public void addNotifyListen(NotifyListen listener) {
        mNotifyListens.add(listener);
    }

    public void removeNotifyListen(NotifyListen listener) {
        mNotifyListens.remove(listener);
    }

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
    public boolean saveFunUrl(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        return preferences.edit().putString("funUrl", url).commit();
    }

}
