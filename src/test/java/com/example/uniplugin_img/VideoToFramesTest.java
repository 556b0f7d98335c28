package com.example.uniplugin_img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoToFramesTest {
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private final VideoToFrames.Callback callback = new VideoToFrames.Callback() {
        public void onDecodeFrame(int index) { calls.add("frame " + index); }
        public void onFinishDecode() { calls.add("finish"); }
        public void savejpgToBmp(Bitmap bitmap, int index) { bitmaps.add(bitmap); }
    };

    // Plays the device's decoder: a video of gray I420 frames (chroma 128), one sample a frame.
    static void addVideo(String path, int width, int height, byte[]... lumas) {
        // An I420 frame holds a full luma plane and two quarter-size chroma planes, so a 4x2 frame
        // takes 8 + 2 + 2 = 12 bytes.
        int size = width * height * 3 / 2;
        byte[] data = new byte[size * lumas.length];
        // Filling every byte with 128 first leaves all chroma neutral, so each frame's color comes
        // from its luma alone.
        Arrays.fill(data, (byte) 128);
        for (int i = 0; i < lumas.length; i++) {
            System.arraycopy(lumas[i], 0, data, i * size, width * height);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", width, height), data);
        // This decoder copies each input buffer to its output unchanged, so the frame reaches
        // decode exactly as it was built here.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    private int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void turnsEachFrameClockwiseByFanzhuan() throws Exception {
        // 4x2, white at the top-left only.
        addVideo("/v.mp4", 4, 2, new byte[] {(byte) 235, 16, 16, 16, 16, 16, 16, 16});
        VideoToFrames frames = new VideoToFrames();
        frames.setCallback(callback);
        int w = 0xffffffff, k = 0xff000000;
        // Each decode run adds one bitmap, so bitmaps 0 to 3 match the angles 0, 90, 180 and 270
        // in that order.
        for (int fanzhuan : new int[] {0, 90, 180, 270}) {
            frames.decode("/v.mp4", fanzhuan);
        }
        assertArrayEquals(new int[] {w, k, k, k, k, k, k, k}, pixels(bitmaps.get(0)));
        // At 90 degrees the 4x2 frame becomes 2 wide, and the white top-left pixel moves to column
        // 1 of row 0.
        assertEquals(2, bitmaps.get(1).getWidth());
        assertArrayEquals(new int[] {k, w, k, k, k, k, k, k}, pixels(bitmaps.get(1)));
        assertArrayEquals(new int[] {k, k, k, k, k, k, k, w}, pixels(bitmaps.get(2)));
        assertArrayEquals(new int[] {k, k, k, k, k, k, w, k}, pixels(bitmaps.get(3)));
        // Only the first run's callbacks are checked: one frame reported, then finish.
        assertEquals("frame 0", calls.get(0));
        assertEquals("finish", calls.get(1));
    }

    @Test
    public void throwsOnAPathItCantOpen() throws Exception {
        VideoToFrames frames = new VideoToFrames();
        frames.setCallback(callback);
        try {
            frames.decode("/missing.mp4", 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("/missing.mp4"));
        }
        // When the path can't be opened, the exception is thrown before any callback fires.
        assertTrue(calls.isEmpty());
    }
}
