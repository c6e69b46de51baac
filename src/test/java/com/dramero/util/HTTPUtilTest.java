/*
 * Tests HTTPUtil and the ChatSDK login call against a local HttpServer that records each request
 * and replies from a queue of canned answers. Each test first queues one answer per request it
 * expects. It then makes the calls and checks two sides: what the listener received (path, form
 * fields, Cookie header) and what the client made of the reply (state, JSON, error text, stored
 * session cookie).
 */
package com.dramero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies the Android application object that ChatSDK.init needs.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPUtilTest {

    /** One request as the listener saw it. */
    static class Received {
        String path;
        String cookie;
        /**
         * A field sent without '=' is stored with a null value, so containsKey and get tell
         * "absent" and "bare name" apart.
         */
        Map<String, String> params = new HashMap<String, String>();
    }

    private HttpServer server;
    /**
     * Filled on the server's handler thread and read by the test thread, hence the lock when
     * adding.
     */
    private final List<Received> received = new ArrayList<Received>();
    /** Answers the listener gives in turn: {Set-Cookie header or null, JSON body}. */
    private final LinkedList<String[]> answers = new LinkedList<String[]>();

    @Before
    public void startListener() throws Exception {
        // COMMON_DATA.strCookie is static, so a cookie left by an earlier test would otherwise be
        // sent and break the null-Cookie check.
        COMMON_DATA.strCookie = null;
        // As the app starts and the login screen sets the server typed by the user.
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        ChatSDK.Instance().setServerIp("127.0.0.1");
        // The client must send its requests to this port, or nothing reaches the handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 55555), 0);
        // Context "/" matches every path, so the tests can assert the full path the client built.
        server.createContext("/", exchange -> answer(exchange));
        server.start();
    }

    @After
    public void stopListener() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        Received r = new Received();
        r.path = exchange.getRequestURI().getPath();
        r.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        // Splitting before decoding keeps an encoded '&' inside a value intact; for example
        // "a=1&b" gives a="1" and b=null.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            r.params.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        synchronized (received) {
            received.add(r);
        }
        // Answers are consumed strictly in request order.
        String[] answer = answers.poll();
        if (answer[0] != null) {
            exchange.getResponseHeaders().add("Set-Cookie", answer[0]);
        }
        // The length must be counted in bytes: "用户名或密码错误" is 8 characters but 24 UTF-8 bytes.
        byte[] out = answer[1].getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        // Closing the response body completes the exchange for the client.
        os.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void parametersArriveAndTheSessionCookieIsKeptAndSentBack() throws Exception {
        answers.add(new String[]{"JSESSIONID=s42; Path=/; HttpOnly", "{\"errno\":0,\"errmsg\":\"\",\"data\":[{\"orgId\":\"1\"}]}"});
        answers.add(new String[]{null, "{\"errno\":0,\"errmsg\":\"\",\"obj\":{\"todoTotalCount\":3}}"});

        ChatSDK.Instance().initUserInfo("13800000000", MD5Util.getMD5("123456"));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("lastTime", "0"));
        // The space and '&' check that values are form-encoded and decoded back unchanged.
        params.add(new BasicNameValuePair("name", "张 三&李四"));
        HttpRequestionState first = HTTPUtil.HTTPRequstionWrapper("app/getOrglistExt.action", params, false);

        assertTrue(first.getState());
        assertEquals("1", first.jsonObject.getJSONArray("data").getJSONObject(0).getString("orgId"));
        Received r1 = received.get(0);
        assertEquals("/dramero_restapi/app/getOrglistExt.action", r1.path);
        assertEquals("0", r1.params.get("lastTime"));
        assertEquals("张 三&李四", r1.params.get("name"));
        // The flags are recomputed from the timestamp actually sent, so the check holds whatever
        // time the request was made.
        String timestamp = r1.params.get("timestamp");
        assertNotNull(timestamp);
        assertEquals(ChatSDK.Instance().getUserFlag1(timestamp), r1.params.get("UserFlag1"));
        assertEquals(ChatSDK.Instance().getUserFlag2(timestamp), r1.params.get("UserFlag2"));
        assertNull(r1.cookie);
        // Only the cookie value is kept; the name and the Path and HttpOnly attributes are
        // dropped, then the name is added back on the next request.
        assertEquals("s42", COMMON_DATA.strCookie);

        HttpRequestionState second = HTTPUtil.HTTPRequstionWrapper4OA("restapi/count/getAllTotalCount", new ArrayList<NameValuePair>(), false);

        assertTrue(second.getState());
        assertEquals(3, second.resultData().getJSONObject("obj").getLong("todoTotalCount"));
        Received r2 = received.get(1);
        assertEquals("/dramero_admin/restapi/count/getAllTotalCount", r2.path);
        assertEquals("JSESSIONID=s42", r2.cookie);
    }

    @Test
    public void aRefusedAnswerOrNoServerGivesStateFalseWithTheReason() {
        answers.add(new String[]{null, "{\"errno\":5,\"errmsg\":\"用户名或密码错误\"}"});

        // A nonzero errno with HTTP 200 must still give state false, with errmsg passed through as
        // the error text.
        ResultState login = ChatSDK.Instance().loginServer("13800000000", "wrong");

        assertFalse(login.getState());
        assertEquals("用户名或密码错误", login.getErrInfo());
        assertEquals("/dramero_restapi/app/loginExt.action", received.get(0).path);
        assertEquals(ChatSDK.Instance().getServerFlag2(), received.get(0).params.get("ServerFlag2"));

        server.stop(0);
        // Nulling the field stops the @After method from stopping the server a second time.
        server = null;
        HttpRequestionState offline = HTTPUtil.HTTPRequstionWrapper4OA("restapi/permission/getMyPermission", new ArrayList<NameValuePair>(), false);

        assertFalse(offline.getState());
        // With nothing listening, the connection fails and the wrapper returns this fixed error
        // text rather than throwing.
        assertEquals("网络错误", offline.getErrInfo());
    }
}
