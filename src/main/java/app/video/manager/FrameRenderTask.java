/*
 * Processes one byte-buffer camera frame on the VideoManager's worker, then wakes the capture
 * thread waiting on processorLock. It sets up the processor on first use, advances the surface
 * texture, applies frame decimation, and offers the raw data to the manager's callback. If the
 * callback returns a positive texture id, that texture is drawn into the overlay framebuffer and
 * read back as RGBA; otherwise the original data is processed as NV21. Both the dropped-frame
 * return and normal completion notify processorLock.
 */
package app.video.manager;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;

import app.video.manager.processing.OverlayRenderer;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.effect.VideoEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameRenderTask implements Runnable {
    public final CapturerFrameListener observer;
    public final CaptureConfig captureConfig;
    public final SurfaceTexture texture;
    public final byte[] data;
    public final int dataFormat;
    public final int rotation;
    public final int stride;
    public final boolean isFrontCamera;

    public FrameRenderTask(CapturerFrameListener observer,
                                CaptureConfig captureConfig,
                                SurfaceTexture texture,
                                byte[] data,
                                int dataFormat,
                                int rotation,
                                int stride,
                                boolean isFrontCamera) {
        this.observer = observer;
        this.captureConfig = captureConfig;
        this.texture = texture;
        this.data = data;
        this.dataFormat = dataFormat;
        this.rotation = rotation;
        this.stride = stride;
        this.isFrontCamera = isFrontCamera;
    }

    @Override
    public void run() {
        // The frame size comes from the capture config, not from the length of the data array.
        int width = captureConfig.width;
        int height = captureConfig.height;
        VideoManager videoManager = observer.videoManager;

        if(videoManager.processor == null) {
            // The processor is created once, sized by the first frame that arrives.
            videoManager.setupProcessor(width, height);
        }
        if (texture != null) {
            try {
                texture.updateTexImage();
            } catch(Exception ignored) {}
        }
        videoManager.mVideoDecimator.updateIncomingFrame();
        if (videoManager.mVideoDecimator.dropFrame()) {
            // A dropped frame must still notify, or the capture thread would stay blocked in wait.
            synchronized (videoManager.processorLock) {
                videoManager.processorLock.notify();
            }
            return;
        }

        // With no callback the result is 0, which takes the NV21 path. A positive result is used
        // as a GL texture id.
        int result = videoManager.callback != null ? videoManager.callback.onVideoCapture(data, dataFormat, width, height, rotation) : 0;
        if (result > 0) {
            // The callback returned a texture: render it offscreen and read it back as RGBA.
            OverlayRenderer overlay = videoManager.overlayProcessor;
            // The overlay is rebuilt when the frame size changes, for example from 1280x720 to
            // 640x480.
            if (overlay.width != width || overlay.height != height) {
                overlay.release();
                overlay.init(width, height);
            }

            if (overlay.pixelBuffer == null) {
                // RGBA takes 4 bytes per pixel, so a 1280x720 frame needs 3,686,400 bytes.
                overlay.pixelBuffer = new byte[width * height * 4];
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, overlay.framebuffer);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(overlay.handles.get("program").intValue());
            overlay.vertexBuffer.position(0);
            int positionHandle = overlay.handles.get("position").intValue();
            // Two components per vertex.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, overlay.vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionHandle);
            overlay.textureCoordBuffer.position(0);
            int textureCoordHandle = overlay.handles.get("inputTextureCoordinate").intValue();
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, overlay.textureCoordBuffer);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result);
            GLES20.glUniform1i(overlay.handles.get("inputImageTexture").intValue(), 0);
            // Four vertices cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(textureCoordHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The framebuffer is bound again so the read below comes from the overlay's color
            // attachment.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, overlay.framebuffer);
            if (overlay.pboEnabled) {
                // Double-buffered PBO read: read into one buffer, map the other.
                overlay.pboIndex = (overlay.pboIndex + 1) % 2;
                int mappedIndex = (overlay.pboIndex + 1) % 2;
                GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, overlay.pboIds[overlay.pboIndex]);
                VideoEffect.glReadPixelsPBO(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, overlay.pboIds[mappedIndex]);
                ByteBuffer byteBuffer = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * 4, GLES30.GL_MAP_READ_BIT);
                if (byteBuffer != null) {
                    byteBuffer
                            .order(ByteOrder.nativeOrder())
                            .get(overlay.pixelBuffer, 0, width * height * 4);
                } else {
                    lsLogUtil.instance().e("EglPBOHelper", "this device is not support PBO so use glReadPixels");
                    // PBO reading is turned off for later frames; on this frame pixelBuffer keeps
                    // its earlier contents.
                    overlay.pboEnabled = false;
                }
                GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
            } else {
                // Synchronous fallback that reads straight into pixelBuffer.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(overlay.pixelBuffer).position(0));
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The RGBA readback is processed with the frame's own config, rotation, stride and
            // facing.
            videoManager.processFrame(VideoEffect.DataFormat.RGBA, overlay.pixelBuffer, this.captureConfig, this.rotation, this.stride, this.isFrontCamera);
        } else {
            videoManager.processFrame(VideoEffect.DataFormat.NV21, data, this.captureConfig, this.rotation, this.stride, this.isFrontCamera);
        }

        synchronized (videoManager.processorLock) {
            videoManager.processorLock.notify();
        }
    }
}
