package com.netease.LSMediaCapture;

import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.video.ResolutionChange;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * STAND-IN for the native streaming core (a native library that can't be had here). It keeps the
 * frames that capture hands it, "encodes" each by deflating it (java.util.zip, fastest level),
 * queues the packets for sending (RTMP formats) and for the MP4 writer (MP4 formats with a muxer),
 * and counts frames, bytes and time at each step; GetStaticsData reports those counts per second.
 * The MP4 writer hands each video packet to the muxer that SetMuxer gave it (audio packets are
 * only counted). Nothing goes out on the network: InitOutMedia only resolves the push URL's host.
 */
public class lsMediaNative {

    /** Captured frames kept for the encoder; the oldest go when more arrive. */
    static final int MAX_FRAMES = 10;
    /** Packets kept for sending or writing; the oldest go when more arrive. */
    static final int MAX_PACKETS = 300;

    /** A captured frame (data), then, once encoded, a packet (data). */
    static class Frame {
        byte[] data;
        int width;
        int height;
        long timestamp;
    }

    /** What one step did since the last GetStaticsData. */
    static class Counter {
        long frames;
        long bytes;
        long nanos;

        void add(long bytes, long nanos) {
            this.frames++;
            this.bytes += bytes;
            this.nanos += nanos;
        }

        int kbps(long elapsedMs) {
            return (int) (bytes * 8 / elapsedMs);
        }

        int averageMs() {
            return frames == 0 ? 0 : (int) (nanos / frames / 1000000L);
        }
    }

    static boolean outputOpen;
    static int formatType;
    static long openTime;
    static boolean syncTimestamp;
    static boolean absoluteTime;
    static long serverTime;
    static long serverTimeSetAt;
    static boolean timestampPassthrough;
    static long lastTimeStamp;
    static MediaMuxerCore muxer;
    static ResolutionChange resolutionChange;

    static boolean videoInit;
    static int setWidth;
    static int setHeight;
    static int setBitrate;
    static int setFps;
    static int encodeWidth;
    static int encodeHeight;
    static boolean audioInit;

    static final ArrayDeque<Frame> videoFrames = new ArrayDeque<>();
    static final ArrayDeque<Frame> videoSendQueue = new ArrayDeque<>();
    static final ArrayDeque<Frame> videoWriteQueue = new ArrayDeque<>();
    static final ArrayDeque<Frame> audioFrames = new ArrayDeque<>();
    static final ArrayDeque<Frame> audioSendQueue = new ArrayDeque<>();
    static final ArrayDeque<Frame> audioWriteQueue = new ArrayDeque<>();
    static final Deflater videoDeflater = new Deflater(Deflater.BEST_SPEED);
    static final Deflater audioDeflater = new Deflater(Deflater.BEST_SPEED);

    static Counter videoCapture = new Counter();
    static Counter videoEncode = new Counter();
    static Counter videoSend = new Counter();
    static Counter audioCapture = new Counter();
    static Counter audioEncode = new Counter();
    static Counter audioSend = new Counter();
    static Counter write = new Counter();
    static long statsTime;

    /** The custom data arrays that reached the core since the output opened, in order. */
    public static final List<String> customData = new ArrayList<>();

    /**
     * Opens the output for the push URL (formatType and streamType are the ordinals of
     * lsMediaCapture's enums): resolves its host and returns the address, "" when it can't.
     */
    public static String InitOutMedia(String url, int formatType, int streamType, int reserved) {
        String address;
        try {
            String host = new URI(url).getHost();
            if (host == null || host.isEmpty()) {
                return "";
            }
            address = InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
        synchronized (lsMediaNative.class) {
            clearQueues();
            customData.clear();
            lsMediaNative.formatType = formatType;
            outputOpen = true;
            openTime = System.currentTimeMillis();
            lastTimeStamp = 0L;
            resetCounters();
        }
        return address;
    }

    /** Closes the output; 0. */
    public static synchronized int UnInitOutMedia(boolean restart) {
        outputOpen = false;
        clearQueues();
        return 0;
    }

    public static synchronized void UnInitAll() {
        UnInitOutMedia(false);
        videoInit = false;
        audioInit = false;
        muxer = null;
        resolutionChange = null;
    }

    public static synchronized void SetMuxer(MediaMuxerCore mediaMuxer) {
        muxer = mediaMuxer;
    }

    public static synchronized void ReleaseMuxer() {
        muxer = null;
        videoWriteQueue.clear();
        audioWriteQueue.clear();
    }

    /**
     * The synchronisation stamps: with absoluteTime, timestamps count from serverTime (the GSLB
     * server's clock, ms; this machine's when 0).
     */
    public static synchronized void setSEITmp(boolean sync, boolean absolute, long serverTime) {
        syncTimestamp = sync;
        absoluteTime = absolute;
        lsMediaNative.serverTime = serverTime;
        serverTimeSetAt = System.currentTimeMillis();
    }

    public static synchronized void setTimestampTransparency(boolean passthrough) {
        timestampPassthrough = passthrough;
    }

    /** The stream's time now, ms: since the output opened, or absolute (see setSEITmp). */
    public static synchronized long getCurrentTimeStamp() {
        long now = System.currentTimeMillis();
        if (absoluteTime) {
            return (serverTime > 0 ? serverTime : serverTimeSetAt) + now - serverTimeSetAt;
        }
        return now - openTime;
    }

    /** The timestamp of the last packet sent (written, for MP4 only). */
    public static synchronized long getLastTimeStamp() {
        return lastTimeStamp;
    }

    /** Queues a JSON array of custom data for the stream. */
    public static synchronized void sendCustomData(String json) {
        customData.add(json);
    }

    /**
     * Starts the video encoder at the frame size with the set bitrate (bits per second) and frame
     * rate; -1 when the output is not open or the size is empty.
     */
    public static synchronized int InitVideo(int width, int height, int bitrate, int fps, int qosLevel, int qosEncodeMode) {
        if (!outputOpen || width <= 0 || height <= 0) {
            return -1;
        }
        setWidth = width;
        setHeight = height;
        setBitrate = bitrate;
        setFps = fps;
        videoInit = true;
        return 0;
    }

    /** Keeps the callback that the core's QoS would ask for another size with. */
    public static synchronized void InitChangeRes(boolean enabled, boolean landscape, ResolutionChange callback) {
        resolutionChange = callback;
    }

    public static synchronized void updateVideoParam(int width, int height, int bitrate, int fps) {
        setWidth = width;
        setHeight = height;
        setBitrate = bitrate;
        setFps = fps;
    }

    public static synchronized void SetReleaseVideo() {
        videoInit = false;
        videoFrames.clear();
    }

    /** Keeps a copy of the I420 frame for the encoder; -1 before InitVideo. */
    public static int VideoCapture(byte[] data, int width, int height) {
        long start = System.nanoTime();
        int size = Math.min(data.length, width * height * 3 / 2);
        synchronized (lsMediaNative.class) {
            if (!videoInit) {
                return -1;
            }
            Frame frame = new Frame();
            frame.data = new byte[size];
            System.arraycopy(data, 0, frame.data, 0, size);
            frame.width = width;
            frame.height = height;
            frame.timestamp = getCurrentTimeStamp();
            offer(videoFrames, frame, MAX_FRAMES);
            videoCapture.add(size, System.nanoTime() - start);
        }
        return 0;
    }

    /** Encodes the oldest captured frame, if any; -1 when the output is not open. */
    public static int VideoEncode() {
        Frame frame;
        synchronized (lsMediaNative.class) {
            if (!outputOpen) {
                return -1;
            }
            frame = videoFrames.poll();
        }
        if (frame != null) {
            long start = System.nanoTime();
            encode(videoDeflater, frame);
            synchronized (lsMediaNative.class) {
                encodeWidth = frame.width;
                encodeHeight = frame.height;
                videoEncode.add(frame.data.length, System.nanoTime() - start);
                queuePacket(frame, videoSendQueue, videoWriteQueue);
            }
        }
        return 0;
    }

    public static synchronized int VideoSendPacket() {
        return send(videoSendQueue, videoSend);
    }

    public static synchronized int VideoWriteMP4() {
        return writeMp4(videoWriteQueue, true);
    }

    /** Starts the audio encoder; -1 when the output is not open or the format is empty. */
    public static synchronized int InitAudio(int sampleRate, int channels, int bitRate) {
        if (!outputOpen || sampleRate <= 0 || channels <= 0) {
            return -1;
        }
        audioInit = true;
        return 0;
    }

    public static synchronized void SetReleaseAudio() {
        audioInit = false;
        audioFrames.clear();
    }

    /** Keeps a copy of the first size bytes of PCM for the encoder; -1 before InitAudio. */
    public static int AudioCapture(byte[] pcm, int size) {
        long start = System.nanoTime();
        synchronized (lsMediaNative.class) {
            if (!audioInit) {
                return -1;
            }
            Frame frame = new Frame();
            frame.data = new byte[size];
            System.arraycopy(pcm, 0, frame.data, 0, size);
            frame.timestamp = getCurrentTimeStamp();
            offer(audioFrames, frame, MAX_FRAMES);
            audioCapture.add(size, System.nanoTime() - start);
        }
        return 0;
    }

    /** Encodes the oldest captured PCM, if any; -1 when the output is not open. */
    public static int AudioEncode() {
        Frame frame;
        synchronized (lsMediaNative.class) {
            if (!outputOpen) {
                return -1;
            }
            frame = audioFrames.poll();
        }
        if (frame != null) {
            long start = System.nanoTime();
            encode(audioDeflater, frame);
            synchronized (lsMediaNative.class) {
                audioEncode.add(frame.data.length, System.nanoTime() - start);
                queuePacket(frame, audioSendQueue, audioWriteQueue);
            }
        }
        return 0;
    }

    /** Sends the oldest audio packet, if any; -2 (the URL's connection is gone) when the output is not open. */
    public static synchronized int AudioSendPacket() {
        return send(audioSendQueue, audioSend);
    }

    public static synchronized int AudioWriteMP4() {
        return writeMp4(audioWriteQueue, false);
    }

    /**
     * Fills the 22 slots that VideoEventListener.fillStatistics reads, from the counts since the
     * last call: 0 encoded video fps, 1 its kbps, 2-3 the encoded size, 4 set fps, 5 set kbps,
     * 6-7 set size, 8 encoded audio kbps, 9-11 video, audio and total send kbps, 12-18 average ms
     * of video capture, encode and send, audio capture, encode and send, and an MP4 write,
     * 19 network level (0 without a network output, then 1 to 3 by the packets waiting to be
     * sent), 20 video packets waiting, 21 1 while the output is open.
     */
    public static synchronized int GetStaticsData(int[] data) {
        long now = System.nanoTime();
        long elapsedMs = Math.max(1L, (now - statsTime) / 1000000L);
        data[0] = (int) (videoEncode.frames * 1000L / elapsedMs);
        data[1] = videoEncode.kbps(elapsedMs);
        data[2] = encodeWidth;
        data[3] = encodeHeight;
        data[4] = setFps;
        data[5] = setBitrate / 1000;
        data[6] = setWidth;
        data[7] = setHeight;
        data[8] = audioEncode.kbps(elapsedMs);
        data[9] = videoSend.kbps(elapsedMs);
        data[10] = audioSend.kbps(elapsedMs);
        data[11] = data[9] + data[10];
        data[12] = videoCapture.averageMs();
        data[13] = videoEncode.averageMs();
        data[14] = videoSend.averageMs();
        data[15] = audioCapture.averageMs();
        data[16] = audioEncode.averageMs();
        data[17] = audioSend.averageMs();
        data[18] = write.averageMs();
        int waiting = videoSendQueue.size() + audioSendQueue.size();
        data[19] = !outputOpen || formatType == lsMediaCapture.FormatType.MP4.ordinal() ? 0 : waiting < 10 ? 1 : waiting < 50 ? 2 : 3;
        data[20] = videoSendQueue.size();
        data[21] = outputOpen ? 1 : 0;
        resetCounters();
        return 0;
    }

    static void resetCounters() {
        videoCapture = new Counter();
        videoEncode = new Counter();
        videoSend = new Counter();
        audioCapture = new Counter();
        audioEncode = new Counter();
        audioSend = new Counter();
        write = new Counter();
        statsTime = System.nanoTime();
    }

    static void clearQueues() {
        videoFrames.clear();
        videoSendQueue.clear();
        videoWriteQueue.clear();
        audioFrames.clear();
        audioSendQueue.clear();
        audioWriteQueue.clear();
    }

    static void offer(ArrayDeque<Frame> queue, Frame frame, int max) {
        if (queue.size() >= max) {
            queue.poll();
        }
        queue.add(frame);
    }

    /** Deflates the frame's data into a packet. */
    static void encode(Deflater deflater, Frame frame) {
        synchronized (deflater) {
            deflater.reset();
            deflater.setInput(frame.data);
            deflater.finish();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            byte[] out = new byte[8192];
            while (!deflater.finished()) {
                packet.write(out, 0, deflater.deflate(out));
            }
            frame.data = packet.toByteArray();
        }
    }

    static void queuePacket(Frame packet, ArrayDeque<Frame> sendQueue, ArrayDeque<Frame> writeQueue) {
        if (formatType != lsMediaCapture.FormatType.MP4.ordinal()) {
            offer(sendQueue, packet, MAX_PACKETS);
        }
        if (formatType != lsMediaCapture.FormatType.RTMP.ordinal() && muxer != null) {
            offer(writeQueue, packet, MAX_PACKETS);
        }
    }

    static int send(ArrayDeque<Frame> queue, Counter counter) {
        if (!outputOpen) {
            return -2;
        }
        long start = System.nanoTime();
        Frame packet = queue.poll();
        if (packet != null) {
            counter.add(packet.data.length, System.nanoTime() - start);
            lastTimeStamp = packet.timestamp;
        }
        return 0;
    }

    /** Writes the oldest packet: a video packet through the muxer, each one a key frame since it stands alone. */
    static int writeMp4(ArrayDeque<Frame> queue, boolean video) {
        if (muxer == null) {
            return -1;
        }
        long start = System.nanoTime();
        Frame packet = queue.poll();
        if (packet != null) {
            if (video) {
                muxer.writeVideo(packet.data, packet.timestamp, true);
            }
            write.add(packet.data.length, System.nanoTime() - start);
            if (formatType == lsMediaCapture.FormatType.MP4.ordinal()) {
                lastTimeStamp = packet.timestamp;
            }
        }
        return 0;
    }
}
