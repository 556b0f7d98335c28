package app.audio;

/**
 * Marks the owner of the video send thread (PollThread2): a VideoEventListener.
 */
public interface CaptureThreadOwner {
}
