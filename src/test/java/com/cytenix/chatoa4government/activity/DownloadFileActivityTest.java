/*
 * Tests DownloadFileActivity against a StandInServer. Each test uploads a file over HTTP, opens
 * the screen with the file's URL, name and size, and waits for the screen to finish. Setup logs
 * the app's account in over HTTP only, which provides the session cookie the upload needs. Before
 * that, it clears the download records and FileProvider's cached roots left by a previous test.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.db.DownloadBigFileDBWapper;
import com.dramero.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileActivityTest {
    /**
     * 10 MiB, that is 10,485,760 bytes. The test file is this plus 300 KiB, so it spans two
     * blocks.
     */
    private static final int BLOCK = 10 * 1024 * 1024;
    private StandInServer server;

    /** androidx's FileProvider caches the storage roots it first saw in a static map, and each test has new ones. */
    private static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened by reflection and read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void login() throws Exception {
        forgetFileProviderRoots();
        ChatSDK.Instance().logout(null);
        DownloadBigFileDBWapper.clear();
        server = StandInServer.start();
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        assertTrue(ChatSDK.Instance().loginServer("13800000001", "123456").getState());
    }

    @After
    public void stop() throws Exception {
        ChatSDK.Instance().logout(null);
        server.stop();
        forgetFileProviderRoots();
    }

    /** A file someone attached: stored on the server as the upload screens store it. */
    private static String upload(byte[] content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action").openConnection();
        c.setDoOutput(true);
        // The session cookie comes from the loginServer call in setup.
        c.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
        c.setRequestProperty("ext", "bin");
        c.setRequestProperty("id", "report");
        try (OutputStream out = c.getOutputStream()) {
            out.write(content);
        }
        try (InputStream in = c.getInputStream()) {
            // The server answers with JSON whose data field is the stored path; joining it to
            // getHttpUrl with a slash gives the download URL.
            return ChatSDK.getHttpUrl() + "/" + new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("data");
        }
    }

    /** Opens the screen as the attachment rows do (url, name, size) and waits until it has closed. */
    private static void download(String url, int size) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadFileActivity.class)
                .putExtra("remoteUrl", url).putExtra("name", "report.bin").putExtra("size", String.valueOf(size));
        ActivityController<DownloadFileActivity> c = Robolectric.buildActivity(DownloadFileActivity.class, intent).setup();
        // Allows up to 1200 rounds of idle plus 50 ms, at least a minute, for the screen to
        // download and call finish.
        for (int i = 0; i < 1200 && !c.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the download screen is still open", c.get().isFinishing());
        // Destroyed here so the next download call builds a fresh screen.
        c.pause().stop().destroy();
    }

    @Test
    public void twoBlockFileIsDownloadedOpenedAndResumedAfterTheFirstBlock() throws Exception {
        byte[] content = new byte[BLOCK + 300 * 1024];
        // A seeded Random gives the same content on every run.
        new Random(5).nextBytes(content);
        String url = upload(content);

        download(url, content.length);
        File file = new File(FileUtils.getExistOrCreateFileDir() + "report.bin");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a content URI from FileProvider, not a file path.
        assertEquals("content", viewer.getData().getScheme());

        // What a run stopped after the first block leaves: the record at block 1, the second block not yet written.
        DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(url, 1);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(BLOCK);
            f.write(new byte[content.length - BLOCK]);
        }
        download(url, content.length);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(2, DownloadBigFileDBWapper.getInstance().getDownloadBigFileByUrl(url).blockpos);
    }

    @Test
    public void fileTheServerNoLongerHoldsShowsTheFailureAndKeepsNothing() throws Exception {
        // A path the server never stored: the screen must show the failure toast, leave no file
        // behind and start no viewer.
        download(ChatSDK.getHttpUrl() + "/file/upload/gone.bin", 1024);
        assertEquals("下载文件失败：请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FileUtils.getExistOrCreateFileDir() + "report.bin").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
