/*
 * Runs the screen for a group voice call, both for the member who starts it and for one who
 * receives it. The caller publishes their own audio over RTMP and sends a REQUEST signalling
 * message to the group. A callee answers by publishing their own stream, opening one receive-only
 * WebRTC connection per group member, and sending ACCEPT. A broadcast receiver handles the other
 * side's signalling: an ACCEPT starts the caller's pull connections and the call timer, while END,
 * CANCEL, REJECT or an abnormal end tears everything down through endCall. The publisher and
 * connection lists are the shared state that endCall empties; DrameRoSDKHelp.isCalling and the
 * static instance are shared with the rest of the app.
 */
package com.cytenix.chatoa4government.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Group;
import com.dramero.Message;
import com.dramero.SignallingMessageBody;
import com.dramero.util.PermissionFail;
import com.dramero.util.PermissionSuccess;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoSDKHelp;
import com.cytenix.chatoa4government.utils.ToastUtil;
import com.cytenix.chatoa4government.webrtc.WebRtcSdpObserver;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;
import net.ossrs.yasea.SrsVoicePublisher;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * Acts as the listener for the publisher's encode, RTMP and record callbacks, so every publisher
 * made in newPushStream reports back to this screen. Call state fields such as groupId, userId,
 * members, callingState, soundPool and ringtone come from CallActivity.
 */
public class GroupVoiceCallActivity extends CallActivity implements View.OnClickListener, SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener {

	/**
	 * Request code that ties the audio permission request to the annotated requestSuccess and
	 * requestFail handlers.
	 */
	public static final int REQUEST_VOICECALL_GRANTED = 1002;

	private ImageView headImage;
	private TextView nickTextView;
	private TextView durationTextView;
	private LinearLayout comingBtnContainer;
	private Button refuseBtn;
	private Button answerBtn;
	private Button hangupBtn;
	private ImageView muteImage;
	private ImageView handsFreeImage;
	private TextView callStateTextView;

	/**
	 * Holds the status text shown while an outgoing call connects.
	 */
	String st1;

	/**
	 * The mute and hands-free flags mirror the icon state, and each click in onClick flips them.
	 */
	private boolean isMuteState;
	private boolean isHandsfreeState;
	private boolean isAnswered;
	private boolean endCallTriggerByMe = false;

	private Handler handler = new Handler();
	private DataReceiver dataReceiver;
	private Chronometer chronometer;
	private TextView requestTextView;
	private LinearLayout voiceContronlLayout;
	/**
	 * Set in init and again on each resume. It is cleared only by the screen it points to, so a
	 * second screen that finishes early cannot null out the live one.
	 */
	private static GroupVoiceCallActivity instance;
	/**
	 * Stream id returned by playMakeCallSounds, kept so that hang-up or an ACCEPT can stop the
	 * outgoing tone.
	 */
	private int streamID;
	/**
	 * True only for the screen that set isCalling, so onDestroy clears the flag only when this
	 * screen owns it.
	 */
	private boolean ownsCallFlag;

	public static GroupVoiceCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Pull connections, with their factories and GL contexts, are added together in
	 * newPullPeerConnect. endCall disposes of them and empties every list.
	 */
	List<PeerConnection> m_listPeerConnection = new ArrayList<>();
	List<SrsVoicePublisher> m_listPublisher = new ArrayList<>();
	List<PeerConnectionFactory> m_listPcFactory = new ArrayList<>();
	List<EglBase> m_listEglBase = new ArrayList<>();
	private boolean m_isStartedPull = false;		//已开始拉流标识

