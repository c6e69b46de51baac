/*
 * Drives an outgoing group video call from the app against one member, WANG, who is connected to
 * the chat relay through CallFlow. The screen is opened as the caller (isComingCall false) with an
 * invite list. The peer then reads the group REQUEST, publishes its own stream and answers ACCEPT.
 * After that the app must play WANG's stream and add a second tile to the grid. Hanging up sends
 * END to the group, finishes the screen and unpublishes the app's stream. WANG's peer logs in
 * before the screen opens, so it is on the relay when the request is sent.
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
import static com.dramero.SignallingMessageBody.SIGNALLING_TYPE.CALL_VEDIO_CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group video call the app's user places in 综合科群 through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupVideoCallActivityTest {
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
    public void theInvitedGetTheRequestAndEachMemberWhoAcceptsIsPlayed() throws Exception {
        CallFlow.Peer wang = flow.peer(WANG);
        // OBJ_LIST is the invite list, user ids joined by "|" (here WANG|LI); chatType is passed
        // as the enum's ordinal, not its name.
        final GroupVideoCallActivity call = flow.open(GroupVideoCallActivity.class, new Intent()
                .putExtra("groupId", GROUP).putExtra("OBJ_LIST", WANG + "|" + LI).putExtra("userId", ME)
                .putExtra("isComingCall", false).putExtra("chatType", ChatType.GroupChat.ordinal()));

        // The request is read from the group channel and must carry the same invite list the
        // screen was given.
        JSONObject request = wang.nextMessage("group");
        assertSignalling(request, CALL_VEDIO_CMD, REQUEST);
        assertEquals(WANG + "|" + LI, request.getString("OBJ_LIST"));
        // Stream names follow "group_" + group id + "/" + user id; the app's own stream appears
        // once it starts publishing.
        until("the app publishes to the group", () -> media().isPublished("group_" + GROUP + "/" + ME));
        final ViewGroup grid = call.findViewById(R.id.grid_view);
        // One tile before anyone answers: the app's own view.
        assertEquals(1, grid.getChildCount());

        // WANG publishes before signalling ACCEPT, so the stream exists when the app goes to play
        // it.
        wang.publish("group_" + GROUP + "/" + WANG, true);
        wang.signalGroup(GROUP, CALL_VEDIO_CMD, ACCEPT, "");
        until("the app plays 王芳", () -> media().played().contains("group_" + GROUP + "/" + WANG));
        // A second tile for WANG; LI never answers, so the count stays at two.
        assertEquals(2, grid.getChildCount());
        assertEquals("通话中", ((TextView) call.findViewById(R.id.tv_call_state)).getText().toString());

        // The hang-up click runs on the test thread; its END is then read from the relay by the
        // peer.
        call.findViewById(R.id.btn_hangup_call).performClick();
        assertSignalling(wang.nextMessage("group"), CALL_VEDIO_CMD, END);
        // Checked straight after the click, with no wait, so hanging up finishes the screen at
        // once.
        assertTrue(call.isFinishing());
        until("the app stops publishing", () -> !media().isPublished("group_" + GROUP + "/" + ME));
    }
}
