// Stand-in for org.webrtc.DefaultVideoEncoderFactory (Google WebRTC for Android): no encoder is made.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
