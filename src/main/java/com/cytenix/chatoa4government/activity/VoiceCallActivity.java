/*
 * Runs one voice call screen from ring to hang-up, and uses the busy flag in DrameRoSDKHelp to
 * keep a second call screen from opening. Setup waits for the microphone permission; then init
 * either rings and starts the outgoing call, or shows the answer and refuse buttons. Media objects
 * are kept in three lists: SrsVoicePublisher for the own voice, and PeerConnection with its
 * factory for the peer's voice. endCall disposes them all and empties the lists, so repeated calls
 * to it do nothing. Signalling goes out through sendSignalling, and the peer's replies come back
 * as broadcasts to DataReceiver.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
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
import com.dramero.Message;
import com.dramero.SignallingMessageBody;
import com.dramero.User;
import com.dramero.VoiceCallMessageBody;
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
import java.util.UUID;

import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;
import net.ossrs.yasea.SrsVoicePublisher;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * One-to-one voice call, the voice sibling of VideoCallActivity (also the phone call of the web
 * pages, to the gateway user "0888"+number). The caller publishes its voice to
 * rtmp://<server>/chat/<me> and sends a CALL_AUDIO_CMD REQUEST; the callee answers by publishing,
 * playing webrtc://<server>/chat/<caller> and sending ACCEPT, on which the caller plays the
 * callee's stream. Extras: userId, isComingCall, chatType, and username/headUrl for a peer that is
 * not a contact.
 */
public class VoiceCallActivity extends CallActivity implements View.OnClickListener, SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener {
    /**
     * Request code that ties checkPermissionX to the annotated requestSuccess and requestFail
     * callbacks.
     */
    public static final int REQUEST_VOICECALL_GRANTED = 1002;

    private ImageView headImage;
    private TextView nickTextView;
    private TextView requestTextView;
    private TextView callStateTextView;
    private LinearLayout comingBtnContainer;
    private LinearLayout voiceContronlLayout;
    private Button refuseBtn;
    private Button answerBtn;
    private Button hangupBtn;
    private ImageView muteImage;
    private ImageView handsFreeImage;
    private Chronometer chronometer;
    private DataReceiver dataReceiver;

    /**
     * Toggle states of the mute and speaker buttons; each click flips the flag and the icon
     * together.
     */
    private boolean isMuteState;
    private boolean isHandsfreeState;
    /**
     * Sound id returned by playMakeCallSounds, kept so that hangUp and the ACCEPT handler can stop
     * the outgoing ring; it stays 0 until the delayed play has run.
     */
    private int streamID;
    // Only the screen that set the busy flag clears it, so a second screen closed at once leaves it.
    private boolean holdsCallingFlag;

    /**
     * Created with the activity on the main thread; it is used only to delay the outgoing ring.
     */
    private Handler handler = new Handler();

    /**
     * Everything started for this call, so endCall can release it; each start method adds one
     * entry to its list.
     */
    List<PeerConnection> m_listPeerConnection = new ArrayList<>();
    List<SrsVoicePublisher> m_listPublisher = new ArrayList<>();
    List<PeerConnectionFactory> m_listFactory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once instead of starting a second call from restored
        // state.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_voice_call);
        if (DrameRoSDKHelp.getInstance().isCalling) {
            finish();
            return;
        }
        DrameRoSDKHelp.getInstance().isCalling = true;
        holdsCallingFlag = true;

        // Without the microphone permission, setup stops here; PermissionTool later calls
        // requestSuccess, which runs init, or requestFail.
        if (!PermissionTool.checkPermissionX(this, REQUEST_VOICECALL_GRANTED, Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        init();
    }

    @Override
    protected void onStart() {
        // Registered once per instance, even while the permission prompt is pending; DataReceiver
        // ignores events until init has set userId, and onDestroy unregisters it.
        if (dataReceiver == null) {
            dataReceiver = new DataReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ChatSDK.Instance().getIncomingCallBroadcastAction());
            registerReceiver(dataReceiver, filter);
        }
        super.onStart();
    }

    @PermissionSuccess(requestCode = REQUEST_VOICECALL_GRANTED)
    public void requestSuccess() {
        init();
    }

