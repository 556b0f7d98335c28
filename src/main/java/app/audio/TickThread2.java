package app.audio;

import android.os.SystemClock;

/**
 * Calls writeVideoMp4 about every 20 ms while running. owner must be a VideoEventListener.
 */
public class TickThread2 extends Thread {
    public AudioSendListener owner;
    public volatile boolean running = false;

    public TickThread2(AudioSendListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner != null) {
            ((VideoEventListener) this.owner).audioWriteBusy = true;
        }

        while (this.running && owner != null) {
            ((VideoEventListener) this.owner).writeVideoMp4();

            SystemClock.sleep(20);
        }

        if (this.owner != null) {
            ((VideoEventListener) this.owner).audioWriteBusy = false;
            this.owner = null;
        }

    }
}
