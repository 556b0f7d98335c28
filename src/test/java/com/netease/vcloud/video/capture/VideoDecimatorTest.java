package com.netease.vcloud.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VideoDecimatorTest {

    /** Feeds count frames every intervalMs and returns how many were let through. */
    private static int feed(VideoDecimator decimator, int count, long intervalMs) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(intervalMs));
            decimator.updateIncomingFrame();
            if (!decimator.dropFrame()) {
                kept++;
            }
        }
        return kept;
    }

    @Test
    public void dropsFramesAboveTheTargetRateAndMeasuresTheInputRate() {
        VideoDecimator decimator = new VideoDecimator();
        decimator.setTargetFrameRate(10);
        feed(decimator, 30, 40);
        assertEquals(25f, decimator.getInputFrameRate(), 0.01f);
        // 25 fps in, 10 kept a second: 20 of the next two seconds' 50 frames.
        assertEquals(20, feed(decimator, 50, 40), 1);

        // At or under the target nothing is dropped.
        decimator.setTargetFrameRate(25);
        assertEquals(50, feed(decimator, 50, 40));
        assertEquals(40, feed(decimator, 40, 50));
        assertEquals(20f, decimator.getInputFrameRate(), 0.01f);

        // No frames for over a second: no input rate, and the next frame passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(0f, decimator.getInputFrameRate(), 0f);
        decimator.setTargetFrameRate(1);
        decimator.updateIncomingFrame();
        assertFalse(decimator.dropFrame());
    }
}
