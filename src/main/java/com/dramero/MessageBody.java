/*
 * Subclasses fill a caller-supplied envelope in getContent and return the record text from
 * getBody4Record; setMsg links the body back to its message.
 */
package com.dramero;

import org.json.JSONObject;

/**
 * 消息体的基类。Each body writes itself into the outgoing envelope (getContent) and into the
 * record kept in ChatRecordWapper (getBody4Record).
 */
public abstract class MessageBody {

	/** 消息体所属的消息 */
	protected Message msg;

	public void setMsg(Message msg) {
		this.msg = msg;
	}

	public abstract void getContent(Message.EncryptType type, JSONObject inObj);

	public abstract String getBody4Record(Message.EncryptType type);

	public abstract Message.Type getMessageBodyType();
}
