/*
 * Receives the camera's auto-focus result after a tap-to-focus, passes focusRect to the
 * controller's area callback on success or null on failure, then switches the camera back to
 * continuous-video focus when the device lists that mode.
 */
package com.netease.vcloud.video.capture.impl;

import android.hardware.Camera;

import com.netease.vcloud.video.AbstractLog;

import java.util.List;

class AreaFocusListener implements Camera.AutoFocusCallback {
    final FocusAreaController controller;

    AreaFocusListener(FocusAreaController controller) {
        this.controller = controller;
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        AbstractLog.i(controller.tag, "Camera AreaFocus success:" + success + " Rect: " + controller.focusRect);

        if (controller.areaFocusCallback != null) {
            controller.areaFocusCallback.FocusArea(success ? controller.focusRect : null);
        }

        try {
            // The focus run is cancelled and restarted without a callback, so this listener is not
            // called again for it.
            camera.cancelAutoFocus();
            camera.autoFocus(null);

            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                AbstractLog.i(controller.tag, "set focus mode continuous-video");
            }
            // A failure while restoring the focus mode is only logged, after the area result has
            // already been reported.
            controller.camera.setParameters(parameters);
        } catch (Exception e) {
            AbstractLog.e(controller.tag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:", e);
        }
    }
}
