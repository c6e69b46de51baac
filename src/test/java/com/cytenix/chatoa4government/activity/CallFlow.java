/*
 * Provides the test harness for call tests. The constructor resets the static chat core and logs
 * the app's account in against a freshly started StandInServer. It also grants camera and
 * microphone access. Screens are opened through Robolectric controllers with open and openNext,
 * which follow the real lifecycle, including screens that finish during onCreate. close tears
 * everything down in a fixed order. Other users are Peer objects, raw line-based JSON clients of
 * ChatRelay. They log in, send signalling envelopes to a user or group, read what the app sends
 * them, and publish streams to Media. Waits poll the main looper in 50 ms steps for about 20
 * seconds.
 */
package com.cytenix.chatoa4government.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cytenix.chatoa4government.DrameRoSDKHelp;
import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.dramero.SignallingMessageBody.SIGNALLING_CONTROL_TYPE;
import com.dramero.SignallingMessageBody.SIGNALLING_TYPE;
import com.dramero.util.MD5Util;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChatRelay;
import server.Media;
import server.StandInServer;

/**
 * Two users connected through the stand-in server, for the call tests: the app's user (张伟)
 * logged in through ChatSDK and the native client as SplashActivity logs in, and others (王芳,
 * 李娜) as plain clients of the chat relay that send and read signalling and publish their media to
 * the media stand-in as the app's publishers do.
 */
public final class CallFlow {
    /** Seed accounts (stubs/server/seed.json), all with the password 123456, and their group. */
    public static final String ME = "13800000001", WANG = "13800000002", LI = "13800000003",
            GROUP = "13800000001zonghekequn";

    /**
     * Started by the constructor and stopped last in close, after every client has disconnected.
     */
    private final StandInServer server;
    /**
     * Every controller created by open, in order, so close can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The subset that went past onCreate; only these get pause and stop when destroyed.
     */
    private final Set<ActivityController<?>> started = new HashSet<>();
    /**
     * Every peer made through peer(), closed by close.
     */
    private final List<Peer> peers = new ArrayList<>();

