// Stand-in for org.webrtc.EglBase (Google WebRTC for Android): no EGL context is made, nothing is drawn.
package org.webrtc;

public class EglBase {
    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }

    public static class Context {
    }
}
