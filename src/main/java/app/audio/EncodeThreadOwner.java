package app.audio;

/**
 * Marks the owner of the video encode thread (VideoEncodeThread): a VideoEventListener.
 */
public interface EncodeThreadOwner {
}
