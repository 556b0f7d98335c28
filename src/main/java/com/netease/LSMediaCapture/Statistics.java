package com.netease.LSMediaCapture;

/**
 * One second of the stream as the native core reports it, handed to the app each second (rates
 * in kbps and frames per second, times in ms).
 */
public class Statistics {
    /**
     * Every field starts at 0, and a value the core does not set stays 0.
     */
    public int videoEncodeFrameRate;
    public int videoEncodeBitRate;
    public int videoEncodeWidth;
    public int videoEncodeHeight;
    public int videoSetFrameRate;
    public int videoSetBitRate;
    public int videoSetWidth;
    public int videoSetHeight;
    public int audioEncodeBitRate;
    /**
     * totalRealSendBitRate is reported on its own, not summed here from the video and audio rates.
     */
    public int videoRealSendBitRate;
    public int audioRealSendBitRate;
    public int totalRealSendBitRate;
    public int videoPreProcessTime;
    public int videoEncodeTime;
    public int videoMuxAndSendTime;
    public int audioPreProcessTime;
    public int audioEncodeTime;
    public int audioMuxAndSendTime;
    public int writeFrameTime;
    /**
     * The network's state as the core rates it.
     */
    public int networkLevel;
    public int videoSendBufferQueueCount;
    /**
     * The output's connection state.
     */
    public int castate;
}
