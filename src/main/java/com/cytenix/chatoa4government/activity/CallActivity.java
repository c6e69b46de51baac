/*
 * Base screen for voice or video calls that subclasses drive: it holds the audio manager,
 * ringtone, sound pool and call fields, switches the speakerphone, loops the outgoing tone, and
 * writes a text record of how the call ended into local chat history. onCreate must run before the
 * other methods, because it fills audioManager. Subclasses set soundPool, outgoing, callingState,
 * isInComingCall, userId and callDruationText before they call playMakeCallSounds or
 * saveCallRecord. onDestroy releases the sound resources and puts audio back into normal mode.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.TextMessageBody;
import com.cytenix.chatoa4government.R;

public class CallActivity extends BaseTogetherStatusBarActivity {

	/**
	 * Outcome of a call, read only by saveCallRecord to pick the record text; the constant names
	 * are kept as written.
	 */
	enum CallingState {
		CANCED, NORMAL, REFUESD, BEREFUESD, UNANSWERED, OFFLINE, NORESPONSE, BUSY
	}

	protected AudioManager audioManager;
	protected Ringtone ringtone;
	protected SoundPool soundPool;
	/**
	 * Sound id handed to soundPool.play, so it must come from loading a sound into that same
	 * soundPool.
	 */
	protected int outgoing;
	protected int winHeight;
	protected int winWidth;

	/**
	 * Starts as CANCED, which saveCallRecord sends through its default branch to the cancelled
	 * text, so a call whose state never changes is recorded as cancelled.
	 */
	protected CallingState callingState = CallingState.CANCED;
	protected boolean isInComingCall;

	protected String callDruationText;
	protected ChatType chatType;
	protected String userId;
	protected String groupId;
	protected String msgid;
    protected String OBJ_LIST;
    protected String[] members;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (soundPool != null)
			soundPool.release();

		if (ringtone != null && ringtone.isPlaying()) {
			// 停止播放铃声
			ringtone.stop();
		}

		// The mode and microphone reset is skipped only when Build.MANUFACTURER equals the value
		// checked here; every other device leaves the call in normal mode with an unmuted
		// microphone.
		if (!Build.MANUFACTURER.equals("LENOVO")) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setMicrophoneMute(false);
		}

	}

	protected int playMakeCallSounds() {
		try {
			// 最大音量
			audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// 当前音量
			audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// Routes the ringback tone to the earpiece rather than the loudspeaker.
			audioManager.setSpeakerphoneOn(false);
			// 播放
			int id = soundPool.play(outgoing, // 声音资源
					(float) 0.3, // 左声道
					(float) 0.3, // 右声道
					1, // 优先级
					-1, // 循环播放次数
					1);// 回放速度
			// Loop count -1 makes SoundPool repeat the tone until the stream is stopped or the
			// pool is released, as onDestroy does; the returned stream id is what a caller needs
			// to stop it.
			return id;
		} catch (Throwable e) {

		}
		// -1 tells the caller no stream started, for example when soundPool is still null and play
		// throws.
		return -1;
	}

	protected void openSpeakerOn() {
		try {
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			// Both speaker methods leave the audio mode at MODE_IN_CALL; only the speakerphone
			// flag differs between them.
			audioManager.setMode(AudioManager.MODE_IN_CALL);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void closeSpeakerOn() {
		try {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn())
					audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches set from to userId and to to the current user; only the create call differs by
	 * direction. The body text is picked from callingState. The message is stored, not sent, in
	 * the conversation of the peer, or of the group for a group call.
	 */
	protected void saveCallRecord(int callDruationSecond, ChatType chatType) {
		Message msg;
		if (!isInComingCall) {
			msg = Message.createSendMessage(Message.Type.TXT);
			msg.setFrom(userId);
			msg.setTo(ChatSDK.Instance().getCurrentUser());

		} else {
			msg = Message.createReceiveMessage(Message.Type.TXT);
			msg.setFrom(userId);
			msg.setTo(ChatSDK.Instance().getCurrentUser());
		}
		msg.setChatType(chatType);

		TextMessageBody txtBody;
		String DruationTextString = getResources().getString(
				R.string.call_duration);
		String refused = getResources().getString(R.string.Refused);
		String beRefused = getResources().getString(
				R.string.The_other_party_has_refused_to);
		String offline = getResources().getString(
				R.string.The_other_is_not_online);
		String busy = getResources().getString(
				R.string.The_other_is_on_the_phone);
		String noResponse = getResources().getString(
				R.string.The_other_party_did_not_answer);
		String unanswered = getResources().getString(R.string.did_not_answer);
		String cancelled = getResources().getString(R.string.Has_been_cancelled);
		switch (callingState) {
		case NORMAL:
			// For a NORMAL call the duration text is appended to the label, e.g. the label plus
			// "00:42" gives one line; callDruationText must be set first, or "null" is appended.
			DruationTextString += callDruationText;
			txtBody = new TextMessageBody(DruationTextString);
			break;
		case REFUESD:
			txtBody = new TextMessageBody(refused);
			break;
		case BEREFUESD:
			txtBody = new TextMessageBody(beRefused);
			break;
		case OFFLINE:
			txtBody = new TextMessageBody(offline);
			break;
		case BUSY:
			txtBody = new TextMessageBody(busy);
			break;
		case NORESPONSE:
			txtBody = new TextMessageBody(noResponse);
			break;
		case UNANSWERED:
			txtBody = new TextMessageBody(unanswered);
			break;
		default:
			txtBody = new TextMessageBody(cancelled);
			break;
		}
		msg.addBody(txtBody);
		// Group calls go into the group conversation keyed by groupId and other types use userId,
		// so the field that matches the passed chat type must be set.
		ChatSDK.Instance().getConversation(chatType == ChatType.GroupChat ? groupId : userId, chatType).addMessage(msg);
	}

}
