package app.audio;

import android.os.SystemClock;

/**
 * Calls writeAudioMp4 about every 20 ms while running. owner must be a VideoEventListener.
 */
public class AudioWriteThread extends Thread {
    public VideoEventListener owner;
    public volatile boolean running = false;

    public AudioWriteThread(VideoEventListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner != null) {
            this.owner.audioWriteBusy = true;
        }

        while (this.running && owner != null) {
            this.owner.writeAudioMp4();

            SystemClock.sleep(20);
        }

        if (this.owner != null) {
            this.owner.audioWriteBusy = false;
            this.owner = null;
        }

    }
}
