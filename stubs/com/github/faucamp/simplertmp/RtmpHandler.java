// Stand-in for com.github.faucamp.simplertmp.RtmpHandler (SimpleRtmp, bundled with yasea): hands publishing events to its listener on the main thread.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler extends Handler {

    private final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        // Events always go to the main thread here; yasea's handler runs them on the looper of the
        // thread that creates it and holds its listener only weakly.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyRtmpConnecting(final String msg) {
        post(() -> listener.onRtmpConnecting(msg));
    }

    public void notifyRtmpConnected(final String msg) {
        post(() -> listener.onRtmpConnected(msg));
    }

    public void notifyRtmpStopped() {
        post(listener::onRtmpStopped);
    }

    public void notifyRtmpDisconnected() {
        post(listener::onRtmpDisconnected);
    }

    public void notifyRtmpSocketException(final SocketException e) {
        post(() -> listener.onRtmpSocketException(e));
    }

    public void notifyRtmpIOException(final IOException e) {
        post(() -> listener.onRtmpIOException(e));
    }

    public void notifyRtmpIllegalArgumentException(final IllegalArgumentException e) {
        post(() -> listener.onRtmpIllegalArgumentException(e));
    }

    public void notifyRtmpIllegalStateException(final IllegalStateException e) {
        post(() -> listener.onRtmpIllegalStateException(e));
    }

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
