/*
 * Receives captured camera frames and routes them through the VideoManager, whose fields are the
 * state shared by every step. Byte-buffer frames are posted to the manager as a FrameRenderTask,
 * and the capture thread blocks on processorLock until that task notifies. Texture frames are
 * handled inline. That path covers frame decimation, filtering to RGBA, conversion to a pair of
 * YUV frames, warm-up skipping, snapshot, preview drawing, encoding and the custom-data flush.
 */
package app.video.manager;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import app.audio.VideoEventListener;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.effect.VideoEffect;

public class CapturerFrameListener implements CapturerObserver {
    public final VideoManager videoManager;

    public CapturerFrameListener(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        lsLogUtil.instance().i("VideoManager", "VideoCapturer " + "onCapturerStarted : " + success);
        if (success) {
            VideoEventListener listener = videoManager.eventListener;
            if (listener != null) {
                listener.onCameraOpenSuccess();
            }
        }
    }

    @Override
    public void onCapturerStopped() {
        lsLogUtil.instance().i("VideoManager", "VideoCapturer " + "onCapturerStopped : ");
    }

    @Override
    public void onOutputFormatRequest(int width, int height, int framerate) {

    }


    //byte 回调数据
    @Override
    public void onByteBufferFrameCaptured(int dataFormat, SurfaceTexture texture, byte[] data, CaptureConfig config, int rotation, int stride, boolean isFrontCamera, long timestamp) {
        // Posting while holding processorLock means the task cannot notify before this thread
        // waits, because the task needs the same lock to notify and wait releases it; otherwise a
        // notify could be lost and capture would block.
        synchronized (videoManager.processorLock) {
            videoManager.postRunnable(new FrameRenderTask(this,config,texture,data,dataFormat,rotation, stride,isFrontCamera));
            try {
                videoManager.processorLock.wait();
            } catch (InterruptedException ie){
                // On interrupt the method returns without waiting further for the task, and the
                // thread keeps its interrupt status.
                ie.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onTextureFrameCaptured(int textureId, SurfaceTexture texture, int width, int height,
                                       int rotation,int stride, boolean isFrontCamera, long timestamp) {
        videoManager.initEffect(videoManager.context,videoManager.filterEnabled,false);
        videoManager.frameWidth = width;
        videoManager.frameHeight = height;
        // The decimator counts every incoming frame, including frames returned below for a null
        // texture or a failed update.
        videoManager.mVideoDecimator.updateIncomingFrame();
        if(texture == null) {
            return;
        }
        try {
            // Latches the newest camera image into the texture; if that throws, the frame is
            // dropped.
            texture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (videoManager.mVideoDecimator.dropFrame()) {
            return;
        }

        // With secondary output on and no render view, processing stops here, so nothing is drawn,
        // snapshotted or encoded.
        boolean isFullView = videoManager.secondaryEnabled && videoManager.renderView == null;
        if(isFullView) {
            return;
        }

        int targetWidth = videoManager.viewWidth;
        int targetHeight = videoManager.viewHeight;

        // Example: a 1280x720 frame with a 640x360 view gives equal aspects (about 1.778), so
        // filtering works at 640x360. Example: a 720x1280 frame with rotation 0 and a 1280x720
        // view swaps the target to 720x1280.
        if (width != targetWidth) {
            float srcAspect = ((float) targetWidth) / ((float) targetHeight);
            float destAspect = ((float) width) / ((float) height);
            if (srcAspect == destAspect) {
                width = targetWidth;
                height = targetHeight;
            }
            if (rotation == 0 && width == targetHeight && height == targetWidth) {
                targetWidth = videoManager.viewHeight;
                targetHeight = videoManager.viewWidth;
            }
        }
        // Mirroring in the YUV conversion applies only to the front camera, and only when mirrored
        // or dual stream is on.
        boolean front = isFrontCamera && (videoManager.mirrored || videoManager.dualStream);
        byte[] outData = null;
        // effectLock guards the effect; if it has been released the frame is dropped.
        synchronized (videoManager.effectLock) {
            if(videoManager.effect == null) return;
            // filter
            outData = videoManager.effect.filterTextureToRGBA(textureId, width, height);
            // RGBA2YUV and mirror
            videoManager.mYUVFrame = videoManager.effect.TOYUV420(outData, VideoEffect.DataFormat.RGBA, width, height, rotation, stride, targetWidth, targetHeight, front, false);
        }

        if(videoManager.mYUVFrame == null) {
            return;
        }
        // After a camera switch, skip frames until the warm-up is over.
        if (videoManager.warmingUp) {
            // Trace: the first frame while warming up moves warmupFrames from 0 to 1, and the
            // second resets it and clears warmingUp, so two frames are skipped.
            if (videoManager.warmupFrames < 1) {
                videoManager.warmupFrames++;
            } else {
                videoManager.warmupFrames = 0;
                videoManager.warmingUp = false;
            }
            return;
        }
        // The snapshot is taken from the second YUV frame for a front camera with dual stream,
        // otherwise from the first. The flag is cleared so only one bitmap is posted.
        if(videoManager.sSnapshotPending) {
            Bitmap bitmap = videoManager.toBitmap((isFrontCamera && videoManager.dualStream) ? videoManager.mYUVFrame[1] : videoManager.mYUVFrame[0]);
            if (videoManager.eventListener != null) {
                videoManager.eventListener.postMessage(39, bitmap);
            }
            videoManager.sSnapshotPending = false;
        }
        videoManager.applyEffectsWithDirection(videoManager.mYUVFrame[0], videoManager.dynamicWaterEnabled);
        if (videoManager.renderView != null) {
            if (isFrontCamera && videoManager.mirrored) {
                // The mirrored frame gets the opposite direction flag from the one applied to the
                // plain frame.
                videoManager.applyEffectsWithDirection(videoManager.mYUVFrame[1], !videoManager.dynamicWaterEnabled);
                videoManager.renderView.draw(videoManager.mYUVFrame[1].data, videoManager.mYUVFrame[1].width, videoManager.mYUVFrame[1].height);
            } else {
                videoManager.renderView.draw(videoManager.mYUVFrame[0].data, videoManager.mYUVFrame[0].width, videoManager.mYUVFrame[0].height);
            }
        }
        // The encoded frame follows the same front plus dual-stream choice as the snapshot. A
        // non-zero encoder result is passed to the listener as an error.
        if (videoManager.analyzer != null) {
            int ret = 0;
            if (isFrontCamera && videoManager.dualStream) {
                videoManager.applyEffects(videoManager.mYUVFrame[1]);
                ret = videoManager.analyzer.encodeFrame(videoManager.mYUVFrame[1].data, videoManager.mYUVFrame[1].width, videoManager.mYUVFrame[1].height);
            } else {
                videoManager.applyEffects(videoManager.mYUVFrame[0]);
                ret = videoManager.analyzer.encodeFrame(videoManager.mYUVFrame[0].data, videoManager.mYUVFrame[0].width, videoManager.mYUVFrame[0].height);
            }
            if (ret != 0 && videoManager.eventListener != null) {
                videoManager.eventListener.handleVideoError(ret);
            }
        }
        // Custom data is flushed only for frames that got this far; dropped and warm-up frames
        // return earlier.
        VideoEventListener listener = videoManager.eventListener;
        if (listener != null) {
            listener.flushCustomData();
        }
    }

}
