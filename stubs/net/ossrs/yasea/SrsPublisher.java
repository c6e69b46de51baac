// Stand-in for net.ossrs.yasea.SrsPublisher (yasea): records the stream URL it publishes to and announces it (video and audio) to the media server stand-in; no camera, no encoding.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

public class SrsPublisher {
    private RtmpHandler rtmpHandler;
    private SrsFlvMuxer muxer;
    private String publishUrl;
    private int cameraId;

    public SrsPublisher(SrsCameraView view) {
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
    }

    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
    }

    public void setOutputResolution(int width, int height) {
    }

    public void setVideoHDMode() {
    }

    public void switchCameraFilter(MagicFilterType type) {
    }

    public void switchToHardEncoder() {
    }

    public void setScreenOrientation(int orientation) {
    }

    public void startCamera() {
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

    public int getCamraId() {
        return cameraId;
    }

    public void switchCameraFace(int id) {
        cameraId = id;
    }

    public void startPublish(String rtmpUrl) {
        stopPublish();
        publishUrl = rtmpUrl;
        // Only the stream is announced; with the camera and encoder methods empty, no frames are
        // captured or sent, unlike yasea's publisher.
        muxer = new SrsFlvMuxer(rtmpHandler, rtmpUrl, true);
        muxer.start();
    }

    public void stopPublish() {
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }
}
