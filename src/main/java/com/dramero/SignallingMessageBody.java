/*
 * Describes one signalling message, made of a stream URL, the kind of session it concerns and the
 * control step it is, and turns it into JSON for sending or for storage. getContent wraps the body
 * in an outer object tagged "MsgBody", while getBody4Record returns only the body as a string.
 * Both build the same fields, and for EncryptType.SIMPLE both pass the body text through
 * ChatSDK.Instance().encryptMessage. Both enums travel as their ordinal numbers, and
 * remote-control messages also carry the fields of an INPUT_CONTROL_INFO. A failure in either
 * method reaches the caller as a RuntimeException that wraps the cause.
 */
package com.dramero;

import android.os.Parcel;

import org.json.JSONObject;

public class SignallingMessageBody extends MessageBody {



    /***
     * 信令类型
     */
    public enum SIGNALLING_TYPE{
        /**
         * The serializers write each constant's ordinal as signallingType, so LIVE_CMD is sent as
         * 0 and REMOTE_CONTROL_CMD as 4. Inserting or reordering constants changes the numbers the
         * receiving side gets.
         */
        LIVE_CMD,
        CALL_AUDIO_CMD,
        CALL_VEDIO_CMD,

        SCREEM_SHARE_CMD,

        /**
         * This is the only type for which the serializers add the x, y, state, ch and cmd fields.
         */
        REMOTE_CONTROL_CMD

    };



    /**
     * The strings come in families of seven per session kind. The request string is the bare
     * prefix, and the reject, accept, end, cancel, exception-end and exec-command strings add a
     * suffix to it, in the same order as the seven SIGNALLING_CONTROL_TYPE steps.
     */
    public static final String VIDEOCALL_REQUEST = "VIDEOCALL";
    public static final String VIDEOCALL_REJECT = "VIDEOCALL_REJECT";
    public static final String VIDEOCALL_ACCEPT = "VIDEOCALL_ACCEPT";
    public static final String VIDEOCALL_END = "VIDEOCALL_END";
    public static final String VIDEOCALL_CANCEL = "VIDEOCALL_CANCEL";
    public static final String VIDEOCALL_EXCEPTIONEND = "VIDEOCALL_EXCEPTIONEND";
    public static final String VIDEOCALL_EXECMD = "VIDEOCALL_EXECMD";

    public static final String VOICECALL_REQUEST = "VOICECALL";
    public static final String VOICECALL_REJECT = "VOICECALL_REJECT";
    public static final String VOICECALL_ACCEPT = "VOICECALL_ACCEPT";
    public static final String VOICECALL_END = "VOICECALL_END";
    public static final String VOICECALL_CANCEL = "VOICECALL_CANCEL";
    public static final String VOICECALL_EXCEPTIONEND = "VOICECALL_EXCEPTIONEND";
    public static final String VOICECALL_EXECMD = "VOICECALL_EXECMD";

    public static final String SHARESCREEN_REQUEST = "SHARESCREEN";
    public static final String SHARESCREEN_REJECT = "SHARESCREEN_REJECT";
    public static final String SHARESCREEN_ACCEPT = "SHARESCREEN_ACCEPT";
    public static final String SHARESCREEN_END = "SHARESCREEN_END";
    public static final String SHARESCREEN_CANCEL = "SHARESCREEN_CANCEL";
    public static final String SHARESCREEN_EXCEPTIONEND = "SHARESCREEN_EXCEPTIONEND";
    public static final String SHARESCREEN_EXECMD = "SHARESCREEN_EXECMD";

    public static final String REMOTECONTROL_REQUEST = "REMOTECONTROL";
    public static final String REMOTECONTROL_REJECT = "REMOTECONTROL_REJECT";
    public static final String REMOTECONTROL_ACCEPT = "REMOTECONTROL_ACCEPT";
    public static final String REMOTECONTROL_END = "REMOTECONTROL_END";
    public static final String REMOTECONTROL_CANCEL = "REMOTECONTROL_CANCEL";
    public static final String REMOTECONTROL_EXCEPTIONEND = "REMOTECONTROL_EXCEPTIONEND";
    public static final String REMOTECONTROL_EXECMD = "REMOTECONTROL_EXECMD";

    public static final String GROUPVIDEOCALL_REQUEST = "GROUPVIDEOCALL";
    public static final String GROUPVIDEOCALL_REJECT = "GROUPVIDEOCALL_REJECT";
    public static final String GROUPVIDEOCALL_ACCEPT = "GROUPVIDEOCALL_ACCEPT";
    public static final String GROUPVIDEOCALL_END = "GROUPVIDEOCALL_END";
    public static final String GROUPVIDEOCALL_CANCEL = "GROUPVIDEOCALL_CANCEL";
    public static final String GROUPVIDEOCALL_EXCEPTIONEND = "GROUPVIDEOCALL_EXCEPTIONEND";
    public static final String GROUPVIDEOCALL_EXECMD = "GROUPVIDEOCALL_EXECMD";

