// Stand-in for org.webrtc.DefaultVideoDecoderFactory (Google WebRTC for Android): no decoder is made.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
