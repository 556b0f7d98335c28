package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES30;

import com.netease.vcloud.video.AbstractLog;

import java.nio.ByteBuffer;

/**
 * The video effect. A subclass runs the filter calls (GpuVideoEffect, on the GL renderer); this
 * class does the frame work in Java: NV21, RGBA and I420 frames turned, fitted and mirrored into
 * I420, I420 back to RGBA bytes, and the watermark, dynamic watermark and graffiti blended into
 * I420 frames.
 *
 * Colours are BT.601 with the video range (Y 16..235), as cameras give NV21. Frame sizes are even.
 */
public abstract class VideoEffect {

    /**
     * TOYUV and TOARGB take these by ordinal (NV21 0, RGBA 1, YUV420 2), so the order must stay.
     */
    public enum DataFormat {
        NV21,
        RGBA,
        YUV420
    }

    public enum FilterType {
        none,
        brooklyn,
        calm,
        clean,
        fairytale,
        healthy,
        nature,
        pixar,
        tender,
        whiten
    }

    /**
     * Where a watermark's position is counted from: a corner of the frame (x and y inwards from
     * it) or its centre.
     */
    public enum Rect {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        center
    }

    /**
     * An I420 frame: the Y plane, then the U plane, then the V plane (each a quarter of Y).
     */
    public static class YUVData {
        public byte[] data;
        public int width;
        public int height;

        public static YUVData createYuv(int width, int height) {
            YUVData yuv = new YUVData();
            yuv.width = width;
            yuv.height = height;
            // Y is width*height and U and V a quarter each: 640x480 gives 460800 bytes.
            yuv.data = new byte[width * height * 3 / 2];
            return yuv;
        }
    }

    /**
     * A bitmap turned once into Y, U, V and alpha (one int a pixel: a << 24 | y << 16 | u << 8 | v)
     * and where it goes.
     */
    private static class Overlay {
        int width;
        int height;
        int[] pixels;
        Rect rect;
        int posX;
        int posY;
    }

    /**
     * The dynamic watermark: each picture stays framesPerMark frames; count is the frames drawn.
     */
    private static class DynamicMark {
        Overlay[] marks;
        int framesPerMark;
        boolean repeated;
        int count;
    }

    /**
     * Each setter swaps in a whole new object, so a frame drawn on another thread sees the old
     * overlay or the new one, never a mix.
     */
    private volatile Overlay waterMark;
    private volatile Overlay graffiti;
    private volatile DynamicMark dynamicMark;

    public abstract void cameraSwitchDown();