    public static final String GROUPVOICECALL_REQUEST = "GROUPVOICECALL";
    public static final String GROUPVOICECALL_REJECT = "GROUPVOICECALL_REJECT";
    public static final String GROUPVOICECALL_ACCEPT = "GROUPVOICECALL_ACCEPT";
    public static final String GROUPVOICECALL_END = "GROUPVOICECALL_END";
    public static final String GROUPVOICECALL_CANCEL = "GROUPVOICECALL_CANCEL";
    public static final String GROUPVOICECALL_EXCEPTIONEND = "GROUPVOICECALL_EXCEPTIONEND";
    public static final String GROUPVOICECALL_EXECMD = "GROUPVOICECALL_EXECMD";

    public static final String GROUPSHARESCREEN_REQUEST = "GROUPSHARESCREEN";
    public static final String GROUPSHARESCREEN_REJECT = "GROUPSHARESCREEN_REJECT";
    public static final String GROUPSHARESCREEN_ACCEPT = "GROUPSHARESCREEN_ACCEPT";
    public static final String GROUPSHARESCREEN_END = "GROUPSHARESCREEN_END";
    public static final String GROUPSHARESCREEN_CANCEL = "GROUPSHARESCREEN_CANCEL";
    public static final String GROUPSHARESCREEN_EXCEPTIONEND = "GROUPSHARESCREEN_EXCEPTIONEND";
    public static final String GROUPSHARESCREEN_EXECMD = "GROUPSHARESCREEN_EXECMD";

    public static final String GROUPREMOTECONTROL_REQUEST = "GROUPREMOTECONTROL";
    public static final String GROUPREMOTECONTROL_REJECT = "GROUPREMOTECONTROL_REJECT";
    public static final String GROUPREMOTECONTROL_ACCEPT = "GROUPREMOTECONTROL_ACCEPT";
    public static final String GROUPREMOTECONTROL_END = "GROUPREMOTECONTROL_END";
    public static final String GROUPREMOTECONTROL_CANCEL = "GROUPREMOTECONTROL_CANCEL";
    public static final String GROUPREMOTECONTROL_EXCEPTIONEND = "GROUPREMOTECONTROL_EXCEPTIONEND";
    public static final String GROUPREMOTECONTROL_EXECMD = "GROUPREMOTECONTROL_EXECMD";

    /**
     * This enum is also written as its ordinal, under signallingControlType, so REQUEST is 0 and
     * EXE_CMD is 6. The constant order must stay stable for both sides to agree.
     */
    public enum SIGNALLING_CONTROL_TYPE{
        REQUEST,
        REJECT,
        ACCEPT,
        END,
        CANCEL,
        EXCEPTION_END,
        EXE_CMD,

    };

    /**
     * This is a non-static inner class, so an instance can only be created through an existing
     * SignallingMessageBody, as outer.new INPUT_CONTROL_INFO(). Its public fields are copied into
     * the JSON unchanged.
     */
    class INPUT_CONTROL_INFO{
        public int x;
        public int y;
        public int state;
        /**
         * ch and cmd are chars, and JSONObject.put resolves a char to its int overload, so they
         * are written as numeric code points; 'a' becomes 97.
         */
        public char ch;
        public char cmd;
    }

    /**
     * The field starts as an empty string rather than null, and the Parcel constructor overwrites
     * it with the parcelled value.
     */
    private String streamUrl = new String("");
    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    private  SIGNALLING_TYPE signallingType;

    public SIGNALLING_TYPE getSignallingType() {
        return signallingType;
    }

    public void setSignallingType(SIGNALLING_TYPE signallingType) {
        this.signallingType = signallingType;
    }

    private SIGNALLING_CONTROL_TYPE signallingControlType;

    public SIGNALLING_CONTROL_TYPE getSignallingControlType() {
        return signallingControlType;
    }

    public void setSignallingControlType(SIGNALLING_CONTROL_TYPE signallingControlType) {
        this.signallingControlType = signallingControlType;
    }

    /**
     * The field is null unless it is set through the four-argument constructor or the setter.
     * While it is null, no input fields are written, even for remote-control messages.
     */
    private INPUT_CONTROL_INFO inputControlInfo;

    public INPUT_CONTROL_INFO getInputControlInfo() {
        return inputControlInfo;
    }

    public void setInputControlInfo(INPUT_CONTROL_INFO inputControlInfo) {
        this.inputControlInfo = inputControlInfo;
    }

