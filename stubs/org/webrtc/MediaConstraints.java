// Stand-in for org.webrtc.MediaConstraints (Google WebRTC for Android): an empty constraint set.
package org.webrtc;

public class MediaConstraints {
}
