package com.netease.vcloud.video.effect.vcloud.core;

import android.graphics.Bitmap;
import android.opengl.EGLContext;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.pipeline.GLFilter;

import java.nio.ByteBuffer;

/**
 * STAND-IN for the GL renderer that runs the effect's filter chain on the GPU. GL is not run here
 * and shaders are not built: it keeps the chain it is given (field filter), turns NV21 (or RGBA)
 * buffers and bitmaps into RGBA on the CPU so that the filter path carries frames on, and its
 * texture calls give an RGBA buffer of the frame's size.
 */
public class GpuRenderer {
    public final EGLContext sharedContext;
    public GLFilter filter;

    private int nextTexture = 1;

    public GpuRenderer(EGLContext sharedContext) {
        this.sharedContext = sharedContext;
    }

    public void setFilter(GLFilter filter) {
        this.filter = filter;
    }

    public void onCameraSwitch() {
    }

    public byte[] filterBufferToRGBA(VideoEffect.DataFormat format, byte[] data, int width, int height) {
        if (format == VideoEffect.DataFormat.RGBA) {
            return data.clone();
        }
        byte[] pixels = new byte[width * height * 4];
        VideoEffect.TOARGB(data, format.ordinal(), width, height, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        return rgba(bitmap);
    }

    public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height) {
        return rgba(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * The bitmap's pixels as R, G, B, A bytes, as GL reads them.
     */
    private static byte[] rgba(Bitmap bitmap) {
        int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            rgba[i * 4] = (byte) (colors[i] >> 16);
            rgba[i * 4 + 1] = (byte) (colors[i] >> 8);
            rgba[i * 4 + 2] = (byte) colors[i];
            rgba[i * 4 + 3] = (byte) (colors[i] >>> 24);
        }
        return rgba;
    }

    public int filterBitmapToTexture(Bitmap bitmap, int width, int height) {
        return nextTexture++;
    }

    public int filterTexture(int texture, int width, int height) {
        return texture;
    }

    public byte[] filterTextureToRGBA(int texture, int width, int height) {
        return new byte[width * height * 4];
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }
}