    /**
     * This constructor restores only streamUrl and leaves both type fields null, so both setters
     * must be called before getContent or getBody4Record.
     */
    protected SignallingMessageBody(Parcel in) {
        streamUrl = in.readString();
    }

    public SignallingMessageBody(String streamUrl, SIGNALLING_TYPE signallingType, SIGNALLING_CONTROL_TYPE signallingControlType) {
        this.streamUrl = streamUrl;
        this.signallingType =signallingType;
        this.signallingControlType = signallingControlType;
    }

    /**
     * inputControlInfo carries the touch or key input of a REMOTE_CONTROL_CMD message; requests and
     * replies made with the other constructor carry none.
     */
    public SignallingMessageBody(String streamUrl, SIGNALLING_TYPE signallingType, SIGNALLING_CONTROL_TYPE signallingControlType, INPUT_CONTROL_INFO inputControlInfo) {
        this.streamUrl = streamUrl;
        this.signallingType =signallingType;
        this.signallingControlType = signallingControlType;
        this.inputControlInfo = inputControlInfo;
    }




    /**
     * Reports SIGNALLING whatever signalling or control type is held.
     */
    @Override
    public Message.Type getMessageBodyType() {
        return Message.Type.SIGNALLING;
    }

    @Override
    public void getContent(Message.EncryptType type, JSONObject inObj) {
        try {
            // inObj is filled in place: first its type entry, then the inner object built below
            // under "body".
            inObj.put("type", "MsgBody");

            JSONObject msgBodyObj = new JSONObject();
            msgBodyObj.put("type", "SIGNALLING");
            msgBodyObj.put("streamUrl", streamUrl);
            msgBodyObj.put("signallingType", signallingType.ordinal());
            msgBodyObj.put("signallingControlType", signallingControlType.ordinal());
            // A null signallingType or signallingControlType throws here and aborts the whole fill
            // with an exception.
            if(signallingType==SIGNALLING_TYPE.REMOTE_CONTROL_CMD && inputControlInfo != null){//增加触屏坐标点
                msgBodyObj.put("x", inputControlInfo.x);
                msgBodyObj.put("y", inputControlInfo.y);
                msgBodyObj.put("state", inputControlInfo.state);

                msgBodyObj.put("ch", inputControlInfo.ch);
                msgBodyObj.put("cmd", inputControlInfo.cmd);
            }
            // For any EncryptType other than SIMPLE, body holds the JSON object itself. For
            // SIMPLE, body holds the encrypted text of that object, so a reader has to decrypt and
            // reparse it before reading any field.
            if (type == Message.EncryptType.NOENCRYPT) {
                inObj.put("body", msgBodyObj);
            }
            if (type == Message.EncryptType.SIMPLE) {
                String temp = msgBodyObj.toString();
                // Encryption is applied to the serialized text of the whole inner object, so the
                // inner "SIGNALLING" tag ends up inside the encrypted string as well.
                String temp2 = ChatSDK.Instance().encryptMessage(temp);
                inObj.put("body", temp2);
            }else{
                inObj.put("body", msgBodyObj);
            }


        } catch (Throwable ex) {
            // Any Throwable, from JSON building or from encryption, is rethrown unchecked. By then
            // inObj may already hold its "type" entry.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds the same inner object as getContent, without the outer wrapper, and returns it as
     * text, encrypted for SIMPLE. A stored record therefore carries the same fields as a sent
     * body.
     */
    @Override
    public String getBody4Record(Message.EncryptType type) {
        try {
            JSONObject msgBodyObj = new JSONObject();
            msgBodyObj.put("type", "SIGNALLING");
            msgBodyObj.put("streamUrl", streamUrl);
            msgBodyObj.put("signallingType", signallingType.ordinal());
            msgBodyObj.put("signallingControlType", signallingControlType.ordinal());
            // This block repeats the one in getContent. A field added to one serializer must also
            // be added to the other, or stored records and sent messages will differ.
            if(signallingType==SIGNALLING_TYPE.REMOTE_CONTROL_CMD && inputControlInfo != null){//增加触屏坐标点
                msgBodyObj.put("x", inputControlInfo.x);
                msgBodyObj.put("y", inputControlInfo.y);
                msgBodyObj.put("state", inputControlInfo.state);

                msgBodyObj.put("ch", inputControlInfo.ch);
                msgBodyObj.put("cmd", inputControlInfo.cmd);
            }
            if (type == Message.EncryptType.NOENCRYPT) {
                return msgBodyObj.toString();
            }
            if (type == Message.EncryptType.SIMPLE) {
                String temp = msgBodyObj.toString();
                return ChatSDK.Instance().encryptMessage(temp);
            }else{
                return msgBodyObj.toString();
            }



        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }


}
