package com.netease.LSMediaCapture;

/**
 * The app's look at the recorded sound: AudioCapture hands it each PCM buffer it reads (the first
 * size bytes of data), before the native core gets the same buffer, so a change made here is
 * streamed.
 */
public interface lsAudioCaptureCallback {
    /**
     * Only the first size bytes are valid; data may be longer.
     */
    void onAudioCapture(byte[] data, int size);
}
