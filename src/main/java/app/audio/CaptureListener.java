package app.audio;

/**
 * Marks the owner of the audio recorder (AudioCapture): a VideoEventListener.
 */
public interface CaptureListener {
}
