/*
 * Plays one audio source through Android's MediaPlayer on the music stream, optionally looping.
 * start creates the player and requests asynchronous preparation; the attached listeners start
 * playback once prepared, report completion through callback, and restart or rewind on error.
 */
package app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayer {

    public MediaPlayer mediaPlayer;

    /**
     * Read by the completion listener; while null, the end of playback is not reported.
     */
    public MixCallback callback;

    public String path;

    public boolean looping;

    public AudioPlayer(String path, boolean looping) {
        this.path = path;
        this.looping = looping;
    }

    /**
     * Returns false without creating a player when path is null. A true result only means
     * preparation was requested, not that sound is playing.
     */
    public boolean start() {
        if (this.path == null) {
            return false;
        }
        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setDataSource(this.path);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.prepareAsync();
            this.mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
            this.mediaPlayer.setLooping(this.looping);
            this.mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
            this.mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.mediaPlayer.release();
            // Cleared so a failed start leaves no half-built player behind.
            this.mediaPlayer = null;
            return false;
        }
    }
}
