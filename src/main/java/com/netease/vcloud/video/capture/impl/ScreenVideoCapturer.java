/*
 * Captures the device screen through MediaProjection into a VirtualDisplay whose Surface wraps a
 * SurfaceTexture on an external OES texture, and passes each frame's texture id to a
 * CapturerObserver. Public calls run on the caller's thread, record the requested size and post
 * the real work (InitializeRunnable, StartCaptureRunnable, ChangeFormatRunnable,
 * StopCaptureRunnable, DisposeRunnable) to a HandlerThread created in initialize. That thread also
 * receives projection, display and frame callbacks. initialize must come before startCapture,
 * changeCaptureFormat and stopCapture. startListen configures the data source before creating the
 * display, and frames reach the observer through a gate that closes on stop.
 */
package com.netease.vcloud.video.capture.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.capture.VideoCapturer;
import com.netease.vcloud.video.render.texture.TextureUtil;

public class ScreenVideoCapturer implements VideoCapturer {

    private static final String TAG = "ScreenVideoCapturer";
    /**
     * Density passed to createVirtualDisplay for every virtual display.
     */
    private static int VIRTUAL_DISPLAY_DPI = 400;
    final MediaProjection.Callback mMediaProjectionCallback;
    /**
     * Owns the SurfaceTexture and texture the virtual display draws into; created in initialize.
     */
    DataSource dataSource;
    Handler mHandler;
    /**
     * mWidth and mHeight are the virtual display size, which is the requested size swapped when
     * its orientation differs from the screen's; mRequestWidth and mRequestHeight keep the size as
     * asked.
     */
    int mHeight;
    int mWidth;
    int mRequestHeight;
    int mRequestWidth;
    private Context mApplicationContext;
    private FrameGateObserver mCaptureObserver;
    private int mDeviceOrientation;
    private boolean mRotate;
    private final Intent mMediaProjectionPermissionResultData;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mMediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private Surface mSurface;
    private int mRequestFps;
    /**
     * Set and cleared on the caller's thread by initialize and dispose; volatile so other threads
     * see the change.
     */
    private volatile boolean mInitialized = false;
    /**
     * Registered on the projection in startCapture and unregistered in destroyProjection.
     */
    private MediaProjection.Callback mCallback = new ProjectionCallback(this);

