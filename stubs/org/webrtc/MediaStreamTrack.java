// Stand-in for org.webrtc.MediaStreamTrack (Google WebRTC for Android): the media kinds, named as SDP names them.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType {
        MEDIA_TYPE_AUDIO("audio"), MEDIA_TYPE_VIDEO("video");

        final String sdpName;

        MediaType(String sdpName) {
            this.sdpName = sdpName;
        }
    }
}
