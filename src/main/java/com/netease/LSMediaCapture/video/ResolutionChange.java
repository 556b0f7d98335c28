package com.netease.LSMediaCapture.video;

/**
 * Told by the native core's QoS when it wants the video at another size, bitrate (kbps) and frame
 * rate.
 */
public interface ResolutionChange {
    /**
     * kbps is kilobits a second; frameRate is frames a second.
     */
    void change(int width, int height, int kbps, int frameRate);
}
