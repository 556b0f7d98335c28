package com.netease.vcloud.video.capture;

/**
 * The size of the frames that a capturer delivers.
 */
public class CaptureConfig {
    /**
     * The camera's own width and height, before rotation; for the camera capturer the long side is
     * the width.
     */
    public int width;
    public int height;

    public CaptureConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
