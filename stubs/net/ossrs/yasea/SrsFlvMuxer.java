// Stand-in for yasea's RTMP connection (SrsFlvMuxer): announces the stream to the media server stand-in and holds it published while connected; no media is sent.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Publishes rtmp://host[:port]/app/stream: sends "PUBLISH app/stream video|audio" on one line to
 * host:port (1935 by default), reads "OK" or "ERROR reason", then keeps the connection open; the
 * stream counts as published for as long as it stays open.
 */
class SrsFlvMuxer {
    private final RtmpHandler handler;
    private final String url;
    private final boolean video;
    private volatile Socket socket;
    private volatile boolean stopped;

    SrsFlvMuxer(RtmpHandler handler, String url, boolean video) {
        this.handler = handler;
        this.url = url;
        this.video = video;
    }

    void start() {
        new Thread(this::run, "rtmp-publish").start();
    }

    void stop() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        if (handler != null) {
            handler.notifyRtmpStopped();
        }
    }

    private void run() {
        try {
            URI uri = URI.create(url);
            String path = uri.getPath();
            if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null || path == null || path.length() < 2) {
                throw new IllegalArgumentException("Illegal rtmp url " + url);
            }
            if (handler != null) {
                handler.notifyRtmpConnecting("Connecting " + url);
            }
            Socket s = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
            socket = s;
            if (stopped) {
                s.close();
                return;
            }
            OutputStream out = s.getOutputStream();
            out.write(("PUBLISH " + path.substring(1) + (video ? " video" : " audio") + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (!"OK".equals(answer)) {
                s.close();
                if (handler != null && !stopped) {
                    handler.notifyRtmpIllegalStateException(new IllegalStateException(answer == null ? "rtmp server closed" : answer));
                }
                return;
            }
            if (handler != null) {
                handler.notifyRtmpConnected("Connected " + url);
            }
            // No FLV audio or video is ever written, while yasea streams frames here for as long
            // as it is connected.
            while (in.readLine() != null) {
                // the server sends nothing more; end of stream means the stream was dropped
            }
            s.close();
            if (handler != null && !stopped) {
                handler.notifyRtmpDisconnected();
            }
        } catch (SocketException e) {
            if (handler != null && !stopped) {
                handler.notifyRtmpSocketException(e);
            }
        } catch (IOException e) {
            if (handler != null && !stopped) {
                handler.notifyRtmpIOException(e);
            }
        } catch (IllegalArgumentException e) {
            if (handler != null) {
                handler.notifyRtmpIllegalArgumentException(e);
            }
        }
    }
}
