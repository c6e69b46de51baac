/*
 * Drives the app's Bluetooth scanner handling end to end under Robolectric. Each test logs in
 * against a local StandInServer and makes the scanner, and sometimes a second bonded device, known
 * to the shadow adapter. It then delivers discovery and ACL broadcasts, draining the main looper
 * after each so the receiver's work is done before anything is asserted. The main test follows a
 * scan from GATT notifications through a confirmation dialog into a javascript call on the open
 * page. The others check pairing before connecting, and that only the scanner's own disconnect
 * sends a scan request back to the camera.
 */
package com.cytenix.chatoa4government.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.SystemUtils;
import com.cytenix.webview.WebViewActivity;
import com.dramero.ChatSDK;
import com.evbelor.m300lib.BluetoothLeService;
import com.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import server.StandInServer;

/** The Bluetooth barcode scanner (零距扫码枪); Robolectric's Bluetooth shadows stand for the device and the radio. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothReceiverTest {
    /**
     * Fixed addresses: device(mac) asks the adapter for the remote device at that address, so the
     * test and the receiver resolve the same device from the same string.
     */
    private static final String SCANNER = "00:11:22:AA:BB:CC", HEADSET = "00:11:22:DD:EE:FF";
    private StandInServer server;
    private Application app;

    @Before
    public void login() throws Exception {
        // Logging out first drops whatever session an earlier test left in the ChatSDK singleton;
        // the login at the end must succeed or every test fails here.
        ChatSDK.Instance().logout(null);
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        ChatSDK.Instance().init(app);
        ChatSDK.Instance().setServerIp("127.0.0.1");
        assertTrue(ChatSDK.Instance().loginServer("13800000001", "123456").getState());
    }

    @After
    public void stop() throws Exception {
        // The connection state is static, as for the process.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(SCANNER)));
        // Drained before the server stops so the receiver handles the disconnect while the session
        // still exists.
        idle();
        ChatSDK.Instance().logout(null);
        server.stop();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper; broadcasts are delivered through it,
        // so without this the receiver's toasts and dialogs would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** A device the phone knows by name; the paired ones are the adapter's bonded devices. */
    private static BluetoothDevice known(String mac, String name, boolean paired) {
        BluetoothDevice d = device(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (paired) {
            // The bonded set is copied, extended and written back, so pairing a second device
            // keeps the first; marking the scanner and then the headset leaves both in the set.
            HashSet<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(d);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        }
        return d;
    }

    private void broadcast(String action, BluetoothDevice d) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
    }

    /** An order page open in the web container, whose script has just asked for a scan. */
    private WebViewActivity pageAskingForAScan() throws Exception {
        Activity oa = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity starts the page as the OA screens do; the started intent is taken from
        // its shadow and used to build the WebViewActivity.
        SystemUtils.toActivity(oa, "盘点订单", ChatSDK.getHttpOABaseUrl() + "h5/erp/inventoryVerifyList");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(oa).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        String bridge = new JSONObject().put("type", "scanOrderProduct").put("url", "").toString();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tcxLifeJsBridge://" + URLEncoder.encode(bridge, "utf-8"));
        return page;
    }

    @Test
    public void aScannedCodeReachesTheOpenPagesBridge() throws Exception {
        BluetoothDevice scanner = known(SCANNER, "tcxlifeScan-M300", true);
        // Android binds the app's BluetoothLeService when asked (Robolectric binds only what it is handed).
        BluetoothLeService le = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), le.onBind(null));

        // Discovery finds the scanner; the app connects to it.
        broadcast(BluetoothDevice.ACTION_FOUND, scanner);
        BluetoothGatt gatt = shadowOf(scanner).getBluetoothGatts().get(0);
        // The scanner's service: commands are written to its first characteristic, codes come by the second.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic codes = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(codes);
        shadowOf(gatt).addDiscoverableService(service);
        // Allowing notification on the codes characteristic lets the app's request to be notified
        // of it succeed on the shadow GATT.
        shadowOf(gatt).allowCharacteristicNotification(codes);
        // The GATT connection change comes first and the ACL broadcast second; both toasts are
        // expected once the pair has been handled.
        shadowOf(scanner).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, scanner);
        assertTrue(ShadowToast.showedToast("零距扫码枪连接成功"));
        assertTrue(ShadowToast.showedToast("零距扫码枪已经连接"));

        // The page asks for a scan: with the scanner connected no camera opens.
        WebViewActivity page = pageAskingForAScan();
        // No started activity means the camera screen was not opened; the title gains a scan-mode
        // suffix instead.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("盘点订单(扫描模式)", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // The user scans a product; the code arrives in two notifications.
        for (String part : Arrays.asList("69012345", "67892\n")) {
            byte[] value = part.getBytes(StandardCharsets.US_ASCII);
            codes.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, codes, value);
        }
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the scanned code is not shown", shown);
        assertTrue(shadowOf(shown).getMessage().toString().contains("6901234567892"));
        // The positive button hands the collected code to the page; the expected JsDo call keeps
        // the trailing newline, escaped as \n inside the javascript string.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String call = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:JsDo('") && call.endsWith("','6901234567892\\n')"));

        // More products: the user taps 继续扫描 after each but the last, then 确认; the page gets them all.
        String[] more = {"6901234567809\n", "6901234567816\n", "6901234567823\n"};
        // The negative button keeps collecting and the positive one sends. With three codes the
        // first two taps are negative and only the third is positive, so the last call holds all
        // three, each ending in a newline, and not the code already sent above.
        for (int i = 0; i < more.length; i++) {
            byte[] value = more[i].getBytes(StandardCharsets.US_ASCII);
            codes.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, codes, value);
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(
                    i < more.length - 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        call = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(call, call.endsWith("','6901234567809\\n6901234567816\\n6901234567823\\n')"));
    }

    @Test
    public void anUnpairedScannerIsPairedBeforeItIsConnected() throws Exception {
        BluetoothDevice scanner = known(SCANNER, "tcxlifeScan-M300", false);
        // Unpaired, with createBond made to succeed on the shadow device.
        shadowOf(scanner).setCreatedBond(true);

        broadcast(BluetoothDevice.ACTION_FOUND, scanner);

        assertTrue(ShadowToast.showedToast("零距扫码枪开始配对"));
        assertEquals(BluetoothDevice.BOND_BONDED, scanner.getBondState());
        // Pairing alone: no GATT connection is opened in the same ACTION_FOUND handling.
        assertTrue(shadowOf(scanner).getBluetoothGatts().isEmpty());
    }

    @Test
    public void onlyTheScannersOwnDisconnectSendsThePageBackToTheCamera() throws Exception {
        BluetoothDevice scanner = known(SCANNER, "tcxlifeScan-M300", true);
        BluetoothDevice headset = known(HEADSET, "车载耳机", true);
        // Only the ACL broadcast is needed here: this test depends on the connected flag, not on a
        // GATT link.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, scanner);

        // A disconnect from another bonded device must leave the flag set, so a scan request still
        // opens no camera.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertNull(shadowOf(pageAskingForAScan()).getNextStartedActivity());

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, scanner);
        assertTrue(ShadowToast.showedToast("零距扫码枪已经断开"));
        assertFalse(BlueToothReceiver.isconnect);
        // After the scanner's own disconnect, the same scan request starts CaptureActivity.
        Intent camera = shadowOf(pageAskingForAScan()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
    }
}
