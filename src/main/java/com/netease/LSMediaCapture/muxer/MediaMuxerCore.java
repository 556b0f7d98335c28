package com.netease.LSMediaCapture.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.LSMediaCapture.lsLogUtil;

import java.nio.ByteBuffer;

/**
 * The MP4 recorder, on android.media.MediaMuxer: init opens the record file for its number of
 * tracks, initVideo adds the video track at the video's size and frame rate, writeVideo writes
 * the core's encoded video samples into it. Once every track has stopped, the file is closed.
 */
public class MediaMuxerCore {
    public MediaMuxer mediaMuxer;
    public String path;
    public int trackCount;
    /**
     * Counts stopVideo and stopAudio calls. Once it reaches trackCount, the file is closed.
     */
    public int stoppedTracks;
    /**
     * Stays -1 until initVideo adds a track, and writeVideo drops every sample while it is
     * negative.
     */
    public int videoTrack = -1;
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    public boolean started;

    /**
     * Opens path for an MP4 of trackCount tracks, closing the file that an earlier init opened.
     */
    public synchronized void init(String path, int trackCount) {
        // Re-initialising first stops and releases the earlier muxer, so its file is finished
        // before a new one is opened.
        unInit();
        this.path = path;
        this.trackCount = trackCount;
        this.stoppedTracks = 0;
        this.videoTrack = -1;
        this.started = false;
        try {
            this.mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            lsLogUtil.instance().i("lsMediaMuxer", "init path: " + path + " tracks: " + trackCount);
        } catch (Exception e) {
            // After a failure mediaMuxer stays null, because unInit cleared it, so initVideo and
            // writeVideo do nothing.
            lsLogUtil.instance().e("lsMediaMuxer", "init failed path: " + path, e);
        }
    }

    /**
     * The size and rate are kept even without a muxer. MediaMuxer only accepts addTrack before
     * start, so this must come before the first writeVideo.
     */
    public synchronized void initVideo(int width, int height, int fps) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoFps = fps;
        if (this.mediaMuxer != null) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            this.videoTrack = this.mediaMuxer.addTrack(format);
            lsLogUtil.instance().i("lsMediaMuxer", "initVideo width: " + width + " height: " + height + " fps: " + fps);
        }
    }

    /**
     * Writes one encoded video sample (timestamp in ms), starting the muxer at the first; nothing
     * without a video track.
     */
    public synchronized void writeVideo(byte[] data, long timestamp, boolean keyFrame) {
        if (this.mediaMuxer == null || this.videoTrack < 0) {
            return;
        }
        try {
            // The muxer starts at the first sample. After that no track can be added.
            if (!this.started) {
                this.mediaMuxer.start();
                this.started = true;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // MediaMuxer takes microseconds: 40 ms becomes 40000 us. The whole array is one sample
            // from offset 0.
            info.set(0, data.length, timestamp * 1000L, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            this.mediaMuxer.writeSampleData(this.videoTrack, ByteBuffer.wrap(data), info);
        } catch (Exception e) {
            lsLogUtil.instance().e("lsMediaMuxer", "writeVideo failed", e);
        }
    }

    public void stopVideo() {
        trackStopped("video");
    }

    public void stopAudio() {
        trackStopped("audio");
    }

    /**
     * Every call counts, even a repeated one for the same track. Two stopVideo calls therefore
     * close a two-track file.
     */
    private synchronized void trackStopped(String track) {
        this.stoppedTracks++;
        lsLogUtil.instance().i("lsMediaMuxer", "stop " + track);
        if (this.stoppedTracks >= this.trackCount) {
            unInit();
        }
    }

    /**
     * Closes the file, stopping a started muxer first; nothing more is written to it.
     */
    public synchronized void unInit() {
        if (this.mediaMuxer != null) {
            try {
                // MediaMuxer.stop throws on a muxer that never started, so it is only called after
                // start. release always follows.
                if (this.started) {
                    this.mediaMuxer.stop();
                }
                this.mediaMuxer.release();
            } catch (Exception e) {
                lsLogUtil.instance().e("lsMediaMuxer", "release failed", e);
            }
            // Cleared even when release threw, so a later init opens afresh and later writes are
            // dropped.
            this.mediaMuxer = null;
            lsLogUtil.instance().i("lsMediaMuxer", "unInit path: " + this.path);
        }
    }
}
