/*
 * Runs one side of a one-to-one video call. The local camera is published to the chat server as an
 * RTMP stream, and the peer's stream is pulled over a receive-only WebRTC connection and drawn on
 * the full-screen renderer. A caller publishes and sends a REQUEST signal straight away, then
 * starts pulling when an ACCEPT broadcast arrives. A callee publishes, pulls and sends ACCEPT only
 * when the answer button is pressed. Signals go out through ChatSDK and come back as broadcasts
 * handled by DataReceiver. Every publisher, connection, factory, renderer and EGL base is kept in
 * a list so endCall can release them together, and the shared isCalling flag keeps a second call
 * screen from running at the same time.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seu.magicfilter.utils.MagicFilterType;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.SignallingMessageBody;
import com.dramero.User;
import com.dramero.VideoCallMessageBody;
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

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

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
import org.webrtc.SurfaceViewRenderer;

/**
 * Implementing the publisher's encode, RTMP and record listener interfaces lets newPushStream pass
 * this screen to all three handlers, so streaming events arrive in the callbacks at the end of the
 * class.
 */
public class VideoCallActivity extends CallActivity implements View.OnClickListener, SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener {
    /**
     * Request code given to PermissionTool in onCreate; the annotations on requestSuccess and
     * requestFail match this same value to route the permission result.
     */
    public final static int REQUEST_VIDEOCALL_GRANTED = 1001;

    private LinearLayout comingBtnContainer;
    private ImageView handsFreeImage;

    private Button refuseBtn;
    private Button answerBtn;
    private Button hangupBtn;
    private ImageView muteImage;
    private DataReceiver dataReceiver;

    private ImageView headImage;
    /**
     * Set in init and again in onResume, and cleared in onDestroy only while it still points at
     * this screen, so a finishing older screen cannot wipe the reference held by a newer one.
     */
    private static VideoCallActivity instance;
    private TextView nickTextView;
    private TextView requestTextView;
    private TextView callStateTextView;

    private SrsCameraView localSurface;
    private SurfaceViewRenderer oppositeSurface;

    private RelativeLayout rootContainer;

    private ImageView switchImage;
    private Chronometer chronometer;

    private LinearLayout voiceContronlLayout;
    private RelativeLayout btnsContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private boolean endCallTriggerByMe = false;

    private boolean isMuteState;
    private boolean isHandsfreeState;
    private boolean isAnswered;
    /**
     * True only when this screen claimed the shared isCalling flag. onDestroy resets the flag only
     * then, so a screen that closed because another call was already active leaves that call's
     * flag untouched.
     */
    private boolean ownsCallFlag;
    /**
     * Stream id returned by playMakeCallSounds; the hang-up button and the ACCEPT handler pass it
     * to soundPool.stop to silence the outgoing tone.
     */
    private int streamID;

    @SuppressWarnings("deprecation")
    private Handler handler = new Handler();

    public static VideoCallActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Each list collects the objects built when a stream starts, so endCall can dispose every one
     * of them and clear the lists; a second endCall then finds nothing left to release.
     */
    List<PeerConnection> m_listPeerConnection = new ArrayList<>();

    List<SrsPublisher> m_listPublisher = new ArrayList<>();
    List<EglBase> m_listEglBase = new ArrayList<>();
    List<PeerConnectionFactory> m_listFactory = new ArrayList<>();
    List<SurfaceViewRenderer> m_listRenderer = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen recreated from saved state closes at once rather than rebuilding a call; no
        // streams are started for it.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_video_call);
        // The check runs before the flag is set, and ownsCallFlag becomes true only after the set.
        // A screen refused here therefore does not clear the flag when it is destroyed.
        if (DrameRoSDKHelp.getInstance().isCalling) {
            finish();
            return;
        }
        DrameRoSDKHelp.getInstance().isCalling = true;
        ownsCallFlag = true;

