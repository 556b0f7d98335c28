/*
 * Completion handler that tells the mix callback's owner the audio has finished; when no callback
 * is set, completion passes silently.
 */
package app.audio;

import android.media.MediaPlayer;

public class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	public final AudioPlayer player;

	public PlayerCompletionListener(AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Message 44 goes to the callback's owner.
		MixCallback callback = this.player.callback;
		if (callback != null) {
			VideoEventListener.postMessageTo(callback.owner, 44, "Mix Audio Finished");
		}
	}
}
