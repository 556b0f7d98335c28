package app.video.manager.processing;

/**
 * STAND-IN for the frame processor that VideoManager sets up beside the effect (a GL or native
 * frame stage). It keeps the size it is configured with and whether it runs.
 */
public abstract class FrameProcessor {
    public static final int[] SUPPORTED_RESOLUTIONS = {1920, 1080, 1280, 720, 960, 540, 640, 480, 640, 360, 320, 240};

    public int width;
    public int height;
    public boolean running;

    public void configure(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void start() {
        running = true;
    }

    public void release() {
        running = false;
    }
}
