/*
 * Runs the camera capture pipeline. The constructor connects a capturer to frame and camera-event
 * listeners, and startCapture starts capture and resets per-session state. While a render view is
 * set, each frame passed to processFrame is converted to YUV by a lazily created VideoEffect,
 * given watermarks and graffiti, drawn, and handed to the analyzer. The effect and its stored
 * settings are shared across threads under effectLock, and the processors are shared under
 * processorLock. An optional background thread feeds a fixed bitmap or the latest captured frame
 * to the analyzer on a timer, and release tears everything down in a fixed order.
 */
package app.video.manager;

import app.audio.FrameAnalyzer;
import app.audio.VideoEventListener;
import app.video.manager.processing.FrameProcessor;
import app.video.manager.processing.HardwareProcessor;
import app.video.manager.processing.OverlayRenderer;
import app.video.manager.processing.SoftwareProcessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.VideoCapturer;
import com.netease.vcloud.video.capture.VideoDecimator;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

import java.nio.ByteBuffer;

public class VideoManager {

    /**
     * Overwritten by processFrame from each frame's CaptureConfig, so these always describe the
     * most recent frame rather than the requested capture size.
     */
    public int frameWidth, frameHeight;
    /**
     * Set only by configureFrame and passed to TOYUV420 alongside the per-call view size;
     * processFrame's parameters of the same name shadow these.
     */
    public int viewWidth, viewHeight;
    public int targetFrameRate;

    public Context context;
    public CaptureWrapper capturer;
    public NeteaseView renderView;
    public VideoCallback callback;
    public FrameAnalyzer analyzer;
    public VideoEventListener eventListener;

    /**
     * Guards effect and the stored filter level, beauty level and type, so setters, initEffect and
     * releaseEffect never see a half-built or half-released effect.
     */
    public final Object effectLock = new Object();
    public VideoEffect effect;
    public float filterLevel;
    public int beautyLevel;
    public VideoEffect.FilterType filterType = VideoEffect.FilterType.none;
    public boolean frontCamera;
    public boolean mirrored;
    public final boolean filterEnabled;//是否开启美颜特效
    public final boolean secondaryEnabled;

    /**
     * Volatile because configureFrame can reset it from a caller thread while the frame thread
     * reads it; while true, processFrame drops frames after converting them.
     */
    public volatile boolean warmingUp = true;
    public int warmupFrames = 0;
    /**
     * Set from another thread to request one snapshot; the frame thread clears it after posting a
     * single bitmap.
     */
    public volatile boolean sSnapshotPending = false;

    public Handler backgroundHandler;
    public BackgroundCaptureThread backgroundThread;
    /**
     * Output of TOYUV420: entry 1 is used when the front or dual-stream output is wanted,
     * otherwise entry 0; also read by the background analysis thread.
     */
    public VideoEffect.YUVData[] mYUVFrame;
    public VideoDecimator mVideoDecimator;

    /**
     * Held while processors are created or released, so setupProcessor and releaseProcessors
     * cannot interleave.
     */
    public final Object processorLock = new Object();
    public FrameProcessor processor;
    public OverlayRenderer overlayProcessor;

    public Handler effectHandler;
    public boolean dualStream;

    public boolean waterEnabled = true;
    public boolean dynamicWaterEnabled = true;
    public boolean graffitiEnabled = true;
    public boolean supportedSizeRatio = true;