	/**
	 * Setup is split in two: the global call flag is claimed here, and init runs either at once or
	 * after the audio permission is granted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen that is being recreated from saved state closes instead of rebuilding a call it
		// has no streams for.
		if (savedInstanceState != null){
			finish();
			return;
		}
		setContentView(R.layout.activity_voice_call);

		// The global isCalling flag allows only one call screen at a time. A second launch
		// finishes at once and leaves the flag to the live call, whose onDestroy clears it.
		if (DrameRoSDKHelp.getInstance().isCalling) {
			finish();
			return;
		}
		DrameRoSDKHelp.getInstance().isCalling = true;
		ownsCallFlag = true;

		// When the permission is missing, the method returns and init runs later from
		// requestSuccess. The flag is already owned by then, so a denial that finishes the screen
		// still releases it in onDestroy.
		boolean res = PermissionTool.checkPermissionX(this, REQUEST_VOICECALL_GRANTED, "android.permission.RECORD_AUDIO");
		if (!res){
			return;
		}
		init();

	}

	/**
	 * Listens for the SDK's incoming-call broadcast, which carries the group call signalling that
	 * DataReceiver handles.
	 */
	@Override
	protected void onStart() {

		// Registered once, in the first onStart, and unregistered in onDestroy. The null check there
		// covers a screen that was destroyed before it started.
		if (dataReceiver == null) {
			dataReceiver = new DataReceiver(this);
			IntentFilter dataFilter = new IntentFilter();
			dataFilter.addAction(ChatSDK.Instance().getIncomingCallBroadcastAction());
			registerReceiver(dataReceiver, dataFilter);
		}

		super.onStart();
	}

	/**
	 * Called through PermissionTool once RECORD_AUDIO is granted, which completes the setup that
	 * onCreate deferred.
	 */
	@PermissionSuccess(requestCode = REQUEST_VOICECALL_GRANTED)
	public void requestSuccess(){
		//获取录音/音频权限
		init();
	}

	/**
	 * On denial, frees any streams, shows a notice and closes the screen.
	 */
	@PermissionFail(requestCode = REQUEST_VOICECALL_GRANTED)
	public void requestFail(){
		endCall();
		ToastUtil.show("没有语音权限，请授权语音权限，接收语音电话");
		finish();
	}

