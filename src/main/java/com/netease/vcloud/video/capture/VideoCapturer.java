package com.netease.vcloud.video.capture;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A source of video frames (camera or screen). initialize comes first; frames and the start result
 * then go to the observer between startCapture and stopCapture; dispose ends the capturer.
 */
public interface VideoCapturer {

    /**
     * Call once, before any other method; the observer must not be null.
     */
    void initialize(Context applicationContext, CapturerObserver capturerObserver, SurfaceView localRenderView);

    /** Starts capture at about width x height and framerate frames a second. */
    void startCapture(int width, int height, int framerate);

    /** Stops capture and returns once it has stopped; a later startCapture starts again. */
    void stopCapture() throws InterruptedException;

    /** Captures at the new size and rate from now on. */
    void changeCaptureFormat(int width, int height, int framerate);

    /**
     * After dispose the capturer can't be started again.
     */
    void dispose();

    /** The screen turned: frame rotations are worked out again. */
    void onConfigurationChanged();

    /** How many frame buffers the source cycles through. */
    void setCallbackBufferNum(int callbackBufferNums);

    /** With true, a capture size of the requested aspect ratio is preferred. */
    void setSupportedSizeRatio(boolean isSupported);
}
