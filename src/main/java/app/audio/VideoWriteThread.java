package app.audio;

import android.os.SystemClock;

/**
 * Calls writeVideoMp4 about every 20 ms while running. owner must be a VideoEventListener.
 */
public class VideoWriteThread extends Thread {
    public VideoEventListener owner;
    public volatile boolean running = false;

    public VideoWriteThread(VideoEventListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner != null) {
            this.owner.videoWriteBusy = true;
        }

        while (this.running && owner != null) {
            this.owner.writeVideoMp4();

            SystemClock.sleep(20);
        }

        if (this.owner != null) {
            this.owner.videoWriteBusy = false;
            this.owner = null;
        }

    }
}
