package app.audio;

/**
 * Marks the owner of the video MP4 write thread (TickThread2): a VideoEventListener.
 */
public interface AudioSendListener {
}
