package app.audio;

import android.os.SystemClock;

/**
 * Calls sendVideoPacket about every 5 ms while running. owner must be a VideoEventListener.
 */
public class VideoSendThread extends Thread {
    public volatile boolean running = false;
    public VideoEventListener owner;

    public VideoSendThread(VideoEventListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner != null) {
            this.owner.videoSendBusy = true;
        }

        while (this.running && owner != null) {
            this.owner.sendVideoPacket();

            SystemClock.sleep(5);
        }

        if (this.owner != null) {
            this.owner.videoSendBusy = false;
        }

        // Clearing owner makes a later run() do nothing.
        this.owner = null;
    }
}
