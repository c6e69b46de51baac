// Stand-in for org.webrtc.VideoSink (Google WebRTC for Android): no frames are delivered.
package org.webrtc;

public interface VideoSink {
}
