/*
 * Exercises VideoCallActivity for incoming and outgoing one-to-one calls with peers that a
 * CallFlow provides. A peer sends CALL_VEDIO_CMD signals to ME or reads the app's replies from its
 * "friend" queue. The test then checks the screen, the media side (whether "chat/"+ME is published
 * and which streams are played) and, after a hang-up, the record sent to the peer and kept in
 * ChatRecordWapper. A new CallFlow is built before each test and closed after it. Media checks go
 * through until, because streams start and stop after the triggering message or click.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.CallFlow.LI;
import static com.cytenix.chatoa4government.activity.CallFlow.ME;
import static com.cytenix.chatoa4government.activity.CallFlow.WANG;
import static com.cytenix.chatoa4government.activity.CallFlow.Peer.assertSignalling;
import static com.cytenix.chatoa4government.activity.CallFlow.media;
import static com.cytenix.chatoa4government.activity.CallFlow.until;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.ACCEPT;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.CANCEL;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST;
import static com.dramero.SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.VideoCallMessageBody;
import com.dramero.db.ChatRecordWapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** One-to-one video calls between the app's user and 王芳 through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    private CallFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new CallFlow();
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    /**
     * isComingCall false makes the screen the caller, and chatType carries ChatType.Chat as its
     * ordinal, as an int extra. No message has arrived, so the activity is built directly rather
     * than taken from a started intent.
     */
    private VideoCallActivity callWang() {
        return flow.open(VideoCallActivity.class, new Intent().putExtra("userId", WANG)
                .putExtra("isComingCall", false).putExtra("chatType", ChatType.Chat.ordinal()));
    }

    @Test
    public void anIncomingCallRingsAndAnsweringStartsBothStreamsUntilTheCallerHangsUp() throws Exception {
        flow.openMain();
        CallFlow.Peer wang = flow.peer(WANG);
        // The peer's stream is published before the request so that, once the call is answered,
        // "chat/"+WANG is there to be played.
        wang.publish("chat/" + WANG, true);
        wang.signal(ME, CALL_VEDIO_CMD, REQUEST);

        // The main screen opened above reacts to the request, so the call screen is taken from the
        // next started activity.
        final VideoCallActivity call = flow.openNext(VideoCallActivity.class);
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_coming_call).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_request).getVisibility());
        assertEquals("王芳", ((TextView) call.findViewById(R.id.tv_nick)).getText().toString());

        // Answering does two things, checked separately: ACCEPT goes back on the peer's "friend"
        // queue, and the app starts publishing its own stream and playing the caller's.
        call.findViewById(R.id.btn_answer_call).performClick();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, ACCEPT);
        until("the app publishes and plays 王芳", () -> media().isPublished("chat/" + ME)
                && media().played().contains("chat/" + WANG));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_hangup_call).getVisibility());

        // One call at a time: 李娜's call meanwhile closes at once and leaves this one on.
        flow.peer(LI).signal(ME, CALL_VEDIO_CMD, REQUEST);
        // A second request during a live call still starts a screen, but that screen is already
        // finishing. Destroying it must leave the first call running.
        VideoCallActivity second = flow.openNext(VideoCallActivity.class);
        assertTrue(second.isFinishing());
        flow.destroy(second);
        assertFalse(call.isFinishing());

        // The caller's END arrives asynchronously, so both the screen closing and publishing
        // stopping are waited for.
        wang.signal(ME, CALL_VEDIO_CMD, END);
        until("the screen closes", call::isFinishing);
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }

    @Test
    public void anOutgoingCallPlaysThePeerOnAcceptAndHangingUpSendsEndAndTheCallRecord() throws Exception {
        CallFlow.Peer wang = flow.peer(WANG);
        final VideoCallActivity call = callWang();
        // An outgoing call sends REQUEST as soon as it opens and publishes before any answer. The
        // peer's stream is played only after its ACCEPT.
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, REQUEST);
        until("the app publishes", () -> media().isPublished("chat/" + ME));

        wang.publish("chat/" + WANG, true);
        wang.signal(ME, CALL_VEDIO_CMD, ACCEPT);
        until("the app plays 王芳", () -> media().played().contains("chat/" + WANG));
        assertEquals("通话中", ((TextView) call.findViewById(R.id.tv_call_state)).getText().toString());

        // Hanging up sends two messages in this order: the END signal, then a VIDEOCALL record.
        // The record's content is the peer's id and its opeCallType is "3" for this
        // answered-then-hung-up call.
        call.findViewById(R.id.btn_hangup_call).performClick();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, END);
        JSONObject record = wang.nextMessage("friend");
        assertEquals("VIDEOCALL", record.getString("type"));
        assertEquals(WANG, record.getString("content"));
        assertEquals("3", record.getString("opeCallType"));
        assertTrue(call.isFinishing());

        // The record is kept in the conversation with 王芳.
        List<Message> records = ChatRecordWapper.getInstance().getRecordsByTime(WANG, "0");
        Message last = records.get(records.size() - 1);
        assertEquals(Message.Type.VIDEO_CALL, last.getType());
        assertEquals(record.getString("time"), ((VideoCallMessageBody) last.getBody()).time);
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }

    @Test
    public void backDuringACallSendsEndAndTheCallRecordOnceAndClosesTheScreen() throws Exception {
        CallFlow.Peer wang = flow.peer(WANG);
        final VideoCallActivity call = callWang();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, REQUEST);
        wang.publish("chat/" + WANG, true);
        wang.signal(ME, CALL_VEDIO_CMD, ACCEPT);
        until("the app plays 王芳", () -> media().played().contains("chat/" + WANG));

        // Back during a live call behaves as a hang-up. The VIDEO_CALL count taken after destroy
        // checks that tearing the screen down does not store the record a second time.
        call.onBackPressed();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, END);
        assertEquals("VIDEOCALL", wang.nextMessage("friend").getString("type"));
        assertTrue(call.isFinishing());
        flow.destroy(call);
        List<Message> records = ChatRecordWapper.getInstance().getRecordsByTime(WANG, "0");
        assertEquals(1, records.stream().filter(m -> m.getType() == Message.Type.VIDEO_CALL).count());
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }

    @Test
    public void refusingSendsRejectAndTheCallersCancelOrTheCalleesRejectClosesTheScreen() throws Exception {
        flow.openMain();
        CallFlow.Peer wang = flow.peer(WANG);

        // The app's user refuses 王芳's call.
        wang.signal(ME, CALL_VEDIO_CMD, REQUEST);
        VideoCallActivity refused = flow.openNext(VideoCallActivity.class);
        refused.findViewById(R.id.btn_refuse_call).performClick();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, REJECT);
        assertTrue(refused.isFinishing());
        flow.destroy(refused);

        // 王芳 gives up before an answer.
        wang.signal(ME, CALL_VEDIO_CMD, REQUEST);
        // CANCEL before any answer closes the ringing screen asynchronously, hence the wait.
        final VideoCallActivity cancelled = flow.openNext(VideoCallActivity.class);
        wang.signal(ME, CALL_VEDIO_CMD, CANCEL);
        until("the incoming screen closes", cancelled::isFinishing);
        flow.destroy(cancelled);

        // 王芳 refuses the app's call.
        final VideoCallActivity rejected = callWang();
        assertSignalling(wang.nextMessage("friend"), CALL_VEDIO_CMD, REQUEST);
        wang.signal(ME, CALL_VEDIO_CMD, REJECT);
        until("the calling screen closes", rejected::isFinishing);
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }
}
