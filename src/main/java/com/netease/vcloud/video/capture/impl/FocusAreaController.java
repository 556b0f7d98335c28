/*
 * Turns a tap on the screen into camera focus and metering areas and starts an auto-focus run on
 * the camera given to setCamera. focusAt maps the tap from display pixels into the camera's
 * -1000..1000 area space according to the display rotation and applies the areas in auto focus
 * mode. It hands the result to an AreaFocusListener, which reads tag, camera, focusRect and
 * areaFocusCallback from this object. reset drops the context, camera and both callbacks, after
 * which focusAt does nothing.
 */
package com.netease.vcloud.video.capture.impl;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.List;

public class FocusAreaController {
    String tag = "AreaFocus";
    Camera camera;
    /**
     * Screen-pixel square of side size centred on the last tap, reported to areaFocusCallback when
     * focus succeeds.
     */
    Rect focusRect;
    private Context context;
    private Camera.AutoFocusCallback autoFocusCallback;
    CameraVideoCapturer.AreaFocusCallback areaFocusCallback;

    FocusAreaController(Context context) {
        this.context = context;
        this.autoFocusCallback = new AreaFocusListener(this);
    }


    /**
     * Limits x to min..max, checking max first.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Returns a square of side size*coefficient in camera area space around the tap, or null
     * without a context. Example at ROTATION_0 on a 1080x1920 display with tap (540, 960), size
     * 200 and coefficient 1: fX = 0, fY = 0 and halfSize 100, giving (-100, -100, 100, 100).
     */
    private Rect calculateFocusRect(float x, float y, float coefficient, int size) {
        if (this.context == null) {
            return null;
        }
        int areaSize = (int) (size * coefficient);
        int displayRotation = getDisplayRotation();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        int displayHeight = wm.getDefaultDisplay().getHeight();
        int displayWidth = wm.getDefaultDisplay().getWidth();

        // Uses size rather than areaSize, with integer size / 2, so the focus and metering calls
        // in focusAt store the same rectangle.
        this.focusRect = new Rect(
                Math.round(x - size / 2),
                Math.round(y - size / 2),
                Math.round(x + size / 2),
                Math.round(y + size / 2));

        // Map the screen point into the camera's -1000..1000 area coordinates.
        int fX;
        int fY;
        switch (displayRotation) {
            case Surface.ROTATION_270:
                fX = (int) (-x / displayWidth * 2000 + 1000);
                fY = (int) (y / displayHeight * 2000 - 1000);
                break;
            case Surface.ROTATION_180:
                fX = (int) (x / displayWidth * 2000 - 1000);
                fY = (int) (y / displayHeight * 2000 - 1000);
                break;
            case Surface.ROTATION_90:
                fX = (int) (-x / displayWidth * 2000 + 1000);
                fY = (int) (-y / displayHeight * 2000 + 1000);
                break;
            case Surface.ROTATION_0:
                fX = (int) (x / displayWidth * 2000 - 1000);
                fY = (int) (y / displayHeight * 2000 - 1000);
                break;
            // Any other rotation value centres the area at (0, 0).
            default:
                fX = 0;
                fY = 0;
        }
        int halfSize = areaSize / 2;
        // The area's horizontal extent is taken from the screen's y axis and its vertical extent from the x axis.
        int left = clamp(fY - halfSize, -1000, 1000);
        int top = clamp(fX - halfSize, -1000, 1000);
        // Right and bottom are cut at 1000 rather than shifting the square, so a tap at the edge
        // gives a smaller area: with fX = 1000 and areaSize 200, top is 900 and bottom is 1000.
        float right = left + areaSize;
        if (right > 1000.0F) {
            right = 1000.0F;
        } else if (right < -1000.0F) {
            right = -1000.0F;
        }
        float bottom = top + areaSize;
        if (bottom > 1000.0F) {
            bottom = 1000.0F;
        } else if (bottom < -1000.0F) {
            bottom = -1000.0F;
        }
        RectF areaRect = new RectF(left, top, right, bottom);
        return new Rect(
                Math.round(areaRect.left),
                Math.round(areaRect.top),
                Math.round(areaRect.right),
                Math.round(areaRect.bottom));
    }


    private int getDisplayRotation() {
        if (this.context == null) {
            return Surface.ROTATION_0;
        } else {
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getRotation();
        }
    }

    void reset() {
        this.context = null;
        this.camera = null;
        this.autoFocusCallback = null;
        this.areaFocusCallback = null;
    }

    /**
     * Does nothing without a camera, or after reset. Areas are applied only when the camera
     * supports at least one focus area; otherwise no parameters are written and no auto-focus
     * starts. The metering area is 1.5 times the focus area, and both have weight 1000.
     */
    void focusAt(float x, float y, int areaLength) {
        if (this.camera != null && this.autoFocusCallback != null) {
            this.camera.cancelAutoFocus();
            Rect focus = this.calculateFocusRect(x, y, 1.0F, areaLength);
            Rect metering = this.calculateFocusRect(x, y, 1.5F, areaLength);
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focus, 1000));
                parameters.setFocusAreas(focusAreas);

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(metering, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }

                // A rejected parameter set is logged, and auto-focus still starts with whatever
                // settings the camera kept.
                try {
                    this.camera.setParameters(parameters);
                } catch (Exception e) {
                    AbstractLog.e(this.tag, "focusArea failed", e);
                }

                this.camera.autoFocus(this.autoFocusCallback);
            }
        }
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    void setAreaFocusCallback(CameraVideoCapturer.AreaFocusCallback areaFocusCallback) {
        this.areaFocusCallback = areaFocusCallback;
    }
}
