/*
 * Notification payload that serializes one text content under the tag NOTIFY, either into a
 * message's JSON or as a standalone record string, encrypting it when encryptType is SIMPLE.
 */
package com.dramero;

import org.json.JSONObject;

public class NotifyMessageBody extends MessageBody{
	public String getMessage() {
		return content;
	}
	public NotifyMessageBody(String content){
		this.content=content;
	}
	String content;
	/**
	 * Writes "type":"MsgBody" into the caller's object; "body" ends up as the nested JSON object
	 * for every encryptType except SIMPLE, and for SIMPLE as the string returned by
	 * encryptMessage.
	 */
	@Override
	public void getContent(Message.EncryptType encryptType, JSONObject object) {
		try {
			object.put("type", "MsgBody");
			JSONObject body = new JSONObject();
			body.put("type", "NOTIFY");
			body.put("content", content);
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
	@Override
	public String getBody4Record(Message.EncryptType encryptType) {
		try {
			JSONObject body = new JSONObject();
			body.put("type", "NOTIFY");
			body.put("content", content);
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
		return Message.Type.NOTIFY;
	}

}
