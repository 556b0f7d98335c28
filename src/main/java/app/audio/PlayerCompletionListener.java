package app.audio;

import android.media.MediaPlayer;

public class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	public final AudioPlayer player;

	public PlayerCompletionListener(AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The callback is cast to MixCallback and message 44 goes to its owner. Any other
		// PlayerCallback type throws ClassCastException.
		AudioPlayer.PlayerCallback callback = this.player.callback;
		if (callback != null) {
			VideoEventListener.postMessageTo(((MixCallback) callback).owner, 44, "Mix Audio Finished");
		}
	}
}
