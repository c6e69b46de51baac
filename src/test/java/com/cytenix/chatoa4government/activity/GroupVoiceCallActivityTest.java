/*
 * Checks the incoming side of a group voice call. The main screen is up, and WANG, on the relay,
 * rings the group twice. The first REQUEST lists only LI, so it must not open a call screen here.
 * The second lists ME and LI, so the next screen opened must be the voice call, showing the
 * group's name and the incoming-call panel. Answering sends ACCEPT, publishes the app's stream and
 * plays WANG's; WANG's END then closes the screen and stops the publishing.
 */
package com.cytenix.chatoa4government.activity;

import static com.cytenix.chatoa4government.activity.CallFlow.GROUP;
import static com.cytenix.chatoa4government.activity.CallFlow.LI;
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

import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group voice call 王芳 places in 综合科群 through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupVoiceCallActivityTest {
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
    public void onlyInvitedMembersRingAndAnsweringJoinsTheCallUntilTheCallerEndsIt() throws Exception {
        // The main screen is opened first, so the app is running its usual front screen when the
        // signalling arrives.
        flow.openMain();
        CallFlow.Peer wang = flow.peer(WANG);
        // WANG publishes before ringing, so the stream is ready to play once the app answers.
        wang.publish("group_" + GROUP + "/" + WANG, false);
        // A call to 李娜 alone does not ring here; the next one, to both, does.
        wang.signalGroup(GROUP, CALL_AUDIO_CMD, REQUEST, LI);
        // Invite lists are user ids joined by "|"; this one names ME, so it rings.
        wang.signalGroup(GROUP, CALL_AUDIO_CMD, REQUEST, ME + "|" + LI);

        // If the first request had rung, its screen would be the next one started and OBJ_LIST
        // below would be LI alone.
        final GroupVoiceCallActivity call = flow.openNext(GroupVoiceCallActivity.class);
        assertEquals(ME + "|" + LI, call.getIntent().getStringExtra("OBJ_LIST"));
        // The caller field shows the group's name, not WANG's.
        assertEquals("综合科群", ((TextView) call.findViewById(R.id.tv_nick)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_coming_call).getVisibility());

        call.findViewById(R.id.btn_answer_call).performClick();
        // The acceptance goes to the group channel, where the peer reads it.
        assertSignalling(wang.nextMessage("group"), CALL_AUDIO_CMD, ACCEPT);
        until("the app publishes to the group and plays 王芳", () -> media().isPublished("group_" + GROUP + "/" + ME)
                && media().played().contains("group_" + GROUP + "/" + WANG));

        wang.signalGroup(GROUP, CALL_AUDIO_CMD, END, "");
        // END arrives over the relay on another thread, so the close is polled rather than checked
        // at once.
        until("the screen closes", call::isFinishing);
        until("the app stops publishing", () -> !media().isPublished("group_" + GROUP + "/" + ME));
    }
}
