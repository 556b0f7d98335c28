package app.audio;

/**
 * Marks the owner of the audio encode thread (AudioEncodeThread): a VideoEventListener.
 */
public interface EncodeController {
}
