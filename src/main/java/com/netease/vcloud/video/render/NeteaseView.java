package com.netease.vcloud.video.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.netease.vcloud.video.effect.VideoEffect;

import java.nio.ByteBuffer;

/**
 * The preview view: draw hands it I420 frames (from any thread) and onDraw shows the last one,
 * scaled to the view.
 */
public class NeteaseView extends View {
    /**
     * Guards frame and argb: draw may run on any thread while onDraw runs on the UI thread.
     */
    private final Object frameLock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final android.graphics.Rect viewRect = new android.graphics.Rect();
    private Bitmap frame;
    private byte[] argb;

    public NeteaseView(Context context) {
        super(context);
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes room for frames of width x height.
     */
    public void init(int width, int height) {
        synchronized (frameLock) {
            allocate(width, height);
        }
    }

    /**
     * Shows the I420 frame i420 of width x height.
     */
    public void draw(byte[] i420, int width, int height) {
        synchronized (frameLock) {
            // A frame of a new size reallocates here, so init is not needed first, and frame and
            // argb always match in size.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                allocate(width, height);
            }
            VideoEffect.TOARGB(i420, VideoEffect.DataFormat.YUV420.ordinal(), width, height, argb);
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        }
        // postInvalidate, not invalidate, because draw may run off the UI thread. It is called
        // outside the lock so the UI thread is never held waiting.
        postInvalidate();
    }

    /**
     * Drops the frame; the view shows nothing until the next draw.
     */
    public void unInit() {
        synchronized (frameLock) {
            frame = null;
            argb = null;
        }
        postInvalidate();
    }

    private void allocate(int width, int height) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 takes 4 bytes a pixel, so 640x480 needs 1,228,800 bytes.
        argb = new byte[width * height * 4];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (frameLock) {
            if (frame != null) {
                // A null source rect draws the whole bitmap, stretched to the full view without
                // keeping its aspect ratio.
                viewRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(frame, null, viewRect, paint);
            }
        }
    }
}
