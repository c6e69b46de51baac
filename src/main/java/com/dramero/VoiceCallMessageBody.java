/*
 * Turns one voice call event (its content, operation type and timestamp) into JSON under the type
 * VOICECALL. getContent fills a MsgBody envelope for sending, and getBody4Record returns the same
 * JSON as a string for the record. With SIMPLE, the text is encrypted through ChatSDK first.
 * Exceptions are swallowed.
 */
package com.dramero;

import org.json.JSONObject;

public class VoiceCallMessageBody extends MessageBody {

	public String time; // 时间戳
	public String type; // 通话操作类型
	String content;// 通话内容

	public VoiceCallMessageBody(String content, String type, String time) {

		this.content = content;
		this.type = type;
		this.time = time;
	}

	@Override
	public void getContent(Message.EncryptType t, JSONObject obj) {
		try {
			obj.put("type", "MsgBody");

			JSONObject contentJson = new JSONObject();
			contentJson.put("type", "VOICECALL");
			contentJson.put("content", content);
			// The operation type goes under opeCallType, leaving type for the body kind.
			contentJson.put("opeCallType", type);
			contentJson.put("time", time);

			if (t == Message.EncryptType.NOENCRYPT)
				obj.put("body", contentJson);
			// Only SIMPLE stores an encrypted string as body; every other type ends with the plain
			// object.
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
			contentJson.put("type", "VOICECALL");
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
		return Message.Type.VOICE_CALL;
	}

	public String getContent() {
		return content;
	}
}
