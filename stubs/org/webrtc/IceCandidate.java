// Stand-in for org.webrtc.IceCandidate (Google WebRTC for Android): the type of an observer argument only.
package org.webrtc;

public class IceCandidate {
}