	/**
	 * Passes the result to PermissionTool, which dispatches it to the annotated success or fail
	 * method for this request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionTool.onRequestPermissionsResult(this, requestCode,permissions, grantResults);
	}

	/**
	 * Binds the views, reads the call parameters from the intent, and then takes the outgoing or
	 * the incoming path. It must run before any click, because onClick uses the views and fields
	 * it sets.
	 */
	void init() {
		headImage = (ImageView) findViewById(R.id.swing_card);
		comingBtnContainer = (LinearLayout) findViewById(R.id.ll_coming_call);
		refuseBtn = (Button) findViewById(R.id.btn_refuse_call);
		answerBtn = (Button) findViewById(R.id.btn_answer_call);
		hangupBtn = (Button) findViewById(R.id.btn_hangup_call);
		muteImage = (ImageView) findViewById(R.id.iv_mute);
		handsFreeImage = (ImageView) findViewById(R.id.iv_handsfree);
		callStateTextView = (TextView) findViewById(R.id.tv_call_state);
		nickTextView = (TextView) findViewById(R.id.tv_nick);
		durationTextView = (TextView) findViewById(R.id.tv_calling_duration);
		chronometer = findViewById(R.id.chronometer);
		voiceContronlLayout = findViewById(R.id.ll_voice_control);
		requestTextView = findViewById(R.id.tv_request);

		refuseBtn.setOnClickListener(this);
		answerBtn.setOnClickListener(this);
		hangupBtn.setOnClickListener(this);
		muteImage.setOnClickListener(this);
		handsFreeImage.setOnClickListener(this);

		// Lets the call screen appear over the lock screen, wake the display and stay lit during
		// the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// 初始化函数声明的变量
		msgid = UUID.randomUUID().toString();
		
		// The intent carries groupId, userId, the member list OBJ_LIST and whether this is an
		// incoming call.
		groupId = getIntent().getStringExtra("groupId");
		userId = getIntent().getStringExtra("userId");
		OBJ_LIST = getIntent().getStringExtra("OBJ_LIST");
		// The regex character class matches a literal pipe, because a bare | would be alternation.
		// For example, "a|b|c" splits into three ids.
		members = OBJ_LIST.split("[|]");
		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
		// 初始化一些数据
		chatType = ChatType.GroupChat;

		// An unknown group ends the screen before any stream or message is started.
		Group eoGroup = ChatSDK.Instance().getAllGroups().get(groupId);
		if (eoGroup == null) {
			finish();
			return;
		} else {
			if (!TextUtils.isEmpty(eoGroup.getGroupPicUrl())) {
				// Requests the sized avatar variant by adding the "x200.jpg" suffix to the group
				// picture URL.
				ImageLoader.getInstance().displayImage(eoGroup.getGroupPicUrl() + "x200.jpg", headImage);
			}
			if (!TextUtils.isEmpty(eoGroup.getGroupName())) {
				nickTextView.setText(eoGroup.getGroupName());
			}
		}
		
		if (!isInComingCall) {// 拨打电话
			// A single-stream ring pool for the outgoing tone. SoundPool.load is asynchronous, so
			// playback is deferred below.
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			outgoing = soundPool.load(this, R.raw.outgoing, 1);
			comingBtnContainer.setVisibility(View.INVISIBLE);
			hangupBtn.setVisibility(View.VISIBLE);
			st1 = getResources().getString(R.string.Are_connected_to_each_other);
			callStateTextView.setText(st1);
			// 切换音频模式
			if(!Build.MANUFACTURER.equals("LENOVO")){
				// Switches the audio mode to ringtone off the UI thread. This is skipped for one
				// device maker, and the mode is set only if it differs.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AudioManager o = (AudioManager)ChatSDK.Instance().getContext().getSystemService(AUDIO_SERVICE);
						if (o.getMode() != AudioManager.MODE_RINGTONE){
							o.setMode(AudioManager.MODE_RINGTONE);
						}
					}
				}).start();
			}
			// Waits 300 ms before playing so the tone has time to load, and saves the stream id so
			// it can be stopped later.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					streamID = playMakeCallSounds();
				}

			}, 300);
			// makeCall catches its own failures, so this block is a last guard that shows a
			// not-connected notice.
			try {
				makeCall();// 发送call请求
			} catch (Throwable e1) {
				e1.printStackTrace();
				String st2 = getResources().getString(R.string.Is_not_yet_connected_to_the_server);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(GroupVoiceCallActivity.this, st2, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else { // 有电话进来
			// A callee sees the request prompt and the accept and refuse buttons, but the mute and
			// speaker controls stay hidden until answer.
			requestTextView.setVisibility(View.VISIBLE);
			voiceContronlLayout.setVisibility(View.INVISIBLE);

			if(!Build.MANUFACTURER.equals("LENOVO")){
				new Thread(new Runnable() {
					@Override
					public void run() {
						AudioManager o = (AudioManager)ChatSDK.Instance().getContext().getSystemService(AUDIO_SERVICE);
						if (o.getMode() != AudioManager.MODE_RINGTONE){
							o.setMode(AudioManager.MODE_RINGTONE);
						}
					}
				}).start();
			}
		}
		// Reached only when setup completes. The early returns leave instance unset until
		// onResume.
		instance = this;
	}

	/**
	 * Dispatches the five call controls. Answer, hang-up and refuse each disable their button
	 * first, so a second tap cannot send a second signalling message.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_answer_call:// 点击接听
			answerBtn.setEnabled(false);
			// 停止播放铃声
			if (ringtone != null){
				ringtone.stop();
			}
			if (isInComingCall) {
				// Marks the call as normal before answering, so a later hang-up sends END rather
				// than CANCEL.
				callingState = CallingState.NORMAL;
				try {
					callStateTextView.setText("正在接听...");
					answer();
					isAnswered = true;
				} catch (Throwable e) {
					e.printStackTrace();
					// answer rethrows any failure. The call is then recorded with a zero duration
					// and the screen closes.
					saveCallRecord(0,ChatType.GroupChat);
					finish();					
					return;
				}
			}
			comingBtnContainer.setVisibility(View.INVISIBLE);
			hangupBtn.setVisibility(View.VISIBLE);
			voiceContronlLayout.setVisibility(View.VISIBLE);
			closeSpeakerOn();
			break;
		case R.id.btn_hangup_call:// 点击挂断
			// Stops the outgoing tone and the timer, frees all streams, then tells the group
			// whether the call was cancelled or ended.
			hangupBtn.setEnabled(false);
			// 如果正在呼叫
			if (soundPool != null){
				soundPool.stop(streamID);
			}
			chronometer.stop();
			// Records that this side ended the call.
			endCallTriggerByMe = true;
			callStateTextView.setText(getResources().getString(R.string.hanging_up));
			try {
				endCall();
			} catch (Throwable e) {
				e.printStackTrace();
				saveCallRecord(0, ChatType.GroupChat);
				finish();
			}

			// 如果state==CANCED则发送CANCEL消息，否则发送END消息
			if (callingState == CallingState.CANCED) {// 取消拨打通话
				// CANCED means the call never reached the normal state, so the group gets CANCEL
				// instead of END.
				Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
				invitationMsg.setChatType(ChatType.GroupChat);
				SignallingMessageBody body = new SignallingMessageBody("",
						SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
						SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL);
				invitationMsg.addBody(body);
				invitationMsg.setFrom(ChatSDK.getCurrentUser());
				invitationMsg.setTo(groupId);
				ChatSDK.Instance().sendMessage(invitationMsg, null);
			} else { // 结束通话
				Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
				invitationMsg.setChatType(ChatType.GroupChat);
				SignallingMessageBody body = new SignallingMessageBody("",
						SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
						SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END);
				invitationMsg.addBody(body);
				invitationMsg.setFrom(ChatSDK.getCurrentUser());
				invitationMsg.setTo(groupId);
				ChatSDK.Instance().sendMessage(invitationMsg, null);

				// Keeps the elapsed time shown on the timer as the call duration text.
				callDruationText = chronometer.getText().toString();
			}

			finish();
			break;
		case R.id.btn_refuse_call:// 点击拒绝
			refuseBtn.setEnabled(false);
			if (ringtone != null){
				ringtone.stop();
			}
			try {
				// Marks the call as refused and sends REJECT to the group before closing. No
				// stream was started on this path, so nothing needs freeing.
				callingState = CallingState.REFUESD;
				Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
				invitationMsg.setChatType(ChatType.GroupChat);
				SignallingMessageBody body = new SignallingMessageBody("",
						SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
						SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT);
				invitationMsg.addBody(body);
				invitationMsg.setFrom(ChatSDK.getCurrentUser());
				invitationMsg.setTo(groupId);
				ChatSDK.Instance().sendMessage(invitationMsg, null);
				finish();
			} catch (Throwable e) {
				e.printStackTrace();
				finish();
			}
			break;
		case R.id.iv_handsfree:// 扬声器
			// Toggles the speaker through the CallActivity helpers and swaps the icon to match.
			if (isHandsfreeState) {
				handsFreeImage.setImageResource(R.drawable.icon_speaker_normal);
				closeSpeakerOn();
				isHandsfreeState = false;
			} else {
				handsFreeImage.setImageResource(R.drawable.icon_speaker_on);
				openSpeakerOn();
				isHandsfreeState = true;
			}
			break;
		case R.id.iv_mute://麦克风
			if (isMuteState) {
				muteImage.setImageResource(R.drawable.icon_mute_normal);
				// Mutes the microphone at the system level through the AudioManager held by
				// CallActivity.
				audioManager.setMicrophoneMute(false);
				isMuteState = false;
			} else {
				muteImage.setImageResource(R.drawable.icon_mute_on);
				audioManager.setMicrophoneMute(true);
				isMuteState = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the teardown that is safe whether or not init completed: clears the static instance and
	 * the call flag only if this screen owns them, and unregisters the receiver if onStart
	 * registered it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the screen that instance points to clears it.
		if (instance == this)
			instance = null;
		// Only the owner releases the call flag.
		if (ownsCallFlag)
			DrameRoSDKHelp.getInstance().isCalling = false;
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back ends the streams and sends CANCEL or END, like the hang-up button, and then closes
		// the screen.
		endCall();
		// Uses the same CANCEL or END choice as hang-up, based on whether the call ever reached
		// the normal state.
		if (callingState == CallingState.CANCED) {// 取消拨打通话
			Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
			invitationMsg.setChatType(ChatType.GroupChat);
			SignallingMessageBody body = new SignallingMessageBody("",
					SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
					SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL);
			invitationMsg.addBody(body);
			invitationMsg.setFrom(ChatSDK.getCurrentUser());
			invitationMsg.setTo(groupId);
			ChatSDK.Instance().sendMessage(invitationMsg, null);
		} else { // 结束通话
			Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
			invitationMsg.setChatType(ChatType.GroupChat);
			SignallingMessageBody body = new SignallingMessageBody("",
					SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
					SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END);
			invitationMsg.addBody(body);
			invitationMsg.setFrom(ChatSDK.getCurrentUser());
			invitationMsg.setTo(groupId);
			ChatSDK.Instance().sendMessage(invitationMsg, null);
			callDruationText = chronometer.getText().toString();
		}
		finish();
	}

	/**
	 * Resumes recording on every publisher, which pauses when the screen is hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The instance is set again on every resume.
		instance = this;
		//P2P推流
		for (SrsVoicePublisher publisher : m_listPublisher) {
			publisher.resumeRecord();
		}
	}

	/**
	 * Pauses recording on every publisher while the screen is not in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		//P2P推流
		for (SrsVoicePublisher publisher : m_listPublisher) {
			publisher.pauseRecord();
		}
	}

	/**
	 * Receives group call signalling as broadcasts, with type, userId and groupId extras, and
	 * turns it into actions on the call screen.
	 */
	public class DataReceiver extends BroadcastReceiver {
		GroupVoiceCallActivity _activity;
		public DataReceiver(GroupVoiceCallActivity activity){
			_activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again because the receiver is bound to this one action in
			// onStart.
			if (intent.getAction().equals(ChatSDK.Instance().getIncomingCallBroadcastAction())) {
				String fromUser = intent.getStringExtra("userId");
				String groupId = intent.getStringExtra("groupId");
				String key = intent.getStringExtra("type");

				// END, EXCEPTIONEND, REJECT and CANCEL close the screen only when both the group
				// and the sender match this call. ACCEPT checks only the group, so an accept from
				// any member starts the call.
				switch (key) {
					case "GROUPVOICECALL_END":
						/* 对方挂断电话 */
						if (groupId.equals(_activity.groupId) && fromUser.equals(_activity.userId)){
							endCall();
							_activity.finish();
						}
						break;

					case "GROUPVOICECALL_EXCEPTIONEND":
						/* 语音通话异常结束 */
						if (groupId.equals(_activity.groupId) && fromUser.equals(_activity.userId)){
							endCall();
							_activity.finish();

						}
						break;

					case "GROUPVOICECALL_REJECT":
						if (groupId.equals(_activity.groupId) && fromUser.equals(_activity.userId)){
							endCall();
							_activity.finish();
						}
						break;

					case "GROUPVOICECALL_CANCEL":
						if (groupId.equals(_activity.groupId) && fromUser.equals(_activity.userId)){
							endCall();
							_activity.finish();
						}
						break;

					case "GROUPVOICECALL_ACCEPT":
						// The UI work is posted with runOnUiThread. startPullStream ignores
						// repeats, so accepts from more members build the connections only once.
						if (groupId.equals(_activity.groupId)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									/* 语音通话请求被接受 ：收到对方的accept消息*/
									try {
										if (soundPool != null){
											soundPool.stop(streamID);
										}
									} catch(Throwable e) {
									}
									/* 开始拉群成员的流，每个成员建立一个PeerConnection */
									startPullStream();
									// Keeps the earpiece route unless the user has already turned
									// on hands-free.
									if (!isHandsfreeState){
										closeSpeakerOn();
									}
									requestTextView.setVisibility(View.INVISIBLE);
									chronometer.setVisibility(View.VISIBLE);
									// Sets the timer to start at zero from the moment the call is
									// accepted.
									chronometer.setBase(SystemClock.elapsedRealtime());
									chronometer.start();
									String st1 = getResources().getString(R.string.In_the_call);
									callStateTextView.setText(st1);
									// The normal state makes a later hang-up or back press send
									// END.
									callingState = CallingState.NORMAL;
								}
							});
						}
						break;
				}
			}
		}
	}

	// 接听
	private void answer() {
		// Publishes this user's audio, opens the pull connections, then sends ACCEPT to the group.
		// Any failure is rethrown as a RuntimeException, so onClick can record the call and close.
		try {
			startPushStream();
			startPullStream();
			Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
			invitationMsg.setChatType(ChatType.GroupChat);
			SignallingMessageBody body = new SignallingMessageBody("",
					SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
					SignallingMessageBody.SIGNALLING_CONTROL_TYPE.ACCEPT);
			invitationMsg.addBody(body);
			invitationMsg.setFrom(ChatSDK.getCurrentUser());
			invitationMsg.setTo(groupId);
			ChatSDK.Instance().sendMessage(invitationMsg, null);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	//发起群语音通话
	private void makeCall() {
		// Publishes first and then sends REQUEST with the member list. A failure in either step is
		// printed and swallowed, so init sees no exception.
		try {
			/* 发起方推一路自己的流到服务器 */
			startPushStream();
			/* 向群成员广播自己发起语音通话的消息 */
			Message invitationMsg = Message.createSendMessage(Message.Type.SIGNALLING);
			invitationMsg.setChatType(ChatType.GroupChat);
			SignallingMessageBody body = new SignallingMessageBody("",
					SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD,
					SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST);
			invitationMsg.addBody(body);
			invitationMsg.setFrom(ChatSDK.getCurrentUser());
			invitationMsg.setTo(groupId);
			invitationMsg.setObjList(OBJ_LIST);
			ChatSDK.Instance().sendMessage(invitationMsg, null);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * 根据推流地址新建一个推流实例
	 */
	SrsVoicePublisher newPushStream(String rtmpPublishUrl) {
		// Each publisher gets its own encode, record and RTMP handler, and all three report to
		// this activity's listener methods. It uses the hardware encoder and starts publishing to
		// the given URL at once.
		SrsVoicePublisher publisher = new SrsVoicePublisher(this);
		SrsEncodeHandler enHandler = new SrsEncodeHandler(this);
		publisher.setEncodeHandler(enHandler);
		SrsRecordHandler recHandler = new SrsRecordHandler(this);
		publisher.setRecordHandler(recHandler);
		RtmpHandler snlHandler = new RtmpHandler(this);
		publisher.setRtmpHandler(snlHandler);
		publisher.switchToHardEncoder();
		publisher.startPublish(rtmpPublishUrl);

		return publisher;
	}

	/**
	 *新增一个对端连接
	 */
	PeerConnection newPullPeerConnect(String url) {
		// Each pull connection gets its own GL context, codec factories and peer connection
		// factory. These are stored so that endCall can release them.
		EglBase mEglBase = EglBase.create();
		EglBase.Context localContext = mEglBase.getEglBaseContext();

		// Initializes the WebRTC library process-wide. This runs again for each member connection.
		PeerConnectionFactory.InitializationOptions initializationOptions =
				PeerConnectionFactory.InitializationOptions.builder(this)
						.createInitializationOptions();
		PeerConnectionFactory.initialize(initializationOptions);

		PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
		DefaultVideoEncoderFactory defaultVideoEncoderFactory =
				new DefaultVideoEncoderFactory(localContext, true, true);
		DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(localContext);


		// The default video codec factories share this connection's GL context.
		PeerConnectionFactory pcFactory = PeerConnectionFactory.builder()
				.setOptions(options)
				.setVideoEncoderFactory(defaultVideoEncoderFactory)
				.setVideoDecoderFactory(defaultVideoDecoderFactory)
				.createPeerConnectionFactory();
		// The factory and context are kept in lists alongside the connection, in the same order.
		m_listPcFactory.add(pcFactory);
		m_listEglBase.add(mEglBase);


		// Uses no ICE servers and the unified-plan SDP semantics, which addTransceiver requires.
		PeerConnection.RTCConfiguration rtcConfig =
				new PeerConnection.RTCConfiguration(Collections.<PeerConnection.IceServer>emptyList());
		rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
		// All observer callbacks are empty, so no connection state, remote track or ICE event
		// reaches this screen.
		PeerConnection.Observer observer = new PeerConnection.Observer() {
			@Override
			public void onSignalingChange(PeerConnection.SignalingState signalingState) {
			}

			@Override
			public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
			}

			@Override
			public void onIceConnectionReceivingChange(boolean b) {
			}

			@Override
			public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
			}

			@Override
			public void onIceCandidate(IceCandidate iceCandidate) {
			}

			@Override
			public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
			}

			@Override
			public void onAddStream(MediaStream mediaStream) {
			}

			@Override
			public void onRemoveStream(MediaStream mediaStream) {
			}

			@Override
			public void onDataChannel(DataChannel dataChannel) {
			}

			@Override
			public void onRenegotiationNeeded() {
			}

			@Override
			public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
			}
		};
		// The connection belongs to this connection's own factory, which endCall disposes after
		// it.
		PeerConnection peerConnection = pcFactory.createPeerConnection(rtcConfig, observer);

		// Two receive-only transceivers make the offer ask for the member's video and audio
		// without sending any local media.
		peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
		peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

		// Starts the offer and hands the connection and its pull URL to WebRtcSdpObserver, which
		// receives the SDP callbacks.
		peerConnection.createOffer(new WebRtcSdpObserver(peerConnection, this, url), new MediaConstraints());


		return peerConnection;
	}

	/**
	 * 开始推流P2P
	 */
	private boolean startPushStream() {
		//初始化推流地址
		String rtmpPublishUrl = "rtmp://" + ChatSDK.Instance().getServerIp() + "/group_" + groupId + "/" + ChatSDK.getCurrentUser();
		SrsVoicePublisher publisher = newPushStream(rtmpPublishUrl);
		m_listPublisher.add(publisher);
		return true;
	}

	/**
	 * 开始拉流P2P
	 * 与每个群成员建立一个PeerConnection进行拉流
	 */
	private boolean startPullStream() {
		// The m_isStartedPull guard limits this to one run per screen, even though both answer and
		// each ACCEPT call it.
		if (!m_isStartedPull) {
			Group eoGroup = ChatSDK.Instance().getAllGroups().get(groupId);
			Map<String, ?> members = eoGroup.getMembersMap();
			Set<String> keySet = members.keySet();
			for (String id : keySet) {
				PeerConnection peerConnection = newPullPeerConnect("webrtc://" + ChatSDK.Instance().getServerIp() + "/group_" + groupId +  "/"+ id);
				m_listPeerConnection.add(peerConnection);
			}
			// Set after the loop completes.
			m_isStartedPull = true;
		}
		return true;
	}

	/**
	 * 结束拉流P2P和推流P2P
	 */
	synchronized private boolean endCall() {
		//拉流结束
		for (Iterator<PeerConnection> iterator = m_listPeerConnection.iterator(); iterator.hasNext();) {
			// Connections are disposed before the factories that made them, and the factories
			// before the GL contexts their codecs use. Iterator removal leaves the lists empty, so
			// a second call has nothing to release.
			PeerConnection peerConnection = iterator.next();
			peerConnection.dispose();
			iterator.remove();
		}
		// Disposes and removes each peer connection factory.
		for (Iterator<PeerConnectionFactory> iterator = m_listPcFactory.iterator(); iterator.hasNext();) {
			iterator.next().dispose();
			iterator.remove();
		}
		for (Iterator<EglBase> iterator = m_listEglBase.iterator(); iterator.hasNext();) {
			iterator.next().release();
			iterator.remove();
		}

		//推流结束
		for (Iterator<SrsVoicePublisher> iterator = m_listPublisher.iterator(); iterator.hasNext();) {
			SrsVoicePublisher publisher = iterator.next();
			// Stops publishing and recording for each publisher, then removes it from the list.
			publisher.stopPublish();
			publisher.stopRecord();
			iterator.remove();
		}

		return true;
	}

	/**
	 * Restarts the encoder for each publisher with the new orientation, for example after a screen
	 * rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restart encoder of rtmp when configuration changed, such as screen rotation.

		//P2P推流
		for (SrsVoicePublisher publisher : m_listPublisher) {
			// Encoding and recording stop before the orientation is set, and encoding restarts
			// after it.
			publisher.stopEncode();
			publisher.stopRecord();
			publisher.setScreenOrientation(newConfig.orientation);
			publisher.startEncode();
		}
	}

	/**
	 * Shows a weak-network notice when the encoder reports a weak network.
	 */
	@Override
	public void onNetworkWeak() {
		Toast.makeText(getApplicationContext(), "网络型号弱", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNetworkResume() {
	}

	@Override
	public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
		handleException(e);
	}

	/**
	 * Shared handler for encode, RTMP and record errors. It shows the error message and stops
	 * every publisher, but leaves them in the list, and endCall later removes them. Any exception
	 * raised here is dropped.
	 */
	private void handleException(Exception e) {
		try {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			//P2P推流
			for (SrsVoicePublisher publisher : m_listPublisher) {
				// Stops publishing and recording on each publisher.
				publisher.stopPublish();
				publisher.stopRecord();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Shows the status text that the RTMP handler sends for the connecting and connected events.
	 */
	@Override
	public void onRtmpConnecting(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRtmpConnected(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRtmpVideoStreaming() {
	}

	@Override
	public void onRtmpAudioStreaming() {
	}

	/**
	 * Shows a stopped notice when publishing ends, and an unconnected notice on disconnect.
	 */
	@Override
	public void onRtmpStopped() {
		Toast.makeText(getApplicationContext(), "已停止", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRtmpDisconnected() {
		Toast.makeText(getApplicationContext(), "未连接服务器", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRtmpVideoFpsChanged(double fps) {
	}

	@Override
	public void onRtmpVideoBitrateChanged(double bitrate) {
	}

	@Override
	public void onRtmpAudioBitrateChanged(double bitrate) {
	}

	/**
	 * Socket, IO and argument-state errors from RTMP all go through handleException.
	 */
	@Override
	public void onRtmpSocketException(SocketException e) {
		handleException(e);
	}

	@Override
	public void onRtmpIOException(IOException e) {
		handleException(e);
	}

	@Override
	public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
		handleException(e);
	}

	@Override
	public void onRtmpIllegalStateException(IllegalStateException e) {
		handleException(e);
	}

	/**
	 * The record callbacks show short notices. Record errors also go through handleException.
	 */
	@Override
	public void onRecordPause() {
		Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordResume() {
		Toast.makeText(getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordStarted(String msg) {
		Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordFinished(String msg) {
		Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordIOException(IOException e) {
		handleException(e);
	}

	@Override
	public void onRecordIllegalArgumentException(IllegalArgumentException e) {
		handleException(e);
	}


}
