package com.netease.vcloud.video.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeteaseViewTest {

    private static Bitmap shot(View view) {
        Bitmap out = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void theViewShowsTheLastDrawnFrameUntilUnInit() throws Exception {
        // left half red, right half blue, made into I420 as the capture path does
        byte[] rgba = new byte[8 * 4 * 4];
        for (int p = 0; p < 32; p++) {
            rgba[p * 4 + (p % 8 < 4 ? 0 : 2)] = (byte) 255;
            rgba[p * 4 + 3] = (byte) 255;
        }
        VideoEffect.YUVData frame = VideoEffectFactory.getVCloudEffect()
                .TOYUV420(rgba, VideoEffect.DataFormat.RGBA, 8, 4, 0, 8, 8, 4, false, false)[0];

        NeteaseView view = new NeteaseView(RuntimeEnvironment.getApplication());
        view.init(8, 4);
        view.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 8, 4);
        Thread capture = new Thread(() -> view.draw(frame.data, frame.width, frame.height));
        capture.start();
        capture.join();

        Bitmap shown = shot(view);
        assertEquals(Color.rgb(255, 1, 0), shown.getPixel(1, 2));
        assertEquals(Color.rgb(0, 0, 255), shown.getPixel(6, 1));

        view.unInit();
        assertEquals(Color.TRANSPARENT, shot(view).getPixel(1, 2));
    }
}
