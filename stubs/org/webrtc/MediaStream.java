// Stand-in for org.webrtc.MediaStream (Google WebRTC for Android): a remote stream named by the answer, with its video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();

    MediaStream() {
    }
}
