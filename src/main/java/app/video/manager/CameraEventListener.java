/*
 * Forwards camera events from the capture library to the VideoManager's event listener. Only a
 * camera error reaches the listener, reported as an open error; the first available frame is just
 * logged, and freeze, opening and close events are ignored.
 */
package app.video.manager;

import app.audio.VideoEventListener;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

public class CameraEventListener implements CameraVideoCapturer.CameraEventsHandler{

    public final VideoManager videoManager;

    public CameraEventListener(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onCameraError(String s) {
        // The listener is read once into a local, so the null check and the call use the same
        // reference.
        VideoEventListener listener = videoManager.eventListener;
        if(listener != null) {
            listener.onCameraOpenError();
        }
    }

    @Override
    public void onCameraFreezed(String errorDescription) {

    }

    @Override
    public void onCameraOpening(int cameraId) {

    }

    @Override
    public void onFirstFrameAvailable() {
        lsLogUtil.instance().i("VideoManager", "VideoCapturer onFirstFrameAvailable");
    }

    @Override
    public void onCameraClosed() {

    }
}
