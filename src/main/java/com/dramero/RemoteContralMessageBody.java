/*
 * Remote-control payload carrying content, an operation type and a time string; it serializes
 * under the JSON tag VIDEOCALL with the type stored as opeCallType, while getMessageBodyType
 * reports REMOTE_CONTRAL.
 */
package com.dramero;

import org.json.JSONObject;

public class RemoteContralMessageBody extends MessageBody {

	public String getContent() {
		return content;
	}

	String content;
	public String type;
	public String time;


	public RemoteContralMessageBody(String content,String type,String time) {
		this.content = content;
		this.type = type;
		this.time = time;
	}

	/**
	 * "body" becomes the nested object for any encryptType but SIMPLE and the encryptMessage
	 * string for SIMPLE; exceptions are swallowed, leaving whatever keys were already put.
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
	 * The same body as getContent, returned as a string and encrypted only for SIMPLE; returns ""
	 * if building throws.
	 */
	@Override
	public String getBody4Record(Message.EncryptType encryptType) {
		try {
			JSONObject body = new JSONObject();
			body.put("type", "VIDEOCALL");
			body.put("content", content);
			body.put("opeCallType", type);
			body.put("time", time);
			if(encryptType==Message.EncryptType.NOENCRYPT)
				return body.toString();
			if(encryptType==Message.EncryptType.SIMPLE)
			{
				String  temp=body.toString();
				return ChatSDK.Instance().encryptMessage(temp);		
			}
			return body.toString();
		} catch (Throwable e) {
		}
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.REMOTE_CONTRAL;
	}

}