    public abstract byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height);

    public abstract int filterBitmapToTexture(Bitmap bitmap, int width, int height);

    public abstract byte[] filterBufferToRGBA(DataFormat dataFormat, byte[] data, int width, int height);

    public abstract boolean filterInit(Context context);

    public abstract boolean filterInitWithoutGLContext(Context context);

    public abstract int filterTexture(int texture, int width, int height);

    public abstract byte[] filterTextureToRGBA(int texture, int width, int height);

    public abstract void filterUnInit();

    public abstract void setBeautyLevel(int level);

    public abstract void setBrightness(float brightness);

    public abstract void setContrast(float contrast);

    public abstract void setFilterLevel(float level);

    public abstract void setFilterType(FilterType filterType);

    public abstract void setHue(float hue);

    public abstract void setSaturation(float saturation);

    public abstract void setSharpen(float sharpen);

    /**
     * With filter the renderer takes the calling thread's GL context (the texture path); without,
     * it is made with no GL context.
     */
    public void init(Context context, boolean filter, boolean beauty) {
        AbstractLog.i("VideoEffect", "init filter: " + filter + " beauty: " + beauty);
        if (filter) {
            filterInit(context);
        } else {
            filterInitWithoutGLContext(context);
        }
    }

    public void unInit() {
        AbstractLog.i("VideoEffect", "unInit");
        filterUnInit();
        waterMark = null;
        graffiti = null;
        dynamicMark = null;
    }

    /**
     * Turns a frame (NV21, RGBA or I420, rows of stride pixels when stride is larger than width)
     * clockwise by rotation degrees, fits it to dstWidth x dstHeight (the middle part of the
     * target's aspect, scaled; 0 keeps the turned size) and flips it upside down when flip is set.
     * Returns [0] the frame and [1] its mirror image when mirror is set (else null); null for no
     * input.
     */
    public YUVData[] TOYUV420(byte[] src, DataFormat format, int width, int height, int rotation, int stride,
                              int dstWidth, int dstHeight, boolean mirror, boolean flip) {
        if (src == null) {
            return null;
        }
        // A missing target keeps the turned size: 640x480 at 90 degrees gives 480x640.
        if (dstWidth <= 0 || dstHeight <= 0) {
            boolean turned = rotation % 180 != 0;
            dstWidth = turned ? height : width;
            dstHeight = turned ? width : height;
        }
        YUVData[] frames = new YUVData[2];
        frames[0] = YUVData.createYuv(dstWidth, dstHeight);
        convert(src, format, width, height, stride, rotation, flip, frames[0].data, dstWidth, dstHeight);
        if (mirror) {
            frames[1] = mirror(frames[0]);
        }
        return frames;
    }

    /**
     * src (format: a DataFormat ordinal) turned by rotation and fitted into the I420 frame dst.
     */
    public static void TOYUV(byte[] src, int format, int width, int height, int rotation, byte[] dst,
                             int dstWidth, int dstHeight) {
        // A format outside 0..2 throws ArrayIndexOutOfBoundsException; the rows are taken as width
        // long.
        convert(src, DataFormat.values()[format], width, height, width, rotation, false, dst, dstWidth, dstHeight);
    }

    /**
     * I420 src scaled (fitted as in TOYUV420) into the I420 frame dst.
     */
    public static void YUVScale(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight) {
        convert(src, DataFormat.YUV420, width, height, width, 0, false, dst, dstWidth, dstHeight);
    }

    /**
     * An I420 or NV21 frame (format: a DataFormat ordinal) into dst, four bytes a pixel in the order
     * that Bitmap.copyPixelsFromBuffer takes for ARGB_8888: R, G, B, A on Android.
     */
    public static void TOARGB(byte[] src, int format, int width, int height, byte[] dst) {
        DataFormat dataFormat = DataFormat.values()[format];
        int[] order = bitmapOrder();
        for (int y = 0, p = 0; y < height; y++) {
            for (int x = 0; x < width; x++, p += 4) {
                int yuv = sample(src, dataFormat, width, height, x, y);
                // BT.601 video range, scaled by 256 with +128 rounding: Y 16, U = V = 128 gives 0
                // (black); Y 235 gives 65390 >> 8 = 255.
                int c = 298 * ((yuv >> 16) - 16) + 128;
                int d = ((yuv >> 8) & 0xff) - 128;
                int e = (yuv & 0xff) - 128;
                dst[p + order[0]] = clamp((c + 409 * e) >> 8);
                dst[p + order[1]] = clamp((c - 100 * d - 208 * e) >> 8);
                dst[p + order[2]] = clamp((c + 516 * d) >> 8);
                dst[p + order[3]] = (byte) 0xff;
            }
        }
    }

    /**
     * Cached without a lock; threads that race compute the same order.
     */
    private static int[] bitmapOrder;

    /**
     * Where R, G, B and A sit in a pixel of an ARGB_8888 bitmap's buffer. Android keeps R, G, B, A;
     * the graphics of a desktop host (as under Robolectric) may keep another order, so it is read
     * once from a bitmap.
     */
    private static int[] bitmapOrder() {
        if (bitmapOrder == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            // The bytes 1, 2 and 3 mark R, G and B, and 0xff marks alpha; Android yields 1, 2, 3,
            // 255, so order is {0, 1, 2, 3}.
            probe.setPixel(0, 0, Color.rgb(1, 2, 3));
            byte[] bytes = new byte[4];
            probe.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
            int[] order = new int[4];
            for (int i = 0; i < 4; i++) {
                int value = bytes[i] & 0xff;
                order[value == 0xff ? 3 : value - 1] = i;
            }
            bitmapOrder = order;
        }
        return bitmapOrder;
    }

    /**
     * Reads the bound read buffer into the bound GL_PIXEL_PACK_BUFFER, from its start.
     */
    public static void glReadPixelsPBO(int x, int y, int width, int height, int format, int type) {
        // The last argument is an offset into the bound pack buffer, so a GLES 3.0 context with
        // that buffer bound is needed.
        GLES30.glReadPixels(x, y, width, height, format, type, 0);
    }

    /**
     * The picture blended into each frame by effectWater, at (posX, posY) from rect's corner; null
     * removes it.
     */
    public void addWaterMark(Bitmap bitmap, Rect rect, int posX, int posY) {
        // The bitmap is turned to YUV once here, not for every frame.
        waterMark = bitmap == null ? null : overlay(bitmap, rect, posX, posY);
    }

    /**
     * Pictures blended one after the other by effectDynamicWater: the whole row takes duration
     * milliseconds at fps frames a second, then starts again when repeated, or ends.
     */
    public void addDynamicWaterMark(Bitmap[] bitmaps, Rect rect, int posX, int posY, int duration, int fps,
                                    boolean repeated) {
        if (bitmaps == null || bitmaps.length == 0) {
            dynamicMark = null;
            return;
        }
        DynamicMark mark = new DynamicMark();
        mark.marks = new Overlay[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            mark.marks[i] = overlay(bitmaps[i], rect, posX, posY);
        }
        // The long product keeps duration * fps from overflowing: 2000 ms at 25 fps over 5
        // pictures gives 10 frames each. The minimum of 1 keeps the divisions below from dividing
        // by zero.
        mark.framesPerMark = Math.max(1, (int) ((long) duration * fps / 1000 / bitmaps.length));
        mark.repeated = repeated;
        dynamicMark = mark;
    }

    /**
     * The picture blended into each frame by effectGraffiti, at (posX, posY) from the top left;
     * null removes it.
     */
    public void addGraffiti(Bitmap bitmap, int posX, int posY) {
        graffiti = bitmap == null ? null : overlay(bitmap, Rect.leftTop, posX, posY);
    }

    public void effectWater(YUVData frame) {
        blend(waterMark, frame);
    }

    public void effectGraffiti(YUVData frame) {
        blend(graffiti, frame);
    }

    /**
     * Blends the dynamic watermark's current picture; advance counts this frame (a second frame
     * of the same moment, such as the mirrored one, is drawn with false).
     */
    public void effectDynamicWater(YUVData frame, boolean advance) {
        DynamicMark mark = dynamicMark;
        if (mark == null) {
            return;
        }
        int total = mark.framesPerMark * mark.marks.length;
        // A mark that does not repeat stops drawing once every picture has had its frames, and
        // count stays at total.
        if (mark.count >= total) {
            return;
        }
        // With 10 frames a picture, count 23 shows picture 2.
        blend(mark.marks[mark.count / mark.framesPerMark], frame);
        if (advance) {
            mark.count++;
            if (mark.repeated && mark.count == total) {
                mark.count = 0;
            }
        }
    }

    private static Overlay overlay(Bitmap bitmap, Rect rect, int posX, int posY) {
        Overlay overlay = new Overlay();
        overlay.width = bitmap.getWidth();
        overlay.height = bitmap.getHeight();
        overlay.pixels = new int[overlay.width * overlay.height];
        bitmap.getPixels(overlay.pixels, 0, overlay.width, 0, 0, overlay.width, overlay.height);
        for (int i = 0; i < overlay.pixels.length; i++) {
            int c = overlay.pixels[i];
            // The alpha stays in the top byte; RGB is replaced by Y, U and V.
            overlay.pixels[i] = (c & 0xff000000) | rgbToYuv((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        }
        // A null rect counts from the top left.
        overlay.rect = rect == null ? Rect.leftTop : rect;
        overlay.posX = posX;
        overlay.posY = posY;
        return overlay;
    }

    /**
     * Blends the overlay into the I420 frame by its alpha; what falls outside the frame is left out.
     */
    private static void blend(Overlay o, YUVData frame) {
        if (o == null || frame == null) {
            return;
        }
        int fw = frame.width;
        int fh = frame.height;
        int x0 = o.posX;
        int y0 = o.posY;
        if (o.rect == Rect.rightTop || o.rect == Rect.rightBottom) {
            // Counted inwards from the right: frame 640, overlay 100 and posX 10 give x0 530.
            x0 = fw - o.width - o.posX;
        }
        if (o.rect == Rect.leftBottom || o.rect == Rect.rightBottom) {
            y0 = fh - o.height - o.posY;
        }
        if (o.rect == Rect.center) {
            x0 = (fw - o.width) / 2 + o.posX;
            y0 = (fh - o.height) / 2 + o.posY;
        }
        byte[] d = frame.data;
        int uOff = fw * fh;
        int vOff = uOff + uOff / 4;
        // The loops start past any part above or left of the frame and stop at its far edges, so
        // nothing is written outside it.
        for (int j = Math.max(0, -y0); j < o.height && y0 + j < fh; j++) {
            for (int i = Math.max(0, -x0); i < o.width && x0 + i < fw; i++) {
                int p = o.pixels[j * o.width + i];
                int a = p >>> 24;
                if (a == 0) {
                    continue;
                }
                int fx = x0 + i;
                int fy = y0 + j;
                mix(d, fy * fw + fx, (p >> 16) & 0xff, a);
                // Each 2x2 block keeps one U and one V, taken from the overlay pixel at its even
                // corner. If that pixel is transparent or outside the overlay, the block keeps the
                // frame's chroma.
                if (((fx | fy) & 1) == 0) {
                    int c = (fy >> 1) * (fw >> 1) + (fx >> 1);
                    mix(d, uOff + c, (p >> 8) & 0xff, a);
                    mix(d, vOff + c, p & 0xff, a);
                }
            }
        }
    }

    private static void mix(byte[] d, int i, int value, int alpha) {
        // The +127 rounds: alpha 255 gives the value exactly, and value 255 at alpha 128 over 0
        // gives 128.
        d[i] = (byte) ((value * alpha + (d[i] & 0xff) * (255 - alpha) + 127) / 255);
    }

    /**
     * The frame mirrored left to right, plane by plane.
     */
    private static YUVData mirror(YUVData frame) {
        YUVData out = YUVData.createYuv(frame.width, frame.height);
        int w = frame.width;
        int h = frame.height;
        // Each entry is {offset, row width, rows}. For a 4x2 frame, Y is at 0, 4 wide and 2 rows;
        // U is at 8, 2 wide and 1 row; V is at 10.
        int[][] planes = {{0, w, h}, {w * h, w / 2, h / 2}, {w * h + w * h / 4, w / 2, h / 2}};
        for (int[] plane : planes) {
            for (int y = 0; y < plane[2]; y++) {
                int row = plane[0] + y * plane[1];
                for (int x = 0; x < plane[1]; x++) {
                    out.data[row + x] = frame.data[row + plane[1] - 1 - x];
                }
            }
        }
        return out;
    }

    /**
     * The conversion behind TOYUV420, TOYUV and YUVScale: each target pixel is read (nearest) from
     * the source point that the turn and the centred crop to the target's aspect give.
     */
    private static void convert(byte[] src, DataFormat format, int width, int height, int stride, int rotation,
                                boolean flip, byte[] dst, int dstWidth, int dstHeight) {
        // A stride is taken only when the buffer holds rows of that length.
        long strideBytes = format == DataFormat.RGBA ? (long) stride * height * 4 : (long) stride * height * 3 / 2;
        // Otherwise the rows are taken as width long, so a short buffer is never read past its
        // end.
        int rowLength = stride > width && src.length >= strideBytes ? stride : width;
        // -90 becomes 270. Angles other than 0, 90, 180 and 270 are read as unturned.
        rotation = ((rotation % 360) + 360) % 360;
        boolean turned = rotation == 90 || rotation == 270;
        int rw = turned ? height : width;
        int rh = turned ? width : height;
        int cropWidth = rw;
        int cropHeight = rh;
        // The wider side is cut to the target's aspect and centred: 1280x720 into 640x640 keeps
        // 720 columns, from column 280.
        if ((long) rw * dstHeight > (long) rh * dstWidth) {
            cropWidth = (int) ((long) rh * dstWidth / dstHeight);
        } else {
            cropHeight = (int) ((long) rw * dstHeight / dstWidth);
        }
        int[] mapX = new int[dstWidth];
        for (int x = 0; x < dstWidth; x++) {
            // Sampling at pixel centres spreads the picks evenly: crop 720 into 640 maps x 0 to 0
            // and x 639 to 719.
            mapX[x] = (rw - cropWidth) / 2 + (int) ((2L * x + 1) * cropWidth / (2L * dstWidth));
        }
        int[] mapY = new int[dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            int ry = (rh - cropHeight) / 2 + (int) ((2L * y + 1) * cropHeight / (2L * dstHeight));
            // The flip is applied to rows of the turned and cropped picture.
            mapY[y] = flip ? rh - 1 - ry : ry;
        }
        int uOff = dstWidth * dstHeight;
        int vOff = uOff + uOff / 4;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int rx = mapX[x];
                int ry = mapY[y];
                int sx = rx;
                int sy = ry;
                // The turned point is mapped back into the source. At 90 degrees clockwise, with
                // width 4 and height 2, the target's top left (0, 0) reads the source at (0, 1),
                // its bottom left.
                if (rotation == 90) {
                    sx = ry;
                    sy = height - 1 - rx;
                } else if (rotation == 180) {
                    sx = width - 1 - rx;
                    sy = height - 1 - ry;
                } else if (rotation == 270) {
                    sx = width - 1 - ry;
                    sy = rx;
                }
                int yuv = sample(src, format, rowLength, height, sx, sy);
                dst[y * dstWidth + x] = (byte) (yuv >> 16);
                // Chroma is taken from each block's even pixel, not averaged.
                if (((x | y) & 1) == 0) {
                    int c = (y >> 1) * (dstWidth >> 1) + (x >> 1);
                    dst[uOff + c] = (byte) (yuv >> 8);
                    dst[vOff + c] = (byte) yuv;
                }
            }
        }
    }

    /**
     * The pixel (x, y) of a frame whose rows hold rowLength pixels, as y << 16 | u << 8 | v.
     */
    private static int sample(byte[] src, DataFormat format, int rowLength, int height, int x, int y) {
        if (format == DataFormat.RGBA) {
            // Alpha is ignored.
            int p = (y * rowLength + x) * 4;
            return rgbToYuv(src[p] & 0xff, src[p + 1] & 0xff, src[p + 2] & 0xff);
        }
        int luma = (src[y * rowLength + x] & 0xff) << 16;
        if (format == DataFormat.NV21) {
            // NV21 stores V, U pairs after Y, one pair per 2x2 block and rowLength bytes per
            // chroma row; x & ~1 points at the pair's V.
            int c = rowLength * height + (y >> 1) * rowLength + (x & ~1);
            return luma | (src[c + 1] & 0xff) << 8 | (src[c] & 0xff);
        }
        // The I420 U plane is half rowLength wide; V starts a quarter of the Y size after U.
        int c = rowLength * height + (y >> 1) * (rowLength >> 1) + (x >> 1);
        return luma | (src[c] & 0xff) << 8 | (src[c + rowLength * height / 4] & 0xff);
    }

    private static int rgbToYuv(int r, int g, int b) {
        // BT.601 video range: black gives Y 16 and white gives Y 235, both with U = V = 128.
        int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        return y << 16 | u << 8 | v;
    }

    private static byte clamp(int value) {
        return (byte) (value < 0 ? 0 : Math.min(value, 255));
    }
}
