/*
 * Plays a chat voice message's audio when its bubble is clicked, animating the icon during
 * playback and restoring it afterwards. The static isPlaying and currentPlayListener are shared by
 * every instance, so a click first stops another message's playback, and a click on the message
 * now playing just stops it. The playing message id is mirrored in the host activity's playMsgId,
 * so the activity must be a ChatActivity. Playing a received message sends a read acknowledgement
 * in one-to-one chats and saves the updated read flags through ChatRecordWapper.
 */
package com.cytenix.chatoa4government.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.VoiceMessageBody;
import com.dramero.db.ChatRecordWapper;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoSDKHelp;
import com.cytenix.chatoa4government.activity.ChatActivity;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {
    private static final String TAG = "VoicePlayClickListener";
    Message message;
    VoiceMessageBody voiceBody;
    ImageView voiceIconView;
    ImageView iv_read_status;
    private AnimationDrawable voiceAnimation = null;
    MediaPlayer mediaPlayer = null;
    /**
     * Shared across all instances; true from just before start until stopPlayVoice or a failed
     * start resets it.
     */
    public static boolean isPlaying = false;
    /**
     * The instance whose playback is active, used by onClick to stop it; it is not cleared on
     * stop, but it is only used while isPlaying is true.
     */
    public static VoicePlayClickListener currentPlayListener = null;
    private BaseAdapter adapter;
    Activity activity;
    int streamType;
    private ChatType chatType;

    public VoicePlayClickListener(Message message, ImageView v, ImageView iv_read_status, BaseAdapter adapter, Activity activity,
                                  String username) {
        this.message = message;
        // The message body must be a VoiceMessageBody or this cast throws ClassCastException.
        voiceBody = (VoiceMessageBody) message.getBody();
        this.iv_read_status = iv_read_status;
        this.adapter = adapter;
        voiceIconView = v;
        this.activity = activity;
        chatType = message.getChatType();

    }

    /**
     * Must only run after playVoice reached showAnimation, since voiceAnimation is null before
     * that. It puts back the static icon for the message's direction, restores normal audio mode
     * except for the manufacturer excluded by the Build check, stops and releases any player
     * ignoring errors, clears the shared state and refreshes the adapter so rows redraw.
     */
    public void stopPlayVoice() {
        voiceAnimation.stop();
        if (message.direct == Message.Direct.RECEIVE) {
            voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
        }
        if (!Build.MANUFACTURER.equals("LENOVO")) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);// 改回正常模式
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable e) {
            }

        }

        isPlaying = false;
        ((ChatActivity) activity).playMsgId = null;
        adapter.notifyDataSetChanged();
    }

    public void playVoice(String filePath) {
        // A missing file ends the call with no shared state changed.
        if (!(new File(filePath)).exists()) {
            return;
        }

        ((ChatActivity) activity).playMsgId = message.getMsgId();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
        // Both branches play on the voice-call stream in communication mode, or call mode for the
        // excluded manufacturer; the speaker setting only decides whether the speakerphone is on.
        if (DrameRoSDKHelp.getInstance().getModel().getSettingMsgSpeaker()) {
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false);// 关闭扬声器
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(filePath);
            // prepare() blocks until the player is ready, so an unreadable file fails here and
            // lands in the catch block.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and nulled before stopPlayVoice, so that method skips
                    // its own stop and release on the finished player.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }

            });
            // The shared flags are set before start, so a failure from start or the animation is
            // undone by the catch block.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

            // 如果是接收的消息
            if (message.direct == Message.Direct.RECEIVE) {
                try {
                    // The acknowledgement is attempted only while isAckReaded is false and only
                    // outside group chats; group messages are saved under getUserName, others
                    // under getFrom. Errors while sending or saving are swallowed, so playback
                    // continues.
                    if (!message.isAckReaded) {
                        if (chatType != ChatType.GroupChat)
                            ChatSDK.Instance().ackReadedMessage2Friend(message);
                        try {
                            if (message.chatType == ChatType.GroupChat) {
                                ChatRecordWapper.getInstance().updateGroupMessage(message.getUserName(), message);
                            } else {
                                ChatRecordWapper.getInstance().updateMessage(message.getFrom(), message);
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Throwable throwable) {
                }

                // The unread marker is cleared only while it is visible; isUnread is then set
                // false and saved with the same group/other split.
                if (message.isUnread && iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
                    // 隐藏自己未播放这条语音消息的标志
                    iv_read_status.setVisibility(View.INVISIBLE);
                    message.isUnread = false;
                    try {
                        if (message.chatType == ChatType.GroupChat) {
                            ChatRecordWapper.getInstance().updateGroupMessage(message.getUserName(), message);
                        } else {
                            ChatRecordWapper.getInstance().updateMessage(message.getFrom(), message);
                        }
                    } catch (Exception e) {
                    }

                }

            }
        } catch (Throwable e) {
            // On any failure the partly built player is released and the audio mode and shared
            // state are reset, so the next click starts from an idle state.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Throwable t) {
                }
                mediaPlayer = null;
            }
            if (!Build.MANUFACTURER.equals("LENOVO")) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            isPlaying = false;
            ((ChatActivity) activity).playMsgId = null;
        }
    }

    /**
     * The direction-specific drawable must be an AnimationDrawable, since getDrawable is cast to
     * one and started.
     */
    private void showAnimation() {
        // play voice, and start animation
        if (message.direct == Message.Direct.RECEIVE) {
            voiceIconView.setImageResource(R.drawable.voice_from_icon);
        } else {
            voiceIconView.setImageResource(R.drawable.voice_to_icon);
        }
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {
        String st = activity.getResources().getString(R.string.Is_download_voice_click_later);
        if (isPlaying) {
            if (((ChatActivity) activity).playMsgId != null
                    && ((ChatActivity) activity).playMsgId.equals(message.getMsgId())) {
                currentPlayListener.stopPlayVoice();
                return;
            }
            currentPlayListener.stopPlayVoice();
        }

        if (message.direct == Message.Direct.SEND) {
            // for sent msg, we will try to play the file saved locally
            playVoice(voiceBody.getLocalUrl());
        } else {
            if (message.status == Message.Status.SUCCESS) {
                File file = new File(voiceBody.getLocalUrl());
                if (file.exists() && file.isFile())
                    playVoice(voiceBody.getLocalUrl());
            } else if (message.status == Message.Status.INPROGRESS) {
                new String();
                Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();
            } else if (message.status == Message.Status.FAIL) {
                Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();

                // The background step does nothing; the task only posts an adapter refresh to the
                // UI thread after the prompt, so the row redraws.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                }.execute();

            }

        }
    }
}
