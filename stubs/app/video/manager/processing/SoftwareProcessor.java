package app.video.manager.processing;

import android.os.Handler;

/**
 * STAND-IN for the software frame processor, see FrameProcessor.
 */
public class SoftwareProcessor extends FrameProcessor {
    public SoftwareProcessor(Handler handler, int[] supportedSizes) {
    }
}
