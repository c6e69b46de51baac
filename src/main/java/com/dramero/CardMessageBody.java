/*
 * toJson builds a contact card as JSON, with hex true for the outgoing envelope and false for the
 * record. Both paths encrypt the JSON text under SIMPLE, and any failure is swallowed.
 */
package com.dramero;

import com.dramero.util.CastUtil;

import org.json.JSONObject;

/**
 * 名片消息体：一个联系人的 id、姓名、头像、性别、地区和签名。
 * On the wire the name and the signature travel as hex of their UTF-8 bytes (the receivers decode
 * them); the record keeps them as plain text.
 */
public class CardMessageBody extends MessageBody {
	private String userId;
	private String name;
	private String headUrl;
	private String sex;
	private String area;
	private String signature;

	public CardMessageBody(String userId, String name, String headUrl, String sex, String area, String signature) {
		this.userId = userId;
		this.name = name;
		this.headUrl = headUrl;
		this.sex = sex;
		this.area = area;
		this.signature = signature;
	}

	private JSONObject toJson(boolean hex) throws Exception {
		JSONObject json = new JSONObject();
		json.put("type", "CARD");
		// The contact's user id travels under the key content.
		json.put("content", userId);
		// A null name or signature throws here, so getContent then adds no body and getBody4Record
		// returns an empty string.
		json.put("name", hex ? CastUtil.bytesToHexString(name.getBytes("UTF-8")) : name);
		json.put("headUrl", headUrl);
		json.put("sex", sex);
		json.put("area", area);
		json.put("signature", hex ? CastUtil.bytesToHexString(signature.getBytes("UTF-8")) : signature);
		return json;
	}

	@Override
	public void getContent(Message.EncryptType type, JSONObject message) {
		try {
			// The type is set before the body, so a failure while building leaves an envelope
			// typed MsgBody but with no body.
			message.put("type", "MsgBody");
			JSONObject json = toJson(true);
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
			JSONObject json = toJson(false);
			if (type == Message.EncryptType.SIMPLE) {
				return ChatSDK.Instance().encryptMessage(json.toString());
			}
			return json.toString();
		} catch (Throwable t) {
		}
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.NAMECARD;
	}
}
