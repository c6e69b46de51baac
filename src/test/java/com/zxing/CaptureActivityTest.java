/*
 * Runs one barcode scan end to end under Robolectric, against a server that the test starts and
 * logs in to before each test. The test opens the inventory page in WebViewActivity and sends it
 * the page's scanOrderProduct bridge call, which must start CaptureActivity for a result. It then
 * feeds the capture screen's camera synthetic NV21 preview frames until the activity finishes with
 * RESULT_OK and the decoded text. Finally it hands that result back to the page and checks that
 * the text reaches the page through a JsDo javascript call.
 */
package com.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.SystemUtils;
import com.cytenix.webview.WebViewActivity;
import com.dramero.ChatSDK;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private StandInServer server;

    @Before
    public void login() throws Exception {
        // Logout runs before init and login because ChatSDK is one shared instance, and state from
        // an earlier test would otherwise reach this one.
        ChatSDK.Instance().logout(null);
        server = StandInServer.start();
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        // Points the SDK at the server that was just started in this same JVM.
        ChatSDK.Instance().setServerIp("127.0.0.1");
        // Every test depends on this login, so a failed login stops the test here rather than
        // partway through the scan.
        assertTrue(ChatSDK.Instance().loginServer("13800000001", "123456").getState());
    }

    @After
    public void stop() throws Exception {
        ChatSDK.Instance().logout(null);
        server.stop();
    }

    /** A 640x480 preview frame (NV21, the camera's default preview size) of white, with the QR code of text in the middle. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 307200 + 153600 =
        // 460800 bytes for 640x480.
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        // Luma 255 is white, and chroma 128 is neutral, so the frame has no colour; a null text
        // leaves the frame plain white.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // Offsets 170 and 90 centre a 300x300 code, since (640-300)/2 = 170 and (480-300)/2 =
            // 90; only the luma of the dark modules is set to black.
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        nv21[(y + 90) * w + x + 170] = 0;
        }
        return nv21;
    }

    @Test
    public void scanOrderProductReturnsTheScannedCodeToThePage() throws Exception {
        // A bare Activity serves as the launching context, so the intent that toActivity starts
        // can be read back from its shadow.
        Activity oa = Robolectric.buildActivity(Activity.class).setup().get();
        SystemUtils.toActivity(oa, "盘点订单", ChatSDK.getHttpOABaseUrl() + "h5/erp/inventoryVerifyList");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(oa).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        String bridge = new JSONObject().put("type", "scanOrderProduct").put("url", "").toString();
        // Acts as if the page had navigated to the bridge URL, which is the scheme followed by the
        // URL-encoded JSON message.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tcxLifeJsBridge://" + URLEncoder.encode(bridge, "utf-8"));
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The permission is granted before the activity is built, so the capture screen starts out
        // with camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Robolectric's fake holder only stores callbacks and never calls them, so the test tells
        // each callback that the surface now exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // The camera streams frames: first one without a code, then the product's code.
        shadowOf(capture.camera).invokePreviewCallback(frame(null));
        byte[] withCode = frame("6901234567892-B2026");
        // Runs at most 400 rounds of 50 ms, about 20 s, and stops once the activity is finishing;
        // idling the main looper runs work posted back to it, and the sleep gives any off-thread
        // decoding time to finish.
        for (int i = 0; i < 400 && !capture.isFinishing(); i++) {
            shadowOf(capture.camera).invokePreviewCallback(withCode);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent data = shadowOf(capture).getResultIntent();
        assertEquals("6901234567892-B2026", data.getStringExtra("callData"));

        // Delivers the capture result to the page; the page should answer with JsDo, passing the
        // encoded bridge URL and the scanned code.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, data);
        assertEquals("javascript:JsDo('" + URLEncoder.encode("tcxLifeJsBridge://" + bridge, "utf-8") + "','6901234567892-B2026')",
                shadowOf(web).getLastLoadedUrl());
    }
}
