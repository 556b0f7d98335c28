package app.audio;

/**
 * The background music's callback: PlayerCompletionListener tells owner when the music ends.
 */
public class MixCallback {
	public final VideoEventListener owner;

	public MixCallback(VideoEventListener owner) {
		this.owner = owner;
	}
}
