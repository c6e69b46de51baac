/*
 * Models one chat message: ids, sender and receiver, time, direction, status flags and an attached
 * MessageBody that serializes its own payload. The two factories stamp a time-based id and CREATE
 * status. addBody then links the body back to the message and moves media messages to INPROGRESS.
 * For received voice and video it also installs a download callback that later sets SUCCESS, FAIL
 * or progress. getContent and getBody4Record pass encryptType to the body, which decides whether
 * its JSON goes out plain or through ChatSDK's encryptMessage.
 */
package com.dramero;

import java.util.Date;

import org.json.JSONObject;

public class Message {
    /**
     * Number of resends so far; only addResendCount changes it, and nothing shown resets it.
     */
    private int resendCount = 0;
    public void addResendCount(){
        // Status becomes FAIL on the 300th call and again on every later call; e.g. after 299
        // calls status is untouched, and call 300 makes the count 300 and sets FAIL.
        resendCount++;
        if(resendCount >= 300){
            status = Status.FAIL;
        }
    }


    public enum Direct {
        RECEIVE,SEND;
    }

    public enum Status {
        CREATE, FAIL, INPROGRESS, SUCCESS;
    }

    public enum Type {
        TXT, IMAGE, VOICE, LOCATION, VIDEO, FILE, VOICE_CALL,VIDEO_CALL,NAMECARD,SHAKE,HTML,WORKFLOW,REDPAPPER,TRANSFERACCOUNT
        ,NOTIFY,SIGNALLING,REMOTE_CONTRAL,SCREEN_SHARE;
    }

    public enum EncryptType {
        NOENCRYPT,SIMPLE,BLOWFISH,AES,DES,OTHER;
    }


    /**
     * Private, so instances come only from the factories, which then set direct, status and msgId;
     * chatType defaults to ChatType.Chat.
     */
    private Message(Type type) {
        this.type = type;
        this.chatType = ChatType.Chat;

        // Empty strings rather than null keep the AT and OBJ_LIST keys in getContent's output,
        // since org.json drops a key whose value is put as null.
        atUsers = "";
        objList = "";
        atState = "";
    }


    /**
     * 获取消息的ID
     */
    String msgId;
    /**
     * 获取消息发送方
     */
    String fromName;
    /**
     * 获取消息接收方
     */
    String toName;
    /**
     * 获取消息产生的UTC时间
     */
    long time;
    /**
     * 消息的内容
     */
    MessageBody messageBody;

    public MessageBody getBody() {
        return messageBody;
    }



    /**
     * 消息方向，发送或接收
     */
    public Direct direct;

    /**
     * 消息的状态
     */
    public Status status;

    /**
     * 传输进度
     */
    public int progress;

    /**
     * 消息的类型
     */
    public Type type;

    /**
     * 聊天类型，单聊，群聊
     */
    public ChatType chatType;

    /**
     * 消息是否已送达
     */
    public boolean isDelivered = false;

    /**
     * 发送的消息是否已被对方阅读
     */
    public boolean isReaded = false;

    public boolean isReject = false;

    public boolean isWithdrawed = false;

    /**
     * 消息是否未读
     */
    public boolean isUnread = true;

    /**
     * 发送的消息服务器是否确认收到
     */
    public boolean isAcked = false;

    public boolean isAckReaded = false;

    /**
     * 消息是否已经被撤回
     */
    public boolean isWithdraw = false;

    /**
     * 撤回的消息是否被已经被发送
     */
    public boolean isWithdrawSuccess = false;

    public String name;

    String atUsers;

    String objList;

    String atState;


    /**
     * 加密类型
     */
    public EncryptType encryptType = EncryptType.NOENCRYPT;



    /**
     * The id is the current time in milliseconds since the epoch as a decimal string, e.g. 1234 ms
     * gives "1234"; createSendMessage relies on it parsing back as a long.
     */
    public static synchronized  String genMessageId() {
        Date d = new Date();
        return String.valueOf(d.getTime());
    }

    /**
     * 创建收的一条消息的消息体<br>
     * 此处只包含消息的基本属性比如：{@link #getMsgId()},{@link #getFrom()}<br>
     * {@link #status}默认为{@link Status#CREATE}<br>
     * 消息的内容参考{@link MessageBody}的具体子类
     */
    public static Message createReceiveMessage(Type type) {
        // Unlike createSendMessage, this leaves time at 0 and fromName null until their setters
        // are called.
        Message msg = new Message(type);
        msg.direct = Direct.RECEIVE;
        msg.status = Status.CREATE;
        msg.setMsgId(genMessageId());
        // Both factories switch from the field default NOENCRYPT to SIMPLE, so bodies encrypt
        // their JSON unless a caller changes encryptType.
        msg.encryptType = EncryptType.SIMPLE;
        return msg;
    }

