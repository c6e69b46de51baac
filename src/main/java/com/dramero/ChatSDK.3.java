package com.dramero;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatSDK extends Thread {
    public static User myDevice;
    private static HashMap<String, Message> m_mapMessage;
    private static List<com.dramero.Message> m_listMessage;
    private static HashMap<String, DrameRoCallBack> m_mapCallback;
    private DrameRoCallBack m_loginCallBack;
    private static ContactListener contactListener;
    private static List<NotifyListen> mNotifyListens;
    private long m_clientPtr;
    private ChatSDK.LoginState m_loginState = LoginState.none;
    private Context m_context;
    private Map<String, String> settingOption = new HashMap<>();
    List<ConnectionListener> m_listConnectionListener = new ArrayList<>();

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

                        try {
                            JSONObject object = rs.jsonObject.getJSONObject("data");
                            String deviceType = object.getString("deviceType");
                            String deviceId = object.getString("deviceId");
                            // Only an android record can match this device. Any other deviceType,
                            // or a mismatched id, falls through to onOtherDeviceLogin below.
                            if (deviceType != null && deviceType.equals("android")) {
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

    public void setServerIp(String ip) {
        this._setServerIp(this.m_clientPtr, ip);
    }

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
        Instance().onDisconnect(code);
    }

    /**
     * Friend acceptance, requests, deletion and blacklisting go over HTTP, while decline goes
     * through the native client. message and the img arguments are not sent.
     */
    public boolean agreeFriend(String fromUserName, String to, String message) {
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

    public boolean delFriend(String username, String img, String message) {
        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("userId", username));
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/delFriend.action", params, false, false);
        return state.getState();
    }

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

    public static void callbackInvitedFriend(String fromUserName, String message) {
        if (contactListener != null) {
            contactListener.onContactInvited(fromUserName, message);
        }

    }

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

    public boolean createGroup(String groupName, String[] jids, String message) {
        return this.m_loginState != LoginState.logined ? false : this._createGroupAndMembers(this.m_clientPtr, groupName, jids);
    }

    public boolean changeGroupName(String groupId, String groupName) {
        if (this.m_loginState != LoginState.logined) {
            return false;
        } else if (this._changeGroupName(this.m_clientPtr, groupId, groupName)) {
            // The local group cache is renamed only after the native rename succeeds.
            Map<String, Group> mapGroup = this.getAllGroups();
            ((Group)mapGroup.get(groupId)).setGroupName(groupName);
            return true;
        } else {
            return false;
        }
    }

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
     * group update time.
     */
    public static void callbackInvitedGroup(String to, String from, String msg) {
        UpdateTime time = Instance().getUpdateTime();
        Instance().groupList(time.getGroupLastTime(), true);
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

    public boolean sendMessage2Friend(Message message) {
        message.status = Message.Status.INPROGRESS;
        boolean ret = this._sendMessage2Friend(this.m_clientPtr, message.toName, message.getContent());
        return ret;
    }

    public boolean sendMessage2OtherResource(Message message) {
        message.status = Message.Status.INPROGRESS;
        // Messages to another resource always target the resource named "pc".
        boolean ret = this._sendMessage2OtherResource(this.m_clientPtr, message.toName, "pc", message.getContent());
        return ret;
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

        return this._ackMessage2Friend(this.m_clientPtr, message.fromName, xml);
    }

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
     * Withdraw requests use the key "msgid", not "id", and have no event field. They go through
     * the same native ack channel as acknowledgements.
     */
    public boolean withdrawMessage2Friend(String toName, String msgId) {
        String xml = null;

        try {
            JSONObject object = new JSONObject();
            object.put("type", "WITHDRAW");
            object.put("msgid", msgId);
            xml = object.toString();
        } catch (Throwable e) {
            return false;
        }

        return this._ackMessage2Friend(this.m_clientPtr, toName, xml);
    }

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
            ((NotifyListen)mNotifyListens.get(i)).onRefreshOnlineStatus();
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
            ((NotifyListen)mNotifyListens.get(i)).onRefreshOnlineStatus();
        }

    }


    /**
     * nologin is set on disconnect. Only logined allows sending and group operations.
     */
    public static enum LoginState {
        none,
        nologin,
        logining,
        logined,
        dislogin;
    }
}
