package app.audio;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMediaNative;
import com.netease.LSMediaCapture.video.ResolutionChange;
import com.netease.vcloud.video.effect.VideoEffect;

/**
 * Passes captured YUV frames to native capture. Frames are scaled to the resolution set through
 * change() when it differs.
 */
public class FrameAnalyzer implements ResolutionChange {
    public VideoEventListener listener;
    public boolean paused = false;
    public boolean initialized = false;
    public int qosWidth = 0;
    public int qosHeight = 0;
    public byte[] qosBuffer;
    /**
     * Guards qosWidth, qosHeight and qosBuffer shared by change() and encodeFrame().
     */
    public final byte[] qosLock = new byte[0];
    public int minBitrate;
    public int maxBitrate;
    public int profile = 2;
    public int level = 1;
    public boolean resSwitchEnabled = false;

    public boolean firstFrame = true;
    public int checkCount = 0;
    public int adjustCount = 0;


    public FrameAnalyzer() {
    }

    /**
     * Always returns 0. An InitVideo failure reaches the listener as handleVideoError(-5).
     */
    public int encodeFrame(byte[] src, int width, int height){
        if (this.paused) {
            return 0;
        } else {
            if (!this.initialized) {
                // Set before InitVideo, so a failed init is not retried on later frames.
                this.initialized = true;
                lsLogUtil.instance().i("lsVideoEncodeImpl", "lsMediaNative.InitVideo()");
                int ret = lsMediaNative.InitVideo(width, height, this.minBitrate, this.maxBitrate, this.profile, this.level);
                float r = (float) width / (float) height;
                // Exact float match for 16:9 in either orientation. For example, 1280x720 gives
                // 1.7777778F, while 4:3 matches neither.
                boolean isLandSace = r == 1.7777778F || r == 0.5625F;
                lsMediaNative.InitChangeRes(false, isLandSace, this);
                // A failed InitVideo leaves video not ready and posts no 21.
                if (this.listener != null && ret == 0) {
                    listener.videoReady = true;
                    // Message 21 goes out for video-only streams, or for AV once audio is ready.
                    if((listener.liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO)
                            ||(listener.liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV && listener.audioReady)) {
                        listener.postMessage(21, "Start livestreaming Finished");
                    }
                }

                if (ret != 0) {
                    if (this.listener != null) {
                        this.listener.handleVideoError(-5);
                    }

                    lsLogUtil.instance().e("lsVideoEncodeImpl", "lsMediaNative.InitVideo failed: " + ret);
                } else {
                    lsLogUtil.instance().i("lsVideoEncodeImpl", "lsMediaNative.InitVideo() success");
                }
            }

            if (this.listener != null) {
                this.listener.videoPacketBusy = true;
            }


            if (firstFrame) {
                lsLogUtil.instance().i("lsVideoEncodeImpl", "start lsMediaNative.VideoCapture");
            }

            int ret = 0;
            synchronized (this.qosLock) {
                // Scale to the QoS resolution when it differs from the captured frame.
                if (this.qosWidth * this.qosHeight != 0 && (width != this.qosWidth || height != this.qosHeight)) {
                    // YUV 4:2:0 size, e.g. 640x360 needs 640*360*3/2 = 345600 bytes.
                    int size = this.qosWidth * this.qosHeight * 3 / 2;
                    // The buffer is reallocated only when the target size changes.
                    if (this.qosBuffer == null || this.qosBuffer.length != size) {
                        lsLogUtil.instance().i("lsVideoEncodeImpl", "encode QOS change resolution width: " + this.qosWidth + " height: " + this.qosHeight + " so reset  mQosBuffer");
                        this.qosBuffer = new byte[size];
                    }

                    VideoEffect.YUVScale(src, width, height, this.qosBuffer, this.qosWidth, this.qosHeight);
                    lsMediaNative.VideoCapture(this.qosBuffer, this.qosWidth, this.qosHeight);
                } else {
                    lsMediaNative.VideoCapture(src, width, height);
                }
            }

            if (firstFrame) {
                lsLogUtil.instance().i("lsVideoEncodeImpl", "lsMediaNative.VideoCapture  ret: " + ret);
                firstFrame = false;
            }

            if (this.listener != null) {
                this.listener.videoPacketBusy = false;
            }

            return 0;
        }
    }

    public void release() {

        lsLogUtil.instance().i("lsVideoEncodeImpl", "lsVideoEncodeImpl unInit");

        lsLogUtil.instance().i("lsVideoEncodeImpl", "lsMediaNative.SetReleaseVideo()");
        lsMediaNative.SetReleaseVideo();

        // The next session starts the native encoder again at its first frame, and captures at
        // the frame's own size until change() is called again.
        this.initialized = false;
        this.qosWidth = 0;
        this.qosHeight = 0;
        listener = null;
    }

    public void init(int minBitrate, int maxBitrate, int profile, int level, boolean enable){

        lsLogUtil.instance().i("lsVideoEncodeImpl", "lsVideoEncodeImpl init");
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.profile = profile;
        this.level = level;
        this.resSwitchEnabled = enable;
    }

    public void setListener(VideoEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void change(int resoWidth, int resoHeight, int kbps, int level) {
        synchronized (this.qosLock) {
            lsLogUtil.instance().i("lsVideoEncodeImpl", "QOS change resolution width: " + resoWidth + " height: " + resoHeight + " bitrate: " + kbps + " framerate: " + level);
            if (this.resSwitchEnabled) {
                this.qosWidth = resoWidth;
                this.qosHeight = resoHeight;
            } else {
                lsLogUtil.instance().w("lsVideoEncodeImpl", "QOS change resolution but mRes_switch = false so cancel");
            }

        }
    }
}
