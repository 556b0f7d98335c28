/*
 * Error handler that recovers playback: it rebuilds the player when none exists or it is not
 * playing, and otherwise rewinds it.
 */
package app.audio;

import android.media.MediaPlayer;

public class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	public final AudioPlayer player;

	public PlayerErrorListener(AudioPlayer player) {
		this.player = player;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (this.player.mediaPlayer == null || !this.player.mediaPlayer.isPlaying()) {
			this.player.start();
		} else {
			this.player.mediaPlayer.seekTo(0);
		}
		// Returning false makes MediaPlayer also call the completion listener.
		return false;
	}
}
