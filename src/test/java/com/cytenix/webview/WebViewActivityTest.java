/*
 * Tests the web container opened through SystemUtils.toActivity. Each test logs in to a local
 * StandInServer, and open() lets a plain activity start the page, then builds WebViewActivity from
 * the captured intent. The first test checks the title and the loaded URL. It also fetches the
 * same URL with the cookies CookieManager holds for it, to confirm the server sees the user and
 * the extra params. The second test feeds a tel bridge message to the web view client and checks
 * the voice call it starts.
 */
package com.cytenix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.VoiceCallActivity;
import com.cytenix.chatoa4government.utils.SystemUtils;
import com.dramero.ChatSDK;
import com.dramero.ChatType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private StandInServer server;

    @Before
    public void login() throws Exception {
        ChatSDK.Instance().logout(null);
        server = StandInServer.start();
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        assertTrue(ChatSDK.Instance().loginServer("13800000001", "123456").getState());
    }

    @After
    public void stop() throws Exception {
        ChatSDK.Instance().logout(null);
        server.stop();
    }

    /** Opens a page as the OA screens do, through SystemUtils.toActivity. */
    private static WebViewActivity open(String title, String url, HashMap<String, String> params) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SystemUtils.toActivity(screen, title, url, params);
        // toActivity only starts the intent; the page exists once Robolectric builds it from that
        // intent, and setup takes it through resume so it loads.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void pageIsLoadedWithTheUsersIdentityAndTheParamsAsCookies() throws Exception {
        String url = ChatSDK.getHttpOABaseUrl() + "pdf/seal/signer?1765700000000";
        // The params must reach the server as cookies for the page's URL; the URL itself is loaded
        // unchanged, as the check on getLastLoadedUrl shows.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pdfPath", "http://127.0.0.1:55555/file/upload/paper.pdf");
        params.put("id", "BK-7");
        WebViewActivity page = open("收文详情", url, params);

        assertEquals("收文详情", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The server's page, asked with the cookies the web view holds for it, knows who asks and what for.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        assertTrue(html, html.contains("用户: 张伟 (13800000001)"));
        assertTrue(html, html.contains("pdfPath = http://127.0.0.1:55555/file/upload/paper.pdf"));
        assertTrue(html, html.contains("id = BK-7"));
    }

    @Test
    public void telBridgeStartsAVoiceCallToThePhoneGateway() throws Exception {
        WebViewActivity page = open("我的客户", ChatSDK.getHttpOABaseUrl() + "h5/crm/customerMyList", null);
        WebView web = (WebView) page.findViewById(R.id.webView);
        String bridge = new JSONObject().put("type", "tel").put("tel", "01088886666").toString();

        // True means the web view client consumed the bridge URL instead of letting the web view
        // navigate to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "tcxLifeJsBridge://" + URLEncoder.encode(bridge, "utf-8")));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), call.getComponent().getClassName());
        // The callee id is the tel value 01088886666 with 0888 in front. The call is outgoing, so
        // isComingCall must be false; reading it with a default of true makes a missing extra
        // fail.
        assertEquals("088801088886666", call.getStringExtra("userId"));
        assertFalse(call.getBooleanExtra("isComingCall", true));
        assertEquals(ChatType.Chat.ordinal(), call.getIntExtra("chatType", -1));
    }
}
