// Stand-in for org.webrtc.RendererCommon (Google WebRTC for Android): the renderer option types only.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