    public ScreenVideoCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mMediaProjectionCallback = mediaProjectionCallback;
        this.setupDeviceOrientation();
    }

    /**
     * Needs a configured data source, since createSurface wraps the SurfaceTexture made in
     * configure; the display is sized mWidth by mHeight and its callbacks run on mHandler.
     */
    private void createVirtualDisplay() {
        this.mSurface = this.dataSource.createSurface();
        this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay("Netease_ScreenCapture", this.mWidth, this.mHeight, VIRTUAL_DISPLAY_DPI, 3, this.mSurface, new VirtualDisplayCallback(this), this.mHandler);
    }

    /**
     * The callback is unregistered before stop so the projection's stop is not reported back to
     * mCallback, and nulling the field makes a second call do nothing.
     */
    final void destroyProjection() {
        if (this.mMediaProjection != null) {
            this.mMediaProjection.unregisterCallback(this.mCallback);
            this.mMediaProjection.stop();
            this.mMediaProjection = null;
        }

    }

    /**
     * Converts the display rotation constant to degrees; an unknown value counts as 0.
     */
    private int getDeviceOrientation() {
        WindowManager wm = (WindowManager) this.mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            default:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
    }

    /**
     * getRealMetrics gives the full display size, including areas used by system bars.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.mApplicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    private void setupDeviceOrientation() {
        try {
            this.mDeviceOrientation = this.getDeviceOrientation();
            AbstractLog.i("ScreenVideoCapturer", "onConfigurationChanged deviceOrientation: " + this.mDeviceOrientation);
        } catch (Exception ex) {
            AbstractLog.w("ScreenVideoCapturer", "onConfigurationChanged failed", ex);
        }

    }

    /**
     * The texture size goes into the data source's request fields, and the frame size becomes the
     * SurfaceTexture buffer size that the display's frames arrive in.
     */
    final void startListen(int textureWidth, int textureHeight, int frameWidth, int frameHeight) {
        this.dataSource.configure(textureWidth, textureHeight, frameWidth, frameHeight);
        this.createVirtualDisplay();
    }

    /**
     * The data source is released before the display and the display before its surface, and
     * stopListen can run twice because the display and the surface are nulled after release.
     */
    final void stopListen() {
        this.dataSource.release();
        if (this.mVirtualDisplay != null) {
            this.mVirtualDisplay.release();
            this.mVirtualDisplay = null;
        }
        if (this.mSurface != null) {
            this.mSurface.release();
            this.mSurface = null;
        }

    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        AbstractLog.i("ScreenVideoCapturer", "changeCaptureFormat:" + width + "x" + height + "@" + framerate);
        if (!this.mInitialized) {
            AbstractLog.w("ScreenVideoCapturer", "changeCaptureFormat ignored!");
        } else {
            this.mRequestWidth = width;
            this.mRequestHeight = height;
            this.mRequestFps = framerate;
            DisplayMetrics dm = this.getDisplayMetrics();
            boolean requestPortrait = height > width;
            boolean screenPortrait = dm.heightPixels >= dm.widthPixels;
            if (requestPortrait == screenPortrait) {
                this.mWidth = width;
                this.mHeight = height;
            } else {
                this.mWidth = height;
                this.mHeight = width;
            }

            if (this.mVirtualDisplay != null) {
                this.mHandler.post(new ChangeFormatRunnable(this));
            }

        }
    }

    @Override
    public void dispose() {
        AbstractLog.i("ScreenVideoCapturer", "dispose");
        this.mHandler.post(new DisposeRunnable(this));
        this.mInitialized = false;
    }

    @Override
    public void initialize(Context applicationContext, CapturerObserver capturerObserver, SurfaceView localRenderView) {
        AbstractLog.i("ScreenVideoCapturer", "initialize...");
        if (this.mInitialized) {
            AbstractLog.w("ScreenVideoCapturer", "duplicate initialize");
        } else if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        } else {
            this.mCaptureObserver = new FrameGateObserver(capturerObserver);
            HandlerThread captureThread = new HandlerThread("ScreenCaptureThread");
            captureThread.start();
            this.mHandler = new Handler(captureThread.getLooper());
            if (applicationContext == null) {
                throw new RuntimeException("applicationContext not set.");
            } else {
                this.mApplicationContext = applicationContext;
                this.mMediaProjectionManager = (MediaProjectionManager) this.mApplicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                this.dataSource = new SurfaceTextureDataSource(this.mCaptureObserver, this.mHandler);
                this.mHandler.post(new InitializeRunnable(this, applicationContext));
                this.mInitialized = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        this.setupDeviceOrientation();
        this.changeCaptureFormat(this.mRequestWidth, this.mRequestHeight, this.mRequestFps);
    }

    @Override
    public void setCallbackBufferNum(int callbackBufferNums) {
    }

    @Override
    public void setSupportedSizeRatio(boolean isSupported) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        AbstractLog.i("ScreenVideoCapturer", "startCapture:" + width + "x" + height + "@" + framerate);
        if (!this.mInitialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        } else {
            this.mRequestWidth = width;
            this.mRequestHeight = height;
            DisplayMetrics dm = this.getDisplayMetrics();
            boolean requestPortrait = height > width;
            boolean screenPortrait = dm.heightPixels >= dm.widthPixels;
            if (requestPortrait == screenPortrait) {
                this.mWidth = width;
                this.mHeight = height;
            } else {
                this.mWidth = height;
                this.mHeight = width;
            }

            // The result code RESULT_OK is passed together with the stored permission Intent.
            this.mMediaProjection = this.mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, this.mMediaProjectionPermissionResultData);
            this.mMediaProjection.registerCallback(this.mCallback, this.mHandler);
            this.mCaptureObserver.onCapturerStarted(true);
            this.mHandler.post(new StartCaptureRunnable(this));
        }
    }

    /**
     * Does nothing unless initialized.
     */
    @Override
    public void stopCapture() throws InterruptedException {
        AbstractLog.i("ScreenVideoCapturer", "stopCapture");
        if (!this.mInitialized) {
            AbstractLog.w("ScreenVideoCapturer", "stopCapture ignored!");
            return;
        }

        // The observer is told first, which closes the gate, so frames arriving before
        // StopCaptureRunnable runs are dropped.
        if (this.mCaptureObserver != null) {
            this.mCaptureObserver.onCapturerStopped();
        }

        this.mHandler.post(new StopCaptureRunnable(this));
    }

    // Forwards to the wrapped observer, dropping frames while capture is stopped.
    private static class FrameGateObserver implements CapturerObserver {

        private CapturerObserver delegate;
        /**
         * False until a stop or a failed start, so frames pass before onCapturerStarted is called.
         */
        private boolean stopped;

        FrameGateObserver(CapturerObserver capturerObserver) {
            this.delegate = capturerObserver;
        }

        @Override
        public void onByteBufferFrameCaptured(int dataFormat, SurfaceTexture surfaceTexture, byte[] data, CaptureConfig config, int rotation, int stride, boolean isFrontCamera, long timestamp) {
            if (!this.stopped) {
                this.delegate.onByteBufferFrameCaptured(dataFormat, surfaceTexture, data, config, rotation, stride, isFrontCamera, timestamp);
            }
        }

        @Override
        public void onCapturerStarted(boolean success) {
            this.stopped = !success;
            this.delegate.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            this.stopped = true;
            this.delegate.onCapturerStopped();
        }

        @Override
        public void onOutputFormatRequest(int width, int height, int framerate) {
            // Format requests pass whether or not the gate is closed.
            this.delegate.onOutputFormatRequest(width, height, framerate);
        }

        @Override
        public void onTextureFrameCaptured(int textureId, SurfaceTexture surfaceTexture, int width, int height, int rotation, int stride, boolean isFrontCamera, long timestamp) {
            if (!this.stopped) {
                this.delegate.onTextureFrameCaptured(textureId, surfaceTexture, width, height, rotation, stride, isFrontCamera, timestamp);
            }
        }
    }

    /**
     * Receives the virtual display's frames in a SurfaceTexture on the capture handler and reports
     * them as texture frames of the configured size.
     */
    private static class SurfaceTextureDataSource extends ScreenVideoCapturer.DataSource implements SurfaceTexture.OnFrameAvailableListener {

        private Handler handler;
        private int height;
        private CapturerObserver observer;
        private int requestHeight;
        private int requestWidth;
        private int textureId;
        private SurfaceTexture surfaceTexture;
        private int width;

        SurfaceTextureDataSource(CapturerObserver capturerObserver, Handler handler) {
            super();
            this.observer = capturerObserver;
            this.handler = handler;
        }

        @Override
        void configure(int requestWidth, int requestHeight, int width, int height) {
            this.requestWidth = requestWidth;
            this.requestHeight = requestHeight;
            this.width = width;
            this.height = height;
            this.textureId = TextureUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            this.surfaceTexture = new SurfaceTexture(this.textureId);
            this.surfaceTexture.setDefaultBufferSize(width, height);
            this.surfaceTexture.setOnFrameAvailableListener(this, handler);
        }

        @Override
        Surface createSurface() {
            return new Surface(this.surfaceTexture);
        }

        @Override
        void deliverFrame(Context context) {
            this.observer.onTextureFrameCaptured(this.textureId, null, 0, 0, 0, 0, false, SystemClock.elapsedRealtime());
        }

        @Override
        void onStop() {
        }

        @Override
        void release() {
            if (this.surfaceTexture != null) {
                this.surfaceTexture.setOnFrameAvailableListener(null);
                this.surfaceTexture.release();
                this.surfaceTexture = null;
            }

            if (this.textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
                this.textureId = 0;
            }

        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (this.handler != null && this.handler.getLooper() != null && this.handler.getLooper().getThread().isAlive()) {
                if (!this.isRunning()) {
                    AbstractLog.e("ScreenVideoCapturer", "onTextureFrameAvailable: Camera is stopped");
                    return;
                }

                this.observer.onTextureFrameCaptured(this.textureId, surfaceTexture, this.width, this.height, 0, 0, false, SystemClock.elapsedRealtime());
            } else {
                AbstractLog.w("ScreenVideoCapturer", "onTextureFrameAvailable: Camera is stopped and mCameraThreadHandler exit");
            }

        }
    }

    /**
     * Base for frame sources. The private constructor limits subclasses to classes nested in
     * ScreenVideoCapturer, and isRunning reports started, which start sets and stop clears.
     */
    abstract static class DataSource {

        private boolean started;

        private DataSource() {
        }

        final void stop() {
            this.started = false;
            this.onStop();
        }

        abstract void configure(int requestWidth, int requestHeight, int width, int height);

        /**
         * started is set before deliverFrame, so isRunning is already true for any frame it
         * triggers.
         */
        final void start(Context context) {
            this.started = true;
            this.deliverFrame(context);
        }

        abstract Surface createSurface();

        abstract void deliverFrame(Context context);

        public boolean isRunning() {
            return this.started;
        }

        abstract void onStop();

        abstract void release();
    }
}
