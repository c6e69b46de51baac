/*
 * Checks push-token registration on an EMUI build. After login, the EMUI version system property
 * is overridden and the application's onCreate is run again, so the app takes the HMS push path.
 * The test then waits until the server's store holds a device token for the user, and compares
 * that record with the token the app kept in its huawei_token preferences.
 */
package com.cytenix.chatoa4government.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.CallFlow;
import com.dramero.ChatSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HuaWeiPushReceiverTest {
    private static final String USER = "13800000001";
    private StandInServer server;

    @Before
    public void login() throws Exception {
        ChatSDK.Instance().logout(null);
        server = StandInServer.start();
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        assertTrue(ChatSDK.Instance().loginServer(USER, "123456").getState());
    }

    @After
    public void stop() throws Exception {
        ChatSDK.Instance().logout(null);
        server.stop();
    }

    @Test
    public void onAHuaweiPhoneThePushTokenIsKeptAndRegisteredWithTheServer() throws Exception {
        // The app's process starts on a Huawei (EMUI) phone: the push channel is HMS.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.1.0");
        ((DrameRoApplication) RuntimeEnvironment.getApplication()).onCreate();

        // Registration completes off the test thread, so this polls the server's store instead of
        // asserting at once.
        CallFlow.until("the token is registered", () -> server.store.deviceTokens.containsKey(USER));
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("huawei_token", Context.MODE_PRIVATE)
                .getString("token", null);
        assertNotNull(token);
        JSONObject registered = server.store.deviceTokens.get(USER);
        assertEquals("android", registered.getString("deviceType"));
        // The registered record must name android and HuaWei and carry exactly the token saved on
        // the phone.
        assertEquals("HuaWei", registered.getString("deviceId"));
        assertEquals(token, registered.getString("deviceToken"));
    }
}
