// Stand-in for org.webrtc.DataChannel (Google WebRTC for Android): the type of an observer argument only.
package org.webrtc;

public class DataChannel {
}
