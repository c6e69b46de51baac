/*
 * One observer serves the whole offer/answer exchange. The same instance is passed to
 * setLocalDescription and setRemoteDescription, so its set callbacks cover both descriptions.
 * onCreateSuccess applies the offer locally. A background thread then posts the offer through play
 * and hands the answer back to the UI thread, where it becomes the remote description unless the
 * activity is finishing. A failure at any step ends the exchange after a log line, and nothing is
 * retried.
 */
package com.cytenix.chatoa4government.webrtc;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Plays one webrtc://host/app/stream URL on a receive-only peer connection: the created offer
 * becomes the local description, is posted to the media server's play API
 * (http://host:1985/rtc/v1/play/, body {api, streamurl, sdp}, answer {code, sdp}) and the answer
 * it returns becomes the remote description.
 */
public class WebRtcSdpObserver implements SdpObserver {
    private static final String TAG = "WebRtcSdpObserver";

    private final PeerConnection peerConnection;
    /**
     * Used both to get back onto the UI thread and to tell whether the call screen is going away.
     */
    private final Activity activity;
    private final String webrtcUrl;

    public WebRtcSdpObserver(PeerConnection peerConnection, Activity activity, String webrtcUrl) {
        this.peerConnection = peerConnection;
        this.activity = activity;
        this.webrtcUrl = webrtcUrl;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
        // The offer is applied locally before it is sent; the answer is set only later, once the
        // server replies.
        peerConnection.setLocalDescription(this, sdp);
        // The HTTP exchange runs on its own thread because Android does not allow network access
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = play(sdp.description);
                // A refused or failed play leaves the connection holding only its local offer;
                // play has already logged the reason.
                if (answer == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A call that has ended has disposed of its connection already.
                        if (!activity.isFinishing()) {
                            peerConnection.setRemoteDescription(WebRtcSdpObserver.this,
                                    new SessionDescription(SessionDescription.Type.ANSWER, answer));
                        }
                    }
                });
            }
        }).start();
    }

    /** Returns the answer SDP, or null when the media server refuses or cannot be reached. */
    private String play(String offer) {
        HttpURLConnection conn = null;
        try {
            // Only the host of the stream URL is kept: any port or path in it is replaced by port
            // 1985 and the play path.
            String api = "http://" + URI.create(webrtcUrl).getHost() + ":1985/rtc/v1/play/";
            JSONObject request = new JSONObject();
            request.put("api", api);
            request.put("streamurl", webrtcUrl);
            request.put("sdp", offer);

            conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Ten seconds to connect and fifteen to read bound how long the background thread can
            // block.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();

            // A status of 400 or above is read from the error stream, so a JSON error body from
            // the server still reaches the refusal log. When that stream is null, the body stays
            // empty and parsing it throws into the catch.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            // A missing code counts as -1, so only an explicit code 0 yields the sdp. If code is 0
            // but sdp is absent, getString throws, which also ends in the catch and returns null.
            if (response.optInt("code", -1) == 0) {
                return response.getString("sdp");
            }
            Log.e(TAG, "play " + webrtcUrl + " refused: " + response);
        } catch (Exception e) {
            Log.e(TAG, "play " + webrtcUrl + " failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * A successful set of either description needs no follow-up.
     */
    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        // Without an offer, no request is ever posted for this stream.
        Log.e(TAG, "createOffer " + webrtcUrl + ": " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(TAG, "setDescription " + webrtcUrl + ": " + error);
    }
}
