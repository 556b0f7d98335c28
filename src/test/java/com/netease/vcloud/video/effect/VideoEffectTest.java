package com.netease.vcloud.video.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEffectTest {
    private final VideoEffect effect = VideoEffectFactory.getVCloudEffect();

    /** An NV21 frame whose luma at pixel i is 16 + i and whose VU pairs are (200 + k, 100 + k). */
    private static byte[] nv21(int width, int height) {
        // NV21 is the Y plane followed by interleaved VU pairs, one pair per 2x2 block. A 4x2
        // frame gives 8 + 2 * 2 = 12 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // These bytes wrap past 255 once a frame has more than 240 pixels. The 8x4 frame only
            // uses values 16 to 47.
            frame[i] = (byte) (16 + i);
        }
        for (int k = 0; k < width * height / 4; k++) {
            frame[width * height + 2 * k] = (byte) (200 + k);
            frame[width * height + 2 * k + 1] = (byte) (100 + k);
        }
        return frame;
    }

    private static int[] plane(byte[] data, int from, int length) {
        int[] out = new int[length];
        for (int i = 0; i < length; i++) {
            // Masking with 0xff reads each byte as 0 to 255, so values like 200 compare as
            // written.
            out[i] = data[from + i] & 0xff;
        }
        return out;
    }

    private static VideoEffect.YUVData black(int width, int height) {
        VideoEffect.YUVData frame = VideoEffect.YUVData.createYuv(width, height);
        // Luma 16 with chroma 128 is black in video range.
        Arrays.fill(frame.data, 0, width * height, (byte) 16);
        Arrays.fill(frame.data, width * height, frame.data.length, (byte) 128);
        return frame;
    }

    private static Bitmap bitmap(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void nv21IsTurnedClockwiseBy90And270() {
        byte[] src = nv21(4, 2);
        // Source row 0 is 16 to 19 and row 1 is 20 to 23. Turning clockwise reads column 0 from
        // the bottom up, so it starts 20, 16.
        VideoEffect.YUVData[] turned = effect.TOYUV420(src, VideoEffect.DataFormat.NV21, 4, 2, 90, 4, 2, 4, false, false);
        assertEquals(2, turned[0].width);
        assertArrayEquals(new int[] {20, 16, 21, 17, 22, 18, 23, 19}, plane(turned[0].data, 0, 8));
        // U then V, each taken from the source's VU pairs
        assertArrayEquals(new int[] {100, 101, 200, 201}, plane(turned[0].data, 8, 4));
        // The first boolean is false here, so there is no mirrored second frame.
        assertNull(turned[1]);

        turned = effect.TOYUV420(src, VideoEffect.DataFormat.NV21, 4, 2, 270, 4, 0, 0, false, false);
        assertEquals(4, turned[0].height);
        // At 270 degrees, new row 0 is source column 3 read from the top down: 19, then 23.
        assertArrayEquals(new int[] {19, 23, 18, 22, 17, 21, 16, 20}, plane(turned[0].data, 0, 8));
    }

    @Test
    public void aWideFrameIsCroppedToTheTargetsMiddleAndMirroredWhenAsked() {
        VideoEffect.YUVData[] frames = effect.TOYUV420(nv21(8, 4), VideoEffect.DataFormat.NV21, 8, 4, 0, 8, 4, 4, true, false);
        // columns 2..5 of each row
        assertArrayEquals(new int[] {18, 19, 20, 21}, plane(frames[0].data, 0, 4));
        // Offset 12 is row 3 of the 4x4 output, which is source row 3 at column 2: 16 + 24 + 2 =
        // 42.
        assertArrayEquals(new int[] {42, 43, 44, 45}, plane(frames[0].data, 12, 4));
        // The second frame is the first with each row reversed.
        assertArrayEquals(new int[] {45, 44, 43, 42}, plane(frames[1].data, 12, 4));
        // chroma rows mirrored too: U of blocks 1, 2 then 5, 6
        assertArrayEquals(new int[] {101, 102, 105, 106}, plane(frames[0].data, 16, 4));
        assertArrayEquals(new int[] {102, 101, 106, 105}, plane(frames[1].data, 16, 4));
    }

    @Test
    public void rgbaFramesBecomeI420AndComeBackAsRgbaBytes() {
        // Pure red: R = 255 and A = 255, with G and B at 0.
        byte[] red = new byte[4 * 2 * 4];
        for (int i = 0; i < red.length; i += 4) {
            red[i] = (byte) 255;
            red[i + 3] = (byte) 255;
        }
        VideoEffect.YUVData yuv = effect.TOYUV420(red, VideoEffect.DataFormat.RGBA, 4, 2, 0, 4, 4, 2, false, false)[0];
        // Eight luma values of 82, then two U of 90 and two V of 240. These are BT.601 video-range
        // values for pure red.
        assertArrayEquals(new int[] {82, 82, 82, 82, 82, 82, 82, 82, 90, 90, 240, 240}, plane(yuv.data, 0, 12));

        byte[] rgba = new byte[4 * 2 * 4];
        // The round trip isn't exact: the green channel comes back as 1 instead of 0.
        VideoEffect.TOARGB(yuv.data, VideoEffect.DataFormat.YUV420.ordinal(), 4, 2, rgba);
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba));
        assertEquals(Color.rgb(255, 1, 0), bitmap.getPixel(3, 1));
    }

    @Test
    public void aWatermarkAtTheEdgeIsClippedAndLeavesTheRestUntouched() {
        Bitmap mark = bitmap(4, Color.RED);
        mark.setPixel(0, 1, Color.TRANSPARENT);
        // four pixels wide, two of them past the right edge
        effect.addWaterMark(mark, VideoEffect.Rect.rightBottom, -2, 0);
        VideoEffect.YUVData frame = black(8, 8);
        effect.effectWater(frame);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                boolean covered = x >= 6 && y >= 4 && !(x == 6 && y == 5);
                assertEquals(x + "," + y, covered ? 82 : 16, frame.data[y * 8 + x] & 0xff);
            }
        }
        // In an 8x8 I420 frame, U starts at 64 and V at 80, each 4 chroma samples wide. Chroma (3,
        // 2) covers the marked block.
        assertEquals(90, frame.data[64 + 2 * 4 + 3] & 0xff);
        assertEquals(240, frame.data[80 + 3 * 4 + 3] & 0xff);
        // Chroma (2, 2) lies left of the mark, so it stays neutral.
        assertEquals(128, frame.data[64 + 2 * 4 + 2] & 0xff);

        // A null mark removes the watermark, and the frame comes out untouched.
        effect.addWaterMark(null, null, 0, 0);
        frame = black(8, 8);
        effect.effectWater(frame);
        assertArrayEquals(black(8, 8).data, frame.data);
    }

    @Test
    public void theDynamicWatermarksPicturesCycleOverItsDuration() {
        Bitmap[] pictures = {bitmap(2, Color.WHITE), bitmap(2, Color.RED)};
        // one second at 4 fps: each picture stays two frames
        effect.addDynamicWaterMark(pictures, VideoEffect.Rect.leftTop, 0, 0, 1000, 4, false);
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            VideoEffect.YUVData frame = black(4, 4);
            effect.effectDynamicWater(frame, i != 1);
            seen[i] = frame.data[0] & 0xff;
        }
        // the second call draws without counting a frame; then the row ends
        assertArrayEquals(new int[] {235, 235, 235, 82, 82, 16}, seen);

        // With the last flag true the cycle repeats, so the fifth frame shows the first picture
        // again.
        effect.addDynamicWaterMark(pictures, VideoEffect.Rect.center, 0, 0, 1000, 4, true);
        for (int i = 0; i < 5; i++) {
            VideoEffect.YUVData frame = black(4, 4);
            effect.effectDynamicWater(frame, true);
            // Index 5 is pixel (1, 1), which lies inside a 2x2 mark centred on the 4x4 frame.
            seen[i] = frame.data[5] & 0xff;
        }
        assertArrayEquals(new int[] {235, 235, 82, 82, 235}, Arrays.copyOf(seen, 5));
    }
}
