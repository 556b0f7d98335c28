/*
 * Updates VideoManager state when a camera switch finishes or fails. Both outcomes set warmingUp,
 * which makes CapturerFrameListener skip the next texture frames before it draws or encodes again.
 * A successful switch also records the camera facing and tells the event listener.
 */
package app.video.manager;

import app.audio.VideoEventListener;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

public class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    public final VideoManager videoManager;

    public CameraSwitchListener(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        videoManager.frontCamera = isFrontCamera;
        // A switch to the back camera leaves mirrored as it was; only a front switch forces it on.
        if(isFrontCamera) {
            videoManager.mirrored = true;
        }
        videoManager.warmingUp = true;
        VideoEventListener listener = videoManager.eventListener;
        if(listener != null) {
            listener.notifySwitchCamera(isFrontCamera);
        }
        lsLogUtil.instance().i("VideoManager", "switchCamera done isFrontCamera: " + isFrontCamera);
    }

    @Override
    public void onCameraSwitchError(String error) {
        lsLogUtil.instance().i("VideoManager", "switchCamera error: " + error);
        // Warm-up is set on failure too, so frames are still skipped after a failed switch.
        videoManager.warmingUp = true;
    }
}
