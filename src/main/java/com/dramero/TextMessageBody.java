/*
 * Serializes a plain text message as a JSON body tagged "TEXT" that holds its content. getContent
 * wraps the body into a caller's object, and getBody4Record returns it as a string for storage.
 * For EncryptType.SIMPLE, both encrypt the body text through ChatSDK.
 */
package com.dramero;

import org.json.JSONObject;

public class TextMessageBody extends MessageBody{
	String content;
	public TextMessageBody(String content){
		this.content = content;
	}
	
	@Override
	public void getContent(Message.EncryptType type, JSONObject inObj) {
    	// Any failure is swallowed, so inObj can be left holding only its "type" entry and no
    	// body.
    	try {
    		inObj.put("type", "MsgBody");

    		JSONObject msgBodyObj = new JSONObject();
    		msgBodyObj.put("type", "TEXT");
    		// A null content drops the key, because JSONObject.put removes a mapping when it is
    		// given a null value.
    		msgBodyObj.put("content", content);
    		if (type == Message.EncryptType.NOENCRYPT) {            
                inObj.put("body", msgBodyObj);
            }
            if (type == Message.EncryptType.SIMPLE){
                String temp = msgBodyObj.toString();
                String temp2 = ChatSDK.Instance().encryptMessage(temp);
                inObj.put("body", temp2);
            }else{
                inObj.put("body", msgBodyObj);
            }


    	} catch (Throwable ex) {
            
    	}	
	}

    @Override
    public String getBody4Record(Message.EncryptType type) {
        try {
            JSONObject msgBodyObj = new JSONObject();
            msgBodyObj.put("type", "TEXT");
            msgBodyObj.put("content", content);
            if (type == Message.EncryptType.NOENCRYPT) {
                return msgBodyObj.toString();
            }
            if (type == Message.EncryptType.SIMPLE){
                String temp = msgBodyObj.toString();
                return ChatSDK.Instance().encryptMessage(temp);
            }else{
                return msgBodyObj.toString();
            }

        } catch (Throwable ex) {

        }
        // This value is reached only when building or encrypting threw, so callers get an empty
        // string instead of an exception.
        return "";
    }

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.TXT;
	}
	
	public String getMessage(){
		return this.content;
	}

}
