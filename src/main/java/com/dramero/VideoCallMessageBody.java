/*
 * Turns one video call event (its content, call operation type and timestamp) into JSON under the
 * type VIDEOCALL. getContent wraps it in a MsgBody envelope for sending, and getBody4Record
 * returns it as a string for the stored record. With SIMPLE, both pass the JSON text through
 * ChatSDK's encryptMessage. Any exception is swallowed: getContent leaves obj holding whatever was
 * put before the failure, and getBody4Record returns an empty string.
 */
package com.dramero;

import org.json.JSONObject;

public class VideoCallMessageBody extends MessageBody {

    public String time; // 时间戳
    public String type; // 通话操作类型
    String content;// 通话内容

    public VideoCallMessageBody(String content, String type, String time) {

        this.content = content;
        this.type = type;
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void getContent(Message.EncryptType t, JSONObject obj) {
        try {
            // The outer object only marks the envelope as MsgBody; the call data itself goes under
            // the body key.
            obj.put("type", "MsgBody");

            JSONObject contentJson = new JSONObject();
            contentJson.put("type", "VIDEOCALL");
            contentJson.put("content", content);
            // The operation type is sent under the key opeCallType, not type, because type already
            // names the body kind.
            contentJson.put("opeCallType", type);
            contentJson.put("time", time);

            // Only SIMPLE stores an encrypted string; NOENCRYPT and every other type end with the
            // plain JSON object as body.
            if (t == Message.EncryptType.NOENCRYPT)
                obj.put("body", contentJson);
            if (t == Message.EncryptType.SIMPLE) {
                String json = contentJson.toString();
                obj.put("body", ChatSDK.Instance().encryptMessage(json));
            } else
                obj.put("body", contentJson);

        } catch (Throwable ex) {
        }
    }

    @Override
    public String getBody4Record(Message.EncryptType t) {
        try {

            JSONObject contentJson = new JSONObject();
            contentJson.put("type", "VIDEOCALL");
            contentJson.put("content", content);
            contentJson.put("opeCallType", type);
            contentJson.put("time", time);

            if (t == Message.EncryptType.NOENCRYPT)
                return contentJson.toString();
            if (t == Message.EncryptType.SIMPLE) {
                String json = contentJson.toString();
                return ChatSDK.Instance().encryptMessage(json);
            } else
                return contentJson.toString();

        } catch (Throwable ex) {
        }

        // Reached only when building or encrypting the JSON threw.
        return "";
    }

    @Override
    public Message.Type getMessageBodyType() {
        return Message.Type.VIDEO_CALL;
    }

}
