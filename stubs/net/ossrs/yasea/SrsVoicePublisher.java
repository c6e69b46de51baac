// Stand-in for net.ossrs.yasea.SrsVoicePublisher (the app's audio-only yasea publisher): records the stream URL it publishes to and announces it (audio only) to the media server stand-in; no recording, no encoding.
package net.ossrs.yasea;

import android.content.Context;

import com.github.faucamp.simplertmp.RtmpHandler;

public class SrsVoicePublisher {
    private RtmpHandler rtmpHandler;
    private SrsFlvMuxer muxer;
    private String publishUrl;

    public SrsVoicePublisher(Context context) {
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
    }

    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void switchToHardEncoder() {
    }

    public void setScreenOrientation(int orientation) {
    }

    public void startEncode() {
    }

    public void stopEncode() {
    }

    public void pauseRecord() {
    }

    public void resumeRecord() {
    }

    public void stopRecord() {
    }

    public void startPublish(String rtmpUrl) {
        stopPublish();
        publishUrl = rtmpUrl;
        muxer = new SrsFlvMuxer(rtmpHandler, rtmpUrl, false);
        muxer.start();
    }

    public void stopPublish() {
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }
}
