package app.audio;

import android.os.SystemClock;

/**
 * Calls sendAudioPacket about every 5 ms while running. owner must be a VideoEventListener.
 */
public class AudioSendThread extends Thread {
    public volatile boolean running = false;
    public VideoEventListener owner;

    public AudioSendThread(VideoEventListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner != null) {
            this.owner.audioSendBusy = true;
        }

        while (this.running && owner != null) {
            this.owner.sendAudioPacket();

            SystemClock.sleep(5);
        }

        if (this.owner != null) {
            this.owner.audioSendBusy = false;
        }

        // Clearing owner makes a later run() do nothing.
        this.owner = null;
    }
}
