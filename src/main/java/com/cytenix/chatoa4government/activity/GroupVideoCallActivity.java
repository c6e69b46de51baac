/*
 * Runs a group video call screen that either places a call to a group or answers one. It publishes
 * the local camera over RTMP and pulls a remote stream over WebRTC. init reads the intent, sizes
 * grid tiles from the member count, then either calls makeCall (publish, then send a REQUEST
 * signal) or waits for the answer button, whose handler calls answer (publish, pull, then send
 * ACCEPT). DataReceiver listens for call broadcasts: an ACCEPT for this group starts a pull and
 * the call timer, while an end-type signal from the matching user tears everything down and
 * closes. endCall releases every connection, factory, renderer, EGL context and publisher held in
 * the parallel lists, and hang-up or back then sends CANCEL or END to the group.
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
import com.dramero.Group;
import com.dramero.Message;
import com.dramero.SignallingMessageBody;
import com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE;
import com.dramero.SignallingMessageBody.SIGNALLING_TYPE;
import com.dramero.util.PermissionFail;
import com.dramero.util.PermissionSuccess;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoSDKHelp;
import com.cytenix.chatoa4government.utils.ToastUtil;
import com.cytenix.chatoa4government.webrtc.NineGridView;
import com.cytenix.chatoa4government.webrtc.WebRtcSdpObserver;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements the encoder, RTMP and record listener interfaces so that each publisher's handlers
 * report back to this activity. Most callbacks only show a toast, and the error callbacks go to
 * handleException.
 */
public class GroupVideoCallActivity extends CallActivity implements View.OnClickListener, SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener {

    /**
     * Registered once in onStart and unregistered in onDestroy. Null means it was never
     * registered, which is the case when the screen finishes before onStart runs.
     */
    DataReceiver dataReceiver;


    private boolean isAnswered;
    private boolean isMuteState;
    private boolean isHandsfreeState;
    private boolean endCallTriggerByMe = false;
    private ImageView iv_swingCard;
    private LinearLayout ll_coming_call;
    private LinearLayout ll_voice_control;

    private RelativeLayout btns_container;
    private RelativeLayout rootContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private Button btn_refuse_call;

    private Button btn_answer_call;
    private Button btn_hangup_call;
    private ImageView iv_mute;
    private ImageView iv_handsfree;
    private NineGridView grid_view;
    private TextView callStateTextView;
    private TextView nickTextView;
    private TextView requestTextView;
    private Chronometer chronometer;
    private ImageView iv_switch_camera;


    /**
     * Static reference used by other code through instance() and isInstanciated(). It is set in
     * init and again in onResume. onDestroy clears it only while it still points at this object,
     * so a newer screen's reference survives an older screen's teardown.
     */
    private static GroupVideoCallActivity instance;
    /**
     * SoundPool stream id returned by playMakeCallSounds on the delayed post. The hang-up button
     * and the ACCEPT broadcast pass it to stop. It stays 0 until that post has run.
     */
    private int streamID;
    /**
     * True only on the screen that actually set the shared isCalling flag. onDestroy checks it
     * before clearing that flag.
     */
    private boolean ownsCallFlag;

    public static final int REQUEST_VIDEOCALL_GRANTED = 1001;

    /**
     * Created during field initialisation on the main thread, so runnables posted to it, such as
     * the delayed ringback, run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Per-stream resources. startPushStream adds one publisher each time it runs. Each
     * startPullStream adds one connection, and newPullPeerConnect adds one factory, renderer and
     * EGL context, so the last four lists grow together. endCall releases the entries in every
     * list and empties it.
     */
    List<PeerConnection> m_listPeerConnection = new ArrayList<>();
    List<SrsPublisher> m_listPublisher = new ArrayList<>();
    List<EglBase> m_listEglBase = new ArrayList<>();
    List<PeerConnectionFactory> m_listFactory = new ArrayList<>();
    List<SurfaceViewRenderer> m_listRenderer = new ArrayList<>();

