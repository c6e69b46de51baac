/*
 * Declares the playback controls a video view offers: start from a file path, pause, resume, stop,
 * seek, and read position and playing state.
 */
package com.dramero.camerawrap.video.view;

import java.io.IOException;

public interface VideoPlayerOperation {
    public void playVideo(String filePath) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException ;
    public int getCurrentPosition();
    public boolean isPlaying();
    public void pausedPlay();
    public void resumePlay();
    public void stopPlay();
    public void seekPosition(int position);
}