    @PermissionFail(requestCode = REQUEST_VOICECALL_GRANTED)
    public void requestFail() {
        // Nothing is started before init, so endCall only finds empty lists here.
        endCall();
        ToastUtil.show("没有语音权限，请授权语音权限，接收语音电话");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionTool.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Runs once the permission is held, from onCreate or from requestSuccess. The outgoing path
     * rings and places the call at once; the incoming path waits for answer or refuse.
     */
    void init() {
        headImage = findViewById(R.id.swing_card);
        comingBtnContainer = findViewById(R.id.ll_coming_call);
        refuseBtn = findViewById(R.id.btn_refuse_call);
        answerBtn = findViewById(R.id.btn_answer_call);
        hangupBtn = findViewById(R.id.btn_hangup_call);
        muteImage = findViewById(R.id.iv_mute);
        handsFreeImage = findViewById(R.id.iv_handsfree);
        callStateTextView = findViewById(R.id.tv_call_state);
        nickTextView = findViewById(R.id.tv_nick);
        chronometer = findViewById(R.id.chronometer);
        voiceContronlLayout = findViewById(R.id.ll_voice_control);
        requestTextView = findViewById(R.id.tv_request);

        refuseBtn.setOnClickListener(this);
        answerBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        muteImage.setOnClickListener(this);
        handsFreeImage.setOnClickListener(this);

        // Lets the call screen show over the lock screen, wake the display and keep it on for the
        // whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        msgid = UUID.randomUUID().toString();
        isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
        userId = getIntent().getStringExtra("userId");
        chatType = ChatType.Chat;

        // A contact shows its own name and avatar; a phone number (not a contact) shows the extras.
        User user = ChatSDK.Instance().getUserByUserId(userId);
        String nick = user != null ? user.getNick() : getIntent().getStringExtra("username");
        String headUrl = user != null ? user.getAvatar() : getIntent().getStringExtra("headUrl");
        if (!TextUtils.isEmpty(headUrl)) {
            // The x200.jpg suffix is appended to the avatar url before loading; an empty url
            // leaves the layout's image as it is.
            ImageLoader.getInstance().displayImage(headUrl + "x200.jpg", headImage);
        }
        // Falls back to userId, for example a bare phone number that came without a username
        // extra.
        nickTextView.setText(TextUtils.isEmpty(nick) ? userId : nick);

        if (!isInComingCall) {
            // Only the outgoing path creates the SoundPool here: one stream at a time, on the ring
            // stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
            outgoing = soundPool.load(this, R.raw.outgoing, 1);

            comingBtnContainer.setVisibility(View.INVISIBLE);
            hangupBtn.setVisibility(View.VISIBLE);
            callStateTextView.setText(getResources().getString(R.string.Are_connected_to_each_other));
            setRingtoneMode();
            // The ring starts 300 ms later on the main thread, while makeCall publishes and sends
            // REQUEST right away.
            handler.postDelayed(new Runnable() {
                public void run() {
                    streamID = playMakeCallSounds();
                }
            }, 300);
            makeCall();
        } else {
            requestTextView.setVisibility(View.VISIBLE);
            voiceContronlLayout.setVisibility(View.INVISIBLE);
            setRingtoneMode();
        }
    }

    private void setRingtoneMode() {
        // Ring mode is skipped when Build.MANUFACTURER is exactly "LENOVO"; elsewhere it is set on
        // a background thread, and only if the mode differs.
        if (!Build.MANUFACTURER.equals("LENOVO")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = (AudioManager) ChatSDK.Instance().getContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.getMode() != AudioManager.MODE_RINGTONE) {
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                    }
                }
            }).start();
        }
    }

    /**
     * Builds a CALL_AUDIO_CMD message from the current user to userId, with an empty first body
     * field, and sends it without a callback.
     */
    private void sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE control) {
        Message message = Message.createSendMessage(Message.Type.SIGNALLING);
        message.setChatType(ChatType.Chat);
        message.addBody(new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD, control));
        message.setFrom(ChatSDK.getCurrentUser());
        message.setTo(userId);
        ChatSDK.Instance().sendMessage(message, null);
    }

    private void makeCall() {
        // If publishing throws, REQUEST is never sent and only a toast reports it; the screen
        // stays open with the hang-up button.
        try {
            startPushStream();
            sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.Is_not_yet_connected_to_the_server, Toast.LENGTH_SHORT).show();
        }
    }

    private void answer() {
        // Own stream first, then the peer's, then ACCEPT. The caller only plays on ACCEPT, so it
        // finds the callee's stream already being published. A throw here skips ACCEPT and is
        // handled in onClick.
        startPushStream();
        startPullStream();
        sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE.ACCEPT);
    }

    private void startPushStream() {
        SrsVoicePublisher publisher = new SrsVoicePublisher(this);
        publisher.setEncodeHandler(new SrsEncodeHandler(this));
        publisher.setRecordHandler(new SrsRecordHandler(this));
        publisher.setRtmpHandler(new RtmpHandler(this));
        publisher.switchToHardEncoder();
        // Publishes under the current user's id, the same path the peer's startPullStream builds
        // from its userId.
        publisher.startPublish("rtmp://" + ChatSDK.Instance().getServerIp() + "/chat/" + ChatSDK.getCurrentUser());
        m_listPublisher.add(publisher);
    }

    private void startPullStream() {
        String url = "webrtc://" + ChatSDK.Instance().getServerIp() + "/chat/" + userId;
        // Runs on every pull; the factory is kept in m_listFactory so that endCall disposes it
        // after its connection.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .createInitializationOptions());
        PeerConnectionFactory factory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .createPeerConnectionFactory();
        m_listFactory.add(factory);
        PeerConnection.RTCConfiguration config =
                new PeerConnection.RTCConfiguration(Collections.<PeerConnection.IceServer>emptyList());
        // addTransceiver below needs Unified Plan semantics.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // None of the observer callbacks acts; state, candidate and track events are dropped.
        PeerConnection pc = factory.createPeerConnection(config, new PeerConnection.Observer() {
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
        });
        // Voice only: one receive-only audio transceiver.
        pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        pc.createOffer(new WebRtcSdpObserver(pc, this, url), new MediaConstraints());
        m_listPeerConnection.add(pc);
    }

    /**
     * Called from hang-up, from the peer's ending broadcast, from permission failure and from
     * onDestroy, often twice for one call; emptying each list makes the later calls do nothing.
     * Connections are disposed before the factories that made them.
     */
    private synchronized void endCall() {
        for (Iterator<PeerConnection> it = m_listPeerConnection.iterator(); it.hasNext(); ) {
            it.next().dispose();
            it.remove();
        }
        for (Iterator<PeerConnectionFactory> it = m_listFactory.iterator(); it.hasNext(); ) {
            it.next().dispose();
            it.remove();
        }
        for (Iterator<SrsVoicePublisher> it = m_listPublisher.iterator(); it.hasNext(); ) {
            SrsVoicePublisher publisher = it.next();
            publisher.stopPublish();
            publisher.stopRecord();
            it.remove();
        }
    }

    /** Hang-up button and back: CANCEL before an answer, else END and the call record. */
    private void hangUp() {
        // Disabled first, so a second tap cannot send a second CANCEL or END.
        hangupBtn.setEnabled(false);
        if (soundPool != null)
            soundPool.stop(streamID);
        chronometer.stop();
        callStateTextView.setText(getResources().getString(R.string.hanging_up));
        endCall();
        // Only the CANCED state sends CANCEL. Once startChronometer has set NORMAL, END goes out
        // with a call record whose duration is the chronometer text, such as 01:23.
        if (callingState == CallingState.CANCED) {
            sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL);
        } else {
            sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END);
            callDruationText = chronometer.getText().toString();
            sendCallMessage("3", callDruationText);
        }
        finish();
    }

    /** The call record, as VideoCallActivity sends it for video. */
    void sendCallMessage(String callconcluded, String duration) {
        Message message = Message.createSendMessage(Message.Type.VOICE_CALL);
        message.setTo(userId);
        message.setChatType(ChatType.Chat);
        message.addBody(new VoiceCallMessageBody(userId, callconcluded, duration == null ? "" : duration));
        ChatSDK.Instance().getConversation(userId, ChatType.Chat).addMessageAndSend(message);
    }

    private void startChronometer() {
        chronometer.setVisibility(View.VISIBLE);
        // Counts from now, so the display shows talk time since the answer or since ACCEPT.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        callStateTextView.setText(R.string.In_the_call);
        // Leaving the CANCED state makes a later hangUp send END instead of CANCEL.
        callingState = CallingState.NORMAL;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refuse_call:
                // Refusing sends REJECT and closes; nothing has been published yet, and onDestroy
                // still runs endCall.
                refuseBtn.setEnabled(false);
                callingState = CallingState.REFUESD;
                sendSignalling(SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT);
                finish();
                break;
            case R.id.btn_answer_call:
                answerBtn.setEnabled(false);
                callStateTextView.setText("正在接听...");
                // If answer throws, the screen closes without starting the chronometer; onDestroy
                // releases whatever answer had already started.
                try {
                    answer();
                } catch (Throwable e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
                startChronometer();
                requestTextView.setVisibility(View.INVISIBLE);
                comingBtnContainer.setVisibility(View.INVISIBLE);
                hangupBtn.setVisibility(View.VISIBLE);
                voiceContronlLayout.setVisibility(View.VISIBLE);
                // An answered call starts on the earpiece, which matches isHandsfreeState being
                // false.
                closeSpeakerOn();
                break;
            case R.id.btn_hangup_call:
                hangUp();
                break;
            case R.id.iv_mute:
                if (isMuteState) {
                    muteImage.setImageResource(R.drawable.icon_mute_normal);
                    // Mute acts on the device microphone through the inherited audioManager, not
                    // on the publisher.
                    audioManager.setMicrophoneMute(false);
                    isMuteState = false;
                } else {
                    muteImage.setImageResource(R.drawable.icon_mute_on);
                    audioManager.setMicrophoneMute(true);
                    isMuteState = true;
                }
                break;
            case R.id.iv_handsfree:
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
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only hangs up once init has run and the hang-up button is visible; otherwise the
        // press is swallowed.
        if (hangupBtn != null && hangupBtn.getVisibility() == View.VISIBLE) {
            hangUp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is empty until a stream starts, so these loops do nothing before then.
        for (SrsVoicePublisher publisher : m_listPublisher) {
            publisher.resumeRecord();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SrsVoicePublisher publisher : m_listPublisher) {
            publisher.pauseRecord();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases media even when the screen closes without hangUp, for example after the peer's
        // END or a denied permission.
        endCall();
        super.onDestroy();
        if (holdsCallingFlag) {
            DrameRoSDKHelp.getInstance().isCalling = false;
        }
        // Stays null when onCreate finished early, because onStart then never runs.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each publisher's encoder is restarted with the new orientation; recording is stopped and
        // not restarted here.
        for (SrsVoicePublisher publisher : m_listPublisher) {
            publisher.stopEncode();
            publisher.stopRecord();
            publisher.setScreenOrientation(newConfig.orientation);
            publisher.startEncode();
        }
    }

    /**
     * Shows the error text and stops every publisher, ignoring failures while stopping. The
     * publishers stay in the list, so endCall stops them again on close.
     */
    private void handleException(Exception e) {
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            for (SrsVoicePublisher publisher : m_listPublisher) {
                publisher.stopPublish();
                publisher.stopRecord();
            }
        } catch (Exception e1) {
        }
    }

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

    @Override
    public void onRecordPause() {
    }

    @Override
    public void onRecordResume() {
    }

    @Override
    public void onRecordStarted(String msg) {
    }

    @Override
    public void onRecordFinished(String msg) {
    }

    @Override
    public void onRecordIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    /** Events of this call's peer: an ending one closes the screen, ACCEPT starts playing the peer. */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            // Drops broadcasts that have no type, another action or another user; userId is null
            // until init runs, so early events are dropped too.
            if (type == null || !intent.getAction().equals(ChatSDK.Instance().getIncomingCallBroadcastAction())
                    || userId == null || !userId.equals(intent.getStringExtra("userId"))) {
                return;
            }
            switch (type) {
                case "VOICECALL_EXCEPTIONEND":
                case "VOICECALL_END":
                case "VOICECALL_REJECT":
                case "VOICECALL_CANCEL":
                    // Any ending event from the peer closes the call without sending signalling
                    // back.
                    endCall();
                    finish();
                    break;
                case "VOICECALL_ACCEPT":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // soundPool is null on a screen that never rang, and a failure
                                // while stopping is ignored so the call still starts.
                                if (soundPool != null)
                                    soundPool.stop(streamID);
                            } catch (Throwable ex) {
                            }
                            // Only now does the caller play the callee's stream; its own stream
                            // has been published since makeCall.
                            startPullStream();
                            // Keeps the speaker if the user turned hands-free on while it was
                            // ringing.
                            if (!isHandsfreeState) {
                                closeSpeakerOn();
                            }
                            requestTextView.setVisibility(View.INVISIBLE);
                            startChronometer();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
