package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.impl.CaptureController;

/**
 * Makes the capturers.
 */
public class VideoCapturerFactory {

    /**
     * The camera capturer, starting on the front or back camera. With textureMode frames go out as
     * textures (onTextureFrameCaptured), otherwise as NV21 bytes (onByteBufferFrameCaptured).
     */
    public static CameraVideoCapturer createCameraCapturer(boolean front, boolean textureMode) {
        // Nothing is opened yet: initialize and startCapture follow.
        return new CaptureController(front, textureMode);
    }
}
