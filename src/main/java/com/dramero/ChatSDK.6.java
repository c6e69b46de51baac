package com.dramero;
import android.content.Intent;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.GroupDBWapper;
import com.dramero.util.CastUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChatSDK extends Thread {
    private static String               m_currentUsername = "";
    private static List<NotifyListen>   mNotifyListens;
    private static HashMap<String,Message>      m_mapMessage;
    private static Map<String, Conversation> conversationList;
    private static Map<String, Conversation> groupConversationList;
    private static HashMap<String,DrameRoCallBack>      m_mapCallback;

    public synchronized static void callbackReceiveMessageFromGroup(final String groupId,
																	final String username,
																	final String body,
																	final String conAdd) {
		String xmlString;
		try {
			String curUsername = ChatSDK.Instance().getCurrentUser();
			if (username.equals(curUsername)) return;
			
			xmlString = new String(body);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		try {
			Message recvMessage = null;		
			org.json.JSONObject xmlObj = null;		
			String dataType = "";
			
			String msgid = "";
			try{
				xmlObj = new org.json.JSONObject(xmlString);
				msgid = xmlObj.getString("id");
				dataType = xmlObj.getString("type");
			}catch (Throwable t) {
				return;
			}
			
			String tmpMsgType = "";
			String tmpContent = "";

			if (dataType.equals("STATE")) {// 状态消息
				String event = xmlObj.getString("event");
				
				Message m = m_mapMessage.get(msgid);
				if(m != null) {
					m.status = Message.Status.SUCCESS;
					m_mapMessage.remove(m);					
					if(event.equals("0")) {
						m.setDelivered(true);
					}else if(event.equals("1")) {
						m.isReaded = true;
					}else if(event.equals("-1")) {
						m.status = Message.Status.FAIL;
						m.isReject = true;
					}
					try{
						ChatRecordWapper.getInstance().updateGroupMessage(groupId, m);
					}catch (Throwable t) {
						t.printStackTrace();
					}
					DrameRoCallBack callback = m_mapCallback.get(msgid);
					if(callback != null){
						callback.onSuccess();
						m_mapCallback.remove(callback);
					}
				}else {
					try{
						if(event.equals("0"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"1");
						}
						else if(event.equals("1"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"2");
						}
						else if(event.equals("-1"))
						{
							ChatRecordWapper.getInstance().updateGroupMessageState(groupId,msgid,"-1");
						}
					}catch (Throwable t){
						t.printStackTrace();
					}
				}
				return;
				
			}else if(dataType.equals("WITHDRAW")){//撤回消息
				String messageId = xmlObj.getString("msgid");
				try{
					ChatRecordWapper.getInstance().updateGroupMessageState(groupId,messageId,"2");
				}catch (Throwable t){
					t.printStackTrace();
				}
				Conversation conversation = ChatSDK.Instance().getConversation(groupId,ChatType.GroupChat);
				Message recallMessage = conversation.getMessageByTime(Long.parseLong(messageId));
				if(recallMessage != null)
				{
					recallMessage.status = Message.Status.SUCCESS;
					recallMessage.isWithdrawed = true;
					for (int i = 0; i < mNotifyListens.size(); i++) {
						mNotifyListens.get(i).onRefreshMessages(groupId,ChatType.GroupChat);
					}
				}
				return;
			}else if (dataType.equals("MsgBody")) {// 消息体
				try{
					boolean isExit = ChatRecordWapper.getInstance().isExitReceiveGroupMessage(groupId,username,msgid);
					if(isExit)
					{
						return;
					}
				}catch (Exception exception){}
				
				try{
					Conversation conversation = groupConversationList.get(groupId);
					if(conversation != null)
					{
						if(conversation.getMessageByTime(Long.valueOf(msgid)) != null)
							return;
					}
				}catch (Throwable t){}

				String encrypttype = xmlObj.getString("encryptType");
				String atlist = xmlObj.getString("AT");

				org.json.JSONObject bodyObject;
				if(Integer.valueOf(encrypttype) == Message.EncryptType.NOENCRYPT.ordinal()) {
					bodyObject = xmlObj.getJSONObject("body");
				}
				else {
					String body1 = xmlObj.getString("body");
					String tmpdecrypt = ChatSDK.Instance().decryptMessage(body1);
					bodyObject = new org.json.JSONObject(tmpdecrypt);
				}

				tmpMsgType = bodyObject.getString("type");

				if(tmpMsgType.equals("TEXT")) {// 文本消息
					recvMessage = Message.createReceiveMessage(Message.Type.TXT);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);		
					tmpContent = bodyObject.getString("content");
					TextMessageBody txtBody = new TextMessageBody(tmpContent);				
					recvMessage.addBody(txtBody);				
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);

				}else if(tmpMsgType.equals("IMAGE")) {// 图片消息
					recvMessage = Message.createReceiveMessage(Message.Type.IMAGE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String thumUrl = bodyObject.getString("thumbnailUrl");
					if(StringUtils.isEmpty(thumUrl))
						thumUrl = "";
					else if(!thumUrl.contains("http://"))
						thumUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumUrl;


					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));				
					ImageMessageBody imgBody = new ImageMessageBody(thumUrl,content,filename,filesize);
					recvMessage.addBody(imgBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VIDEO")) {// 视频消息
					recvMessage = Message.createReceiveMessage(Message.Type.VIDEO);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://"+ ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String thumUrl = bodyObject.getString("thumbnailUrl");
					if(StringUtils.isEmpty(thumUrl))
						thumUrl = "";
					else if(!thumUrl.contains("http://"))
						thumUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + thumUrl;

					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					VideoMessageBody videoBody = new VideoMessageBody(content,thumUrl,filename,filesize);
					recvMessage.addBody(videoBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VOICE")) {// 语音			
					recvMessage = Message.createReceiveMessage(Message.Type.VOICE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					int playTime = Integer.parseInt(bodyObject.getString("time"));
					VoiceMessageBody voiceBody = new VoiceMessageBody("",content,filename,filesize, playTime);
					recvMessage.addBody(voiceBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("FILE")) {// 文件消息
					recvMessage = Message.createReceiveMessage(Message.Type.FILE);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					if(StringUtils.isEmpty(content) || content.equals("null"))
						content = "";
					else if(!content.contains("http://"))
						content = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + content;
					
					String filename = bodyObject.getString("name");
					long filesize = Long.parseLong(bodyObject.getString("size"));								
					FileMessageBody fileBody = new FileMessageBody("",content,filename,filesize);
					recvMessage.addBody(fileBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);			
				}else if(tmpMsgType.equals("LOCATION")) {// 位置
					recvMessage = Message.createReceiveMessage(Message.Type.LOCATION);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					Double latitude = Double.parseDouble(bodyObject.getString("latitude"));
					Double longitude = Double.parseDouble(bodyObject.getString("longitude"));
					LocationMessageBody locaBody = new LocationMessageBody(content,latitude,longitude);
					recvMessage.addBody(locaBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else if(tmpMsgType.equals("VIDEOCALL")) {				
					recvMessage = Message.createReceiveMessage(Message.Type.VIDEO_CALL);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					String opeCallType = bodyObject.getString("opeCallType");
					String callTime = bodyObject.getString("time");
					VideoCallMessageBody videocallBody = new VideoCallMessageBody(content,opeCallType,callTime);
					recvMessage.addBody(videocallBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					if(StringUtils.isEmpty(conAdd) && !StringUtils.isEmpty(opeCallType) && opeCallType.equals("0")) {
						// Announce the incoming call
						Intent intentback = new Intent(ChatSDK.Instance().getIncomingCallBroadcastAction());
						intentback.putExtra("userId", content);
						Group groupObj = ChatSDK.Instance().getAllGroups().get(groupId);
						if(groupObj != null) {
							intentback.putExtra("username", groupObj.getGroupName());
							intentback.putExtra("headUrl", groupObj.getGroupPicUrl());
						}
						intentback.putExtra("type", "VIDEO");
						intentback.setPackage(ChatSDK.Instance().getContext().getPackageName());
						ChatSDK.Instance().getContext().sendBroadcast(intentback);					
					}
				}else if(tmpMsgType.equals("VOICECALL")) {
					recvMessage = Message.createReceiveMessage(Message.Type.VOICE_CALL);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					String opeCallType = bodyObject.getString("opeCallType");
					String callTime = bodyObject.getString("time");
					VoiceCallMessageBody voicecallBody = new VoiceCallMessageBody(content,opeCallType,callTime);
					recvMessage.addBody(voicecallBody);
					
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					if(StringUtils.isEmpty(conAdd) && !StringUtils.isEmpty(opeCallType) && opeCallType.equals("0")) {
						// Announce the incoming call
						Intent intentback = new Intent(ChatSDK.Instance().getIncomingCallBroadcastAction());
						intentback.putExtra("userId", content);
						Group groupObj = ChatSDK.Instance().getAllGroups().get(groupId);
						if(groupObj != null) {
							intentback.putExtra("username", groupObj.getGroupName());
							intentback.putExtra("headUrl", groupObj.getGroupPicUrl());
						}
						intentback.putExtra("type", "VOICE");
						intentback.setPackage(ChatSDK.Instance().getContext().getPackageName());
						ChatSDK.Instance().getContext().sendBroadcast(intentback);					
					}
				}else if(tmpMsgType.equals("CARD")) {// 名片消息
					recvMessage = Message.createReceiveMessage(Message.Type.NAMECARD);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					String content = bodyObject.getString("content");
					String name = "";
					try{
						name = bodyObject.getString("name");
						name = new String(CastUtil.hexStringToBytes(name), "UTF-8");
					}catch (Throwable t) {
					}					
					String headUrl = bodyObject.getString("headUrl");						
					if(StringUtils.isEmpty(headUrl) || headUrl.equals("null"))
						headUrl = "";
					else if(!headUrl.contains("http://"))
						headUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + headUrl;
					
					String sex = bodyObject.getString("sex");
					String area = bodyObject.getString("area");
					String signature = bodyObject.getString("signature");
					try{					
						signature = new String(CastUtil.hexStringToBytes(signature), "UTF-8");
					}catch (Throwable t) {
					}
					
					CardMessageBody cardBody = new CardMessageBody(content,name,headUrl,sex,area,signature);
					recvMessage.addBody(cardBody);
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
				}else  if(tmpMsgType.equals("SIGNALLING")) {
					recvMessage = Message.createReceiveMessage(Message.Type.SIGNALLING);
					recvMessage.encryptType = Message.EncryptType.values()[Integer.valueOf(encrypttype)];
					recvMessage.setMsgTime(Long.parseLong(msgid));
					recvMessage.setChatType(ChatType.GroupChat);
					
					Integer signallingType = bodyObject.getInt("signallingType");				
					Integer signallingControlType = bodyObject.getInt("signallingControlType");			
					String streamUrl = bodyObject.getString("streamUrl");
					SignallingMessageBody signallingBody = new SignallingMessageBody(streamUrl,
							SignallingMessageBody.SIGNALLING_TYPE.values()[signallingType],
							SignallingMessageBody.SIGNALLING_CONTROL_TYPE.values()[signallingControlType]);
					recvMessage.addBody(signallingBody);
					recvMessage.setUserName(groupId);
					recvMessage.setFrom(username);
					recvMessage.setTo(m_currentUsername);
					
					if(conAdd.isEmpty())
					{
						switch (signallingBody.getSignallingType())
						{
						case CALL_AUDIO_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPVOICECALL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVOICECALL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						case CALL_VEDIO_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPVIDEOCALL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPVIDEOCALL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						case SCREEM_SHARE_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPSHARESCREEN");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPSHARESCREEN_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						case REMOTE_CONTROL_CMD:
							switch (signallingBody.getSignallingControlType())
							{
								case REQUEST:{//收到信令请求
									String obj_list = xmlObj.getString("OBJ_LIST");
									boolean isContent = false;
									String[] usernames = obj_list.split("\\|");
									for(int i = 0; i < usernames.length; i++)
									{
										String tempUserNames = usernames[i];

										if(getCurrentUser().equals(tempUserNames))
										{
											isContent = true;
											break;
										}
									}

									if(isContent)
									{
										Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
										intentback.putExtra("groupId", groupId);
										intentback.putExtra("userId", username);
										intentback.putExtra("OBJ_LIST", obj_list);
										intentback.putExtra("type", "GROUPREMOTECONTROL");
										intentback.setPackage(Instance().getContext().getPackageName());
										Instance().getContext().sendBroadcast(intentback);
									}
									return;
								}
								case REJECT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_REJECT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case ACCEPT:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_ACCEPT");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_END");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case CANCEL:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_CANCEL");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								case EXCEPTION_END:{
									Intent intentback = new Intent(Instance().getIncomingCallBroadcastAction());
									intentback.putExtra("groupId", groupId);
									intentback.putExtra("userId", username);
									intentback.putExtra("type", "GROUPREMOTECONTROL_EXCEPTIONEND");
									intentback.setPackage(Instance().getContext().getPackageName());
									Instance().getContext().sendBroadcast(intentback);
									return;
								}
								default:return;
							}
						}
					}
					return;
				}
				if(recvMessage != null)
					recvMessage.atUsers = atlist == null ? "" : atlist;
				
				Conversation conversation = groupConversationList.get(groupId);
				if(conversation != null) {
					conversation.addMessage(recvMessage);
				}else{			
					Group groupTemp = ChatSDK.Instance().getAllGroups().get(groupId);
					Conversation newConversation = new Conversation(groupTemp.getGroupId(), groupTemp.getGroupName(), ChatType.GroupChat, 0);
					synchronized (groupConversationList) {
						groupConversationList.put(groupId, newConversation);
					}
					synchronized (conversationList) {
						conversationList.put(groupId, newConversation);
					}
					newConversation.addMessage(recvMessage);
				}
				List<String> blackGroupList = GroupDBWapper.getInstance().getSetting();
				if(recvMessage != null && blackGroupList != null && !blackGroupList.contains(groupId)) {
					for (int i = 0; i < mNotifyListens.size(); i++) {
						mNotifyListens.get(i).onNewMsg(recvMessage);
					}
				}
			}
		}catch (Throwable t){
			
		}
	}

}
