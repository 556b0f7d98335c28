/*
 * Starts the owning AudioPlayer's current MediaPlayer as soon as asynchronous preparation
 * finishes.
 */
package app.audio;

import android.media.MediaPlayer;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

	public final AudioPlayer player;

	public PlayerPreparedListener(AudioPlayer audioPlayer) {
		this.player = audioPlayer;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.player.mediaPlayer.start();
	}
}
