package app.audio;

import android.os.SystemClock;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaNative;

/**
 * Calls native AudioEncode about every 10 ms while running. running must be set before start(),
 * and owner must be a VideoEventListener.
 */
public class AudioEncodeThread extends Thread {
    public VideoEventListener owner;
    public int lastState = 0;
    public int logCount = 0;
    public volatile boolean running = false;

    public AudioEncodeThread(VideoEventListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner != null) {
            owner.audioEncodeBusy = true;
        }

        while (running) {
            int ret = lsMediaNative.AudioEncode();
            if (ret == 0) {
                // Logs only on success/failure changes, at most 10 lines per thread.
                if (lastState != 1 && logCount < 10) {
                    lsLogUtil.instance().i("lsAudioEncodeThread", "lsMediaNative.AudioEncode  success");
                    lastState = 1;
                    logCount += 1;
                }
            } else if (lastState != 2 && logCount < 10) {
                lsLogUtil.instance().e("lsAudioEncodeThread", "lsMediaNative.AudioEncode  failed code: " + ret);
                lastState = 2;
                logCount += 1;
            }
            SystemClock.sleep(10);
        }

        if (owner != null) {
            owner.audioEncodeBusy = false;
        }
    }
}
