/*
 * Shake payload whose JSON is only {"type":"SHAKE"}; the content field is not written into either
 * form.
 */
package com.dramero;

import org.json.JSONObject;

public class ShakeMessageBody extends MessageBody {

	/**
	 * Adds "type":"MsgBody" to the caller's object and sets "body" to the encrypted string for
	 * SIMPLE, otherwise to the plain nested object.
	 */
	@Override
	public void getContent(Message.EncryptType encryptType, JSONObject object) {
		try {
			object.put("type", "MsgBody");
			JSONObject body = new JSONObject();
			body.put("type", "SHAKE");
			if(encryptType==Message.EncryptType.NOENCRYPT)
				object.put("body",body );
			if(encryptType==Message.EncryptType.SIMPLE)
			{
				String  temp=body.toString();
				object.put("body", ChatSDK.Instance().encryptMessage(temp));		
			}	
			else
			{
				object.put("body",body );
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the same body as a string, encrypted only for SIMPLE, or "" on an exception.
	 */
	@Override
	public String getBody4Record(Message.EncryptType encryptType) {
		try {
			JSONObject body = new JSONObject();
			body.put("type", "SHAKE");
			if(encryptType==Message.EncryptType.NOENCRYPT)
				return body.toString();
			if(encryptType==Message.EncryptType.SIMPLE)
			{
				String  temp=body.toString();
				return ChatSDK.Instance().encryptMessage(temp);		
			}
			else
			{
				return body.toString();
			}
		} catch (Throwable e) {
		}
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.SHAKE;
	}
	String content;

}
