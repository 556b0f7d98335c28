package com.netease.vcloud.video.capture;

import android.graphics.Rect;

/**
 * A VideoCapturer on a device camera, with camera events, switching and tap to focus.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * With null, no camera events are sent.
     */
    void setCameraEventsHandler(CameraEventsHandler eventsHandler);

    /** Opens the other camera; the handler gets the new side, or an error. */
    void switchCamera(CameraSwitchHandler switchHandler);

    /**
     * Focuses and meters at the screen point (x, y) over an area of areaLength (screen pixels for
     * the reported rect, camera area units for the camera). The callback gets the screen rect, or
     * null when focus fails or no camera is open.
     */
    void focusAtPoint(float x, float y, int areaLength, AreaFocusCallback callback);

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        /** The camera with this id is being opened. */
        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        /**
         * isFrontCamera is the side that actually opened.
         */
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface AreaFocusCallback {
        /**
         * A null rect means no area was focused.
         */
        void FocusArea(Rect rect);
    }
}
