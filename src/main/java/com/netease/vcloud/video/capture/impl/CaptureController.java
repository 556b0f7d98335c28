package com.netease.vcloud.video.capture.impl;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.render.texture.TextureUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera capturer on android.hardware.Camera. Every camera call runs on the "CameraThread"
 * handler thread, which also gets the camera's callbacks. The camera previews into a SurfaceTexture;
 * in texture mode each frame goes out as that texture, otherwise as the NV21 bytes of the preview
 * callback.
 */
public class CaptureController implements CameraVideoCapturer, Camera.PreviewCallback, Camera.ErrorCallback,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "CaptureController";
    /** The dataFormat of NV21 frames: VideoEffect.DataFormat.NV21's ordinal, the int form of formats here. */
    static final int DATA_FORMAT_NV21 = 0;

    /** The open camera (null while closed) and its preview texture: the device plays frames on them. */
    public volatile Camera camera;
    public volatile SurfaceTexture surfaceTexture;
    /** The camera thread's handler; null before initialize. */
    public Handler cameraThreadHandler;

    private final boolean textureMode;
    /**
     * Set from the start of an open until a stop or a failed open or switch; frames are passed on
     * only while it is set.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The side asked for. cameraFront is the side of the camera actually open, which differs when
     * no camera faces the asked side.
     */
    private boolean frontCamera;
    private boolean cameraFront;
    private int cameraOrientation;
    /**
     * Written on the caller's thread by onConfigurationChanged and read on the camera thread for
     * each frame, hence volatile.
     */
    private volatile int deviceOrientation;
    /**
     * 0 while no texture exists; closeCamera deletes it and sets 0 again.
     */
    private int textureId;
    private CaptureConfig captureConfig;
    private int requestWidth;
    private int requestHeight;
    private int requestFps;
    /**
     * Preview buffers handed to the camera in byte mode; each frame's buffer goes back after the
     * observer returns.
     */
    private int bufferNum = 3;
    private boolean sizeRatio;
    /**
     * Reset by every preview start, so onFirstFrameAvailable comes once per open, switch and
     * format change.
     */
    private boolean firstFrameReported;
    private Context context;
    private CapturerObserver observer;
    private CameraEventsHandler eventsHandler;
    private FocusAreaController focusController;

    public CaptureController(boolean frontCamera, boolean textureMode) {
        this.frontCamera = frontCamera;
        this.textureMode = textureMode;
    }

    @Override
    public void setCameraEventsHandler(CameraEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(Context applicationContext, CapturerObserver capturerObserver, SurfaceView localRenderView) {
        AbstractLog.i(TAG, "initialize front: " + frontCamera + " texture: " + textureMode);
        // A second initialize keeps the first thread, context and observer.
        if (cameraThreadHandler != null) {
            AbstractLog.w(TAG, "duplicate initialize");
            return;
        }
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
        this.context = applicationContext;
        this.observer = capturerObserver;
        this.focusController = new FocusAreaController(applicationContext);
        // After context is set: getDeviceOrientation gives 0 without it.
        this.deviceOrientation = getDeviceOrientation();
        HandlerThread thread = new HandlerThread("CameraThread");
        thread.start();
        this.cameraThreadHandler = new Handler(thread.getLooper());
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate) {
        AbstractLog.i(TAG, "startCapture:" + width + "x" + height + "@" + framerate);
        if (cameraThreadHandler == null) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        // The request is stored even when the start is ignored, so a later reopen by switchCamera
        // uses it.
        post(() -> {
            requestWidth = width;
            requestHeight = height;
            requestFps = framerate;
            if (camera != null) {
                AbstractLog.w(TAG, "startCapture ignored: camera already started");
                return;
            }
            // Set before opening so that the new preview's frames pass the running check; a failed
            // open clears it.
            running.set(true);
            boolean opened = openCamera();
            running.set(opened);
            observer.onCapturerStarted(opened);
        });
    }

    /** Posts the stop to the camera thread (LatchedRunnable) and waits until it has run. */
    @Override
    public void stopCapture() throws InterruptedException {
        AbstractLog.i(TAG, "stopCapture");
        CountDownLatch latch = new CountDownLatch(1);
        // false before initialize or once the camera thread has quit after dispose; then nothing
        // is awaited.
        if (!post(new LatchedRunnable(this, latch))) {
            AbstractLog.w(TAG, "stopCapture ignored!");
            return;
        }
        // Blocks the caller until the camera thread has run the stop; called on the camera thread
        // itself it would never return.
        latch.await();
        AbstractLog.i(TAG, "stopCapture done");
    }

    /**
     * The stop, on the camera thread: closes the camera and its texture. With stopCapture the
     * capture ends (later frames are dropped and the observer is told); without it the camera is
     * only being reopened.
     */
    static void closeCamera(CaptureController owner, boolean stopCapture) {
        // getAndSet makes onCapturerStopped come only once, even when the stop runs twice.
        if (stopCapture && owner.running.getAndSet(false)) {
            owner.observer.onCapturerStopped();
        }
        Camera closing = owner.camera;
        // Cleared first, so onPreviewFrame's camera check drops anything still arriving from the
        // closing camera.
        owner.camera = null;
        owner.focusController.setCamera(null);
        if (closing != null) {
            try {
                closing.stopPreview();
                // Callbacks are removed before release, so the released camera calls nothing back.
                closing.setPreviewCallbackWithBuffer(null);
                closing.setErrorCallback(null);
                closing.release();
            } catch (RuntimeException e) {
                AbstractLog.e(TAG, "close camera failed", e);
            }
        }
        if (owner.surfaceTexture != null) {
            owner.surfaceTexture.setOnFrameAvailableListener(null);
            owner.surfaceTexture.release();
            owner.surfaceTexture = null;
        }
        if (owner.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{owner.textureId}, 0);
            owner.textureId = 0;
        }
        // onCameraClosed only when a camera was actually open.
        if (closing != null && owner.eventsHandler != null) {
            owner.eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchHandler) {
        AbstractLog.i(TAG, "switchCamera");
        // Checked on the caller's thread: with fewer than two cameras it fails at once without
        // posting.
        if (Camera.getNumberOfCameras() < 2) {
            switchHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        boolean posted = post(() -> {
            if (camera == null) {
                switchHandler.onCameraSwitchError("Camera is not running.");
                return;
            }
            // Closed without stopCapture, so running stays set and the observer hears of no stop.
            closeCamera(this, false);
            // The side opposite the open camera, not the one first asked for.
            frontCamera = !cameraFront;
            if (openCamera()) {
                switchHandler.onCameraSwitchDone(cameraFront);
            } else {
                // A failed reopen leaves no camera, and running is cleared so the capture counts
                // as stopped.
                running.set(false);
                switchHandler.onCameraSwitchError("Camera switch failed.");
            }
        });
        if (!posted) {
            switchHandler.onCameraSwitchError("Camera is not initialized.");
        }
    }

    /** Restarts the preview at the new format; while closed, the format is kept for the next start. */
    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        AbstractLog.i(TAG, "changeCaptureFormat:" + width + "x" + height + "@" + framerate);
        post(() -> {
            requestWidth = width;
            requestHeight = height;
            requestFps = framerate;
            if (camera == null) {
                return;
            }
            try {
                // The preview is stopped before its size changes, and the old callback is removed
                // before startPreview sets new buffers and the callback again.
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                startPreview();
            } catch (RuntimeException e) {
                reportError("changeCaptureFormat failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public void focusAtPoint(final float x, final float y, final int areaLength, final AreaFocusCallback callback) {
        boolean posted = post(() -> {
            // Decided on the camera thread: null when no camera is open.
            if (camera == null) {
                callback.FocusArea(null);
                return;
            }
            focusController.setAreaFocusCallback(callback);
            focusController.focusAt(x, y, areaLength);
        });
        if (!posted) {
            // Not posted, before initialize or after dispose, so the answer comes at once on the
            // caller's thread.
            callback.FocusArea(null);
        }
    }

    /** Closes the camera, if open, and ends the camera thread after what was posted before. */
    @Override
    public void dispose() {
        AbstractLog.i(TAG, "dispose");
        post(() -> {
            closeCamera(this, true);
            focusController.reset();
            // After the looper quits, post returns false, so later calls are ignored or answered
            // with an error.
            Looper.myLooper().quit();
        });
    }

    @Override
    public void onConfigurationChanged() {
        deviceOrientation = getDeviceOrientation();
    }

    /** Takes effect at the next preview start. */
    @Override
    public void setCallbackBufferNum(int callbackBufferNums) {
        bufferNum = callbackBufferNums;
    }

    @Override
    public void setSupportedSizeRatio(boolean isSupported) {
        sizeRatio = isSupported;
    }

    /** A preview buffer in NV21, on the camera thread: to the observer, then back to the camera. */
    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
        if (!running.get() || callbackCamera != camera || data == null) {
            return;
        }
        reportFirstFrame();
        // The stride is the width: NV21 luma rows are packed, one byte per pixel.
        observer.onByteBufferFrameCaptured(DATA_FORMAT_NV21, surfaceTexture, data, captureConfig, frameRotation(),
                captureConfig.width, cameraFront, SystemClock.elapsedRealtime());
        // The buffer goes back into the queue only after the observer returns, so the observer
        // must copy data it keeps.
        callbackCamera.addCallbackBuffer(data);
    }

    /** A new preview image in the texture, on the camera thread (texture mode). */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (!running.get() || texture != surfaceTexture) {
            return;
        }
        reportFirstFrame();
        observer.onTextureFrameCaptured(textureId, texture, captureConfig.width, captureConfig.height, frameRotation(),
                captureConfig.width, cameraFront, SystemClock.elapsedRealtime());
    }

    @Override
    public void onError(int error, Camera errorCamera) {
        // Every error, server death included, goes to onCameraError; the camera is not closed
        // here.
        reportError(error == Camera.CAMERA_ERROR_SERVER_DIED ? "Camera server died!" : "Camera error: " + error, null);
    }

    private boolean post(Runnable runnable) {
        // false before initialize or after the camera thread's looper quit.
        return cameraThreadHandler != null && cameraThreadHandler.post(runnable);
    }

    /** Opens the camera of the side asked for (else the first one) and starts its preview. */
    private boolean openCamera() {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera facing the asked side.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == frontCamera) {
                id = i;
            }
        }
        // With no camera on that side, camera 0 is used whichever way it faces.
        if (id < 0 && Camera.getNumberOfCameras() > 0) {
            id = 0;
        } else if (id < 0) {
            reportError("No camera to open.", null);
            return false;
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(id);
        }
        try {
            Camera.getCameraInfo(id, info);
            // Side and sensor orientation are read for the chosen id, the fallback included.
            cameraFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            cameraOrientation = info.orientation;
            camera = Camera.open(id);
            camera.setErrorCallback(this);
            // The texture is made in both modes since the preview needs a SurfaceTexture; only
            // texture mode listens for its frames.
            textureId = TextureUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(textureId);
            if (textureMode) {
                // Frame callbacks are delivered on the camera thread's handler.
                surfaceTexture.setOnFrameAvailableListener(this, cameraThreadHandler);
            }
            camera.setPreviewTexture(surfaceTexture);
            focusController.setCamera(camera);
            startPreview();
            AbstractLog.i(TAG, "camera " + id + " open, front: " + cameraFront + " " + captureConfig.width + "x" + captureConfig.height);
            return true;
        } catch (IOException | RuntimeException e) {
            // Undoes a half-made open (camera, texture) without stopping the capture.
            closeCamera(this, false);
            reportError("Open camera " + id + " failed: " + e.getMessage(), e);
            return false;
        }
    }

    /** Sets the preview size, rate, format and focus mode nearest the request, then starts the preview. */
    private void startPreview() {
        Camera.Parameters parameters = camera.getParameters();
        // Sizes of the requested ratio come first when asked for; with none of that ratio, the
        // nearest size of any ratio.
        Camera.Size size = sizeRatio ? closestSize(parameters.getSupportedPreviewSizes(), true) : null;
        if (size == null) {
            size = closestSize(parameters.getSupportedPreviewSizes(), false);
        }
        parameters.setPreviewSize(size.width, size.height);
        int[] range = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (range != null) {
            parameters.setPreviewFpsRange(range[0], range[1]);
        }
        // The format also sets the buffer size below.
        int format = PreviewFormats.isEnabled() ? PreviewFormats.getPreviewFormat() : ImageFormat.NV21;
        parameters.setPreviewFormat(format);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        // Set before the preview starts, since the frame callbacks read it.
        captureConfig = new CaptureConfig(size.width, size.height);
        if (!textureMode) {
            // Bytes of one frame: 1280x720 NV21 at 12 bits per pixel gives 1,382,400.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
            for (int i = 0; i < bufferNum; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.setPreviewCallbackWithBuffer(this);
        }
        firstFrameReported = false;
        camera.startPreview();
    }

    /** Camera sizes are landscape: the request's long side is matched to the width. */
    private Camera.Size closestSize(List<Camera.Size> sizes, boolean sameRatio) {
        int longSide = Math.max(requestWidth, requestHeight);
        int shortSide = Math.min(requestWidth, requestHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance by side: a 1280x720 request against 1920x1080 gives 640 + 360 = 1000.
            int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
            // Same ratio by cross products, without division: 1920x1080 matches 1280x720 as
            // 1920*720 = 1080*1280. On a tie the earlier size stays.
            if (diff < bestDiff && (!sameRatio || size.width * shortSide == size.height * longSide)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The range holding the rate with the lowest top, else the one whose top is nearest to it. */
    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera ranges are in thousandths of a frame a second: 30 fps is 30000.
        int target = requestFps * 1000;
        int[] best = null;
        long bestScore = Long.MAX_VALUE;
        for (int[] range : ranges) {
            int top = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            boolean holds = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= target && target <= top;
            // A range that doesn't hold the rate gets Integer.MAX_VALUE added in long arithmetic,
            // so any range holding it wins. Among those the nearest top wins: for 15 fps,
            // [15000,15000] beats [7000,30000].
            long score = (holds ? 0L : Integer.MAX_VALUE) + Math.abs(top - target);
            if (score < bestScore) {
                best = range;
                bestScore = score;
            }
        }
        return best;
    }

    private void reportFirstFrame() {
        if (!firstFrameReported) {
            firstFrameReported = true;
            if (eventsHandler != null) {
                eventsHandler.onFirstFrameAvailable();
            }
        }
    }

    private void reportError(String message, Exception e) {
        AbstractLog.e(TAG, message, e);
        if (eventsHandler != null) {
            eventsHandler.onCameraError(message);
        }
    }

    /** Clockwise degrees that turn the camera's image upright for the current screen rotation. */
    private int frameRotation() {
        if (cameraFront) {
            // The screen turn adds for the front camera and subtracts for the back: front 270 with
            // the screen at 90 gives 0, and back 90 with the screen at 90 gives 0.
            return (cameraOrientation + deviceOrientation) % 360;
        }
        return (cameraOrientation - deviceOrientation + 360) % 360;
    }

    private int getDeviceOrientation() {
        // 0 until initialize sets the context.
        if (context == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation counts quarter turns 0 to 3: ROTATION_90 (1) gives 90.
        return wm.getDefaultDisplay().getRotation() * 90;
    }
}
