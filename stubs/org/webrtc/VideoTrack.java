// Stand-in for org.webrtc.VideoTrack (Google WebRTC for Android): keeps its sinks; no frames flow to them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
