package app.video.manager.processing;

import android.os.Handler;

/**
 * STAND-IN for the hardware frame processor, see FrameProcessor. There is no such hardware here,
 * so isSupported() is false and VideoManager takes the software one.
 */
public class HardwareProcessor extends FrameProcessor {
    public HardwareProcessor(Handler handler, int[] supportedSizes) {
    }

    public static boolean isSupported() {
        return false;
    }
}
