package app.audio;

/**
 * Marks the owner of the audio send thread (PollThread): a VideoEventListener.
 */
public interface PollTarget {
}
