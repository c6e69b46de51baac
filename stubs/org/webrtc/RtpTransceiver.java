// Stand-in for org.webrtc.RtpTransceiver (Google WebRTC for Android): a media kind and a direction that the offer names.
package org.webrtc;

public class RtpTransceiver {
    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.direction = direction;
    }

    public enum RtpTransceiverDirection {
        RECV_ONLY("recvonly");

        final String sdpName;

        RtpTransceiverDirection(String sdpName) {
            this.sdpName = sdpName;
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }
}
