package com.netease.LSMediaCapture.video;

/**
 * The app's look at each captured frame (the frame's bytes in the given format, its size and its
 * rotation) before it is processed. It returns the id of a GL texture to use in place of the
 * frame, or 0 to keep the frame's bytes.
 */
public interface VideoCallback {
    /**
     * Runs once per frame before processing, so time spent here delays every frame.
     */
    int onVideoCapture(byte[] data, int format, int width, int height, int rotation);
}
