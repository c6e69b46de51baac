/*
 * Exercises ChatSDK's chat session against the relay of a local StandInServer. start() resets the
 * singleton by logging out, starts the server, points the SDK at loopback, clears it, logs in over
 * HTTP and syncs; each test then opens the chat connection with connect(), which waits on the
 * login callback. Peer is a raw socket client of the relay that logs in as another user or as
 * one's own pc. It reads newline-delimited JSON lines filtered by op and decrypts message bodies
 * with the SDK's own decryptMessage. await polls for the delivery, receipt and resend effects,
 * which all happen on other threads.
 */
package com.dramero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dramero.service.ResendService;
import com.dramero.util.MD5Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.ChatRelay;
import server.StandInServer;

/**
 * Connecting and chatting through ChatSDK and the native client (stubs/jni) against the stand-in
 * server's relay; the other side is a plain socket client speaking the relay's line protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSDKChatTest {

    /** Seed accounts (stubs/server/seed.json), all with the password 123456. */
    private static final String ME = "13800000001";
    private static final String WANG = "13800000002";
    private static final String GROUP = "13800000001zonghekequn";

    private StandInServer server;
    /**
     * Every Peer adds itself here in its constructor, so stop() closes each socket even when a
     * test fails early.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The chat core's state outlives a test: start logged out.
        ChatSDK.Instance().logout(null);
        server = StandInServer.start();
        // As SplashActivity starts the core: the address typed at login, the login, the sync.
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        // Conversations are expected to start empty; the tests below count messages from zero.
        ChatSDK.Instance().clear();
        assertTrue(ChatSDK.Instance().loginServer(ME, "123456").getState());
        // The sync must report success before any test runs.
        assertTrue(ChatSDK.Instance().Async(false));
    }

    @After
    public void stop() throws Exception {
        ChatSDK.Instance().logout(null);
        for (Peer p : peers)
            p.socket.close();
        // server is null when a test has already stopped it.
        if (server != null)
            server.stop();
    }

    /** login(user, md5, callback) as SplashActivity calls it; returns {code, reason}, code 0 for onSuccess. */
    private Object[] connect(String password) throws Exception {
        // The callback runs on another thread; the queue hands its first answer to the test
        // thread, which waits at most 20 seconds for it.
        final BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        ChatSDK.Instance().login(ME, MD5Util.getMD5(password), new DrameRoCallBack() {
            @Override
            public void onError(int code, String error) {
                // An error is recorded as its code and message and success as code 0 with an empty
                // reason, so callers compare the first element with 0.
                answer.add(new Object[] {code, error});
            }

            @Override
            public void onSuccess() {
                answer.add(new Object[] {0, ""});
            }
        });
        Object[] r = answer.poll(20, TimeUnit.SECONDS);
        assertNotNull("login gave no answer", r);
        return r;
    }

    private void connect() throws Exception {
        assertEquals(0, connect("123456")[0]);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart give about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Another client of the relay, as the other user's app or one's own "pc" would be. */
    private class Peer {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Peer(String user, String resource) throws Exception {
            socket = new Socket("127.0.0.1", ChatRelay.PORT);
            // A 15-second read timeout turns a missing line into an exception instead of a hung
            // test.
            socket.setSoTimeout(15000);
            // Registered right after the socket opens, so stop() closes it even if the streams or
            // the login below fail.
            peers.add(this);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The relay's login line carries the MD5 of the shared seed password and a resource
            // name; the constructor fails unless the relay answers ok.
            send(new JSONObject().put("op", "login").put("user", user)
                    .put("password", MD5Util.getMD5("123456")).put("resource", resource));
            assertTrue(next("login").getBoolean("ok"));
        }

        void send(JSONObject line) throws Exception {
            out.write(line + "\n");
            out.flush();
        }

        /** The next line of this op, skipping the others. */
        JSONObject next(String op) throws Exception {
            // Lines for other ops, such as presence, are read and dropped; a closed connection
            // fails the test instead of looping on null.
            for (;;) {
                String line = in.readLine();
                assertNotNull("connection closed", line);
                JSONObject o = new JSONObject(line);
                if (o.getString("op").equals(op))
                    return o;
            }
        }

        /** The app's message envelope as the relay carried it, with its body decrypted. */
        JSONObject body(JSONObject line) throws Exception {
            // The relay's body is a JSON envelope whose own body is encrypted; the decrypted
            // message gets the envelope's id added, which a receipt must quote.
            JSONObject envelope = new JSONObject(line.getString("body"));
            assertEquals("MsgBody", envelope.getString("type"));
            return new JSONObject(ChatSDK.Instance().decryptMessage(envelope.getString("body")))
                    .put("id", envelope.getString("id"));
        }
    }

    private static Message text(String to, ChatType type, String content) {
        // Builds an outgoing text message; its recipient and chat type decide the relay channel,
        // friend, group or other.
        Message m = Message.createSendMessage(Message.Type.TXT);
        m.addBody(new TextMessageBody(content));
        m.setTo(to);
        m.setChatType(type);
        return m;
    }

    @Test
    public void connectsWithTheLoginInfoAndLogoutDisconnects() throws Exception {
        Peer wang = new Peer(WANG, "phone");

        connect();

        assertTrue(ChatSDK.Instance().isLogined());
        // The peer sees this user's presence with show 0 after connecting and with show 2 after
        // logout.
        JSONObject online = wang.next("presence");
        assertEquals(ME, online.getString("from"));
        assertEquals(0, online.getInt("show"));

        assertTrue(ChatSDK.Instance().logout(null));
        assertFalse(ChatSDK.Instance().isLogined());
        JSONObject offline = wang.next("presence");
        assertEquals(ME, offline.getString("from"));
        assertEquals(2, offline.getInt("show"));
    }

    @Test
    public void aWrongPasswordAndAnUnreachableServerReachTheLoginCallback() throws Exception {
        Object[] refused = connect("654321");
        // A wrong password gives code 16 with the refusal message, and a stopped server gives 9
        // with the no-network message; either way the session stays logged out.
        assertEquals(16, refused[0]);
        assertEquals("用户或者密码错误", refused[1]);
        assertFalse(ChatSDK.Instance().isLogined());

        server.stop();
        // Cleared so stop() does not stop the server twice.
        server = null;
        Object[] offline = connect("123456");
        assertEquals(9, offline[0]);
        assertEquals("没有网络连接", offline[1]);
        assertFalse(ChatSDK.Instance().isLogined());
    }

    @Test
    public void whenTheServerGoesAwayTheConnectionListenersAreTold() throws Exception {
        connect();
        final BlockingQueue<Integer> lost = new LinkedBlockingQueue<>();
        ConnectionListener listener = new ConnectionListener() {
            public void onConnected() {
            }

            public void onDisconnected(int error) {
                lost.add(error);
            }

            public void onDiskFull() {
            }

            public void onAccountDeleted() {
            }

            public void onOtherDeviceLogin() {
            }
        };
        ChatSDK.Instance().addConnectionListener(listener);
        try {
            server.stop();
            server = null;
            // The listener must get the ordinal of NET_DISCONNECT within 20 seconds of the relay
            // going away.
            assertEquals(Integer.valueOf(ChatSDKError.NET_DISCONNECT.ordinal()), lost.poll(20, TimeUnit.SECONDS));
            assertFalse(ChatSDK.Instance().isLogined());
        } finally {
            ChatSDK.Instance().removeConnectionListener(listener);
        }
    }

    @Test
    public void aTextMessageReachesTheOtherUserAndItsReceiptMarksItDelivered() throws Exception {
        Peer wang = new Peer(WANG, "phone");
        connect();

        final Message m = text(WANG, ChatType.Chat, "下午三点开会 😀");
        ChatSDK.Instance().getConversation(WANG, ChatType.Chat).addMessageAndSend(m);

        JSONObject line = wang.next("friend");
        assertEquals(ME, line.getString("from"));
        JSONObject body = wang.body(line);
        assertEquals("TEXT", body.getString("type"));
        assertEquals("下午三点开会 😀", body.getString("content"));
        // Sending alone does not mark delivery; only the receipt below does.
        assertFalse(m.isDelivered());

        // Wang's app acknowledges it as ackMessage2Friend does.
        wang.send(new JSONObject().put("op", "send").put("kind", "friend").put("to", ME).put("body",
                new JSONObject().put("type", "STATE").put("id", body.getString("id")).put("event", "0").toString()));
        await(m::isDelivered);
    }

    @Test
    public void aTextMessageFromAnotherUserLandsInTheConversationAndIsAcknowledged() throws Exception {
        Peer wang = new Peer(WANG, "phone");
        connect();

        // The conversation as the chat screen with Wang holds it.
        final List<Message> messages = ChatSDK.Instance().getConversation(WANG, ChatType.Chat).getAllMessages();
        // What Wang's app sends: the same envelope, encrypted the same way.
        Message sent = text(ME, ChatType.Chat, "收到");
        // getContent gives the encrypted envelope text, so the app receives it exactly as it would
        // a message from another phone.
        wang.send(new JSONObject().put("op", "send").put("kind", "friend").put("to", ME).put("body", sent.getContent()));

        // The app acknowledges at once with a STATE receipt that quotes the incoming message's id
        // and event 0.
        JSONObject ack = new JSONObject(wang.next("friend").getString("body"));
        assertEquals("STATE", ack.getString("type"));
        assertEquals(sent.getMsgId(), ack.getString("id"));
        assertEquals("0", ack.getString("event"));
        await(() -> messages.size() == 1);
        assertEquals(WANG, messages.get(0).getFrom());
        assertEquals("收到", ((TextMessageBody) messages.get(0).getBody()).getMessage());
    }

    @Test
    public void aGroupMessageReachesTheMembersAndTheGroupsReceiptStopsTheResend() throws Exception {
        Peer wang = new Peer(WANG, "phone");
        connect();

        final Message m = text(GROUP, ChatType.GroupChat, "全体注意");
        ChatSDK.Instance().getConversation(GROUP, ChatType.GroupChat).addMessageAndSend(m);

        JSONObject line = wang.next("group");
        assertEquals(GROUP, line.getString("group"));
        assertEquals(ME, line.getString("from"));
        assertEquals("全体注意", wang.body(line).getString("content"));
        // The relay's receipt comes under the group's id, so the group callback takes it.
        await(m::isDelivered);

        // With the message delivered, creating ResendService must drop it from the SDK's message
        // list; the service is destroyed even when the wait fails.
        ServiceController<ResendService> resend = Robolectric.buildService(ResendService.class).create();
        try {
            await(() -> !ChatSDK.Instance().getMessageList().contains(m));
        } finally {
            resend.destroy();
        }
    }

    @Test
    public void messagesBetweenThePhoneAndOnesOwnPc() throws Exception {
        Peer pc = new Peer(ME, "pc");
        connect();

        // A Chat2OtherResource message to one's own id reaches the pc on the other channel, tagged
        // with source phone.
        Message toPc = text(ME, ChatType.Chat2OtherResource, "带上会议材料");
        ChatSDK.Instance().getConversation(ME, ChatType.Chat2OtherResource).addMessageAndSend(toPc);
        JSONObject line = pc.next("other");
        assertEquals("phone", line.getString("source"));
        assertEquals("带上会议材料", pc.body(line).getString("content"));

        Message fromPc = text(ME, ChatType.Chat2OtherResource, "好的");
        // The pc addresses its reply to resource phone; the conversation then holds the sent
        // message first and this one second.
        pc.send(new JSONObject().put("op", "send").put("kind", "other").put("to", ME).put("resource", "phone")
                .put("body", fromPc.getContent()));
        final List<Message> messages = ChatSDK.Instance().getConversation(ME, ChatType.Chat2OtherResource).getAllMessages();
        await(() -> messages.size() == 2);
        assertEquals("好的", ((TextMessageBody) messages.get(1).getBody()).getMessage());
    }

    @Test
    public void whatThePcSentWhileThePhoneWasOfflineComesWithTheDevicePull() throws Exception {
        Peer pc = new Peer(ME, "pc");
        // connect() is never called here, so the relay stores the pc's message instead of
        // delivering it live.
        Message fromPc = text(ME, ChatType.Chat2OtherResource, "明天的会改到九点");
        pc.send(new JSONObject().put("op", "send").put("kind", "other").put("to", ME).put("resource", "phone")
                .put("body", fromPc.getContent()));

        // The pull, as AsyncService repeats it, until the relay has stored the message.
        final List<Message> messages = ChatSDK.Instance().getConversation(ME, ChatType.Chat2OtherResource).getAllMessages();
        // The pull is retried until it succeeds and the conversation holds the one stored message.
        await(() -> ChatSDK.asyncMyDeviceMessage() && messages.size() == 1);
        assertEquals("明天的会改到九点", ((TextMessageBody) messages.get(0).getBody()).getMessage());
    }
}