        // When permissions are still missing, init is deferred: PermissionTool later calls
        // requestSuccess, which runs init, or requestFail, which closes the screen. onStart still
        // registers the receiver in the meantime.
        if (!PermissionTool.checkPermissionX(this, REQUEST_VIDEOCALL_GRANTED, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        init();
    }

    @Override
    protected void onStart() {
        // 只注册一次，onDestroy 中注销
        if (dataReceiver == null) {
            dataReceiver = new DataReceiver(this);
            IntentFilter filter = new IntentFilter();
            // Only the SDK's incoming-call action is registered; DataReceiver checks the action
            // again and then sorts the broadcasts by their type extra.
            filter.addAction(ChatSDK.Instance().getIncomingCallBroadcastAction());
            registerReceiver(dataReceiver, filter);
        }
        super.onStart();
    }

    @PermissionSuccess(requestCode = REQUEST_VIDEOCALL_GRANTED)
    public void requestSuccess() {
        init();
    }

    @PermissionFail(requestCode = REQUEST_VIDEOCALL_GRANTED)
    public void requestFail() {
        // init never ran on this path, so every list is empty and endCall releases nothing. The
        // toast and finish follow.
        endCall();
        ToastUtil.show("没有视频权限，请授权视频权限，接收视频电话");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionTool.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    void init() {
        headImage = findViewById(R.id.swing_card);
        // These window flags let the call screen appear over the lock screen, wake the display and
        // keep it on while the call lasts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        callStateTextView = findViewById(R.id.tv_call_state);
        comingBtnContainer = findViewById(R.id.ll_coming_call);
        rootContainer = findViewById(R.id.root_layout);
        refuseBtn = findViewById(R.id.btn_refuse_call);
        answerBtn = findViewById(R.id.btn_answer_call);
        hangupBtn = findViewById(R.id.btn_hangup_call);
        muteImage = findViewById(R.id.iv_mute);
        handsFreeImage = findViewById(R.id.iv_handsfree);
        callStateTextView = findViewById(R.id.tv_call_state);
        nickTextView = findViewById(R.id.tv_nick);
        requestTextView = findViewById(R.id.tv_request);
        chronometer = findViewById(R.id.chronometer);
        voiceContronlLayout = findViewById(R.id.ll_voice_control);
        btnsContainer = findViewById(R.id.ll_btns);
        topContainer = findViewById(R.id.ll_top_container);
        bottomContainer = findViewById(R.id.ll_bottom_container);
        switchImage = findViewById(R.id.iv_switch_vedio);

        refuseBtn.setOnClickListener(this);
        answerBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        muteImage.setOnClickListener(this);
        handsFreeImage.setOnClickListener(this);
        rootContainer.setOnClickListener(this);
        switchImage.setOnClickListener(this);

        msgid = UUID.randomUUID().toString();

        // A missing extra defaults to false, so an intent without it is handled as an outgoing
        // call.
        isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
        userId = getIntent().getStringExtra("userId");
        chatType = ChatType.Chat;
        //通过id获取用户
        User user = ChatSDK.Instance().getUserByUserId(userId);
        // An unknown user closes the screen after isCalling has already been set; onDestroy clears
        // the flag again through ownsCallFlag.
        if (user == null) {
            finish();
            return;
        }
        // 设置头像和昵称
        if (!TextUtils.isEmpty(user.getAvatar())){
            // The image address is the avatar string with a fixed suffix appended; when the avatar
            // is empty, the layout's default image stays.
            ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg",headImage);
        }
        if (!TextUtils.isEmpty(user.getNick())) {
            nickTextView.setText(user.getNick());
        }


        localSurface = findViewById(R.id.local_surface);

        oppositeSurface = findViewById(R.id.opposite_surface);
        // Keeps the local preview surface layered above the remote renderer so both are visible.
        fixZOrder(oppositeSurface, localSurface);

        // Assigned only after the user lookup succeeds, so isInstanciated stays false for a screen
        // that closed early in init.
        instance = this;

        // Outgoing call: the ring tone is prepared, only the hang-up button is shown, and
        // publishing and the REQUEST signal start immediately.
        if (!isInComingCall) {

            soundPool = new SoundPool(1, AudioManager.STREAM_RING,0);

            // SoundPool loads samples asynchronously, so the sample is not played here; playback
            // is posted 300 ms later below.
            outgoing = soundPool.load(this, R.raw.outgoing, 1);

            comingBtnContainer.setVisibility(View.INVISIBLE);
            hangupBtn.setVisibility(View.VISIBLE);
            String st = getResources().getString(R.string.Are_connected_to_each_other);
            callStateTextView.setText(st);

            // The audio mode switch runs on a background thread and is skipped only when the
            // manufacturer string equals "LENOVO" exactly; the comparison is case-sensitive.
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) ChatSDK.Instance().getContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        if (!(audioManager.getMode() == AudioManager.MODE_RINGTONE)) {
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                }).start();
            }

            handler.postDelayed(new Runnable() {
                public void run() {
                    streamID = playMakeCallSounds();
                }
            }, 300);

            // makeCall wraps any failure in a RuntimeException. It is caught here, a toast reports
            // it, and the screen stays open with the hang-up button available.
            try {
                makeCall();
            } catch (final Throwable e) {
                e.printStackTrace();
                final String st2 = getResources().getString(R.string.Is_not_yet_connected_to_the_server);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(VideoCallActivity.this, st2, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // Incoming call: nothing is streamed yet. The request text is shown, and the voice
            // controls and local preview stay hidden until the answer button is pressed.
            requestTextView.setVisibility(View.VISIBLE);
            voiceContronlLayout.setVisibility(View.INVISIBLE);
            localSurface.setVisibility(View.INVISIBLE);

            if (!Build.MANUFACTURER.equals("LENOVO")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) ChatSDK.Instance().getContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        if (!(audioManager.getMode() == AudioManager.MODE_RINGTONE)) {
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 启动推视频流
     */
    SrsPublisher newPushStream(String publishUrl, SrsCameraView view) {

        // The publisher draws its preview on the given camera view, and each handler routes its
        // events back to this screen's listener methods.
        SrsPublisher publisher = new SrsPublisher(view);
        publisher.setEncodeHandler(new SrsEncodeHandler(this));
        publisher.setRecordHandler(new SrsRecordHandler(this));
        publisher.setRtmpHandler(new RtmpHandler(this));
        // Preview is requested as 1280x720, while the output is set to 720x1280, the same two
        // sizes with width and height swapped.
        publisher.setPreviewResolution(1280, 720);
        publisher.setOutputResolution(720, 1280);
        publisher.setVideoHDMode();
        publisher.switchCameraFilter(MagicFilterType.BEAUTY); //设置滤镜为美颜
        publisher.switchToHardEncoder(); //设置硬编模式
        // The camera starts before publishing, so frames are available when the RTMP push to
        // publishUrl begins.
        publisher.startCamera();
        publisher.startPublish(publishUrl);
        return publisher;

    }

    /**
     * 启动拉视频流
     */
    PeerConnection newPullPeerConnect(String remoteUrl, SurfaceViewRenderer view) {
        // Each pull builds its own EGL base. That base's context is shared by the encoder and
        // decoder factories and by the renderer, and every object made here is added to a list for
        // endCall to release.
        EglBase rootEglBase = EglBase.create();
        m_listEglBase.add(rootEglBase);
        EglBase.Context egl = rootEglBase.getEglBaseContext();
        // PeerConnectionFactory.initialize must run before a factory is built; it is called again
        // on every pull.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .createInitializationOptions()
        );

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        DefaultVideoEncoderFactory m_videoEncoderFactory = new DefaultVideoEncoderFactory(egl, true, true);
        DefaultVideoDecoderFactory m_videoDecoderFactory = new DefaultVideoDecoderFactory(egl);
        PeerConnectionFactory pcfactory_ = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(m_videoEncoderFactory)
                .setVideoDecoderFactory(m_videoDecoderFactory)
                .createPeerConnectionFactory();
        m_listFactory.add(pcfactory_);
        view.init(egl, null);
        m_listRenderer.add(view);

        // No ICE servers are configured, so the connection uses only locally gathered candidates.
        List<PeerConnection.IceServer> ice = Collections.emptyList();

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(ice);
        // Unified Plan is needed because the connection below is set up with addTransceiver rather
        // than local streams.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        PeerConnection pc = pcfactory_.createPeerConnection(config, new PeerConnection.Observer() {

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
                // Only the first video track of an added stream is attached to the renderer; all
                // the other observer callbacks take no action.
                mediaStream.videoTracks.get(0).addSink(view);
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
        // Two receive-only transceivers make the offer ask for one video and one audio stream
        // without sending any local track; this screen's own media goes out over RTMP instead.
        pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

        // Negotiation continues in WebRtcSdpObserver, which receives the connection, this screen
        // and the pull URL along with the offer result.
        pc.createOffer(new WebRtcSdpObserver(pc, this, remoteUrl), new MediaConstraints());

        return pc;

    }

    /**
     * Each publisher moves to the next camera index, wrapping to zero. With two cameras, index 1
     * gives (1 + 1) % 2 = 0. With no cameras the modulo divides by zero, and the
     * ArithmeticException is caught so the tap does nothing.
     */
    public void switchCamera() {
        try {
            for (SrsPublisher publisher: m_listPublisher) {
                publisher.switchCameraFace((publisher.getCamraId() + 1) % Camera.getNumberOfCameras());
            }
        } catch (ArithmeticException ex) {

        }
    }

    /**
     * SurfaceViews stack in their own layer. Putting the local one on top, as a media overlay,
     * keeps the small preview above the remote video.
     */
    private void fixZOrder(SurfaceView opposite, SurfaceView local) {
        opposite.setZOrderOnTop(false);
        local.setZOrderOnTop(true);
        local.setZOrderMediaOverlay(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refuse_call: {
                // Disabling the button first stops a second tap from sending REJECT twice.
                refuseBtn.setEnabled(false);
                if (ringtone != null)
                    ringtone.stop();

                try {
                    // Refusing only sends the REJECT signal and closes the screen; the streams are
                    // not released here but in onDestroy through endCall. A send failure still
                    // closes the screen.
                    callingState = CallingState.REFUESD;
                    Message message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.Chat);
                    SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT);

                    message.addBody(body);
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(userId);
                    //发送拒绝视频请求消息
                    ChatSDK.Instance().sendMessage(message, null);

                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                    finish();
                }
            }
            break;
            case R.id.btn_hangup_call: {
                // Disabling the button stops a repeated tap from sending a second signal, and the
                // outgoing tone stops as hang-up begins.
                hangupBtn.setEnabled(false);
                if (soundPool != null)
                    soundPool.stop(streamID);
                chronometer.stop();
                endCallTriggerByMe = true;
                callStateTextView.setText(getResources().getString(R.string.hanging_up));
                try {
                    // On failure the call record is saved with code 1 and finish is requested.
                    // finish does not end this method, so the signal below is still sent.
                    endCall();
                } catch (Throwable e) {
                    e.printStackTrace();
                    saveCallRecord(1, ChatType.Chat);
                    finish();
                }
                // A call in the CANCED state sends only CANCEL. Any other state sends END and then
                // a call-record message carrying code "3" and the chronometer text as the
                // duration.
                if (callingState == CallingState.CANCED) {
                    Message message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.Chat);
                    SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL);
                    message.addBody(body);
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(userId);
                    //视频请求被取消后发送消息
                    ChatSDK.Instance().sendMessage(message, null);
                } else {
                    Message message = Message.createSendMessage(Message.Type.SIGNALLING);
                    message.setChatType(ChatType.Chat);
                    SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END);
                    message.addBody(body);
                    message.setFrom(ChatSDK.getCurrentUser());
                    message.setTo(userId);
                    //挂断视频消息
                    ChatSDK.Instance().sendMessage(message, null);

                    callDruationText = chronometer.getText().toString();
                    sendCallMessage("3", callDruationText);

                }
                finish();
            }
            break;
            case R.id.btn_answer_call: {
                answerBtn.setEnabled(false);
                if (ringtone != null)
                    ringtone.stop();
                // Only an incoming call answers and starts streams; otherwise the tap just
                // switches to the in-call layout. If answer fails, the record is saved and the
                // screen returns before that layout is shown.
                if (isInComingCall) {
                    // NORMAL is set before answering, so taps on the background start toggling the
                    // bars even while the answer is still in progress.
                    callingState = CallingState.NORMAL;
                    try {
                        callStateTextView.setText("正在接听...");
                        answer();
                        openSpeakerOn();
                        handsFreeImage.setImageResource(R.drawable.icon_speaker_on);
                        isAnswered = true;
                        isHandsfreeState = true;
                        // The callee's duration counts from the answer, for its own call record.
                        chronometer.setVisibility(View.VISIBLE);
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        saveCallRecord(1, ChatType.Chat);
                        finish();
                        return;
                    }
                }
                comingBtnContainer.setVisibility(View.INVISIBLE);
                hangupBtn.setVisibility(View.VISIBLE);
                voiceContronlLayout.setVisibility(View.VISIBLE);
                localSurface.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.iv_mute: {
                // Icon, microphone mute and flag change together, so the next tap reverses this
                // one.
                if (isMuteState) {
                    muteImage.setImageResource(R.drawable.icon_mute_normal);
                    audioManager.setMicrophoneMute(false);
                    isMuteState = false;
                } else {
                    muteImage.setImageResource(R.drawable.icon_mute_on);
                    audioManager.setMicrophoneMute(true);
                    isMuteState = true;
                }
            }
            break;
            case R.id.iv_handsfree: {
                // Speakerphone toggles like mute: icon, speaker routing and flag are flipped
                // together.
                if (isHandsfreeState) {
                    handsFreeImage.setImageResource(R.drawable.icon_speaker_normal);
                    closeSpeakerOn();
                    isHandsfreeState = false;
                } else {
                    handsFreeImage.setImageResource(R.drawable.icon_speaker_on);
                    openSpeakerOn();
                    isHandsfreeState = true;
                }
            }
            break;
            case R.id.iv_switch_vedio:{
                switchCamera();
            }
            break;
            case R.id.root_layout:{
                // The top and bottom bars toggle only in the NORMAL state, which answering or an
                // ACCEPT broadcast sets; before that, taps on the background are ignored.
                if (callingState == CallingState.NORMAL) {
                    if (bottomContainer.getVisibility() == View.VISIBLE) {
                        bottomContainer.setVisibility(View.GONE);
                        topContainer.setVisibility(View.GONE);
                    } else {
                        bottomContainer.setVisibility(View.VISIBLE);
                        topContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // endCall releases whatever is still held; after an earlier hang-up the lists are already
        // empty and nothing more is disposed.
        endCall();
        if (ownsCallFlag)
            DrameRoSDKHelp.getInstance().isCalling = false;
        if (instance == this)
            instance = null;

        // The surface references are dropped, and the remote renderer's touch listener is removed
        // first.
        if (localSurface != null) {
            localSurface = null;
        }

        if (oppositeSurface != null) {
            oppositeSurface.setOnTouchListener(null);
            oppositeSurface = null;
        }
        // This matches the single registration made in onStart; a screen closed in onCreate never
        // reached onStart and has nothing to unregister.
        if (dataReceiver != null)
            unregisterReceiver(dataReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back press tears the call down and signals the peer in the same way as the hang-up
        // button. The default back behaviour is not invoked here; the screen is finished once the
        // signal is sent.
        endCall();
        if (callingState == CallingState.CANCED) {

            Message message = Message.createSendMessage(Message.Type.SIGNALLING);
            message.setChatType(ChatType.Chat);
            SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL);
            message.addBody(body);
            message.setFrom(ChatSDK.getCurrentUser());
            message.setTo(userId);
            //视频请求被取消后发送消息
            ChatSDK.Instance().sendMessage(message, null);
        } else {

            Message message = Message.createSendMessage(Message.Type.SIGNALLING);
            message.setChatType(ChatType.Chat);
            SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END);
            message.addBody(body);
            message.setFrom(ChatSDK.getCurrentUser());
            message.setTo(userId);
            ChatSDK.Instance().sendMessage(message, null);

            callDruationText = chronometer.getText().toString();
            sendCallMessage("3", callDruationText);

        }
        finish();
    }

    /**
     * 发送通话记录消息
     *
     * @param callconcluded
     * @param duration
     */
    void sendCallMessage(final String callconcluded, final String duration) {
        // Only single chats produce a record message. A null result code or duration becomes an
        // empty string, and the message is added to the peer's conversation and sent from there.
        if (chatType == ChatType.Chat) {
            Message message = Message.createSendMessage(Message.Type.VIDEO_CALL);
            message.setTo(userId);
            message.setChatType(chatType);
            String con = "";
            String dur = "";
            if (callconcluded != null) {
                con = callconcluded;
            }
            if (duration != null) {
                dur = duration;
            }
            message.addBody(new VideoCallMessageBody(userId, con, dur));

            ChatSDK.Instance().getConversation(userId, ChatType.Chat).addMessageAndSend(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-set on resume so a screen coming back to the front is again the one returned by
        // instance().
        instance = this;
        // Recording pauses in onPause and resumes here for each publisher; an empty list before
        // answering makes both loops do nothing.
        for (SrsPublisher publisher: m_listPublisher) {
            publisher.resumeRecord();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SrsPublisher publisher: m_listPublisher) {
            publisher.pauseRecord();
        }
    }

    private void answer() {
        try {
            // Any failure is passed on, so the ACCEPT signal is skipped if a stream fails to
            // start and the answer handler closes the screen.
            startPushStream();
            startPullStream();
            Message message = Message.createSendMessage(Message.Type.SIGNALLING);
            message.setChatType(ChatType.Chat);
            SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.ACCEPT);
            message.addBody(body);
            message.setFrom(ChatSDK.getCurrentUser());
            message.setTo(userId);
            ChatSDK.Instance().sendMessage(message, null);
        } catch(Throwable ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private void makeCall() {
        try {
            // The caller publishes before sending REQUEST, but pulls only when ACCEPT arrives,
            // because the callee starts publishing only when it answers.
            startPushStream();
            Message message = Message.createSendMessage(Message.Type.SIGNALLING);
            message.setChatType(ChatType.Chat);
            SignallingMessageBody body = new SignallingMessageBody("", SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD, SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST);
            message.addBody(body);
            message.setFrom(ChatSDK.getCurrentUser());
            message.setTo(userId);
            //视频请求发送消息
            ChatSDK.Instance().sendMessage(message, null);
        } catch(Throwable ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private boolean startPushStream() {
        SrsPublisher publisher = newPushStream("rtmp://" + ChatSDK.Instance().getServerIp() + "/chat/" + ChatSDK.getCurrentUser(), localSurface);
        m_listPublisher.add(publisher);
        return true;
    }

    private boolean startPullStream() {
        PeerConnection pc = newPullPeerConnect("webrtc://" + ChatSDK.Instance().getServerIp() + "/chat/" + userId, oppositeSurface);
        m_listPeerConnection.add(pc);
        return true;
    }

    /**
     * This runs from the button handlers, the broadcast receiver and onDestroy, so it is
     * synchronized. Connections are disposed before their factories, renderers are released before
     * the EGL bases whose contexts they use, and publishers stop publishing and recording last.
     * Each list ends empty, so later calls do nothing.
     */
    private synchronized boolean endCall() {
        for (Iterator<PeerConnection> pcIterator = m_listPeerConnection.iterator(); pcIterator.hasNext(); ) {
            PeerConnection pc = pcIterator.next();
            pc.dispose();
            pcIterator.remove();
        }
        for (PeerConnectionFactory factory : m_listFactory)
            factory.dispose();
        m_listFactory.clear();
        for (SurfaceViewRenderer renderer : m_listRenderer)
            renderer.release();
        m_listRenderer.clear();
        for (EglBase eglBase : m_listEglBase)
            eglBase.release();
        m_listEglBase.clear();
        for (Iterator<SrsPublisher> publisherIterator = m_listPublisher.iterator(); publisherIterator.hasNext(); ) {
            SrsPublisher publisher = publisherIterator.next();
            publisher.stopPublish();
            publisher.stopRecord();
            publisherIterator.remove();
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every publisher stops encoding and recording, takes the new screen orientation, and
        // restarts encoding and the camera; recording is not restarted here.
        for (SrsPublisher publisher: m_listPublisher) {
            publisher.stopEncode();
            publisher.stopRecord();
            publisher.setScreenOrientation(newConfig.orientation);
            publisher.startEncode();
            publisher.startCamera();
        }
    }

    @Override
    public void onNetworkWeak() {
        // The RTMP handler reports a weak network as a short toast; recovery through
        // onNetworkResume does nothing.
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
     * The error text is toasted, and every publisher stops publishing and recording. Exceptions
     * thrown while stopping are swallowed. The publishers stay in the list, so endCall stops them
     * once more later.
     */
    private void handleException(Exception e) {
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            for (SrsPublisher publisher: m_listPublisher) {
                publisher.stopPublish();
                publisher.stopRecord();
            }
        } catch (Exception e1) {
        }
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

    /**
     * As an inner class, the receiver calls the enclosing screen's endCall, runOnUiThread and
     * views directly; _activity is the same screen, passed in when onStart registers it.
     */
    public class DataReceiver extends BroadcastReceiver {
        VideoCallActivity _activity;

        public DataReceiver(VideoCallActivity activity) {
            _activity = activity;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with another action are ignored; the type extra then selects how the
            // peer's signal is handled.
            if (intent.getAction().equals(ChatSDK.Instance().getIncomingCallBroadcastAction())) {
                String fromUserId = intent.getStringExtra("userId");
                intent.getStringExtra("groupId");

                switch (intent.getStringExtra("type")) {
                    case "VIDEOCALL_EXCEPTIONEND":
                    case "VIDEOCALL_END":
                    case "VIDEOCALL_REJECT":
                    case "VIDEOCALL_CANCEL":
                        // Signals from users other than the current peer are ignored. Any of the
                        // four ending types releases every stream and closes the screen.
                        if (fromUserId.equals(_activity.userId)) {
                            endCall();
                            _activity.finish();
                        }
                        break;
                    case "VIDEOCALL_ACCEPT":
                        // On the caller side, acceptance stops the outgoing tone and starts
                        // pulling the callee's stream. It also turns the speaker on and starts the
                        // timer from this moment. Last, it hides the caller-info views and sets
                        // NORMAL so background taps toggle the bars.
                        if (fromUserId.equals(_activity.userId)) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (soundPool != null)
                                            soundPool.stop(streamID);
                                    }catch (Throwable ex) {}

                                    startPullStream();
                                    openSpeakerOn();
                                    handsFreeImage.setImageResource(R.drawable.icon_speaker_on);
                                    isHandsfreeState = true;
                                    chronometer.setVisibility(View.VISIBLE);
                                    chronometer.setBase(SystemClock.elapsedRealtime());
                                    chronometer.start();
                                    headImage.setVisibility(View.INVISIBLE);
                                    nickTextView.setVisibility(View.INVISIBLE);
                                    requestTextView.setVisibility(View.INVISIBLE);
                                    callStateTextView.setText(R.string.In_the_call);
                                    callingState = CallingState.NORMAL;
                                    switchImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
