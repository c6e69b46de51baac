package com.dramero;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.FriendDBWapper;
import com.dramero.util.CastUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ChatSDK extends Thread {
    private long m_clientPtr;

    private static List<Message> m_listMessage;
    private static HashMap<String, Message> m_mapMessage;
    private static HashMap<String, DrameRoCallBack> m_mapCallback;

    static UpdateTime updateTime;
    private static NewSituationListener newSituationListener;//新的关注界面监听
    private static List<NotifyListen> mNotifyListens;
    private static String m_currentUsername = "";

    // 会话
    private static Map<String, Conversation> conversationList;// 用户会话
    private static Map<String, Conversation> chatConversationList;// 好友聊天会话
    private static Map<String, Conversation> deviceConversationList;// 好友设备会话

    /**
     * Handles a message relayed from another login of the current user, never from a contact: it
     * returns at once unless from equals the current user and sourceType is not "chat".
     * Synchronized on the class, so relayed messages are processed one at a time.
     */
    public static synchronized void callbackReceiveMessageFromOtherResource(String from, String sourceType, String data, String time) {
        if (!from.equals(ChatSDK.getCurrentUser()) || sourceType.equals("chat")) {
            return;
        }

        String strBody = "";
        String type = "";
        String msgid = "";
        Message message = null;
        JSONObject jsonObject = null;
        try {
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
                        ChatSDK.Instance().ackMessage2OtherResource(from, msgid);
                        return;
                    }
                } catch (Throwable e) {
                }

                JSONObject bodyObject = null;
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

    public List<Message> getMessageList() {
        return m_listMessage;
    }

    /**
     * Stores an incoming message in the sender's conversation. When there is none yet, a Chat
     * conversation named after the sender's user record is created and registered in both the chat
     * and overall maps before the message is added.
     */
    public void saveMessage(Message message) {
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
        String encryptBody = message.getContent();
        return _sendMessage2Group(m_clientPtr, message.toName, encryptBody);
    }


    /**
     * 撤销消息给群
     */
    public boolean withdrawMessage2Group(String toName, String sendTime) {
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
}
