// Stand-in for org.webrtc.PeerConnection (Google WebRTC for Android): writes an offer naming its transceivers, keeps the descriptions it is given, announces the stream the answer names; no ICE, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum SignalingState {
    }

    public enum IceConnectionState {
    }

    public enum IceGatheringState {
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** One m-section per transceiver, in the order they were added, with its kind, mid and direction. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        // Built and returned at once on the calling thread, whereas WebRTC answers later on its
        // signaling thread; this offer carries no ICE credentials, DTLS fingerprint or candidates.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        for (int i = 0; i < transceivers.size(); i++) {
            sdp.append(' ').append(i);
        }
        sdp.append("\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver t = transceivers.get(i);
            boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            String pt = video ? "96" : "111";
            sdp.append("m=").append(t.mediaType.sdpName).append(" 9 UDP/TLS/RTP/SAVPF ").append(pt).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=").append(t.direction.sdpName).append("\r\n")
                    .append("a=rtpmap:").append(pt).append(video ? " H264/90000" : " opus/48000/2").append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    /** An answer to the local offer; its sending sections that carry an msid become the remote stream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = null;
        // Each video section with a nonzero port, an msid and a sending direction adds one
        // VideoTrack, audio adds none, and all share one stream; WebRTC fires onAddStream only
        // under Plan B, not Unified Plan.
        for (String section : (sdp.description + "\r\n").split("(\r?\n)(?=m=)")) {
            if (!section.startsWith("m=") || section.startsWith("m=video 0") || section.startsWith("m=audio 0")
                    || !section.contains("a=msid:")
                    || !(section.contains("a=sendonly") || section.contains("a=sendrecv"))) {
                continue;
            }
            if (stream == null) {
                stream = new MediaStream();
            }
            if (section.startsWith("m=video")) {
                stream.videoTracks.add(new VideoTrack());
            }
        }
        if (stream != null) {
            observer.onAddStream(stream);
        }
    }

    /**
     * Only marks the connection closed so later calls fail; WebRTC's dispose also frees the native
     * connection.
     */
    public void dispose() {
        disposed = true;
    }
}