    public static GroupVideoCallActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Maps a user id to the grid tile showing that user. The push side keys its tile by the local
     * user and the pull side by the userId field.
     */
    private Map<String, SurfaceView> m_mapUser2SurfaceView = new HashMap<>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A non-null bundle means the system is recreating this screen. The call is not restored;
        // the screen closes before any layout or state is touched.
        if (icicle != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_groupvideo_call);
        // Only one call may run at a time. The flag is set before the permission check, and
        // onDestroy clears it. A screen that finishes here never set the flag, so its onDestroy
        // leaves the live call's flag alone.
        if (DrameRoSDKHelp.getInstance().isCalling) {
            finish();
            return;
        }

        DrameRoSDKHelp.getInstance().isCalling = true;
        ownsCallFlag = true;
        // When permissions are missing, checkPermissionX returns false and init is deferred.
        // PermissionTool later calls requestSuccess, which runs init, or requestFail. The
        // isCalling flag stays set meanwhile, so a second call is refused during the prompt.
        if (!PermissionTool.checkPermissionX(this, REQUEST_VIDEOCALL_GRANTED, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        init();
    }

    @Override
    protected void onStart() {
        // The null check stops a second registration when onStart runs again after the screen
        // returns from the background.
        if (dataReceiver == null) {
            dataReceiver = new DataReceiver(this);
            IntentFilter filter = new IntentFilter();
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
        // init never ran on this path, so the lists are still empty and endCall has nothing to
        // release. It only leaves the state consistent before finish.
        endCall();
        ToastUtil.show("没有视频权限，请授权视频权限，接收视频电话");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionTool, which dispatches to the annotated method
        // with the matching request code.
        PermissionTool.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Must run only after camera and microphone permissions are granted, because the outgoing
     * branch opens the camera through makeCall. The order is: bind views and listeners, read the
     * intent, size tiles, look up the group, set instance, then branch on call direction.
     */
    void init() {
        iv_swingCard = findViewById(R.id.swing_card);
        // 保持屏幕亮起
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        callStateTextView = (TextView) findViewById(R.id.tv_call_state);
        ll_coming_call = (LinearLayout) findViewById(R.id.ll_coming_call);
        rootContainer = (RelativeLayout) findViewById(R.id.root_layout);
        btn_refuse_call = (Button) findViewById(R.id.btn_refuse_call);
        btn_answer_call = (Button) findViewById(R.id.btn_answer_call);
        btn_hangup_call = (Button) findViewById(R.id.btn_hangup_call);
        iv_mute = (ImageView) findViewById(R.id.iv_mute);
        iv_handsfree = (ImageView) findViewById(R.id.iv_handsfree);


        callStateTextView = (TextView) findViewById(R.id.tv_call_state);
        nickTextView = (TextView) findViewById(R.id.tv_nick);
        requestTextView = (TextView) findViewById(R.id.tv_request);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        ll_voice_control = (LinearLayout) findViewById(R.id.ll_voice_control);
        btns_container = (RelativeLayout) findViewById(R.id.ll_btns);
        topContainer = (LinearLayout) findViewById(R.id.ll_top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_bottom_container);
        iv_switch_camera = (ImageView) findViewById(R.id.iv_switch_vedio);


        btn_refuse_call.setOnClickListener(this);
        btn_answer_call.setOnClickListener(this);
        btn_hangup_call.setOnClickListener(this);
        iv_mute.setOnClickListener(this);
        iv_handsfree.setOnClickListener(this);
        rootContainer.setOnClickListener(this);

        iv_switch_camera.setOnClickListener(this);

        // A new random id for each run of init. The field is inherited from CallActivity.
        msgid = UUID.randomUUID().toString();

        isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
        groupId = getIntent().getStringExtra("groupId");
        userId = getIntent().getStringExtra("userId");
        OBJ_LIST = getIntent().getStringExtra("OBJ_LIST");

        // The pipe is escaped because split takes a regular expression. For example, "a|b|c" gives
        // three members. The OBJ_LIST extra must be present for split to be called.
        members = OBJ_LIST.split("\\|");
        int w = getWindowManager().getDefaultDisplay().getWidth();
        int h = getWindowManager().getDefaultDisplay().getHeight();
        // Tile size comes from the display size and member count. Worked example: on a 1080x1920
        // display, 3 members give 540x960 tiles (a 2x2 grid), and 6 members give 360x640 tiles (a
        // 3x3 grid).
        if (members.length <= 4)  //一行最多只能有2个
        {
            winWidth = w / 2;
            winHeight = h / 2;
        } else if (members.length <= 9)
        {
            winWidth = w / 3;
            winHeight = h / 3;
        }
        chatType = ChatType.GroupChat;
        // Looks up the group in the SDK's group map. If the id is unknown, the screen closes
        // before instance is set and before any stream or signal starts.
        Group group = ChatSDK.Instance().getAllGroups().get(groupId);
        if (group == null) {
            finish();
            return;
        }
        if (!TextUtils.isEmpty(group.getGroupPicUrl())) {
            // Requests the group picture at the stored URL with the "x200.jpg" suffix appended,
            // and only when a URL exists.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(group.getGroupPicUrl() + "x200.jpg", iv_swingCard);
        }
        if (!TextUtils.isEmpty(group.getGroupName())) {
            nickTextView.setText(group.getGroupName());
        }

        grid_view = (NineGridView) findViewById(R.id.grid_view);
        instance = this;
        // Outgoing branch: the incoming-call buttons are hidden, the hang-up button is shown, and
        // publishing plus the REQUEST signal happen right away.
        if (!isInComingCall) {// 拨打电话
            // One stream on the ring channel. SoundPool.load is asynchronous, so the sound is
            // played from the 300 ms delayed post rather than here.
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
            outgoing = soundPool.load(this, R.raw.outgoing, 1);

            ll_coming_call.setVisibility(View.INVISIBLE);
            btn_hangup_call.setVisibility(View.VISIBLE);
            String st = getResources().getString(R.string.Are_connected_to_each_other);
            callStateTextView.setText(st);

            // The audio mode is switched to ringtone on a background thread for every manufacturer
            // except the one named here. The switch happens only if the device is not already in
            // that mode.
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager mAudioManager =
                                (AudioManager) ChatSDK.Instance().getContext()
                                        .getSystemService(Context.AUDIO_SERVICE);
                        if (mAudioManager.getMode() != AudioManager.MODE_RINGTONE) {
                            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                }).start();
            }
            handler.postDelayed(new Runnable() {
                public void run() {
                    streamID = playMakeCallSounds();
                }
            }, 300);


            // A failure here shows a toast posted to the UI thread. The screen stays open, and the
            // user can still hang up.
            try {
                makeCall();
            } catch (final Throwable e) {
                e.printStackTrace();
                final String st2 = getResources().getString(R.string.Is_not_yet_connected_to_the_server);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(GroupVideoCallActivity.this, st2, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else { // 有电话进来
            // Incoming branch: the request text is shown and the voice controls stay hidden.
            // Nothing is published until the answer button calls answer.
            requestTextView.setVisibility(View.VISIBLE);
            ll_voice_control.setVisibility(View.INVISIBLE);
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager mAudioManager =
                                (AudioManager) ChatSDK.Instance().getContext()
                                        .getSystemService(Context.AUDIO_SERVICE);
                        if (mAudioManager.getMode() != AudioManager.MODE_RINGTONE) {
                            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                }).start();
            }
        }
    }

    SrsPublisher newPushStream(String roomid, String selfUserID) {
        //生成推流地址
        String rtmpURL = "rtmp://" + ChatSDK.Instance().getServerIp() + "/group_" + roomid + "/" + selfUserID;

        SurfaceView videoView = new SrsCameraView(GroupVideoCallActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = winWidth;
        params.height = winHeight;
        grid_view.addView(videoView, params);
        m_mapUser2SurfaceView.put(selfUserID, videoView);

        SrsPublisher publisher = new SrsPublisher((SrsCameraView) videoView);
        //编码状态回调
        publisher.setEncodeHandler(new SrsEncodeHandler(this));
        //录制状态回调
        publisher.setRecordHandler(new SrsRecordHandler(this));
        //推流状态回调
        publisher.setRtmpHandler(new RtmpHandler(this));
        //清晰度设置
        publisher.setPreviewResolution(1280, 720);
        //输出设置
        publisher.setOutputResolution(720, 1280);

        //视频设置
        publisher.setVideoHDMode();

        //视频美化滤镜
        publisher.switchCameraFilter(MagicFilterType.BEAUTY);
        //视频硬编码
        publisher.switchToHardEncoder();

        //开启摄像头
        publisher.startCamera();

        //开启推流
        publisher.startPublish(rtmpURL);
        return publisher;
    }

    /**
     * Builds a WebRTC play URL with the same path shape as the push URL, using the user id passed
     * in. Each pull gets its own EGL context, factory and renderer, all recorded in the lists so
     * endCall can release them. The new tile is keyed in the map by the userId field, not by the
     * parameter.
     */
    PeerConnection newPullPeerConnect(String roomid, String selfUserID) {
        String streamURL = "webrtc://" + ChatSDK.Instance().getServerIp() + "/group_" + roomid + "/" + selfUserID;
        //接收的audio video流，音频编码default，视频编码default
        EglBase eglBase = EglBase.create();
        m_listEglBase.add(eglBase);
        EglBase.Context mRootEglBaseContext = eglBase.getEglBaseContext();
        // The WebRTC library must be initialised before a factory is built, so this runs on every
        // pull.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(mRootEglBaseContext, true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(mRootEglBaseContext);
        PeerConnectionFactory peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();
        m_listFactory.add(peerConnectionFactory);

        SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(this);
        // The renderer shares the EGL context that the decoder factory uses, so decoded frames can
        // be drawn on it.
        surfaceViewRenderer.init(mRootEglBaseContext, null);
        m_listRenderer.add(surfaceViewRenderer);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        surfaceViewRenderer.setMirror(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = winWidth;
        params.height = winHeight;
        grid_view.addView(surfaceViewRenderer, params);
        m_mapUser2SurfaceView.put(userId, surfaceViewRenderer);

        // No STUN or TURN servers are configured; the connection uses only the candidates gathered
        // locally and those in the remote description.
        List<PeerConnection.IceServer> iceServers = Collections.emptyList();
        PeerConnection.RTCConfiguration rtcConfig;

        //SdpSemantics设置为UNIFIED_PLAN那么peerconnection中发送的sdp就是plan格式；
        //SdpSemantics设置为PLAN_B那么peerconnection中发送的sdp就是planb格式；
        rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;


        // Only onAddStream acts: it attaches the first video track to this connection's renderer.
        // get(0) relies on there being exactly one video track, which matches the single video
        // transceiver added below.
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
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
                mediaStream.videoTracks.get(0).addSink(surfaceViewRenderer);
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

        //最多拉 1个视频 1个音频
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        // The offer result goes to WebRtcSdpObserver together with the connection, this activity
        // and the stream URL.
        peerConnection.createOffer(new WebRtcSdpObserver(peerConnection, this, streamURL), new MediaConstraints());

        return peerConnection;
    }

    /**
     * Moves each publisher to the next camera id, wrapping around. For example, with 2 cameras and
     * current id 1, (1+1)%2 selects 0. With 0 cameras the modulo throws ArithmeticException, which
     * is caught, and the camera stays unchanged.
     */
    public void switchCamera() {
        try {
            for (SrsPublisher srspub : m_listPublisher) {
                srspub.switchCameraFace((srspub.getCamraId() + 1) % Camera.getNumberOfCameras());
            }
        } catch (ArithmeticException ae) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 拒绝按钮
            case R.id.btn_refuse_call:
                // Disabled first so that a second tap cannot send a second REJECT before finish
                // takes effect.
                btn_refuse_call.setEnabled(false);
                if (ringtone != null)
                    ringtone.stop();
                try {
                    // Sends a REJECT signal to the group. The screen closes whether or not the
                    // send throws.
                    callingState = CallActivity.CallingState.REFUESD;
                    Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
                    msg.setChatType(ChatType.GroupChat);
                    SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.REJECT);
                    msg.addBody(signallingMessageBody);
                    msg.setFrom(ChatSDK.getCurrentUser());
                    msg.setTo(groupId);
                    ChatSDK.Instance().sendMessage(msg, null);
                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            // 接听按钮
            case R.id.btn_answer_call:
                // Only an incoming call does any work here. For an outgoing call the tap just
                // swaps the button panels.
                btn_answer_call.setEnabled(false);

                if (ringtone != null)
                    ringtone.stop();
                if (isInComingCall) {
                    callingState = CallingState.NORMAL;
                    try {
                        callStateTextView.setText("正在接听...");
                        // answer publishes, pulls and signals. Failures come back wrapped in a
                        // RuntimeException, so this catch saves a call record with code 1 and
                        // closes before the panels are swapped.
                        answer();
                        openSpeakerOn();
                        iv_handsfree.setImageResource(R.drawable.icon_speaker_on);

                        isAnswered = true;
                        isHandsfreeState = true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        saveCallRecord(1, ChatType.GroupChat);
                        finish();
                        return;
                    }
                }
                ll_coming_call.setVisibility(View.INVISIBLE);
                btn_hangup_call.setVisibility(View.VISIBLE);
                ll_voice_control.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_hangup_call:
                // Stops the ringback and the timer, then tears the streams down before any signal
                // is sent.
                btn_hangup_call.setEnabled(false);

                if (soundPool != null)
                    soundPool.stop(streamID);

                chronometer.stop();

                endCallTriggerByMe = true;
                callStateTextView.setText(getResources().getString(R.string.hanging_up));

                try {
                    endCall();
                } catch (Throwable e) {
                    e.printStackTrace();
                    saveCallRecord(1, ChatType.GroupChat);
                    finish();
                }
                // Sends CANCEL when the inherited state is CANCED, and END otherwise. Only the END
                // path keeps the chronometer text as the call duration.
                if (callingState == CallingState.CANCED) {
                    Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
                    msg.setChatType(ChatType.GroupChat);
                    SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.CANCEL);
                    msg.addBody(signallingMessageBody);
                    msg.setFrom(ChatSDK.getCurrentUser());
                    msg.setTo(groupId);
                    ChatSDK.Instance().sendMessage(msg, null);
                } else {
                    Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
                    msg.setChatType(ChatType.GroupChat);
                    SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.END);
                    msg.addBody(signallingMessageBody);
                    msg.setFrom(ChatSDK.getCurrentUser());
                    msg.setTo(groupId);
                    ChatSDK.Instance().sendMessage(msg, null);

                    callDruationText = chronometer.getText().toString();
                }
                finish();

                break;
            case R.id.iv_handsfree:
                // isHandsfreeState mirrors the speaker icon. Each tap flips the speaker, the icon
                // and the flag together.
                if (isHandsfreeState) {
                    iv_handsfree.setImageResource(R.drawable.icon_speaker_normal);
                    closeSpeakerOn();
                    isHandsfreeState = false;
                } else {
                    iv_handsfree.setImageResource(R.drawable.icon_speaker_on);
                    openSpeakerOn();
                    isHandsfreeState = true;
                }

                break;
            case R.id.iv_mute:
                // Uses AudioManager.setMicrophoneMute, which mutes the device microphone, not only
                // this call's publisher.
                if (isMuteState) {
                    // 关闭静音
                    iv_mute.setImageResource(R.drawable.icon_mute_normal);
                    audioManager.setMicrophoneMute(false);
                    isMuteState = false;
                } else {
                    // 打开静音
                    iv_mute.setImageResource(R.drawable.icon_mute_on);
                    audioManager.setMicrophoneMute(true);
                    isMuteState = true;
                }
                break;
            case R.id.iv_switch_vedio:
                switchCamera();
                break;
            case R.id.root_layout:
                // 点击屏幕切换控制显示和隐藏
                if (callingState == CallingState.NORMAL) {
                    if (bottomContainer.getVisibility() == View.VISIBLE) {
                        bottomContainer.setVisibility(View.GONE);
                        topContainer.setVisibility(View.GONE);

                    } else {
                        bottomContainer.setVisibility(View.VISIBLE);
                        topContainer.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //表明当前无通话
        if (ownsCallFlag)
            DrameRoSDKHelp.getInstance().isCalling = false;
        // The identity check keeps a newer screen's static reference intact when an older screen
        // is destroyed later.
        if (instance == this)
            instance = null;
        // 提前 finish 时 onStart 未执行，接收器没有注册
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }
    }

    /**
     * A non-static inner class, so soundPool, streamID, the views and runOnUiThread all resolve to
     * the enclosing activity. The activity field holds a reference to that same activity.
     */
    public class DataReceiver extends BroadcastReceiver {
        GroupVideoCallActivity activity;

        public DataReceiver(GroupVideoCallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ChatSDK.Instance().getIncomingCallBroadcastAction())) {
                final String userId = intent.getStringExtra("userId");// 来电人
                final String groupId = intent.getStringExtra("groupId");// roomid
                String action = intent.getStringExtra("type");
                switch (action) {
                    // The four end-type cases act identically. Each requires both the group and
                    // the caller to match this screen, so an end signal about another member or
                    // another group is ignored.
                    case "GROUPVIDEOCALL_EXCEPTIONEND":
                        if (groupId.equals(activity.groupId) && userId.equals(activity.userId)) {
                            endCall();
                            activity.finish();
                        }
                        break;

                    case "GROUPVIDEOCALL_REJECT":
                        if (groupId.equals(activity.groupId) && userId.equals(activity.userId)) {
                            endCall();
                            activity.finish();
                        }
                        break;

                    case "GROUPVIDEOCALL_CANCEL":
                        if (groupId.equals(activity.groupId) && userId.equals(activity.userId)) {
                            endCall();
                            activity.finish();
                        }
                        break;

                    case "GROUPVIDEOCALL_END":
                        if (groupId.equals(activity.groupId) && userId.equals(activity.userId)) {
                            endCall();
                            activity.finish();
                        }
                        break;

                    case "GROUPVIDEOCALL_ACCEPT":
                        // ACCEPT matches on group only, so every member who accepts adds another
                        // pull for the user named in that broadcast. Each later ACCEPT also resets
                        // the timer base.
                        if (groupId.equals(activity.groupId)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (soundPool != null)
                                            soundPool.stop(streamID);
                                    } catch (Throwable e) {
                                    }
                                    startPullStream(groupId, userId);
                                    openSpeakerOn();
                                    iv_handsfree.setImageResource(R.drawable.icon_speaker_on);
                                    isHandsfreeState = true;
                                    chronometer.setVisibility(View.VISIBLE);
                                    // The base is set to the current elapsed time so the timer
                                    // counts up from 00:00 at acceptance.
                                    chronometer.setBase(SystemClock.elapsedRealtime());
                                    chronometer.start();
                                    iv_swingCard.setVisibility(View.INVISIBLE);
                                    nickTextView.setVisibility(View.INVISIBLE);
                                    requestTextView.setVisibility(View.INVISIBLE);
                                    callStateTextView.setText(R.string.In_the_call);
                                    // Moving to NORMAL lets taps on the root layout toggle the
                                    // control bars.
                                    callingState = CallingState.NORMAL;
                                    iv_switch_camera.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The streams are torn down before the signal goes out. This method does not call super;
        // it closes the screen itself once the signal is sent.
        endCall();

        // The same CANCEL-or-END choice as the hang-up button, with the duration text kept only on
        // the END path.
        if (callingState == CallingState.CANCED) {
            Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
            msg.setChatType(ChatType.GroupChat);
            SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.CANCEL);
            msg.addBody(signallingMessageBody);
            msg.setFrom(ChatSDK.getCurrentUser());
            msg.setTo(groupId);
            ChatSDK.Instance().sendMessage(msg, null);
        } else {
            Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
            msg.setChatType(ChatType.GroupChat);
            SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.END);
            msg.addBody(signallingMessageBody);
            msg.setFrom(ChatSDK.getCurrentUser());
            msg.setTo(groupId);
            ChatSDK.Instance().sendMessage(msg, null);

            callDruationText = chronometer.getText().toString();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, including while init is still waiting on the permission
        // prompt.
        instance = this;

        // Resumes local recording on each publisher. onPause pauses it with pauseRecord; both
        // loops do nothing until a publisher exists.
        for (SrsPublisher srspub : m_listPublisher)
            srspub.resumeRecord();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SrsPublisher srspub : m_listPublisher)
            srspub.pauseRecord();
    }

    /**
     * Publishes the local user first, pulls the caller named in the intent, then sends ACCEPT to
     * the group. Any failure is rethrown wrapped, so the click handler's catch can record the call
     * and close.
     */
    private void answer() {
        try {
            startPushStream(groupId, ChatSDK.getCurrentUser());
            startPullStream(groupId, userId);

            Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
            msg.setChatType(ChatType.GroupChat);
            SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.ACCEPT);
            msg.addBody(signallingMessageBody);
            msg.setFrom(ChatSDK.getCurrentUser());
            msg.setTo(groupId);
            ChatSDK.Instance().sendMessage(msg, null);

        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Publishes first, then sends REQUEST carrying the full member list, so recipients receive
     * OBJ_LIST with the request. Failures are only printed and do not reach the caller.
     */
    private void makeCall() {
        try {
            startPushStream(groupId, ChatSDK.getCurrentUser());

            Message msg = Message.createSendMessage(Message.Type.SIGNALLING);
            msg.setChatType(ChatType.GroupChat);
            SignallingMessageBody signallingMessageBody = new SignallingMessageBody("", SIGNALLING_TYPE.CALL_VEDIO_CMD, SIGNALLING_CONTROL_TYPE.REQUEST);
            msg.addBody(signallingMessageBody);
            msg.setFrom(ChatSDK.getCurrentUser());
            msg.setTo(groupId);
            msg.setObjList(OBJ_LIST);
            ChatSDK.Instance().sendMessage(msg, null);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * The publisher is added to the list only after newPushStream returns, so a throw during setup
     * leaves the list unchanged. Both start methods always return true.
     */
    private boolean startPushStream(String roomid, String selfUserID) {
        SrsPublisher srsPublisher = newPushStream(roomid, selfUserID);
        m_listPublisher.add(srsPublisher);
        return true;
    }

    private boolean startPullStream(String roomid, String userID) {
        PeerConnection peerConnection = newPullPeerConnect(roomid, userID);
        m_listPeerConnection.add(peerConnection);
        return true;
    }

    /**
     * Synchronized because the click, back and broadcast paths can all call it. Connections are
     * disposed before their factories, and renderers are released before the EGL contexts they
     * draw with. Publishers are stopped last. Every list ends up empty, so a second call finds
     * nothing and does nothing.
     */
    private synchronized boolean endCall() {
        for (Iterator<PeerConnection> it = m_listPeerConnection.iterator(); it.hasNext(); ) {
            PeerConnection peerConnection = it.next();
            peerConnection.dispose();
            it.remove();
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
        for (Iterator<SrsPublisher> it = m_listPublisher.iterator(); it.hasNext(); ) {
            SrsPublisher srsPublisher = it.next();
            srsPublisher.stopPublish();
            srsPublisher.stopRecord();
            it.remove();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For each publisher, stops encoding and recording, applies the new orientation, then
        // restarts the encoder and camera.
        for (SrsPublisher srsPublisher : m_listPublisher) {
            srsPublisher.stopEncode();
            srsPublisher.stopRecord();

            srsPublisher.setScreenOrientation(newConfig.orientation);
            srsPublisher.startEncode();
            srsPublisher.startCamera();
        }
    }


    @Override
    public void onNetworkResume() {
    }

    @Override
    public void onNetworkWeak() {
        // Shows a toast with a fixed message whenever the encoder reports a weak network.
        Toast.makeText(getApplicationContext(), "网络型号弱", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    /**
     * Shows the exception message, then stops publishing and recording on every publisher. The
     * publishers stay in the list, so endCall later calls stop on them again. Any exception raised
     * here is swallowed.
     */
    private void handleException(Exception e) {
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            for (SrsPublisher srsPublisher : m_listPublisher) {
                srsPublisher.stopPublish();
                srsPublisher.stopRecord();
            }
        } catch (Exception e1) {
        }
    }

    @Override
    public void onRtmpConnecting(String msg) {
        // Connection progress messages from the RTMP handler are shown directly as toasts.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpConnected(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpDisconnected() {
        // A disconnect shows a fixed toast but does not end the call or change any state.
        Toast.makeText(getApplicationContext(), "未连接服务器", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpStopped() {
        // Shows a toast when publishing stops, including the stop triggered by handleException or
        // endCall.
        Toast.makeText(getApplicationContext(), "已停止", Toast.LENGTH_SHORT).show();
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
        // Socket, IO, argument and state errors from RTMP all stop publishing through
        // handleException.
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
        // Record pause and resume toasts follow the pauseRecord and resumeRecord calls made in
        // onPause and onResume.
        Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordResume() {
        Toast.makeText(getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordStarted(String msg) {
        // Shows the file name reported by the record handler when recording starts.
        Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordFinished(String msg) {
        // Shows the path of the saved file reported when recording finishes.
        Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordIOException(IOException e) {
        // Recording errors are handled like RTMP errors: all publishing stops, but the screen
        // stays open.
        handleException(e);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }
}
