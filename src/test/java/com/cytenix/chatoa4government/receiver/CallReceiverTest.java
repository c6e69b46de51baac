/*
 * Checks that remote-control requests are refused. A CallFlow, made before and closed after each
 * test, supplies a peer client for another user. That peer sends a REQUEST to this user directly
 * and then through the group, and after each one expects a REJECT of the same signalling type
 * back. The reply to the direct request is read from the friend channel and the reply to the group
 * request from the group channel.
 */
package com.cytenix.chatoa4government.receiver;

import static com.cytenix.chatoa4government.activity.CallFlow.GROUP;
import static com.cytenix.chatoa4government.activity.CallFlow.ME;
import static com.cytenix.chatoa4government.activity.CallFlow.WANG;
import static com.cytenix.chatoa4government.activity.CallFlow.Peer.assertSignalling;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST;
import static com.dramero.SignallingMessageBody.SIGNALLING_TYPE.REMOTE_CONTROL_CMD;

import com.cytenix.chatoa4government.activity.CallFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests the app does not serve, answered by the receiver of the incoming-call broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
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
    public void aRemoteControlRequestIsRejectedToTheUserAndToTheGroup() throws Exception {
        CallFlow.Peer wang = flow.peer(WANG);

        wang.signal(ME, REMOTE_CONTROL_CMD, REQUEST);
        assertSignalling(wang.nextMessage("friend"), REMOTE_CONTROL_CMD, REJECT);

        wang.signalGroup(GROUP, REMOTE_CONTROL_CMD, REQUEST, ME);
        assertSignalling(wang.nextMessage("group"), REMOTE_CONTROL_CMD, REJECT);
    }
}
