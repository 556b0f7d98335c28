package com.netease.vcloud.video.capture.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.capture.VideoCapturerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureControllerTest {
    /**
     * A copy-on-write list, because events are added on the camera thread and read on the test
     * thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private CaptureController controller;

    /** Records what the capturer reports, with the thread it reports on where that matters. */
    private class Recorder implements CapturerObserver, CameraVideoCapturer.CameraEventsHandler,
            CameraVideoCapturer.CameraSwitchHandler {
        void add(String event) {
            events.add(event);
        }
        public void onCapturerStarted(boolean success) { add("started " + success); }
        public void onCapturerStopped() { add("stopped"); }
        public void onOutputFormatRequest(int width, int height, int framerate) { }
        public void onByteBufferFrameCaptured(int dataFormat, SurfaceTexture texture, byte[] data, CaptureConfig config,
                                              int rotation, int stride, boolean front, long timestamp) {
            add("bytes " + dataFormat + " " + data.length + " " + config.width + "x" + config.height + " rot " + rotation
                    + " stride " + stride + " front " + front);
        }
        public void onTextureFrameCaptured(int textureId, SurfaceTexture texture, int width, int height,
                                           int rotation, int stride, boolean front, long timestamp) { }
        public void onCameraError(String error) { add("error " + error); }
        public void onCameraFreezed(String error) { }
        public void onCameraOpening(int id) { add("opening " + id); }
        public void onFirstFrameAvailable() { add("first frame"); }
        /**
         * The thread name is recorded so the test can check that closing happens on the camera
         * thread.
         */
        public void onCameraClosed() { add("closed on " + Thread.currentThread().getName()); }
        public void onCameraSwitchDone(boolean front) { add("switched front " + front); }
        public void onCameraSwitchError(String error) { add("switch error " + error); }
    }

    private final Recorder recorder = new Recorder();

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Opening and releasing the camera makes 1280x720 a supported preview size, which matches
        // what startCapture requests.
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
        camera.release();
    }

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        // The back camera is mounted at 90 degrees and the front at 270. The front camera's 270
        // shows up as "rot 270" in its frame events.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.dispose();
        }
    }

    private void start(boolean front, boolean textureMode) throws Exception {
        controller = (CaptureController) VideoCapturerFactory.createCameraCapturer(front, textureMode);
        controller.setCameraEventsHandler(recorder);
        controller.initialize(context, recorder, null);
        controller.startCapture(1280, 720, 15);
        // The handler runs its tasks in order, so waiting on an empty task means the work
        // startCapture posted has already run.
        onCameraThread(() -> { });
    }

    /** Runs r on the camera thread, as the device's calls come, and waits for it. */
    private void onCameraThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        controller.cameraThreadHandler.post(() -> {
            r.run();
            done.countDown();
        });
        // The wait is bounded at 5 seconds, so a stuck camera thread fails the test instead of
        // hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void previewFrame() throws Exception {
        // A frame is 1280 * 720 * 3 / 2 = 1382400 bytes, the length the bytes event reports.
        onCameraThread(() -> shadowOf(controller.camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]));
    }

    @Test
    public void switchingWithoutAnotherCameraReportsAnError() throws Exception {
        start(true, false);
        events.clear();
        // Only one camera is left. The error is checked right after the call, with no wait, so it
        // has to be reported synchronously.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        controller.switchCamera(recorder);
        assertEquals(Arrays.asList("switch error No camera to switch to."), events);
    }

    @Test
    public void stopCaptureStopsOnTheCameraThreadAndStartAgainReopens() throws Exception {
        start(true, false);
        Camera camera = controller.camera;
        // stopCapture doesn't return until the camera is released, the preview has stopped and the
        // field is cleared.
        controller.stopCapture();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(!shadowOf(camera).isPreviewing());
        assertNull(controller.camera);
        // A preview callback on the released camera must add no event, as the unchanged list below
        // shows.
        onCameraThread(() -> shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]));
        assertEquals(Arrays.asList("opening 1", "started true", "stopped", "closed on CameraThread"), events);

        // Stopping a capture that is already stopped must add no event and must not throw. After
        // that, startCapture opens the camera again.
        controller.stopCapture();
        controller.startCapture(1280, 720, 15);
        previewFrame();
        // Data format 0, a stride equal to the 1280 width, and the front camera's 270 orientation.
        assertEquals("bytes 0 1382400 1280x720 rot 270 stride 1280 front true", events.get(events.size() - 1));
    }
}
