/*
 * The push JSON becomes the envelope's body, and is encrypted as text under SIMPLE. The record is
 * built from that same text, so sending and storing write the same content.
 */
package com.dramero;

import org.json.JSONObject;

/**
 * 流程消息体：the WORKFLOW push as the server sent it ("type":"WORKFLOW" and its fields). It is
 * kept whole, so the record is the push itself and reads back through the same constructor.
 * fromPush is true for a push just received, false for one read back from the record.
 */
public class WorkFlowMessageBody extends MessageBody {
	private JSONObject json;

	public WorkFlowMessageBody(JSONObject json, boolean fromPush) {
		// The object is kept by reference, so later changes the caller makes to it show in what is
		// sent and recorded. fromPush does not change what is kept.
		this.json = json;
	}

	@Override
	public void getContent(Message.EncryptType type, JSONObject message) {
		try {
			message.put("type", "MsgBody");
			if (type == Message.EncryptType.SIMPLE) {
				message.put("body", ChatSDK.Instance().encryptMessage(json.toString()));
			} else {
				message.put("body", json);
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public String getBody4Record(Message.EncryptType type) {
		try {
			if (type == Message.EncryptType.SIMPLE) {
				return ChatSDK.Instance().encryptMessage(json.toString());
			}
			return json.toString();
		} catch (Throwable t) {
		}
		// Any failure, such as a null json or an error during encryption, gives an empty record.
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.WORKFLOW;
	}
}
