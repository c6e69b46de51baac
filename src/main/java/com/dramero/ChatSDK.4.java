package com.dramero;

import android.content.Intent;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.FriendDBWapper;
import com.dramero.util.CastUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The static maps and listeners below are shared by all callers. They must be set before any
 * inbound payload arrives, because they are used here without null checks.
 */
public class ChatSDK extends Thread {

    private static ContactListener contactListener;
    private static List<NotifyListen> mNotifyListens;
    private static NewSituationListener newSituationListener;
    private static Map<String, Conversation> conversationList;
    private static Map<String, Conversation> chatConversationList;
    private static HashMap<String, DrameRoCallBack> m_mapCallback;
    private static HashMap<String, Message> m_mapMessage;
    private static String m_currentUsername = "";
    static UpdateTime updateTime = null;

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
                            String content = _jsonInfo.getString("content");
                            TextMessageBody body = new TextMessageBody(content);
                            message.addBody(body);
                            message.setFrom(_strFrom);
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
                                                Intent voiceCallIntent = new Intent(Instance().getIncomingCallBroadcastAction());
                                                voiceCallIntent.putExtra("userId", _strFrom);
                                                voiceCallIntent.putExtra("type", "VOICECALL");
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
}
