/*
 * Every wrapper builds the full URL from a ChatSDK base plus path and hands it to post. post
 * form-encodes the parameters, adds the identity fields unless the caller supplied UserFlag1,
 * sends the request with the stored session cookie and parses the reply. The session id in
 * COMMON_DATA.strCookie is shared state: each response's Set-Cookie updates it, and the next
 * request sends it. Any exception, including a body that isn't JSON or a missing errno, becomes
 * state false with the network error text.
 */
package com.dramero.util;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Posts form parameters to the app's server (dramero_restapi/ or dramero_admin/ of the server IP
 * set in ChatSDK) and turns its JSON answer into an HttpRequestionState. Blocking: call it off
 * the UI thread. It never throws: a failure gives state false with errInfo.
 */
public class HTTPUtil {

    /**
     * The text for transport, parsing or HTTP status failures; errors reported by the server carry
     * errmsg instead.
     */
    private static final String NETWORK_ERROR = "网络错误";

    public static HttpRequestionState HTTPRequstionWrapper(String path, List<? extends NameValuePair> params, boolean flag) {
        return HTTPRequstionWrapper(path, params, flag, false);
    }

    public static HttpRequestionState HTTPRequstionWrapper(String path, List<? extends NameValuePair> params, boolean flag, boolean flag2) {
        HttpRequestionState state = new HttpRequestionState();
        try {
            // post fills state in place, so after an exception any field it already set, such as
            // jsonObject, stays, and only state and errInfo are overwritten.
            post(ChatSDK.getHttpBaseUrl() + path, params, state);
        } catch (Throwable e) {
            e.printStackTrace();
            state.state = false;
            state.errInfo = NETWORK_ERROR;
        }
        return state;
    }

    public static HttpRequestionState HTTPRequstionWrapper4OA(String path, List<? extends NameValuePair> params, boolean flag) {
        HttpRequestionState state = new HttpRequestionState();
        try {
            // Same flow as the plain wrapper, but against the base from
            // ChatSDK.getHttpOABaseUrl().
            post(ChatSDK.getHttpOABaseUrl() + path, params, state);
        } catch (Throwable e) {
            e.printStackTrace();
            state.state = false;
            state.errInfo = NETWORK_ERROR;
        }
        return state;
    }

    /** Trial registration goes to the same admin base as the other OA requests. */
    public static HttpRequestionState HTTPRequstionWrapper4OA2Trial(String path, List<? extends NameValuePair> params, boolean flag) {
        return HTTPRequstionWrapper4OA(path, params, flag);
    }

    private static void post(String url, List<? extends NameValuePair> params, HttpRequestionState state) throws Exception {
        StringBuilder body = new StringBuilder();
        // Records whether the caller already supplied the identity fields, so they are not sent
        // twice.
        boolean hasIdentity = false;
        for (NameValuePair pair : params) {
            appendParam(body, pair.getName(), pair.getValue());
            if ("UserFlag1".equals(pair.getName())) {
                hasIdentity = true;
            }
        }
        // For example, params [a=1] without UserFlag1 become
        // "a=1&timestamp=…&UserFlag1=…&UserFlag2=…".
        if (!hasIdentity) {
            appendIdentity(body);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends the stored session id so the server can continue that session; the header is
            // left out while no id is stored.
            if (COMMON_DATA.strCookie != null && COMMON_DATA.strCookie.length() > 0) {
                conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            }
            byte[] data = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();

            int code = conn.getResponseCode();
            // The cookie is taken before the body is read, so even an error response can renew the
            // session.
            keepSessionCookie(conn.getHeaderFields());
            // Bodies of 4xx and 5xx responses come from the error stream, where the server may
            // still put JSON with errno and errmsg.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = is == null ? "" : readAll(is);

            // A body that isn't a JSON object, or one without errno, throws here, and the wrapper
            // turns that into the network error.
            state.jsonObject = new JSONObject(text);
            int errno = state.jsonObject.getInt("errno");
            // Success needs both HTTP 200 and errno 0. A 200 with errno 3 gives false with errmsg;
            // a 500 with errno 0 gives false with the network error text.
            state.state = code == HttpURLConnection.HTTP_OK && errno == 0;
            if (errno != 0) {
                state.errInfo = state.jsonObject.optString("errmsg");
            } else if (!state.state) {
                state.errInfo = NETWORK_ERROR;
            }
        } finally {
            // Disconnect runs in every case, including when parsing throws.
            conn.disconnect();
        }
    }

    /**
     * The identity parameters let the server know who asks before a session exists. They come
     * from the native client; without it the request goes out without them.
     */
    private static void appendIdentity(StringBuilder body) throws Exception {
        // The same timestamp goes to both flag calls and is sent with them, so the three values
        // belong together.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String flag1;
        String flag2;
        try {
            flag1 = ChatSDK.Instance().getUserFlag1(timestamp);
            flag2 = ChatSDK.Instance().getUserFlag2(timestamp);
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        appendParam(body, "timestamp", timestamp);
        appendParam(body, "UserFlag1", flag1);
        appendParam(body, "UserFlag2", flag2);
    }

    private static void appendParam(StringBuilder body, String name, String value) throws Exception {
        // Puts & between pairs but not before the first.
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, "UTF-8"));
        // A null value sends the name alone, as "key" rather than "key=".
        if (value != null) {
            body.append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    private static void keepSessionCookie(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // HttpURLConnection lists the status line under a null key, so that entry is skipped;
            // the header name is compared without regard to case.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // Each Set-Cookie value is split at ';' and only the JSESSIONID part is kept;
                // "JSESSIONID=abc; Path=/" stores "abc". When several are present, the last one
                // found wins.
                for (String part : cookie.split(";")) {
                    part = part.trim();
                    if (part.startsWith("JSESSIONID=")) {
                        COMMON_DATA.strCookie = part.substring("JSESSIONID=".length());
                    }
                }
            }
        }
    }

    private static String readAll(InputStream is) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until the end of the stream, then decodes the whole body as
            // UTF-8 at once, so a multi-byte character split across two chunks still comes out
            // whole.
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            is.close();
        }
    }
}
