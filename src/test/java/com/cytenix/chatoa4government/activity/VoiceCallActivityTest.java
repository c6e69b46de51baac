/*
 * Covers VoiceCallActivity in two ways. An incoming CALL_AUDIO_CMD call is answered and hung up,
 * and its END and VOICECALL record are checked on the peer's "friend" queue and in
 * ChatRecordWapper. An outgoing call goes to a bare phone number with no peer behind it and is
 * ended with back. A new CallFlow is built before each test and closed after it. Media state is
 * checked through until, since publishing starts and stops asynchronously.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.CallFlow.ME;
import static com.cytenix.chatoa4government.activity.CallFlow.WANG;
import static com.cytenix.chatoa4government.activity.CallFlow.Peer.assertSignalling;
import static com.cytenix.chatoa4government.activity.CallFlow.media;
import static com.cytenix.chatoa4government.activity.CallFlow.until;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.ACCEPT;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.END;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST;
import static com.dramero.SignallingMessageBody.SIGNALLING_TYPE.CALL_AUDIO_CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatType;
import com.dramero.Message;
import com.dramero.db.ChatRecordWapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** One-to-one voice calls: with 王芳 through the stand-in server, and to a phone number as the web pages place them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallActivityTest {
    private CallFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new CallFlow();
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    @Test
    public void anAnsweredVoiceCallStreamsVoiceOnlyAndHangingUpSendsEndAndTheCallRecord() throws Exception {
        flow.openMain();
        CallFlow.Peer wang = flow.peer(WANG);
        // The peer publishes with the flag false, where the video tests pass true.
        wang.publish("chat/" + WANG, false);
        wang.signal(ME, CALL_AUDIO_CMD, REQUEST);

        final VoiceCallActivity call = flow.openNext(VoiceCallActivity.class);
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_coming_call).getVisibility());
        assertEquals("王芳", ((TextView) call.findViewById(R.id.tv_nick)).getText().toString());

        call.findViewById(R.id.btn_answer_call).performClick();
        assertSignalling(wang.nextMessage("friend"), CALL_AUDIO_CMD, ACCEPT);
        until("the app publishes and plays 王芳", () -> media().isPublished("chat/" + ME)
                && media().played().contains("chat/" + WANG));
        assertEquals("通话中", ((TextView) call.findViewById(R.id.tv_call_state)).getText().toString());

        // As with video, hang-up sends END first and the VOICECALL record second, with opeCallType
        // "3". The stored conversation must end with a VOICE_CALL entry.
        call.findViewById(R.id.btn_hangup_call).performClick();
        assertSignalling(wang.nextMessage("friend"), CALL_AUDIO_CMD, END);
        JSONObject record = wang.nextMessage("friend");
        assertEquals("VOICECALL", record.getString("type"));
        assertEquals("3", record.getString("opeCallType"));
        assertTrue(call.isFinishing());
        List<Message> records = ChatRecordWapper.getInstance().getRecordsByTime(WANG, "0");
        assertEquals(Message.Type.VOICE_CALL, records.get(records.size() - 1).getType());
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }

    @Test
    public void aCallToAPhoneNumberShowsTheNumberAndBackHangsUp() throws Exception {
        // As WebViewActivity starts it for a page's "tel" request.
        VoiceCallActivity call = flow.open(VoiceCallActivity.class, new Intent().putExtra("userId", "08880105551234")
                .putExtra("username", "08880105551234").putExtra("headUrl", "")
                .putExtra("isComingCall", false).putExtra("chatType", ChatType.Chat.ordinal()));

        assertEquals("08880105551234", ((TextView) call.findViewById(R.id.tv_nick)).getText().toString());
        // The hang-up button shows at once, and publishing starts without any peer or any ACCEPT.
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_hangup_call).getVisibility());
        until("the app publishes", () -> media().isPublished("chat/" + ME));

        // Back on this outgoing call finishes the screen and stops publishing, with no signalling
        // to check.
        call.onBackPressed();
        assertTrue(call.isFinishing());
        until("the app stops publishing", () -> !media().isPublished("chat/" + ME));
    }
}
