package com.netease.LSMediaCapture;

/**
 * The settings types of the streaming library: what is streamed, where to, from which source, and
 * at what video size and rate.
 */
public class lsMediaCapture {

    /**
     * The tracks streamed. Their order counts: setupLiveStreaming and pauseVideoLiveStream switch
     * on the ordinals.
     */
    public enum StreamType {
        AUDIO, VIDEO, AV
    }

    /**
     * Where the stream goes: the push URL, an MP4 file, or both.
     */
    public enum FormatType {
        RTMP, MP4, RTMP_AND_MP4
    }

    /**
     * Who supplies the media: the library's own capture, or the app (both tracks, audio only or
     * video only).
     */
    public enum SourceType {
        SDK, CustomAV, CustomAudio, CustomVideo
    }

    /**
     * The video presets, smallest first (CommandShell.getVideoPara gives each one's values);
     * SUPER_HIGH is 1280x720.
     */
    public enum VideoQuality {
        LOW, MEDIUM, HIGH, SUPER, SUPER_HIGH
    }

    /**
     * The video's size, frame rate and bitrate (bits per second).
     */
    public static class VideoPara {
        public int width;
        public int height;
        public int fps;
        /**
         * Bits per second, so 600 kbps is 600000.
         */
        public int bitrate;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getFps() {
            return fps;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    /**
     * What a live stream carries and where it goes. autoRecord makes an MP4 format record to
     * recordPath; qosOn lets the core adapt the video to the network.
     */
    public static class LiveStreamingPara {
        /**
         * A new object streams both tracks to the push URL only, without recording, with QoS on
         * and encode mode 1.
         */
        public StreamType streamType = StreamType.AV;
        public FormatType formatType = FormatType.RTMP;
        public String recordPath;
        public boolean autoRecord;
        public boolean qosOn = true;
        public int qosEncodeMode = 1;
        /**
         * The app's own timestamps go through unchanged (a netease URL gets "&noJitter=true").
         */
        public boolean streamTimestampPassthrough;
        /**
         * The core stamps frames for synchronisation, in absolute time (the GSLB server's) when
         * absoluteTime is set.
         */
        public boolean syncTimestamp;
        /**
         * Read only together with syncTimestamp.
         */
        public boolean absoluteTime;

        public StreamType getStreamType() {
            return streamType;
        }

        public void setStreamType(StreamType streamType) {
            this.streamType = streamType;
        }

        public FormatType getFormatType() {
            return formatType;
        }

        public void setFormatType(FormatType formatType) {
            this.formatType = formatType;
        }

        public String getRecordPath() {
            return recordPath;
        }

        public void setRecordPath(String recordPath) {
            this.recordPath = recordPath;
        }

        public boolean isAutoRecord() {
            return autoRecord;
        }

        public void setAutoRecord(boolean autoRecord) {
            this.autoRecord = autoRecord;
        }

        public boolean isQosOn() {
            return qosOn;
        }

        public void setQosOn(boolean qosOn) {
            this.qosOn = qosOn;
        }

        public int getQosEncodeMode() {
            return qosEncodeMode;
        }

        public void setQosEncodeMode(int qosEncodeMode) {
            this.qosEncodeMode = qosEncodeMode;
        }

        public boolean isStreamTimestampPassthrough() {
            return streamTimestampPassthrough;
        }

        public void setStreamTimestampPassthrough(boolean streamTimestampPassthrough) {
            this.streamTimestampPassthrough = streamTimestampPassthrough;
        }

        public boolean isSyncTimestamp() {
            return syncTimestamp;
        }

        public void setSyncTimestamp(boolean syncTimestamp) {
            this.syncTimestamp = syncTimestamp;
        }

        public boolean isAbsoluteTime() {
            return absoluteTime;
        }

        public void setAbsoluteTime(boolean absoluteTime) {
            this.absoluteTime = absoluteTime;
        }
    }

    /**
     * An app's text sent along the video: totalNum times, on every interval-th flush (0: every
     * flush). timestamp (the core's, when queued) and index (flushes seen) are kept by
     * VideoEventListener.
     */
    public static class CustomData {
        public String content;
        /**
         * With interval 0 the text goes out on every flush, so totalNum 3 is sent on three flushes
         * in a row.
         */
        public int totalNum;
        public int interval;
        /**
         * timestamp and index have no setters: VideoEventListener keeps them.
         */
        public long timestamp;
        public int index;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public void setTotalNum(int totalNum) {
            this.totalNum = totalNum;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }
}