    public CallFlow() throws Exception {
        // The chat core and the busy flag are static and outlive a test.
        ChatSDK.Instance().logout(null);
        DrameRoSDKHelp.getInstance().isCalling = false;
        server = StandInServer.start();
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        ChatSDK.Instance().clear();
        // Plain password here; the login below sends its MD5 instead.
        assertTrue(ChatSDK.Instance().loginServer(ME, "123456").getState());
        assertTrue(ChatSDK.Instance().Async(false));
        // Receives 0 on success or the error code, so a failed login shows the code in the
        // assertion.
        final BlockingQueue<Integer> answer = new LinkedBlockingQueue<>();
        ChatSDK.Instance().login(ME, MD5Util.getMD5("123456"), new DrameRoCallBack() {
            @Override
            public void onError(int code, String error) {
                answer.add(code);
            }

            @Override
            public void onSuccess() {
                answer.add(0);
            }
        });
        // poll returns null after 20 seconds without a callback, which also fails this assertion.
        assertEquals(Integer.valueOf(0), answer.poll(20, TimeUnit.SECONDS));
        // The user allowed the camera and the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Screens are destroyed while the account is still logged in. Logout follows, then the peers
     * disconnect. The server stops last because everything else is connected to it.
     */
    public void close() throws Exception {
        for (ActivityController<?> c : opened) {
            close(c);
        }
        ChatSDK.Instance().logout(null);
        for (Peer p : peers) {
            p.close();
        }
        server.stop();
    }

    /**
     * Failures are swallowed so one broken screen cannot keep the other screens, the peers and the
     * server from closing.
     */
    private void close(ActivityController<?> c) {
        try {
            destroy(c);
        } catch (Throwable ignored) {
        }
    }

    /** As Android ends a screen: a screen that finished in onCreate was never started. */
    private void destroy(ActivityController<?> c) {
        // remove makes pause and stop happen at most once for each controller.
        if (started.remove(c)) {
            c.pause().stop();
        }
        // Skips a screen already destroyed, for example through destroy(Activity) earlier in the
        // test.
        if (!c.get().isDestroyed()) {
            c.destroy();
        }
    }

    /** As Android opens a screen: one that finishes in onCreate goes no further. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        opened.add(c);
        // A screen that called finish in onCreate gets no start or resume, and is not added to
        // started.
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            started.add(c);
        }
        return c.get();
    }

    /** Lets Android destroy a screen that finished, as it would before the next call screen. */
    public void destroy(Activity a) {
        for (ActivityController<?> c : opened) {
            if (c.get() == a) {
                destroy(c);
            }
        }
    }

    /** The main window, the screen the user is on when a call comes in. */
    public Activity openMain() {
        return open(MainActivity.class, new Intent());
    }

    /** Waits for the next screen something starts, checks that it is a cls, and opens it. */
    public <T extends Activity> T openNext(Class<T> cls) throws Exception {
        Intent intent = null;
        // 400 rounds of idle, each about 50 ms, give the app about 20 seconds to start a screen.
        for (int i = 0; i < 400 && intent == null; i++) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                idle();
            }
        }
        assertNotNull("no screen was started", intent);
        // Compares the started intent's component class with the expected screen before opening
        // it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** Runs the main thread until the condition holds (20 s at most). */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // At most 400 checks with an idle between each, about 20 seconds in all.
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            idle();
        }
        fail("timed out waiting until " + what);
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads, such as network callbacks, time to run between
        // looper passes.
        Thread.sleep(50);
    }

    public static Media media() {
        return Media.get();
    }

    public Peer peer(String user) throws Exception {
        Peer p = new Peer(user);
        peers.add(p);
        return p;
    }

    /** Another user's app: its relay connection (phone) and the streams it publishes. */
    public static final class Peer {
        final String user;
        private final Socket socket;
        private final Writer out;
        private final BlockingQueue<JSONObject> lines = new LinkedBlockingQueue<>();
        private final List<Socket> streams = new ArrayList<>();
        /**
         * Last signalling id sent, kept so the ids stay strictly increasing.
         */
        private long lastId;

        Peer(String user) throws Exception {
            this.user = user;
            socket = new Socket("127.0.0.1", ChatRelay.PORT);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Parses each received line as one JSON object into lines. The thread ends quietly
            // when the socket closes or a line fails to parse.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (String line; (line = in.readLine()) != null; ) {
                            lines.add(new JSONObject(line));
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            // Daemon, so a reader blocked on an open socket does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
            // Logs in as the "phone" resource with the MD5 of the shared seed password, then
            // requires an ok reply.
            send(new JSONObject().put("op", "login").put("user", user)
                    .put("password", MD5Util.getMD5("123456")).put("resource", "phone"));
            assertTrue(next("login").getBoolean("ok"));
        }

        private void send(JSONObject line) throws Exception {
            // The relay protocol is one JSON object per line, flushed at once.
            out.write(line + "\n");
            out.flush();
        }

        /**
         * Lines whose op differs are dropped, not put back, so a later call cannot see them.
         */
        private JSONObject next(String op) throws Exception {
            for (int i = 0; i < 400; i++) {
                JSONObject o = lines.poll(10, TimeUnit.MILLISECONDS);
                if (o == null) {
                    // Running the main looper lets the app keep sending while this peer waits.
                    idle();
                } else if (o.getString("op").equals(op)) {
                    return o;
                }
            }
            fail(user + " got no " + op + " line");
            // Not reached, since fail throws; it only satisfies the compiler.
            return null;
        }

        /** The body of the next message the app sent this user ("friend") or its group ("group"), decrypted, with the envelope's OBJ_LIST; receipts are skipped. */
        public JSONObject nextMessage(String op) throws Exception {
            // Ends by returning a MsgBody, or when next fails after its wait runs out.
            for (;;) {
                JSONObject envelope = new JSONObject(next(op).getString("body"));
                if ("MsgBody".equals(envelope.optString("type"))) {
                    // Decrypted with the app's own ChatSDK, which holds the keys for the logged-in
                    // session.
                    return new JSONObject(ChatSDK.Instance().decryptMessage(envelope.getString("body")))
                            .put("OBJ_LIST", envelope.optString("OBJ_LIST"));
                }
            }
        }

        /** Checks that a received body is the signalling given. */
        public static void assertSignalling(JSONObject body, SIGNALLING_TYPE type, SIGNALLING_CONTROL_TYPE control) throws Exception {
            assertEquals("SIGNALLING", body.getString("type"));
            // Type and control are compared by enum ordinal, the form they are sent in.
            assertEquals(type.ordinal(), body.getInt("signallingType"));
            assertEquals(control.ordinal(), body.getInt("signallingControlType"));
        }

        private String signallingEnvelope(SIGNALLING_TYPE type, SIGNALLING_CONTROL_TYPE control, String objList) throws Exception {
            // The id is at least the current time and at least one more than the last. Two calls
            // in the same millisecond 1000 give ids 1000 and 1001.
            lastId = Math.max(lastId + 1, System.currentTimeMillis());
            // encryptType "0" with the signalling nested as a plain JSON object. The whole
            // envelope is sent as a string in the relay line's body.
            return new JSONObject().put("id", String.valueOf(lastId)).put("AT", "").put("OBJ_LIST", objList)
                    .put("encryptType", "0").put("type", "MsgBody")
                    .put("body", new JSONObject().put("type", "SIGNALLING").put("streamUrl", "")
                            .put("signallingType", type.ordinal()).put("signallingControlType", control.ordinal()))
                    .toString();
        }

        /** Signalling to one user, as the other user's call screen sends it. */
        public void signal(String to, SIGNALLING_TYPE type, SIGNALLING_CONTROL_TYPE control) throws Exception {
            send(new JSONObject().put("op", "send").put("kind", "friend").put("to", to)
                    .put("body", signallingEnvelope(type, control, "")));
        }

        /** Signalling to a group, objList naming the invited members of a REQUEST. */
        public void signalGroup(String group, SIGNALLING_TYPE type, SIGNALLING_CONTROL_TYPE control, String objList) throws Exception {
            send(new JSONObject().put("op", "send").put("kind", "group").put("to", group)
                    .put("body", signallingEnvelope(type, control, objList)));
        }

        /** Publishes app/stream to the media server, as a call screen's publisher does. */
        public void publish(String stream, boolean video) throws Exception {
            // The socket stays open in streams until close, so the stream stays published for the
            // rest of the test.
            Socket s = new Socket("127.0.0.1", Media.RTMP_PORT);
            streams.add(s);
            s.getOutputStream().write(("PUBLISH " + stream + (video ? " video" : " audio") + "\n").getBytes(StandardCharsets.UTF_8));
            // The media server answers a PUBLISH line with a single "OK" line.
            assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }

        void close() throws Exception {
            for (Socket s : streams) {
                s.close();
            }
            socket.close();
        }
    }
}
