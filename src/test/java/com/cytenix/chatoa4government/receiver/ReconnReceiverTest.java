/*
 * Covers what the app does when the network drops and returns while a user is logged in. wifi(on)
 * rewrites the shadow connectivity state so Wi-Fi is the only possible network, broadcasts
 * CONNECTIVITY_ACTION and drains the main looper so ChatSDK's NetworkListener handles it. setUp
 * first makes sure that listener is registered with this test's application. One test waits for an
 * automatic re-login and shows the session works by getting a peer's request answered. The other
 * changes the password on the server while offline and expects the reconnection to end on the
 * login screen with the saved password cleared.
 */
package com.cytenix.chatoa4government.receiver;

import static com.cytenix.chatoa4government.activity.CallFlow.ME;
import static com.cytenix.chatoa4government.activity.CallFlow.WANG;
import static com.cytenix.chatoa4government.activity.CallFlow.Peer.assertSignalling;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REJECT;
import static com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE.REQUEST;
import static com.dramero.SignallingMessageBody.SIGNALLING_TYPE.REMOTE_CONTROL_CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.CallFlow;
import com.cytenix.chatoa4government.activity.LoginActivity;
import com.dramero.ChatSDK;
import com.dramero.util.HTTPUtil;
import com.dramero.util.MD5Util;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The phone loses its network and gets it back while the user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class ReconnReceiverTest {
    private CallFlow flow;
    private Application app;

    @Before
    public void setUp() throws Exception {
        flow = new CallFlow();
        app = RuntimeEnvironment.getApplication();
        // ChatSDK.init registers its network listener once a process, and the chat core outlives each test's
        // application: register it with this one as init does.
        boolean registered = false;
        // Scanning the registered receivers avoids adding a second listener when init already
        // registered one with this application; two would each handle every broadcast.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered |= w.broadcastReceiver instanceof ChatSDK.NetworkListener;
        }
        if (!registered) {
            // initNetworkListener is private, so it is called by reflection.
            ReflectionHelpers.callInstanceMethod(ChatSDK.Instance(), "initNetworkListener");
        }
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    /** Switches the Wi-Fi (the phone's only network here) and broadcasts the change as Android does. */
    private void wifi(boolean on) throws Exception {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both the Wi-Fi and the mobile entries are written on every call so no connected state is
        // left over; the active network is null while off.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, on, on ? State.CONNECTED : State.DISCONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, State.DISCONNECTED));
        cm.setActiveNetworkInfo(on ? wifi : null);
        // Sent with no extras: the on or off state lives only in the shadow connectivity manager
        // set above.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whenTheNetworkComesBackTheAppLogsInAgain() throws Exception {
        CallFlow.Peer wang = flow.peer(WANG);

        wifi(false);
        // Checked right after draining the looper with no wait, so the logout must happen while
        // the broadcast is handled.
        assertFalse(ChatSDK.Instance().isLogined());

        wifi(true);
        // Logging in again is not finished when the broadcast returns, so this waits on isLogined.
        CallFlow.until("logged in again", () -> ChatSDK.Instance().isLogined());
        // 王芳's requests reach the app again, and are answered.
        wang.signal(ME, REMOTE_CONTROL_CMD, REQUEST);
        assertSignalling(wang.nextMessage("friend"), REMOTE_CONTROL_CMD, REJECT);
    }

    @Test
    public void aPasswordChangedWhileOfflineSendsTheUserBackToTheLoginScreen() throws Exception {
        // A known stored password, so its clearing can be seen at the end.
        DrameRoApplication.getInstance().setPassword("123456");
        wifi(false);
        // Meanwhile the password is changed on the user's computer.
        String old = MD5Util.getMD5("123456"), changed = MD5Util.getMD5("654321");
        // The change goes through the HTTP API with MD5 hashes of the old and new passwords; only
        // the shadow connectivity state is offline, so loopback HTTP still reaches the server.
        assertTrue(HTTPUtil.HTTPRequstionWrapper("app/modifyPassword.action", Arrays.asList(
                new BasicNameValuePair("oldPassword", old), new BasicNameValuePair("newPassword", changed),
                new BasicNameValuePair("rePassword", changed)), false, true).getState());

        wifi(true);
        Intent next = null;
        // Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each round so
        // work posted to it can run and start the next screen.
        for (int i = 0; i < 400 && next == null; i++) {
            next = shadowOf(app).getNextStartedActivity();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no screen was started", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The saved password is emptied and the session stays logged out.
        assertEquals("", DrameRoApplication.getInstance().getPassword());
        assertFalse(ChatSDK.Instance().isLogined());
    }
}
