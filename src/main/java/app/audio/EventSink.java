package app.audio;

/**
 * Marks what FrameAnalyzer reports to: a VideoEventListener.
 */
public interface EventSink {
}
