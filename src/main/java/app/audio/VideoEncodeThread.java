package app.audio;

import android.os.SystemClock;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaNative;

/**
 * Calls native VideoEncode in a loop while running. running must be set before start(), and owner
 * must be a VideoEventListener.
 */
public class VideoEncodeThread extends Thread {
    public VideoEventListener owner;
    public int lastState = 0;
    public int logCount = 0;
    public volatile boolean running = false;
    public int fps = 0;

    public VideoEncodeThread(VideoEventListener owner, int fps) {
        this.owner = owner;
        this.fps = fps;
    }

    @Override
    public void run() {
        if (owner != null) {
            owner.videoEncodeBusy = true;
        }

        while(running){

            long start = System.currentTimeMillis();
            int ret = lsMediaNative.VideoEncode();
            if (ret == 0) {
                // Logs only on success/failure changes, at most 10 lines per thread.
                if (lastState != 1 && logCount < 10) {
                    lsLogUtil.instance().i("lsVideoEncodeThread", "lsMediaNative.VideoEncode  success");
                    lastState = 1;
                    logCount += 1;
                }
            } else if (lastState != 2 && logCount < 10) {
                lsLogUtil.instance().e("lsVideoEncodeThread", "lsMediaNative.VideoEncode  failed code: " + ret);
                lastState = 2;
                logCount += 1;
            }
            long end = System.currentTimeMillis();
            // Sleep shorter when encoding falls behind the frame interval.
            if (fps == 0 || (end - start + 10) <= 1000 / fps) {
                SystemClock.sleep(10);
            } else {
                SystemClock.sleep(1);
            }
        }

        if (owner != null) {
            owner.videoEncodeBusy = false;
        }
    }
}
