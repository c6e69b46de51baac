package com.cytenix.chatoa4government.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dramero.AppManager;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.SignallingMessageBody;
import com.cytenix.chatoa4government.activity.GroupVideoCallActivity;
import com.cytenix.chatoa4government.activity.GroupVoiceCallActivity;
import com.cytenix.chatoa4government.activity.VideoCallActivity;
import com.cytenix.chatoa4government.activity.VoiceCallActivity;

public class CallReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// 有消息到来时
        if (!ChatSDK.Instance().isLogined()) {
			return;
		}
        
        if(intent.getAction().equals(ChatSDK.Instance().getIncomingCallBroadcastAction())){
        	String userId = intent.getStringExtra("userId");
        	String type = intent.getStringExtra("type");
        	Message message;
        	switch (type){
                case "VIDEOCALL":
                    context.startActivity(new Intent(AppManager.getAppManager().currentActivity(), VideoCallActivity.class)
                            .putExtra("userId", userId)
                            .putExtra("isComingCall", true)
                            .putExtra("chatType", ChatType.Chat.ordinal())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "VOICECALL":
                    context.startActivity(new Intent(AppManager.getAppManager().currentActivity(), VoiceCallActivity.class)
                            .putExtra("userId", userId)
                            .putExtra("isComingCall", true)
                            .putExtra("chatType", ChatType.Chat.ordinal())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "REMOTECONTROL":
                    message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.Chat);
                    message.addBody(new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.REMOTE_CONTROL_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT));
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(userId);
                    ChatSDK.Instance().sendMessage(message, null);
                    break;
                case "SHARESCREEN":
                    message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.Chat);
                    message.addBody(new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.SCREEM_SHARE_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT));
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(userId);
                    ChatSDK.Instance().sendMessage(message, null);
                    break;
                case "GROUPVIDEOCALL":
                    String groupId = intent.getStringExtra("groupId");
                    String memberList = intent.getStringExtra("OBJ_LIST");
                    context.startActivity(new Intent(AppManager.getAppManager().currentActivity(), GroupVideoCallActivity.class)
                            .putExtra("groupId", groupId)
                            .putExtra("OBJ_LIST", memberList)
                            .putExtra("userId", userId)
                            .putExtra("isComingCall", true)
                            .putExtra("chatType", ChatType.GroupChat.ordinal())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "GROUPVOICECALL":
                    String groupId1 = intent.getStringExtra("groupId");
                    String memberList1 = intent.getStringExtra("OBJ_LIST");
                    context.startActivity(new Intent(AppManager.getAppManager().currentActivity(), GroupVoiceCallActivity.class)
                            .putExtra("groupId", groupId1)
                            .putExtra("OBJ_LIST", memberList1)
                            .putExtra("userId", userId)
                            .putExtra("isComingCall", true)
                            .putExtra("chatType", ChatType.GroupChat.ordinal())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "GROUPREMOTECONTROL":
                    String groupId2 = intent.getStringExtra("groupId");
                    message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.GroupChat);
                    message.addBody(new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.REMOTE_CONTROL_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT));
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(groupId2);
                    ChatSDK.Instance().sendMessage(message, null);
                    break;
                case "GROUPSHARESCREEN":
                    String groupId3 = intent.getStringExtra("groupId");
                    message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.GroupChat);
                    message.addBody(new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.SCREEM_SHARE_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT));
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(groupId3);
                    ChatSDK.Instance().sendMessage(message, null);
                    break;
            }
        }
	}

}