    public VideoManager(Context context, boolean filterEnabled, boolean frontCamera, boolean secondaryEnabled, VideoCapturer sourceCapturer) {
        //add log
        AbstractLog.init(lsLogUtil.instance());
        this.filterEnabled = filterEnabled;
        this.secondaryEnabled = secondaryEnabled;

        // 未开启滤镜时创建其他特效线程
        if (!filterEnabled) {
            // The extra effect thread exists only when filtering is off, so postRunnable returns
            // false whenever filterEnabled is true.
            HandlerThread handlerThread_other = new HandlerThread("OtherEffectThread");
            handlerThread_other.start();
            backgroundHandler = new Handler(handlerThread_other.getLooper());
        }
        this.frontCamera = frontCamera;
        // mirrored is never set here for a rear camera, so it keeps its default of false.
        if (frontCamera) {
            this.mirrored = true;    //记录采集镜像
        }
        this.context = context;
        mVideoDecimator = new VideoDecimator();

        final CapturerFrameListener capturerCallback = new CapturerFrameListener(this);
        final CameraEventListener cameraEventsCallback = new CameraEventListener(this);

        // Camera-event handling is attached only when the wrapped capturer is a
        // CameraVideoCapturer; other capturer types still receive frames through capturerCallback.
        capturer = new CaptureWrapper(sourceCapturer);
        if (capturer.videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer)(capturer.videoCapturer)).setCameraEventsHandler(cameraEventsCallback);
        }
        capturer.videoCapturer.initialize(context, capturerCallback, null);
        lsLogUtil.instance().i("VideoManager", "init VideoManager "
                + " filter: " + filterEnabled
                + " frontCamera: " + frontCamera);
    }

    public final void setupProcessor(int width, int height) {
        synchronized (processorLock) {
            int[] supportedSizes = FrameProcessor.SUPPORTED_RESOLUTIONS;

            // Hardware processing is preferred and software is the fallback; both start
            // immediately after being configured to the same size as the overlay renderer.
            if (HardwareProcessor.isSupported()) {
                processor = new HardwareProcessor(null, supportedSizes);
            } else {
                processor = new SoftwareProcessor(null, supportedSizes);
            }
            processor.configure(width, height);
            processor.start();

            overlayProcessor = new OverlayRenderer();
            overlayProcessor.configure(width, height);
        }
    }

    //开始设备采集
    public void startCapture(int width, int height, int fps) {
        capturer.videoCapturer.setSupportedSizeRatio(supportedSizeRatio);
        capturer.videoCapturer.startCapture(width, height, fps);
        // Called after startCapture so that the warm-up flag, target frame rate and view size are
        // reset for the new session.
        configureFrame(width, height, fps);
    }


    //释放采集相关
    public void release() {
        lsLogUtil.instance().i("VideoManager", "VideoManager release");
        // Capture is stopped first (stopCapture returns once the capturer has stopped), so no frame
        // uses or re-creates the released effect; it is disposed before the background thread is
        // stopped and references cleared, so no new frames arrive against nulled fields.
        capturer.stopCapture();
        releaseEffect();
        capturer.videoCapturer.dispose();
        stopBackgroundThread();
        callback = null;
        analyzer = null;
        renderView = null;
        mVideoDecimator = null;
        mYUVFrame = null;
        eventListener = null;
        releaseProcessors();
        if (backgroundHandler != null) {
            // quitSafely lets messages already due on the extra effect thread run before its
            // looper stops, and drops later ones.
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }
    }

    public final void stopBackgroundThread(){
        if (null != backgroundThread) {
            try {
                backgroundThread.running = false;
                // Clearing the volatile flag ends the loop after its current sleep; if the thread
                // has not finished within 3 seconds, the reference is dropped anyway.
                backgroundThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();

                lsLogUtil.instance().e("VideoManager", "stopBackgroundThread failed after 3s ", e);
            }
            backgroundThread = null;
            lsLogUtil.instance().i("VideoManager", "stopBackgroundThread");
        }
    }

    //内部切换相机
    public void switchCamera2() {
        lsLogUtil.instance().i("VideoManager", "switchCamera ");
        CameraSwitchListener switchCameraCallback = new CameraSwitchListener(this);
        if (capturer.videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer)(capturer.videoCapturer)).switchCamera(switchCameraCallback);
        }
    }

    //一帧数据到达
    //输入帧率控制
    //对美颜特效等操作
    public final void processFrame(VideoEffect.DataFormat format, byte[] data, CaptureConfig captureConfig, int viewWidth, int viewHeight, boolean drawFront) {
        // The frame size is taken from each frame's config, so a capture resolution change is
        // picked up without reconfiguring.
        frameWidth = captureConfig.width;
        frameHeight = captureConfig.height;

        if (null != renderView) {
            // Creates the effect on the first frame after construction or after releaseEffect;
            // later calls do nothing while the effect exists.
            initEffect(context, filterEnabled, true);
            boolean isMirrored = false;

            //双路直推
            if (drawFront && (mirrored || dualStream)) {
                isMirrored = true;
            }

            //转换为YUV帧
            if (filterEnabled) {
                // With filtering on, the frame goes through the filter into RGBA first, so
                // TOYUV420 always receives either RGBA or the capturer's original format.
                byte[] rgbaBuffer = effect.filterBufferToRGBA(format, data, frameWidth, frameHeight);
                mYUVFrame = effect.TOYUV420(rgbaBuffer, VideoEffect.DataFormat.RGBA, frameWidth, frameHeight, viewWidth, viewHeight, this.viewWidth, this.viewHeight, isMirrored, false);
            } else {    //不开启特效
                mYUVFrame = effect.TOYUV420(data, format, frameWidth, frameHeight, viewWidth, viewHeight, this.viewWidth, this.viewHeight, isMirrored, false);
            }

            //判空
            if (mYUVFrame == null) {
                return;
            }

            //丢弃起始帧
            if (warmingUp) {
                // Starting from 0, the first frame raises the counter to 1 and the second resets
                // it and ends warm-up, so two converted frames are dropped after each
                // configureFrame.
                if (warmupFrames < 1) {
                    warmupFrames++;
                } else {
                    warmupFrames = 0;
                    warmingUp = false;
                }
                return;
            }

            // capture bitmap
            if (sSnapshotPending) {
                Bitmap bitmap;
                // The snapshot uses the same entry the analyzer uses, which is the dual-stream
                // frame for a front draw, rather than the one that is rendered.
                if (drawFront && dualStream) {
                    bitmap = toBitmap(mYUVFrame[1]);
                } else {
                    bitmap = toBitmap(mYUVFrame[0]);
                }
                if (null != eventListener) {
                    // The bitmap is still converted when no listener is set, and the pending flag
                    // is cleared either way, so the request is consumed.
                    eventListener.postMessage(39 , bitmap);
                }
                sSnapshotPending = false;
            }

            //图片水印/动态水印/涂鸦
            applyEffectsWithDirection(mYUVFrame[0], dynamicWaterEnabled);

            //双路效果
            if(drawFront && mirrored) {
                applyEffectsWithDirection(mYUVFrame[1], !dynamicWaterEnabled);
                renderView.draw(mYUVFrame[1].data, mYUVFrame[1].width, mYUVFrame[1].height);
            } else {
                renderView.draw(mYUVFrame[0].data, mYUVFrame[0].width, mYUVFrame[0].height);
            }

            // analyze
            if (null != analyzer) {
                int count = 0;
                if(drawFront && dualStream) {
                    // Adds only the overlays that are switched off for preview, or all of them
                    // when dual-stream runs unmirrored, before encoding.
                    applyEffects(mYUVFrame[1]);
                    count = analyzer.encodeFrame(mYUVFrame[1].data, mYUVFrame[1].width, mYUVFrame[1].height);
                } else {
                    applyEffects(mYUVFrame[0]);
                    count = analyzer.encodeFrame(mYUVFrame[0].data, mYUVFrame[0].width, mYUVFrame[0].height);
                }

                // A nonzero count from encodeFrame is reported as a video error; zero is treated
                // as success.
                if (0 != count) {
                    if (null != eventListener) {
                        eventListener.handleVideoError(count);
                    }
                }
            }

            if (null != eventListener) {
                eventListener.flushCustomData();
            }
        }
    }

    //叠加各种特效
    public final void applyEffects(VideoEffect.YUVData yuvData) {
        // This is the complement of applyEffectsWithDirection: each overlay is applied when its
        // flag is off. For example, with mirrored false and dualStream true, withoutReverse is
        // true and all three overlays are applied regardless of their flags.
        boolean withoutReverse = (!mirrored && dualStream); //双路不反转标记位
        if (!waterEnabled || withoutReverse) {
            if(null != effect) {
                effect.effectWater(yuvData);
            }
        }
        if (!dynamicWaterEnabled || withoutReverse) {
            if(null != effect) {
                effect.effectDynamicWater(yuvData, !dynamicWaterEnabled);
            }
        }
        if(!graffitiEnabled || withoutReverse) {
            if(null != effect) {
                effect.effectGraffiti(yuvData);
            }
        }
    }

    /**
     * 对yuv帧应用水印等特效
     */
    public final void applyEffectsWithDirection(VideoEffect.YUVData yuvData, boolean staticFlag) {
        if (waterEnabled) {
            if(null != effect) {
                effect.effectWater(yuvData);
            }
        }
        if (dynamicWaterEnabled) {
            if(null != effect) {
                effect.effectDynamicWater(yuvData, staticFlag);
            }
        }
        if(graffitiEnabled) {
            if(null != effect) {
                effect.effectGraffiti(yuvData);
            }
        }
    }

    public boolean postRunnable(Runnable runnable) {
        if (null != backgroundHandler) {
            // Posting with this as the token lets every runnable queued here be removed together;
            // returns false if the handler was never created or was cleared by release.
            return backgroundHandler.postAtTime(runnable, this, SystemClock.uptimeMillis());
        }
        return false;
    }

    public final void configureFrame(int viewWidth, int viewHeight, int fps) {
        // Dropping the first frames is restarted on every reconfigure, not only at construction.
        warmingUp = true;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        targetFrameRate = fps;
        mVideoDecimator.setTargetFrameRate(fps);
        if (null != renderView) {
            renderView.init(this.viewWidth, this.viewHeight);
        }
    }


    public final void releaseProcessors() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
            if (overlayProcessor != null) {
                overlayProcessor.release();
                overlayProcessor = null;
            }
        }
    }


    /**
     * 设置滤镜等级
     */
    synchronized public void setFilterLevel(float level) {
        synchronized (effectLock) {
            filterLevel = level;
            // The level is stored even without an effect and is forwarded only when filtering is
            // on; initEffect replays the stored value once an effect exists.
            if (null != effect && filterEnabled) {
                effect.setFilterLevel(level);
            }
        }
    }

    /**
     * 美颜等级
     */
    synchronized public void setBeautyLevel(int level) {
        synchronized (effectLock) {
            beautyLevel = level;
            if (null != effect && filterEnabled) {
                effect.setBeautyLevel(level);
            }
        }
    }

    /**
     * 美颜特效初始化
     */
    synchronized public final void initEffect(Context context, boolean enableFilter, boolean enableBeauty) {
        synchronized (effectLock) {
            if (null == effect) {
                // Binds to the looper of the thread that first creates the effect, so
                // releaseEffect later disposes the effect on that same thread.
                effectHandler = new Handler(Looper.myLooper());
                effect = VideoEffectFactory.getVCloudEffect();
                effect.init(context, enableFilter, enableBeauty);
                // Levels and filter type set before the effect existed are replayed here; like the
                // setters, this method takes this before effectLock, so both locks are always
                // taken in the same order and calling the setters here does not deadlock.
                setFilterLevel(filterLevel);
                setBeautyLevel(beautyLevel);
                setFilterType(filterType);
                lsLogUtil.instance().i("VideoManager", "initEffect useFilter: " + enableFilter);
            }
        }
    }

    /**
     * 设置涂鸦
     */
    public void addGraffiti(Bitmap bitmap, int posX, int posY) {
        synchronized (effectLock) {
            if (null != effect) {
                effect.addGraffiti(bitmap, posX, posY);
            }
        }
    }

    /**
     * 设置静态水印
     */
    public void addWaterMark(Bitmap bitmap, VideoEffect.Rect rectF, int posX, int posY) {
        synchronized (effectLock) {
            if (null != effect) {
                effect.addWaterMark(bitmap, rectF, posX, posY);
            }
        }
    }

    synchronized public void setFilterType(VideoEffect.FilterType type) {
        synchronized (effectLock) {
            // A null type keeps the previously stored type but is still forwarded to an existing
            // effect.
            if (null != type) {
                filterType = type;
            }
            if (null != effect && filterEnabled) {
                effect.setFilterType(type);
            }
        }
    }

    public void setRenderView(NeteaseView view) {
        lsLogUtil.instance().i("VideoManager", "setRenderView ");
        renderView = view;
    }

    //动态水印
    public void addDynamicWaterMark(Bitmap[] bitmaps, VideoEffect.Rect screenRect, int xLeft, int yBottom, int duration, boolean repeated) {
        synchronized (effectLock) {
            if(null != effect) {
                // Passes targetFrameRate from configureFrame, which stays 0 if this is called
                // before capture has been configured.
                effect.addDynamicWaterMark(bitmaps, screenRect, xLeft, yBottom, duration, targetFrameRate, repeated);
            }
        }
    }

    public float getInputFrameRate() {
        if (null != mVideoDecimator) {
            return mVideoDecimator.getInputFrameRate();
        }
        // Returns 0 after release, because release clears the decimator.
        return 0;
    }

    //bitmap
    public final Bitmap toBitmap(VideoEffect.YUVData frame) {
        if (frame != null) {
            // Allocates four bytes per pixel, for example 640x480 needs 1,228,800 bytes, to match
            // ARGB_8888 for copyPixelsFromBuffer.
            byte[] argbFrame = new byte[frame.width*frame.height*4];
            VideoEffect.TOARGB(frame.data, VideoEffect.DataFormat.YUV420.ordinal(), frame.width, frame.height, argbFrame);
            Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argbFrame));
            return bitmap;
        }
        return null;
    }

    //后台分析线程
    public class BackgroundCaptureThread extends Thread {

        /**
         * Starts false, so the caller must set it true before start() or run converts the bitmap
         * and exits immediately.
         */
        public volatile boolean running;
        public int frameIntervalMs = 50;
        public Bitmap frame;

        public BackgroundCaptureThread(Bitmap frame, int frameRate) {
            super("Background_VideoCaptureThread");
            running = false;
            // Converts frames per second into the loop's sleep, for example 20 fps gives 50 ms; a
            // frame rate of 0 makes this division throw.
            frameIntervalMs = 1000 / frameRate;
            this.frame = frame;
        }

        @Override
        public void run() {
            VideoEffect.YUVData yuvFrame = null;
            // The bitmap is converted to YUV once and then released; without a usable bitmap, the
            // loop analyzes the latest camera frame instead.
            if (null!=frame && frame.getByteCount() > 0) {
                byte[] frameData = new byte[frame.getByteCount()];
                frame.copyPixelsToBuffer(ByteBuffer.wrap(frameData));
                int width = frame.getWidth();
                int height = frame.getHeight();
                yuvFrame = VideoEffect.YUVData.createYuv(width, height);
                VideoEffect.TOYUV(frameData, VideoEffect.DataFormat.RGBA.ordinal(), width, height, 0, yuvFrame.data, yuvFrame.width, yuvFrame.height);
                frame = null;
            }
            while (running) {
                if (null != analyzer) {
                    int analyzeResult = 0;
                    if (null != yuvFrame) {
                        analyzeResult = analyzer.encodeFrame(yuvFrame.data, yuvFrame.width, yuvFrame.height);
                    } else if (null != mYUVFrame) {
                        // Unlike processFrame, this chooses the entry from frontCamera rather than
                        // the per-frame draw flag.
                        if(frontCamera && dualStream){
                            analyzeResult = analyzer.encodeFrame(mYUVFrame[1].data, mYUVFrame[1].width, mYUVFrame[1].height);
                        } else {
                            analyzeResult = analyzer.encodeFrame(mYUVFrame[0].data, mYUVFrame[0].width, mYUVFrame[0].height);
                        }
                    }

                    if (0 != analyzeResult) {
                        if (null != eventListener) {
                            eventListener.handleVideoError(analyzeResult);
                        }
                    }
                }

                SystemClock.sleep(frameIntervalMs);
            }
        }
    }

    //释放Effect
    public final void releaseEffect() {
        synchronized (effectLock) {
            // The field is cleared under the lock at once, so frames and setters see no effect
            // immediately, while disposal is queued on the creating thread's handler.
            VideoEffect _effect = this.effect;
            if (null != _effect) {
                lsLogUtil.instance().i("VideoManager", "mEffect.unInit()");
                effectHandler.post(new EffectReleaser(this, _effect));
            }
            this.effect = null;
        }
    }

}
