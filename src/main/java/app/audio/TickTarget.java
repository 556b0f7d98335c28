package app.audio;

/**
 * Marks the owner of the audio MP4 write thread (TickThread): a VideoEventListener.
 */
public interface TickTarget {
}
