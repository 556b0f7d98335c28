package com.example.uniplugin_img;

import android.media.MediaFormat;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the uni-app host for ImgModule, and the device's video decoder: a video of three 8x6
 * frames, each with its own red levels (left half, right half), stored turned by a quarter turn.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private static final int W = 8, H = 6;
    /**
     * Four slots; a fifth unpolled reply would make add throw.
     */
    private final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(4);

    @Test
    public void run() throws Exception {
        String video = Environment.getExternalStorageDirectory() + "/video/pulse.mp4";
        int[][] reds = {{200, 80}, {160, 120}, {120, 160}};
        // Three frames of 8 × 6 × 3 / 2 = 72 bytes each, 216 in all.
        byte[] frames = new byte[0];
        for (int[] red : reds) {
            frames = concat(frames, frame(red[0], red[1]));
        }
        int frameSize = frames.length / reds.length;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", W, H), frames);
        // Buffers of exactly one frame, and a decoder that copies input to output, so each decoded
        // frame is the I420 bytes given.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        System.out.println("device: " + video + ", " + reds.length + " frames of " + W + "x" + H);

        ImgModule module = new ImgModule();
        module.mUniSDKInstance = (event, params) -> System.out.println("global event " + event + " " + new JSONObject(params));

        call(module, "getVideoPic", "{\"videourl\":\"" + video + "\",\"fanzhuan\":90}");
        // Turned, the frames are 6x8: the left half of each is now its top half.
        Object reply = call(module, "gethealthData", "{\"imgNum\":3,\"xyStr\":\"0,4,6,8\",\"xyStrTop\":\"0,0,6,4\"}");
        String dir = ((JSONObject) reply).getString("url");
        for (String name : new String[] {"PPG.txt", "PPGTOP.txt"}) {
            System.out.println(name + ":\n" + new String(Files.readAllBytes(new File(dir + name).toPath())).trim());
        }
        // Asks for more frames than the video holds.
        call(module, "gethealthData", "{\"imgNum\":5,\"xyStr\":\"0,4,6,8\",\"xyStrTop\":\"0,0,6,4\"}");
        call(module, "getVideoPic", "{\"videourl\":\"" + video + ".missing\",\"fanzhuan\":0}");
        call(module, "deleteAllFile", "{}");
        System.out.println("BMP folder left: " + new File(dir).exists());
    }

    // The host's part: calls a @UniJSMethod by name with JSON options and prints the reply.
    private Object call(ImgModule module, String name, String options) throws Exception {
        // Throws NoSuchMethodException unless the public method takes exactly (JSONObject,
        // UniJSCallback).
        Method method = ImgModule.class.getMethod(name, JSONObject.class, UniJSCallback.class);
        if (method.getAnnotation(UniJSMethod.class) == null) {
            throw new IllegalStateException(name + " is not a JS method");
        }
        System.out.println("call " + name + " " + options);
        method.invoke(module, JSONObject.parseObject(options), (UniJSCallback) replies::add);
        // Null after 20 s without a reply.
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        System.out.println("reply " + name + " " + reply);
        return reply;
    }

    // One I420 frame, red only: BT.601 video range, the left half one level, the right the other.
    private static byte[] frame(int redLeft, int redRight) {
        // I420: Y plane at 0 (48 bytes), U at 48, V at 60, 12 bytes each.
        byte[] f = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int r = x < W / 2 ? redLeft : redRight;
                // Red 200 gives Y 68.
                f[y * W + x] = (byte) (((66 * r + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    // One chroma sample per 2x2 block, 4 per row and 3 rows.
                    int c = (y / 2) * (W / 2) + x / 2;
                    // Red 200 gives U 98 and V 216.
                    f[W * H + c] = (byte) (((-38 * r + 128) >> 8) + 128);
                    f[W * H * 5 / 4 + c] = (byte) (((112 * r + 128) >> 8) + 128);
                }
            }
        }
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
