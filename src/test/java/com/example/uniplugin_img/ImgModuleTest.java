package com.example.uniplugin_img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgModuleTest {
    private final ImgModule module = new ImgModule();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // Each event is kept as "name data".
        module.mUniSDKInstance = (event, params) -> events.add(event + " " + params.get("data"));
    }

    private JSONObject reply() throws InterruptedException {
        // Null after 20 seconds, so a missing reply fails on its first use.
        return (JSONObject) replies.poll(20, TimeUnit.SECONDS);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    // A 4x4 BMP through savejpgToBmp: rows 0-1 red `top`, rows 2-3 red `bottom`.
    private void saveBmp(int index, int top, int bottom) {
        int[] p = new int[16];
        for (int i = 0; i < 16; i++) {
            // Green and blue are 5; only red varies.
            p[i] = 0xff000000 | ((i < 8 ? top : bottom) << 16) | 0x0505;
        }
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(p, 0, 4, 0, 0, 4, 4);
        module.savejpgToBmp(bitmap, index);
    }

    @Test
    public void getVideoPicSavesEveryFrameAsBmpAndFiresTheEvents() throws Exception {
        // Three 2x2 frames, with luma 16, 126 and 235.
        VideoToFramesTest.addVideo("/a.mp4", 2, 2, new byte[] {16, 16, 16, 16}, new byte[] {126, 126, 126, 126},
                new byte[] {(byte) 235, (byte) 235, (byte) 235, (byte) 235});
        module.getVideoPic(JSONObject.parseObject("{\"videourl\":\"/a.mp4\",\"fanzhuan\":0}"), replies::add);

        assertEquals("{\"code\":\"200\"}", reply().toJSONString());
        String dir = module.getDirUrl();
        assertEquals(Arrays.asList("onDecodeFrame 0", "onDecodeFrame 1", "onDecodeFrame 2",
                "onFinishDecode " + dir.substring(0, dir.length() - 1)), events);
        // Luma 16–235 spread over 0–255: (126 − 16) × 255 / 219 ≈ 128.
        int[] reds = {0, 128, 255};
        for (int i = 0; i < 3; i++) {
            byte[] bmp = read(dir + "img_" + i + ".bmp");
            // 54 header bytes plus 2 × 2 × 3 pixel bytes.
            assertEquals(54 + 12, bmp.length);
            // Pixels are stored blue, green, red, so byte 56 is the first stored pixel's red.
            assertEquals(reds[i], bmp[54 + 2] & 0xff);
        }

        // A video it can't open gets an error reply.
        module.getVideoPic(JSONObject.parseObject("{\"videourl\":\"/missing.mp4\",\"fanzhuan\":0}"), replies::add);
        assertEquals("500", reply().getString("code"));
    }

    @Test
    public void bmpHoldsEveryRowBottomUpInBlueGreenRed() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(new int[] {0xff010203, 0xff040506, 0xff070809, 0xff0a0b0c, 0xff0d0e0f, 0xff101112}, 0, 2, 0, 0, 2, 3);
        module.savejpgToBmp(bitmap, 0);

        byte[] bmp = read(module.getDirUrl() + "img_0.bmp");
        // Bytes 18 and 22 hold the header's width and height.
        assertEquals(2, bmp[18]);
        assertEquals(3, bmp[22]);
        // The last row first, the first row (pixels 0x010203, 0x040506) last.
        assertArrayEquals(new byte[] {0x0f, 0x0e, 0x0d, 0x12, 0x11, 0x10, 0x09, 0x08, 0x07, 0x0c, 0x0b, 0x0a,
                0x03, 0x02, 0x01, 0x06, 0x05, 0x04}, Arrays.copyOfRange(bmp, 54, bmp.length));
    }

    @Test
    public void gethealthDataWritesTheMeanRedOfBothRectangles() throws Exception {
        saveBmp(0, 30, 90);
        saveBmp(1, 100, 10);
        // Bottom: x 1..3 (clipped at 4), rows 1..3, one top row and two bottom rows. Top: rows 0..1.
        module.gethealthData(JSONObject.parseObject("{\"imgNum\":2,\"xyStr\":\"1,1,9,4\",\"xyStrTop\":\"0,0,4,2\"}"), replies::add);

        JSONObject reply = reply();
        String dir = module.getDirUrl();
        assertEquals("200", reply.getString("code"));
        // Image 0: (30 + 90 + 90) / 3 = 70. Image 1: (100 + 10 + 10) / 3 = 40.
        assertEquals("70.00,40.00", reply.getString("data"));
        assertEquals(dir, reply.getString("url"));
        assertEquals("70.00\n40.00\n", new String(read(dir + "PPG.txt")));
        // The top rectangle covers rows 0–1 only: 30 and 100.
        assertEquals("30.00\n100.00\n", new String(read(dir + "PPGTOP.txt")));
    }

    @Test
    public void gethealthDataNamesTheImageItCantRead() throws Exception {
        saveBmp(0, 30, 90);
        // imgNum is 2 but only img_0 exists, so the reply names img_1.
        module.gethealthData(JSONObject.parseObject("{\"imgNum\":2,\"xyStr\":\"0,0,4,4\",\"xyStrTop\":\"0,0,4,4\"}"), replies::add);

        assertEquals("Can't read image " + module.getDirUrl() + "img_1.bmp", reply().getString("data"));
    }

    @Test
    public void deleteAllFileRemovesTheFrameFolders() throws Exception {
        saveBmp(0, 30, 90);
        File jpg = new File(Environment.getExternalStorageDirectory(), "jice/aaaHanvonDataJpg");
        new VideoToFrames().setSaveFrames(jpg.getPath(), null);
        // Both the Bmp and Jpg folders under jice must be gone afterwards.
        module.deleteAllFile(new JSONObject(), replies::add);

        assertEquals("200", reply().getString("code"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "jice/aaaHanvonDataBmp").exists());
        assertFalse(jpg.exists());
    }
}
