/*
 * Screen-share payload with content, an operation type and a time string; its JSON uses the tag
 * VIDEOCALL with the type under opeCallType, the same layout as the remote-control body, and only
 * getMessageBodyType, which returns SCREEN_SHARE, tells the two apart.
 */
package com.dramero;

import org.json.JSONObject;

/**
 * 共享屏幕
 */

public class ShareScreenMessageBody extends MessageBody {

	public String getContent() {
		return content;
	}

	String content;
	public String type;
	public String time;


	public ShareScreenMessageBody(String content,String type,String time) {
		this.content = content;
		this.type = type;
		this.time = time;
	}

	/**
	 * Fills the caller's object with "type":"MsgBody" and a "body" that is encrypted through
	 * ChatSDK for SIMPLE and left as the plain nested object otherwise.
	 */
	@Override
	public void getContent(Message.EncryptType encryptType, JSONObject object) {
		try {
			object.put("type", "MsgBody");
			JSONObject body = new JSONObject();
			body.put("type", "VIDEOCALL");
			body.put("content", content);
			body.put("opeCallType", type);
			body.put("time", time);
			if (encryptType == Message.EncryptType.NOENCRYPT)
				object.put("body", body);
			if (encryptType == Message.EncryptType.SIMPLE) {
				String temp = body.toString();
				object.put("body", ChatSDK.Instance().encryptMessage(temp));
			} else {
				object.put("body", body);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Standalone record form of the same body, encrypted only for SIMPLE; returns "" if JSON
	 * building throws.
	 */
	@Override
	public String getBody4Record(Message.EncryptType encryptType) {
		try {
			JSONObject body = new JSONObject();
			body.put("type", "VIDEOCALL");
			body.put("content", content);
			body.put("opeCallType", type);
			body.put("time", time);
			if (encryptType == Message.EncryptType.NOENCRYPT)
				return body.toString();
			if (encryptType == Message.EncryptType.SIMPLE) {
				String temp = body.toString();
				return ChatSDK.Instance().encryptMessage(temp);
			}
			return body.toString();
		} catch (Throwable e) {
		}
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.SCREEN_SHARE;
	}

}
