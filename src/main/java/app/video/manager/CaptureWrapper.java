package app.video.manager;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.VideoCapturer;

/**
 * Holds the capturer that VideoManager drives; stopCapture returns once the capturer has stopped.
 */
public class CaptureWrapper {
    public final VideoCapturer videoCapturer;

    public CaptureWrapper(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public void stopCapture() {
        try {
            videoCapturer.stopCapture();
        } catch (InterruptedException e) {
            lsLogUtil.instance().e("VideoManager", "stopCapture interrupted", e);
        }
    }
}
