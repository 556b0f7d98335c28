package app.video.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import app.audio.FrameAnalyzer;
import app.audio.VideoEventListener;
import app.server.BackEnd;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.impl.CaptureController;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.filters.BeautyFilter;
import com.netease.vcloud.video.effect.filters.BrooklynFilter;
import com.netease.vcloud.video.effect.pipeline.TextureFilter;
import com.netease.vcloud.video.effect.vcloud.core.GpuRenderer;
import com.netease.vcloud.video.render.NeteaseView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

/** The video jobs as the app drives VideoEventListener and VideoManager; the test plays the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
    /**
     * Every app message is kept as {what, object}; Statistics arrive already turned into "WxH n
     * fps" so tests can match them as strings.
     */
    final VideoEventListener vel = new VideoEventListener((what, obj) -> messages.add(new Object[] {what,
            obj instanceof Statistics ? ((Statistics) obj).videoEncodeWidth + "x" + ((Statistics) obj).videoEncodeHeight
            + " " + ((Statistics) obj).videoEncodeFrameRate + " fps" : obj}), app);
    final NeteaseView view = new NeteaseView(app);
    /**
     * Written from the capture threads and read from the test thread, hence a copy-on-write list.
     */
    final List<byte[]> sent = new CopyOnWriteArrayList<>();
    VideoManager vm;

    /** 640x480 NV21, the top left quarter white, the rest black. */
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    static {
        // The Y plane is the first 640 × 480 = 307200 bytes: 235 where the column is under 320 and
        // the row under 240, else 16. The 153600 chroma bytes after it are all 128.
        for (int i = 0; i < FRAME.length; i++) {
            FRAME[i] = (byte) (i >= 640 * 480 ? 128 : i % 640 < 320 && i < 640 * 240 ? 235 : 16);
        }
    }

    @Before
    public void setUp() {
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270 (facing 0 and 1 are
        // the back and front constants).
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The view gets a fixed 64x48 so shown() can draw it into a bitmap of the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 64, 48);
    }

    @After
    public void tearDown() {
        // Stop and release only where a video manager was made.
        if (vel.videoManager != null) {
            vel.stopPreview();
            vel.videoManager.release();
        }
        vel.callbackThread.quit();
    }

    static lsMediaCapture.VideoPara para(int width, int height, int fps, int bitrate) {
        lsMediaCapture.VideoPara para = new lsMediaCapture.VideoPara();
        para.width = width;
        para.height = height;
        para.fps = fps;
        para.bitrate = bitrate;
        return para;
    }

    /** The next app message with this id (others are passed over); its object. */
    Object next(int what) throws InterruptedException {
        // Messages with other ids are consumed. A 5-second gap with no message fails the test.
        for (Object[] m; (m = messages.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ((int) m[0] == what) {
                return m[1];
            }
        }
        throw new AssertionError("no message " + what);
    }

    void preview(boolean filter) throws Exception {
        vel.startPreview(view, false, filter, para(640, 480, 15, 600000));
        // Id 23 with a null object is what a started preview sends; vm is read only after it.
        assertNull(next(23));
        vm = vel.videoManager;
    }

    CaptureController camera() {
        return (CaptureController) vm.capturer.videoCapturer;
    }

    /** Runs r on h's thread, where the device's calls come, and waits for it. */
    static void on(Handler h, Runnable r) throws Exception {
        // Waits up to 5 seconds for r; a slower thread fails the test.
        CountDownLatch done = new CountDownLatch(1);
        h.post(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    void onCameraThread(Runnable r) throws Exception {
        on(camera().cameraThreadHandler, r);
    }

    /** The camera delivers n preview frames (each handled to its end before the next). */
    void play(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // A fresh copy each time, so nothing done to a frame's buffer reaches FRAME.
            onCameraThread(() -> shadowOf(camera().camera).invokePreviewCallback(FRAME.clone()));
        }
    }

    /** The I420 frames that go out to the encoder (640x480 here) are kept in sent. */
    void recordOutgoing() {
        vm.analyzer = new FrameAnalyzer() {
            @Override
            public int encodeFrame(byte[] src, int width, int height) {
                // The copy keeps each frame as it was when sent, cut to 640 × 480 × 3 / 2 = 460800
                // bytes.
                sent.add(Arrays.copyOf(src, width * height * 3 / 2));
                return 0;
            }
        };
    }

    /** Top left, top right, bottom left, bottom right: '#' light, '-' dark, '.' nothing. */
    static String quarters(IntBinaryOperator luma, int width, int height) {
        StringBuilder out = new StringBuilder();
        for (int q = 0; q < 4; q++) {
            // Samples each quarter's centre. For 640x480 these are (160,120), (480,120), (160,360)
            // and (480,360).
            int y = luma.applyAsInt(width / 4 + q % 2 * width / 2, height / 4 + q / 2 * height / 2);
            // Above 128 counts as light, so 235 is '#' and 16 is '-'. A negative value means
            // nothing was drawn.
            out.append(y < 0 ? '.' : y > 128 ? '#' : '-');
        }
        return out.toString();
    }

    static String quarters(Bitmap b) {
        // A transparent pixel gives -1; otherwise the green channel is taken as the brightness.
        return quarters((x, y) -> Color.alpha(b.getPixel(x, y)) == 0 ? -1 : Color.green(b.getPixel(x, y)), b.getWidth(), b.getHeight());
    }

    static String quarters(byte[] i420) {
        // Reads the Y plane only: row y starts at y × 640.
        return quarters((x, y) -> i420[y * 640 + x] & 0xff, 640, 480);
    }

    /** What the view shows. */
    String shown() {
        Bitmap out = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return quarters(out);
    }

    @Test
    public void previewShowsEachFrameTurnedAndFittedAfterTwoWarmUpFramesUntilStopped() throws Exception {
        preview(false);
        // The first two frames after a start are warm-up frames and are shown nowhere.
        play(2);
        assertEquals("....", shown());
        play(1);
        // the back camera's 90 degrees turn the top left to the top right; the portrait middle fills the view
        assertEquals("-#--", shown());
        // the screen turned to 270 degrees: the back camera's frame turns 180, landscape into the landscape view
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The capturer rereads the screen rotation only when told, so this comes before the next
        // frame.
        vm.capturer.videoCapturer.onConfigurationChanged();
        play(1);
        assertEquals("---#", shown());
        Camera device = camera().camera;
        vel.stopPreview();
        // Stopping the preview releases the camera and clears the view.
        assertTrue(shadowOf(device).isReleased());
        assertEquals("....", shown());
    }

    @Test
    public void aParaOutOfRangeNoViewOrNoCameraGivesAPreviewError() throws Exception {
        // Three failures in turn: no view, a width of 351, then no camera at all. Each sends id 7
        // once.
        vel.startPreview(null, false, false, para(640, 480, 15, 600000));
        vel.startPreview(view, false, false, para(351, 480, 15, 600000));
        ShadowCamera.clearCameraInfo();
        vel.startPreview(view, false, false, para(640, 480, 30, 600000));
        for (int i = 0; i < 3; i++) {
            assertEquals("Video Preview Error", next(7));
        }
    }

    @Test
    public void tapToFocusSetsTheCamerasAreasAndReportsTheRectOrNull() throws Exception {
        preview(false);
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int x = display.getWidth() / 2;
        int y = display.getHeight() / 2;
        List<Rect> rects = new ArrayList<>();
        CameraVideoCapturer capturer = (CameraVideoCapturer) vm.capturer.videoCapturer;
        Camera device = camera().camera;
        capturer.focusAtPoint(x, y, 100, rects::add);
        onCameraThread(() -> shadowOf(device).invokeAutoFocusCallback(true, device));
        // the screen's centre is the camera's (0, 0); metering takes one and a half times the side
        assertEquals(new Rect(-50, -50, 50, 50), device.getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(-75, -75, 75, 75), device.getParameters().getMeteringAreas().get(0).rect);
        // A failed focus reports null, and so does a tap after the preview has stopped.
        capturer.focusAtPoint(x, y, 100, rects::add);
        onCameraThread(() -> shadowOf(device).invokeAutoFocusCallback(false, device));
        vel.stopPreview();
        capturer.focusAtPoint(x, y, 100, rects::add);
        // An empty task queued behind the tap, so the tap's report is in before the check.
        onCameraThread(() -> { });
        // Reported rects are in screen coordinates, centred on the tap with the side of 100.
        assertEquals(Arrays.asList(new Rect(x - 50, y - 50, x + 50, y + 50), null, null), rects);
    }

    @Test
    public void switchingCameraReportsTheSideAndMirrorsTheFrontCamerasPreview() throws Exception {
        preview(false);
        recordOutgoing();
        // Back camera: two warm-up frames and one sent.
        play(3);
        // Id 30 reports the side: true after switching to the front camera, false after switching
        // back.
        vm.switchCamera2();
        assertEquals(true, next(30));
        // The switch brings two warm-up frames again; the view keeps the back camera's last frame.
        play(2);
        assertEquals("-#--", shown());
        play(1);
        // the front camera turns 270 degrees: the top left goes to the bottom left, shown mirrored
        assertEquals("---#", shown());
        // The outgoing frame is turned but not mirrored, so white is in the bottom left.
        assertEquals("--#-", quarters(sent.get(sent.size() - 1)));
        vm.switchCamera2();
        assertEquals(false, next(30));
        play(3);
        assertEquals("-#--", shown());
        // One frame is sent per camera run, three in all.
        assertEquals(3, sent.size());
    }

    /** The object's own field. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only the fields declared by the object's own class, not
            // inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The GL filters of the renderer's group, in order. */
    static List<Object> chain(VideoEffect effect) {
        List<Object> out = new ArrayList<>();
        // Each node of the renderer's filter group gives its filter; a TextureFilter gives the
        // processor it wraps.
        for (Object node : (List<?>) field(((GpuRenderer) field(effect, "renderer")).filter, "filters")) {
            Object f = field(node, "filter");
            out.add(f instanceof TextureFilter ? field(f, "processor") : f);
        }
        return out;
    }

    @Test
    public void inFilterModeTheEffectsReachTheRenderersChainAndTextureFramesThePreview() throws Exception {
        preview(true);
        recordOutgoing();
        vm.setBeautyLevel(3);
        vm.setFilterLevel(0.6f);
        vm.setFilterType(VideoEffect.FilterType.brooklyn);
        Runnable texture = () -> camera().onFrameAvailable(camera().surfaceTexture);
        onCameraThread(texture);
        // the effect, made at the first frame, takes what was set before it
        List<Object> chain = chain(vm.effect);
        assertEquals(0.6f, ((BrooklynFilter) chain.get(0)).level, 0);
        assertEquals(3, ((BeautyFilter) chain.get(1)).beautyLevel);
        vm.setFilterLevel(0.2f);
        // The new level reaches the filter object already in the chain.
        assertEquals(0.2f, ((BrooklynFilter) chain.get(0)).level, 0);

        VideoEffect effect = vm.effect;
        effect.setBrightness(0.1f);
        effect.setContrast(0.2f);
        effect.setSaturation(0.3f);
        effect.setHue(0.4f);
        effect.setSharpen(0.5f);
        String values = "";
        // After the five setters the chain holds exactly five stages, each with a value field, in
        // the order they were set. A stage without the field fails in field().
        for (Object stage : chain(effect)) {
            values += field(stage, "value") + " ";
        }
        assertEquals("0.1 0.2 0.3 0.4 0.5 ", values);

        // Three texture frames in all: two warm-up and one sent.
        onCameraThread(texture);
        onCameraThread(texture);
        assertEquals(640 * 480 * 3 / 2, sent.get(0).length);
        assertEquals(1, sent.size());
        // a snapshot with no event listener set: the frame still goes out
        vm.eventListener = null;
        vm.sSnapshotPending = true;
        texture.run();
        assertEquals(2, sent.size());
    }

    static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void watermarksAreBlendedIntoTheOutgoingFramesAndASnapshotReachesTheApp() throws Exception {
        preview(false);
        recordOutgoing();
        play(1);
        // once the first frame has made the effect
        vm.addWaterMark(picture(Color.RED), VideoEffect.Rect.rightBottom, 4, 4);
        vm.addGraffiti(picture(Color.BLUE), -4, -4);
        // 400 ms at the para's 15 fps: each picture three frames, then none
        vm.addDynamicWaterMark(new Bitmap[] {picture(Color.WHITE), picture(Color.GREEN)}, VideoEffect.Rect.leftTop, 100, 100, 400, false);
        // The second warm-up frame, then seven sent frames; the watermarks are in from the first
        // one sent.
        play(8);
        String luma = "";
        for (byte[] f : sent) {
            // Pixel (103, 103) lies inside the 8x8 dynamic picture placed at (100, 100).
            luma += (f[103 * 640 + 103] & 0xff) + " ";
        }
        // 235 is the white picture and 144 the green one. 16 is the black frame under them once
        // their six frames are used up.
        assertEquals("235 235 235 144 144 144 16 ", luma);
        byte[] last = sent.get(6);
        // red 8 pixels in from the bottom right; blue past the top left corner, clipped
        assertEquals(82, last[471 * 640 + 631] & 0xff);
        assertEquals(16, last[467 * 640 + 631] & 0xff);
        assertEquals(41, last[3 * 640 + 3] & 0xff);
        // Blue at (-4, -4) keeps only rows and columns 0–3 inside the frame.
        assertEquals(16, last[4 * 640 + 4] & 0xff);

        vm.sSnapshotPending = true;
        play(1);
        // Id 37 carries the snapshot as a bitmap of the full 640 width.
        Bitmap snapshot = (Bitmap) next(37);
        assertEquals(640, snapshot.getWidth());
        assertEquals("-#--", quarters(snapshot));
        // with no event listener set, the frame still goes out
        vm.eventListener = null;
        vm.sSnapshotPending = true;
        vm.processFrame(VideoEffect.DataFormat.NV21, FRAME.clone(), new CaptureConfig(640, 480), 90, 640, false);
        // Seven watermarked frames, the snapshot frame and this one make 9.
        assertEquals(9, sent.size());
    }

    @Test
    public void framesAboveTheParasRateAreDropped() throws Exception {
        preview(false);
        recordOutgoing();
        // 33 ms per frame is about 30 fps. Of 32 frames, two are warm-up and half of the other 30
        // go out: 15, give or take one.
        for (int i = 0; i < 32; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(33));
            play(1);
        }
        // 30 frames a second in, 15 out: half of those after the two warm-up frames
        assertEquals(15, sent.size(), 1);
    }

    /**
     * Plays camera frames (or none) 80 ms apart, under the para's rate, until the statistics show
     * size; the ids passed over go to ids.
     */
    String streamUntil(String size, boolean camera, List<Object> ids) throws Exception {
        // 80 ms apart is 12.5 fps, under the para's 15, so no camera frame is dropped for rate.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
            play(camera ? 1 : 0);
            Thread.sleep(80);
            // Ids passed over are kept; the matching statistics message is returned and not added.
            for (Object[] m; (m = messages.poll()) != null; ids.add(m[0])) {
                if ((int) m[0] == 35 && ((String) m[1]).startsWith(size)) {
                    return (String) m[1];
                }
            }
        }
        throw new AssertionError("no statistics of " + size);
    }

    @Test
    public void whileStreamingFramesReachTheCoreAndInTheBackgroundTheBitmapDoesUntilResumed() throws Exception {
        BackEnd.start();
        try {
            preview(false);
            GslbOutParam out = new GslbOutParam();
            out.pushUrl = "rtmp://127.0.0.1/live/video";
            lsMediaCapture.LiveStreamingPara streaming = new lsMediaCapture.LiveStreamingPara();
            streaming.setStreamType(lsMediaCapture.StreamType.VIDEO);
            streaming.setFormatType(lsMediaCapture.FormatType.RTMP);
            assertTrue(vel.setupLiveStreaming(out, streaming, "video-session"));
            vel.beginLiveStreaming();
            List<Object> ids = new ArrayList<>();
            streamUntil("640x480", true, ids);
            // start finished once the first frame has reached the core
            assertTrue(ids.contains(24));
            // the decimator's input rate goes into the statistics
            assertTrue(Arrays.stream(vel.statInputFps).max().getAsLong() > 0);

            Camera device = camera().camera;
            // Entering the background releases the camera, and the 320x240 bitmap's frames take
            // over.
            vel.enterBackgroundVideo(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            assertTrue(shadowOf(device).isReleased());
            assertEquals("....", shown());
            // The first 320x240 report is passed over. The rate is checked on the next one, which
            // must fall within 12–17.
            streamUntil("320x240", false, ids);
            // the bitmap's frame at the para's 15 fps
            assertTrue(streamUntil("320x240", false, ids).matches("320x240 1[2-7] fps"));

            vel.resumeVideoEncode();
            // Resuming restarts the preview (id 23) and ends the background thread.
            assertNull(next(23));
            assertNull(vm.backgroundThread);
            streamUntil("640x480", true, ids);
            assertEquals("-#--", shown());
            vel.stopLiveStreaming();
            // Stopping the stream is answered by id 25 with null.
            assertNull(next(25));
        } finally {
            BackEnd.stop();
        }
    }

    @Test
    public void screenPreviewSendsTheFramesOfTheProjectionThatTheSystemGave() throws Exception {
        // Without the projection's binder in the intent, the screen preview fails with id 7.
        vel.startScreenPreview(view, new Intent(), para(640, 480, 40, 600000));
        assertEquals("Video Preview Error", next(7));
        // the system's part: the permission result carries the projection's binder
        Binder binder = new Binder();
        List<Object> started = new ArrayList<>();
        // The proxy answers asBinder with binder and keeps the callback passed to start. It
        // returns 0 for int methods and null for the rest.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (o, m, args) -> m.getName().equals("asBinder") ? binder
                        : m.getName().equals("start") ? started.add(args[0]) : m.getReturnType() == int.class ? 0 : null);
        // attachInterface makes queryLocalInterface hand back the proxy itself, with no IPC.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        vel.startScreenPreview(view, new Intent().putExtras(extras), para(640, 480, 15, 600000));
        assertNull(next(23));
        vm = vel.videoManager;
        recordOutgoing();
        Object capturer = vm.capturer.videoCapturer;
        Object source = field(capturer, "dataSource");
        Handler thread = (Handler) field(capturer, "mHandler");
        // Three images: two warm-up and one sent.
        for (int i = 0; i < 3; i++) {
            // the screen's next image in the virtual display's texture
            on(thread, () -> ((SurfaceTexture.OnFrameAvailableListener) source).onFrameAvailable((SurfaceTexture) field(source, "surfaceTexture")));
        }
        assertTrue(field(capturer, "mVirtualDisplay") != null);
        // turned to the portrait screen
        assertEquals(480 * 640 * 3 / 2, sent.get(0).length);
        assertEquals(1, sent.size());
        // the user stops the projection: the display goes
        ((IMediaProjectionCallback) started.get(0)).onStop();
        // Waits until the stop has been handled on the capturer's thread.
        on(thread, () -> { });
        assertNull(field(capturer, "mVirtualDisplay"));
    }
}