    /**
     * 创建发送的一条消息的消息体<br>
     * 此处只包含消息的基本属性比如：{@link #getMsgId()},{@link #getFrom()}<br>
     * {@link #status}默认为{@link Status#CREATE}<br>
     * 消息的内容参考{@link MessageBody}的具体子类
     */
    public static synchronized Message createSendMessage(Type type) {
        Message msg = new Message(type);
        msg.direct = Direct.SEND;
        String msgid = genMessageId();
        msg.setMsgId(msgid);
        // Reusing the id string as the timestamp makes msgId and getMsgTime agree for sent
        // messages, e.g. id "1234" gives time 1234.
        msg.setMsgTime(Long.parseLong(msgid));
        msg.setFrom(ChatSDK.getCurrentUser());
        msg.status = Status.CREATE;
        msg.encryptType = EncryptType.SIMPLE;
        return msg;
    }

    /**
     * 添加消息体
     */
    public void addBody(MessageBody body) {
        // The body is stored before the casts below, which read it back from messageBody; setMsg
        // gives the body a reference back to this message.
        this.messageBody = body;
        body.setMsg(this);
        // Status moves only from CREATE to INPROGRESS here, so a message already INPROGRESS,
        // SUCCESS or FAIL keeps its status; received FILE and any non-media type stay CREATE.
        if (direct == Direct.RECEIVE) {
            if (type == Type.IMAGE) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                }
            } else if (type == Type.VOICE) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                    // 开始下载本地文件
                    ((VoiceMessageBody) this.messageBody).setDownloadCallback(new DownCallBack() {
                        @Override
                        public void onSuccess() {
                            Message.this.status = Status.SUCCESS;
                        }

                        @Override
                        public void onError(int code, String error) {
                            Message.this.status = Status.FAIL;
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            // The parameter named progress shadows the field, so Message.this is
                            // needed to write the message's own value.
                            Message.this.progress = progress;
                        }
                    });
                }
            } else if (type == Type.VIDEO)

                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                    // 开始下载本地文件
                    ((VideoMessageBody) this.messageBody).setDownloadCallback(new DownCallBack() {
                        @Override
                        public void onSuccess() {
                            Message.this.status = Status.SUCCESS;
                        }

                        @Override
                        public void onError(int code, String error) {
                            Message.this.status = Status.FAIL;
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            Message.this.progress = progress;
                        }
                    });
                }
        } else {
            // Outgoing media only enter INPROGRESS; nothing in this method later sets SUCCESS or
            // FAIL for them.
            if (type == Type.IMAGE) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                }
            } else if (type == Type.VOICE) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                }
            } else if (type == Type.FILE) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                }
            } else if (type == Type.VIDEO) {
                if (status == Status.CREATE) {
                    this.status = Status.INPROGRESS;
                }
            }
        }
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }


    /**
     * 获取消息id
     */
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String mMsgId) {
        this.msgId = mMsgId;
    }

    /**
     * 获取消息发送方
     */
    public String getFrom() {
        return fromName;
    }

    public void setFrom(String mFrom) {
        this.fromName = mFrom;
    }

    /**
     * 获取用户名
     */
    public String getUserName() {
        return name;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    /**
     * 获取消息接收方
     */
    public String getTo() {
        return toName;
    }

    public void setTo(String mTo) {
        this.toName = mTo;
    }

    /**
     * 获取消息产生的UTC时间
     */
    public long getMsgTime() {
        return time;
    }

    public void setMsgTime(long mMsgTime) {
        this.time = mMsgTime;
    }

    /**
     * 消息是否已经发送到了服务器
     */
    public boolean isAcked() {
        return isAcked;
    }

    public void setAcked(boolean acked) {
        this.isAcked = acked;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(boolean delivered) {
        this.isDelivered = delivered;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        this.isUnread = unread;
    }


    /**
     * 获取消息内容
     */
    public String getContent() {
        // Builds the wire JSON from id, AT, OBJ_LIST and encryptType, then lets the body add
        // "type" and "body"; encryptType is sent as its ordinal, e.g. SIMPLE gives "1", so
        // reordering EncryptType changes what is sent.
        JSONObject object = new JSONObject();
        try {
            object.put("id", msgId);
            object.put("AT", atUsers);
            object.put("OBJ_LIST", objList);
            object.put("encryptType", String.valueOf(encryptType.ordinal()));
            // Without a body the JSON carries only the header keys.
            if (messageBody != null)
                messageBody.getContent(encryptType, object);

            return object.toString();
        } catch (Throwable throwable) {
        }
        // Any throwable while building yields the empty string instead of partial JSON.
        return "";
    }

    /**
     * The record form holds only the body, encrypted according to encryptType; with no body it is
     * the empty string.
     */
    public String getBody4Record() {
        String encryContent = "";
        if (messageBody != null)
            encryContent = messageBody.getBody4Record(encryptType);
        return encryContent;
    }

    public String getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(String atUsers) {
        this.atUsers = atUsers;
    }
    public String getObjList() {
        return objList;
    }

    public void setObjList(String objList) {
        this.objList = objList;
    }
    public String getAtState() {
        return atState;
    }

    public void setAtState(String atState) {
        this.atState = atState;
    }

}
