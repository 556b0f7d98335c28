package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

/**
 * Receives what a VideoCapturer produces. Frames come on the capturer's thread.
 */
public interface CapturerObserver {

    /**
     * false when the source could not start; no frames follow then.
     */
    void onCapturerStarted(boolean success);

    /**
     * Comes once for each stop of a running capture.
     */
    void onCapturerStopped();

    void onOutputFormatRequest(int width, int height, int framerate);

    /**
     * A frame as bytes: dataFormat names the layout, config holds its size, rotation is the
     * clockwise turn in degrees that makes it upright, stride its row length in pixels.
     */
    void onByteBufferFrameCaptured(int dataFormat, SurfaceTexture texture, byte[] data, CaptureConfig config,
                                   int rotation, int stride, boolean isFrontCamera, long timestamp);

    /** A frame in the texture textureId of texture, width x height, turned and strided as above. */
    void onTextureFrameCaptured(int textureId, SurfaceTexture texture, int width, int height,
                                int rotation, int stride, boolean isFrontCamera, long timestamp);
}
