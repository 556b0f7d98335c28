/*
 * Drives one live-streaming capture session: it opens camera or screen preview, prepares the
 * native output from a server-resolved push URL, runs per-stream encode, send and MP4-write worker
 * threads, and stops them again. Worker, native and camera events are turned into integer codes
 * and posted to a CallbackHandler on its own HandlerThread, which maps them onto different codes
 * for the external lsMessageHandler. cameraState, guarded by cameraLock, is 1 while preview
 * starts, 2 after success, 3 after an error and 0 after stopPreview, and beginLiveStreaming waits
 * on it. The calls run in order: startPreview, setupLiveStreaming, beginLiveStreaming, then
 * stopLiveStreaming; code 3 from StopWatchTask then triggers release, restart or shutdown. While
 * streaming, a one-second timer copies native statistics into 60-slot history arrays, and non-MP4
 * sessions also send a heartbeat every ten seconds.
 */
package app.audio;

import app.video.manager.VideoManager;

import app.util.text.TextBuilder;
import app.stats.location.LocationCache;
import app.capture.gslb.CommandShell;
import app.capture.gslb.SdkParam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.dc.sdk.model.NIMCoordinateType;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocationType;
import com.netease.LSMediaCapture.lsAudioCaptureCallback;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.SourceType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaCapture.VideoPara;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;
import com.netease.LSMediaCapture.lsMediaNative;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.util.sys.SystemInfoHelper;
import com.netease.vcloud.video.capture.VideoCapturerFactory;
import com.netease.vcloud.video.capture.impl.ScreenVideoCapturer;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEventListener
{
    /**
     * Created anew by each startVideoLiveStream and handed to videoManager.analyzer; pause and
     * resume toggle its paused flag, and stopVideoLiveStream releases it and sets it back to null.
     */
    public FrameAnalyzer videoEncoder;
    public HeartbeatLogSender heartbeatSender;
    public StatsReporter statReporter;
    public MediaMuxerCore muxer;
    public AudioPlayer backgroundMusic;
    public CloseHeartbeatSender closeHeartbeatSender;
    /**
     * Set by setupLiveStreaming and possibly extended with "&noJitter=true" in initLiveStreaming;
     * statReporter and heartbeatSender copy it only when they are first created.
     */
    public String pushUrl;
    /**
     * Copied into statReporter.cdnType only when the reporter is first created.
     */
    public GslbOutParam.SourceType urlSourceType;
    /**
     * Taken from gslbOutParam.backupCdn and passed to every heartbeat send.
     */
    public boolean urlFlag;
    /**
     * True after startScreenPreview; fillStatistics then never posts the bad-network or URL-error
     * codes.
     */
    public boolean screenCapture;
    /**
     * Result string of lsMediaNative.InitOutMedia; empty means the native output could not be
     * opened.
     */
    public String outputPath;
    public String recordPath;
    /**
     * Looked up from deviceUtil only while still null, so the first location found is reused by
     * later sessions.
     */
    public Location currentLocation;
    /**
     * Becomes true only when InitOutMedia returns a non-empty value; beginLiveStreaming refuses to
     * start without it.
     */
    public boolean initSucceeded;
    /**
     * Holds at most 5 pending entries (addCustomData rejects a sixth); every access goes through
     * customDataLock, and each successful init empties it.
     */
    public List<lsMediaCapture.CustomData> customDataList;
    public Context appContext;

    /**
     * True from startAudioLiveStream until the recorder is stopped, or until audio error -1 is
     * handled.
     */
    public boolean audioRunning;

    /**
     * Set on every startVideoLiveStream call and cleared when the video stream stops or video
     * error -5 arrives; addCustomData, enterBackgroundVideo and HeartBeatTask read it.
     */
    public boolean videoRunning;
    /**
     * When true, the stop-finished path in CallbackHandler keeps the native layer, the callback
     * thread and the client handler alive.
     */
    public boolean keepAlive;
    public boolean nativeInitialized;
    public AudioCapture audioRecorder;
    public VideoManager videoManager;
    public lsAudioCaptureCallback audioCaptureCallback;
    /**
     * The busy flags below are volatile because StopWatchTask polls them from its timer thread;
     * this class only sets them in the constructor.
     */
    public volatile boolean videoPacketBusy;
    public volatile boolean audioPacketBusy;
    public volatile boolean videoEncodeBusy;
    public volatile boolean audioEncodeBusy;
    public volatile boolean videoSendBusy;
    public volatile boolean audioSendBusy;
    public AudioWriteThread audioWriteThread;
    public VideoWriteThread videoWriteThread;
    public volatile boolean videoWriteBusy;
    public volatile boolean audioWriteBusy;
    /**
     * Polled by StopWatchTask for every format.
     */
    public volatile boolean writingMp4;
    public AudioSendThread audioSendThread;
    public VideoSendThread videoSendThread;
    public VideoEncodeThread videoEncodeThread;
    /**
     * Reset by initLiveStreaming; CallbackHandler case 3 uses it to choose between starting media
     * release and finishing the stop.
     */
    public volatile boolean totalReleased;
    /**
     * Both this flag and audioReleased must be true for releaseMedia to start a release thread.
     */
    public boolean videoReleased;
    public boolean audioReleased;
    public lsMediaCapture.LiveStreamingPara liveStreamingPara;
    public lsMediaCapture.VideoPara videoPara;
    /**
     * Set by stopLiveStreaming and cleared when CallbackHandler finishes case 3, so overlapping
     * stop requests start only one stop thread.
     */
    public volatile boolean stopInProgress;
    public CallbackHandler callbackHandler;
    public HandlerThread callbackThread;
    public lsMessageHandler messageHandler;
    /**
     * The stats timer and heartbeat timer below each run on their own Timer thread and are
     * cancelled by stopStatsTask and stopHeartBeatTask.
     */
    public Timer statsTimer;
    public TimerTask statsTask;
    public AudioEncodeThread audioEncodeThread;
    /**
     * Next slot, 0..59, in the stat history arrays; reset by beginLiveStreaming and wrapped to 0
     * after a full window is sent.
     */
    public int statIndex;
    /**
     * 23 ints filled by lsMediaNative.GetStaticsData; fillStatistics reads indexes 0 to 21.
     */
    public int[] statsBuffer;
    /**
     * The 60-entry arrays that follow are allocated together with statReporter and keep one value
     * per second until the window is sent.
     */
    public long[] statTimestamps;
    public int[] statEncodeFps;
    public int[] statEncodeBitrate;
    public int[] statSetFps;
    public int[] statSetBitrate;
    public int[] statAudioBitrate;
    public int[] statVideoSendBitrate;
    public int[] statAudioSendBitrate;
    public int[] statTotalBitrate;
    public long[] statInputFps;
    public int[] statVideoPreTime;
    public int[] statVideoEncodeTime;
    public int[] statVideoMuxTime;
    public int[] statAudioPreTime;
    public int[] statAudioEncodeTime;
    public int[] statAudioMuxTime;
    public int[] statWriteFrameTime;
    public int[] statSendBufferCount;
    public int[] statStreamState;
    /**
     * Stream state code set by setupLiveStreaming and changed by pause and resume; StatisticsTask
     * copies it into statStreamState each second.
     */
    public int streamState;
    public int[] statCaState;
    public String[] statResolution;
    public String[] statSetResolution;
    public String[] statMemory;
    public String[] statCpu;
    public lsMediaCapture.SourceType captureSourceType;

    public AndroidDeviceUtil deviceUtil;
    public Timer heartbeatTimer;
    public TimerTask heartbeatTask;
    /**
     * Starts at 2, may be replaced by the server's sdkParam, and is forced to 0 at video start
     * when QoS is off.
     */
    public int qosLevel;
    public int qosEncodeMode;
    public boolean hardwareEncode;
    public SystemInfoHelper systemInfoHelper;
    public JSONObject extraJson;
    /**
     * Cleared when fillStatistics posts a bad-network code and set again on the next healthy tick;
     * HeartBeatTask sends only while it is true.
     */
    public boolean networkOk;
    /**
     * Consecutive unhealthy one-second ticks since the last healthy tick or bad-network report.
     */
    public int noSendCount;
    public Statistics statistics;
    /**
     * When set, the stop-finished branch of CallbackHandler re-initialises and restarts streaming
     * instead of shutting down.
     */
    public boolean pendingRestart;
    /**
     * Makes code 11 reach the client only once per session; initLiveStreaming resets it.
     */
    public boolean errorReported;
    /**
     * Volatile so that reads outside cameraLock see the latest value; all shown writes hold
     * cameraLock.
     */
    public volatile int cameraState;
    /**
     * Monitor for cameraState and for the wait in beginLiveStreaming that the camera-open
     * callbacks end with notify.
     */
    public final Object cameraLock;
    /**
     * Copied into videoManager.supportedSizeRatio whenever a preview starts.
     */
    public boolean autoFocusEnabled;

    public final Object customDataLock;
    /**
     * Unhealthy ticks since the last URL-error report or healthy tick; unlike noSendCount, it is
     * not reset by a bad-network report.
     */
    public int longNoSendCount;
    public boolean unusedFlag;
    /**
     * Time of the last applied changeVideoPreview, used for its 3-second throttle.
     */
    public long lastPreviewTime;
    /**
     * The cached largest camera preview size; 0 until queryCameraMaxSize succeeds.
     */
    public int cameraMaxWidth;
    public int cameraMaxHeight;

    /**
     * Video-paused flag read by fillStatistics and the pause/resume stream-state logic;
     * audioPaused is read by the same code.
     */
    public boolean paused;
    public boolean audioPaused;
    /**
     * Cleared when the video stream stops; onStreamStarted reports start-finished for a two-stream
     * session only once this is true.
     */
    public volatile boolean videoReady;
    public volatile boolean audioReady;

    /**
     * Returns false when no player is attached; stopVideoLiveStream calls it so background music
     * ends with the video stream.
     */
    public boolean stopBackgroundMusic() {
        AudioPlayer player = backgroundMusic;
        if (player != null) {
            MediaPlayer mediaPlayer = player.mediaPlayer;
            // A playing MediaPlayer is stopped, and any MediaPlayer released, here. backgroundMusic
            // is cleared whenever it was set, and the method returns true in that case.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    player.mediaPlayer.stop();
                }
                player.mediaPlayer.release();
                player.path = null;
                player.mediaPlayer = null;
            }
            backgroundMusic = null;
            return true;
        }
        return false;
    }

    public final void stopVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "stopVideoLiveStream");
        // Cleared first so that HeartBeatTask, addCustomData and enterBackgroundVideo treat video
        // as stopped while the threads wind down.
        videoRunning = false;
        stopBackgroundMusic();
        // The send thread is stopped first, then the MP4 writer, then the encoder, so that no
        // consumer is left waiting on the encoder. Each join waits at most 2 s, and the reference
        // is dropped even if the thread is still running after that.
        if (videoSendThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop VideoSendPacketThread");
            // Setting running to false only asks the thread loop to exit; the join below waits for
            // it.
            videoSendThread.running = false;

            try {
                videoSendThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoSendThread = null;
        }

        stopVideoWriteMp4();
        if (videoEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop VideoEncodeThread");
            videoEncodeThread.running = false;

            try {
                videoEncodeThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoEncodeThread = null;
        }
        // Cleared so that a later onStreamStarted does not report start-finished until video is
        // ready again.
        videoReady = false;

        if (videoEncoder != null) {
            // Marked paused before release so that frames arriving during release are not encoded.
            videoEncoder.paused = true;
            videoEncoder.release();
            videoEncoder = null;
        }
        // Ends only the muxer's video track; the audio track is ended by stopAudioLiveStream.
        stopVideoMuxer();
    }

    /**
     * Adds one JSON object {s, u, c} for a custom-data entry to the batch and decrements its
     * remaining count. An entry with total 3 is sent three times, after which flushCustomData
     * removes it. If an exception occurs before the decrement, the count stays unchanged and the
     * entry is tried again on the next flush.
     */
    public final void appendCustomData(lsMediaCapture.CustomData customData, JSONArray dataArray) {
        try {
            JSONObject jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so "s" is left out when no
            // stats reporter exists yet.
            jsonObject.put("s", statReporter != null ? statReporter.sessionId : null);
            jsonObject.put("u", customData.timestamp);
            // With Base64.NO_WRAP, the encoded content carries no line breaks inside the
            // JSON. getBytes() uses the platform default charset.
            jsonObject.put("c", Base64.encodeToString(customData.getContent().getBytes(), Base64.NO_WRAP));
            dataArray.put(jsonObject);
            customData.setTotalNum(customData.getTotalNum() - 1);
        } catch (Exception err) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "sendCustomData exception", err);
        }

    }

    /**
     * Tears down the render view before stopping capture, then sets cameraState back to 0 so that
     * beginLiveStreaming reports "camera not opened" for non-audio streams.
     */
    public void stopPreview() {
        if (this.videoManager != null) {
            if (this.videoManager.renderView != null) {
                this.videoManager.renderView.unInit();
            }
            this.videoManager.capturer.stopCapture();
        }

        synchronized (this.cameraLock) {
            this.cameraState = 0;
        }
    }

    /**
     * Same stop-and-join pattern as the other workers: at most a 2 s wait, then the reference is
     * dropped.
     */
    public final void stopVideoWriteMp4() {
        if (videoWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopVideoWriteMP4");
            videoWriteThread.running = false;
            try {
                videoWriteThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoWriteThread = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopVideoWriteMP4 finish");
        }
    }

    /**
     * Drops the message when callbackHandler is null, which happens after the stop-finished branch
     * of CallbackHandler shuts the handler down.
     */
    public final void postMessage(int messageId, Object message) {
        Handler handler = this.callbackHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(messageId, message));
        }

    }

    /**
     * Static form of postMessage for inner tasks that hold the listener; it has the same
     * null-handler behaviour.
     */
    public static void postMessageTo(VideoEventListener listener, int messageId, Object message) {
        Handler handler = listener.callbackHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(messageId, message));
        }
    }

    /**
     * TimerTask.cancel returns false when no run is prevented, so the loop retries: four cancel
     * calls at most, with three 500 ms sleeps, about 1.5 s of blocking in total. The Timer is then
     * cancelled anyway, which ends its thread and any remaining schedule.
     */
    public final void stopHeartBeatTask() {
        if (heartbeatTask != null) {
            int times = 0;

            while (!heartbeatTask.cancel()) {
                times++;
                if (times > 3) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "stopHeartBeatTask failed after 3 times");
                    break;
                }

                SystemClock.sleep(500L);
            }

            heartbeatTask = null;
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop heartbeat task");
        }

    }

    /**
     * Runs StopWatchTask once, immediately, on a new Timer thread; the task cancels that timer
     * itself after posting code 3.
     */
    public final void startStopWatcher() {
        Timer timer = new Timer();
        timer.schedule(new StopWatchTask(timer), 0L);
    }

    public final void stopAudioLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "stopAudioLiveStream");
        // The capture callback and audioReady are cleared before the workers stop, so that late
        // audio does not reach the callback and a later start-finished report waits for a new
        // start.
        audioCaptureCallback = null;
        audioReady = false;
        // Send first, then MP4 writer, then encoder, then recorder: each join waits at most 2 s
        // before the reference is dropped.
        if (audioSendThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioSendPacketThread");
            audioSendThread.running = false;

            try {
                audioSendThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioSendThread = null;
        }
        stopAudioWriteMp4();

        if (audioEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioEncodeThread");
            audioEncodeThread.running = false;

            try {
                audioEncodeThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioEncodeThread = null;
        }

        if (audioRecorder != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioRecorder");
            // The recorder's callback is detached and its loop flags are cleared before the join,
            // so no more samples are delivered while it winds down.
            audioRecorder.setAudioCallback(null);
            audioRecorder.setRecording(false);
            audioRecorder.paused = true;

            try {
                audioRecorder.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioRecorder = null;
            // audioRunning is cleared only when a recorder existed; without one it keeps its
            // previous value.
            audioRunning = false;
        }
        // Ends only the muxer's audio track.
        stopAudioMuxer();
    }

    /**
     * Needs a successful initLiveStreaming. For any stream type other than AUDIO, it needs the
     * camera to be open (state 2). In state 1 it waits on cameraLock, and wait() releases the lock
     * so that onCameraOpenSuccess or onCameraOpenError can set the state and notify. States 0 and
     * 3, or a wake-up in any state other than 2, post code 7 and return without starting anything.
     */
    public void beginLiveStreaming() {
        if (!this.initSucceeded) {
            this.postMessage(7, "StartLiveStreaming Error because initLiveStreaming failed");
        } else {
            if (this.liveStreamingPara.getStreamType() != StreamType.AUDIO) {
                synchronized (this.cameraLock) {
                    if (this.cameraState == 0 || this.cameraState == 3) {
                        this.postMessage(7, "StartLiveStreaming Error because camera not opened");
                        lsLogUtil.instance().w("lsMediaCaptureImpl", "StartLiveStreaming Error because camera not opened");
                        return;
                    }

                    if (this.cameraState == 1) {
                        try {
                            lsLogUtil.instance().i("lsMediaCaptureImpl", "StartLiveStreaming but camera not opened so wait");
                            this.cameraLock.wait();
                            lsLogUtil.instance().i("lsMediaCaptureImpl", "StartLiveStreaming  wait finished");
                            if (this.cameraState != 2) {
                                this.postMessage(7, "StartLiveStreaming Error because camera not opened");
                                lsLogUtil.instance().w("lsMediaCaptureImpl", "StartLiveStreaming Error because camera not opened");
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Stream type AV starts video before audio; audio-only and video-only start just their
            // own pipeline.
            if (this.liveStreamingPara.getStreamType() == StreamType.VIDEO) {
                this.startVideoLiveStream();
            } else if (this.liveStreamingPara.getStreamType() == StreamType.AUDIO) {
                this.startAudioLiveStream();
            } else if (this.liveStreamingPara.getStreamType() == StreamType.AV) {
                this.startVideoLiveStream();
                this.startAudioLiveStream();
            }

            // A fresh native stats buffer and Statistics object are created for each start, so
            // fillStatistics and StatisticsTask never share a buffer with a previous session.
            this.statsBuffer = new int[23];
            this.statistics = new Statistics();
            // MP4-only sessions get no heartbeat, and the same flag stops StatisticsTask from
            // keeping the 60-second history.
            boolean sendHeartbeat = this.liveStreamingPara.getFormatType() != FormatType.MP4;
            // Any previous stats task is cancelled first so that two tasks never write the shared
            // history arrays or statIndex at once.
            this.stopStatsTask();
            this.statIndex = 0;
            this.statsTask = new VideoEventListener.StatisticsTask(sendHeartbeat);
            this.statsTimer = new Timer();
            // First statistics tick after 1 s, then one every second.
            this.statsTimer.schedule(this.statsTask, 1000L, 1000L);
            lsLogUtil.instance().i("lsMediaCaptureImpl", "start statics task");
            if (sendHeartbeat) {
                // Any earlier heartbeat is cancelled first; the new one fires at once, then every
                // 10 s.
                this.stopHeartBeatTask();
                this.heartbeatTask = new VideoEventListener.HeartBeatTask();
                this.heartbeatTimer = new Timer();
                this.heartbeatTimer.schedule(this.heartbeatTask, 0L, 10000L);
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start heartbeat task");
            }

        }
    }

    /**
     * Pauses the audio recorder when the app goes to the background. Custom sources, a stopped
     * audio stream or a pending restart leave the recorder running; resumeAudioEncode undoes the
     * pause.
     */
    public void enterBackgroundAudio() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "backgroundAudioEncode");
        if (!this.isCustomSource()) {
            if (!this.audioRunning) {
                return;
            }

            if (!this.pendingRestart) {
                if (this.audioRecorder != null) {
                    this.audioRecorder.paused = true;
                }
            }

        }
    }

    /**
     * This returns false and posts 46 without touching any state when gslbOutParam.pushUrl is empty.
     */
    public boolean setupLiveStreaming(GslbOutParam gslbOutParam, lsMediaCapture.LiveStreamingPara streamingPara, String sessionID) {
        if (TextUtils.isEmpty(gslbOutParam.pushUrl)) {
            this.postMessage(46, "URL Is Empty");
            return false;
        }
        // The URL's source type, backup flag and push URL are stored before any QoS or format
        // setup, because initLiveStreaming and the stats reporter read them.
        this.urlSourceType = gslbOutParam.sourceType;
        this.urlFlag = gslbOutParam.backupCdn;
        this.pushUrl = gslbOutParam.pushUrl;
        SdkParam sdkParam = gslbOutParam.sdkParam;
        // Without gslbOutParam.sdkParam, the constructor defaults apply: qosLevel 2 and software
        // encoding.
        if (sdkParam != null) {
            this.qosLevel = sdkParam.qosLevel;
            this.hardwareEncode = sdkParam.hardwareEncode;
        }
        this.liveStreamingPara = streamingPara;
        // qosEncodeMode is passed to FrameAnalyzer.init at the next video start.
        this.qosEncodeMode = streamingPara.getQosEncodeMode();
        // stream state recorded in the statistics log
        switch (streamingPara.getStreamType().ordinal()) {
            // Ordinal 0 maps to state 1, ordinal 1 to 2, ordinal 2 to 0, and any other ordinal to
            // 3; pauseVideoLiveStream and resumeVideoLiveStream move between these values later.
            case 0:
                this.streamState = 1;
                break;
            case 1:
                this.streamState = 2;
                break;
            case 2:
                this.streamState = 0;
                break;
            default:
                this.streamState = 3;
                break;
        }
        lsLogUtil.instance().i("lsMediaCaptureImpl", TextBuilder.start("real push url: ").append(this.pushUrl).toString());
        // A muxer is created only for MP4 or RTMP_AND_MP4 with auto-record, and registered with
        // native code before initLiveStreaming calls initMuxer. With RTMP alone, muxer stays null
        // and every muxer helper does nothing.
        if ((streamingPara.getFormatType() == FormatType.MP4 || streamingPara.getFormatType() == FormatType.RTMP_AND_MP4) && streamingPara.isAutoRecord()) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "set mediaMuxer ");
            this.recordPath = this.liveStreamingPara.getRecordPath();
            this.muxer = new MediaMuxerCore();
            lsMediaNative.SetMuxer(this.muxer);
        }
        // The result is false when the native output cannot be opened.
        return this.initLiveStreaming(gslbOutParam, sessionID);
    }

    public final boolean initLiveStreaming(GslbOutParam gslbOutParam, String sessionID) {
        // These flags are reset so a new session can release media again, report the RTMP URL
        // error again and start only when its own init succeeds.
        this.totalReleased = false;
        this.errorReported = false;
        this.initSucceeded = false;
        // With no session ID supplied, which is the case on the restart path in CallbackHandler,
        // the device utility generates one.
        String sessionIDString = sessionID;
        if (sessionID == null) {
            sessionIDString = this.deviceUtil.getSessionID();
        }

        // The reporter and its 60-slot history arrays are built only once per listener. Later
        // sessions keep the reporter configured with the first push URL and session ID, but they
        // get a fresh statsBuffer in beginLiveStreaming.
        if (this.statReporter == null) {
            this.statReporter = new StatsReporter();
            this.statTimestamps = new long[60];
            this.statEncodeFps = new int[60];
            this.statEncodeBitrate = new int[60];
            this.statSetFps = new int[60];
            this.statSetBitrate = new int[60];
            this.statAudioBitrate = new int[60];
            this.statVideoSendBitrate = new int[60];
            this.statAudioSendBitrate = new int[60];
            this.statTotalBitrate = new int[60];
            this.statInputFps = new long[60];
            this.statVideoPreTime = new int[60];
            this.statVideoEncodeTime = new int[60];
            this.statVideoMuxTime = new int[60];
            this.statAudioPreTime = new int[60];
            this.statAudioEncodeTime = new int[60];
            this.statAudioMuxTime = new int[60];
            this.statWriteFrameTime = new int[60];
            this.statResolution = new String[60];
            this.statSetResolution = new String[60];
            this.statMemory = new String[60];
            this.statCpu = new String[60];
            this.statSendBufferCount = new int[60];
            this.statStreamState = new int[60];
            this.statCaState = new int[60];
            this.statReporter.listener = this;
            this.statReporter.cdnType = this.urlSourceType;
            this.statReporter.qosEnabled = this.liveStreamingPara.isQosOn();
            // The reporter is configured with the push URL before any "&noJitter=true" suffix is
            // added below.
            this.statReporter.setConfig("v3.4.0", this.pushUrl, this.deviceUtil.getOperators(), this.deviceUtil.getDeviceID(), this.deviceUtil.getNetWorkType(), sessionIDString, false, this.videoManager != null && this.videoManager.filterEnabled);
        }

        // Like the reporter, the heartbeat sender is created once and keeps the first session's
        // URL and session ID.
        if (this.heartbeatSender == null) {
            this.heartbeatSender = new HeartbeatLogSender();
            this.heartbeatSender.listener = this;
            this.heartbeatSender.pushUrl = this.pushUrl;
            this.heartbeatSender.sessionId = sessionIDString;
            this.heartbeatSender.deviceId = this.deviceUtil.getDeviceID();
        }

        // Taken before InitOutMedia so that the connect statistics cover the native open time.
        long pushTime = System.currentTimeMillis();
        // The suffix is added only when timestamp passthrough is on and the server gave the one
        // matching source type; other sources get the URL unchanged.
        if (this.liveStreamingPara.isStreamTimestampPassthrough() && gslbOutParam.sourceType == GslbOutParam.SourceType.netease) {
            this.pushUrl = this.pushUrl + "&noJitter=true";
        }

        // The format and stream types cross into native code as enum ordinals, so reordering
        // either enum changes what native code receives.
        this.outputPath = lsMediaNative.InitOutMedia(this.pushUrl, this.liveStreamingPara.getFormatType().ordinal(), this.liveStreamingPara.getStreamType().ordinal(), 0);
        this.statReporter.setSourceEndpointIp(this.outputPath);
        lsLogUtil.instance().i("lsMediaCaptureImpl", TextBuilder.start("InitLiveStreaming return push ip: ").append(this.outputPath).toString());
        if (currentLocation == null && this.deviceUtil != null) {
            currentLocation = this.deviceUtil.getCurrentLocation();
        }

        // When no location is available, the connect statistics report 0.0 for latitude and
        // longitude, and the shared LocationCache is left as it was.
        double lat = 0.0D;
        double lng = 0.0D;
        if (this.currentLocation != null) {
            lat = this.currentLocation.getLatitude();
            lng = this.currentLocation.getLongitude();
            NIMLocation location = new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), lat, lng, this.currentLocation.getAltitude(), this.currentLocation.getAccuracy(), this.currentLocation.getTime());
            LocationCache.getInstance().setLocation(location);
        }

        // Connect statistics are sent on both paths, with a success flag, before the client is
        // told of the outcome.
        if (TextUtils.isEmpty(this.outputPath)) {
            this.statReporter.sendConnectStats(false, pushTime, lat, lng, gslbOutParam.gslbTime, gslbOutParam.chosenServer);
            this.postMessage(4, "InitLiveStreaming Outfile Error");
            return false;
        } else {
            this.statReporter.sendConnectStats(true, pushTime, lat, lng, gslbOutParam.gslbTime, gslbOutParam.chosenServer);
            this.initSucceeded = true;
            // Auto-record alone is enough here; initMuxer does nothing when setupLiveStreaming
            // created no muxer.
            if (liveStreamingPara.isAutoRecord()) {
                this.initMuxer();
            }

            // Custom data queued for an earlier session is discarded so that its timestamps do not
            // leak into this one.
            synchronized (this.customDataLock) {
                if (this.customDataList != null && !this.customDataList.isEmpty()) {
                    this.customDataList.clear();
                }
            }

            // SEI timing and timestamp passthrough are pushed to native code last, once the output
            // exists.
            lsMediaNative.setSEITmp(liveStreamingPara.isSyncTimestamp(), liveStreamingPara.isAbsoluteTime(), gslbOutParam.serverTime);
            lsMediaNative.setTimestampTransparency(liveStreamingPara.isStreamTimestampPassthrough());
            return true;
        }
    }

    /**
     * Opens the muxer at recordPath with 2 tracks for stream type AV and 1 otherwise. A video
     * track is configured only when videoPara is set, with width and height taken from videoPara
     * rather than from the aligned capture size.
     */
    public final void initMuxer() {
        if (this.muxer != null) {
            this.muxer.init(this.recordPath, this.liveStreamingPara.getStreamType() == StreamType.AV ? 2 : 1);
            if (this.videoPara != null) {
                int videoWidth = this.videoPara.getWidth();
                int videoHeight = this.videoPara.getHeight();
                // Any orientation other than ORIENTATION_LANDSCAPE
                // swaps the stored width and height, so a 1280x720 para records as 720x1280.
                boolean isPortrait = this.appContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                if (isPortrait) {
                    videoWidth = this.videoPara.getHeight();
                    videoHeight = this.videoPara.getWidth();
                }

                this.muxer.initVideo(videoWidth, videoHeight, this.videoPara.getFps());
            }
        }

    }

    /**
     * Both stop helpers do nothing when no muxer exists.
     */
    public final void stopVideoMuxer() {
        if (this.muxer != null) {
            this.muxer.stopVideo();
        }

    }

    public final void stopAudioMuxer() {
        if (this.muxer != null) {
            this.muxer.stopAudio();
        }

    }

    /**
     * Native code lets go of the muxer before it is uninitialised, and the field is then cleared
     * so that later muxer helpers do nothing.
     */
    public final void releaseMuxer() {
        if (this.muxer != null) {
            lsMediaNative.ReleaseMuxer();
            this.muxer.unInit();
            this.muxer = null;
        }

    }

    /**
     * Starts the release thread only when both streams are flagged as released. Both flags are
     * cleared first, so a second call before they are set again starts nothing.
     */
    public final void releaseMedia() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", TextBuilder.start("releaseMedia  mVideoRelease: ").append(this.videoReleased).append(" mAudioRelease: ").append(this.audioReleased).toString());
        if (this.videoReleased && this.audioReleased) {
            this.videoReleased = false;
            this.audioReleased = false;
            (new MediaReleaser(this, "releaseMedia_thread")).start();
        }
    }

    /**
     * Returns false and posts code 7 if a recorder already exists. Otherwise it starts a mono,
     * 16-bit PCM recorder at 44100 Hz with a 64000 bit/s setting, then the encoder and, depending
     * on format, the send and MP4-write threads. Custom audio sources still get a recorder object,
     * but with enabled set to false.
     */
    public final boolean startAudioLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "startAudioLiveStream");
        if (this.audioRecorder != null) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "AudioRecorder is exist so error to startAudioLiveStream");
            this.postMessage(7, "StartLiveStreaming Error");
            return false;
        } else {
            this.audioRecorder = new AudioCapture(this);
            if (this.isCustomSource()) {
                this.audioRecorder.enabled = false;
            }

            this.audioRecorder.setAudioCallback(this.audioCaptureCallback);
            this.audioRecorder.bitRate = 64000;
            this.audioRecorder.sampleRate = 44100;
            this.audioRecorder.channelConfig = AudioFormat.CHANNEL_IN_MONO;
            this.audioRecorder.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            this.audioRecorder.initParam = MediaRecorder.AudioSource.DEFAULT;
            // The recording flag is set before the thread starts so that its loop does not exit at
            // once.
            this.audioRecorder.setRecording(true);
            this.audioRecorder.start();
            this.audioRunning = true;
            // The encoder thread is started only when none exists, so a restart reuses a thread
            // that is still present.
            if (this.audioEncodeThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start AudioEncodeThread");
                this.audioEncodeThread = new AudioEncodeThread(this);
                this.audioEncodeThread.running = true;
                this.audioEncodeThread.start();
            }

            // Format decides the outputs: RTMP starts only the send thread, MP4 with auto-record
            // only the writer, and RTMP_AND_MP4 with auto-record both.
            if (this.liveStreamingPara.getFormatType() != FormatType.MP4 && this.audioSendThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start AudioSendPacketThread");
                this.audioSendThread = new AudioSendThread(this);
                this.audioSendThread.running = true;
                this.audioSendThread.start();
            }

            if (this.liveStreamingPara.getFormatType() != FormatType.RTMP && this.audioWriteThread == null && liveStreamingPara.isAutoRecord()) {
                this.startAudioWriteMp4();
            }

            return true;
        }
    }

    /**
     * Starts a new writer thread unconditionally; callers check that none exists first.
     */
    public final void startAudioWriteMp4() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "start startAudioWriteMP4");
        audioWriteThread = new AudioWriteThread(this);
        audioWriteThread.running = true;
        audioWriteThread.start();
    }

    /**
     * Returns false with code 7 only for the SDK source when no preview has created a
     * videoManager. Otherwise it starts the encoder, send and write threads as the format
     * requires, then builds a FrameAnalyzer. The analyzer is initialised only when videoPara is
     * set, and uses the QoS level, encode mode and hardware flag from setup.
     */
    public final boolean startVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "startVideoLiveStream");
        videoRunning = true;
        if (this.videoManager == null && this.captureSourceType == SourceType.SDK) {
            this.postMessage(7, "StartLiveStreaming Error");
            return false;
        } else {
            // With QoS off, level 0 is passed to FrameAnalyzer.init below.
            if (!liveStreamingPara.isQosOn()) {
                this.qosLevel = 0;
            }

            if (this.videoEncodeThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start VideoEncodeThread");
                // The encoder thread gets the configured frame rate, or 0 when no videoPara is
                // set.
                this.videoEncodeThread = new VideoEncodeThread(this, this.videoPara != null ? this.videoPara.getFps() : 0);
                this.videoEncodeThread.running = true;
                this.videoEncodeThread.start();
            }

            if (this.liveStreamingPara.getFormatType() != FormatType.MP4 && this.videoSendThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start VideoSendPacketThread");
                this.videoSendThread = new VideoSendThread(this);
                this.videoSendThread.running = true;
                this.videoSendThread.start();
            }

            if (this.liveStreamingPara.getFormatType() != FormatType.RTMP && this.videoWriteThread == null && liveStreamingPara.isAutoRecord()) {
                this.startVideoWriteMp4();
            }

            // A new analyzer is built on every call; the one from the previous start was released
            // and cleared by stopVideoLiveStream.
            this.videoEncoder = new FrameAnalyzer();
            if (this.videoPara != null) {
                this.videoEncoder.setListener(this);
                this.videoEncoder.init(this.videoPara.getBitrate(), this.videoPara.getFps(), this.qosLevel, this.qosEncodeMode, this.hardwareEncode);
            }

            if (this.videoManager != null) {
                this.videoManager.analyzer = this.videoEncoder;
            }

            return true;
        }
    }

    /**
     * Starts a new writer thread unconditionally; callers check that none exists first.
     */
    public final void startVideoWriteMp4() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "start startVideoWriteMP4");
        videoWriteThread = new VideoWriteThread(this);
        videoWriteThread.running = true;
        videoWriteThread.start();
    }

    public void pauseVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "pauseVideoLiveStream");
        if (this.videoEncoder != null) {
            this.videoEncoder.paused = true;
        }

        paused = true;
        // Ordinal 2 sets state 1 when audio is still live, and falls through to 3 when audio is
        // paused too; ordinal 1 sets 3; other stream types keep their state.
        switch (liveStreamingPara.getStreamType().ordinal()) {
            case 2:
                if (!audioPaused) {
                    streamState = 1;
                    return;
                }
                // audio is paused as well
            case 1:
                streamState = 3;
                break;
        }
    }

    public void resumeVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "resumeVideoLiveStream");
        if (this.videoEncoder != null) {
            this.videoEncoder.paused = false;
        }

        paused = false;
        // Ordinal 2 sets state 0 when audio is live, and falls through to 2 when audio is still
        // paused; ordinal 1 sets 2; other stream types keep their state.
        switch (liveStreamingPara.getStreamType().ordinal()) {
            case 2:
                if (!audioPaused) {
                    streamState = 0;
                    return;
                }
                // audio stays paused
            case 1:
                streamState = 2;
                break;
        }
    }

    /**
     * For non-custom video sources with video running, it replaces live capture with a
     * BackgroundCaptureThread that feeds the given bitmap at the manager's target frame rate. Any
     * previous background thread is stopped first, so only one runs. resumeVideoEncode undoes
     * this.
     */
    public void enterBackgroundVideo(Bitmap bitmap) {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "backgroundVideoEncode");
        if (captureSourceType == SourceType.CustomAV || captureSourceType == SourceType.CustomVideo) {
            return;
        }
        if (!videoRunning) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "backgroundVideoEncode but not called startVideoLiveStream so cancel");
            return;
        }
        VideoManager manager = videoManager;
        if (manager != null) {
            if (manager.renderView != null) {
                manager.renderView.unInit();
            }
            manager.capturer.stopCapture();
            manager.stopBackgroundThread();
            manager.backgroundThread = manager.new BackgroundCaptureThread(bitmap, manager.targetFrameRate);
            VideoManager.BackgroundCaptureThread backgroundThread = manager.backgroundThread;
            backgroundThread.running = true;
            backgroundThread.start();
            lsLogUtil.instance().i("VideoManager", "startBackgroundThread");
        }
    }

    /**
     * Changes capture size at most once per 3 s while video runs. A call 1000 ms after the last
     * applied change is logged and ignored, while a call with video stopped always applies. Sizes
     * of 2073600 pixels or more are checked against the camera maximum, and an oversized request
     * falls back to 1280x720 with the SUPER_HIGH preset. The result is then aligned to multiples
     * of 4.
     */
    public void changeVideoPreview(VideoPara videoPara) {
        if (videoPara == null) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara == null");
            this.onCameraOpenError();
        } else if (System.currentTimeMillis() - this.lastPreviewTime >= 3000L || !this.videoRunning) {
            this.videoPara = videoPara;
            int width = videoPara.getWidth();
            int height = videoPara.getHeight();
            if (width * height >= 2073600) {
                this.queryCameraMaxSize();
                if (width * height > cameraMaxWidth * cameraMaxHeight) {
                    width = 1280;
                    height = 720;
                    this.videoPara = CommandShell.getVideoPara(VideoQuality.SUPER_HIGH, false);
                }
            }

            // Only width and height are aligned; fps and bitrate come from this.videoPara, which
            // may now be the fallback preset.
            int[] size = alignSize(width, height);
            width = size[0];
            height = size[1];
            // Both muxer tracks are stopped and the muxer is re-initialised so that the recording
            // takes the new size from this.videoPara.
            stopVideoMuxer();
            stopAudioMuxer();
            initMuxer();

            int fps = this.videoPara.getFps();
            // The order here is capturer format, then the manager's frame configuration, then
            // native encoder parameters, so that all three agree on the new aligned size.
            videoManager.capturer.videoCapturer.changeCaptureFormat(width, height, fps);
            lsLogUtil.instance().w("VideoManager", "changeCaptureFormat width: " + width + " height: " + height + " framerate: " + fps);
            videoManager.configureFrame(width, height, fps);
            lsMediaNative.updateVideoParam(width, height, this.videoPara.getBitrate(), this.videoPara.getFps());
            // Updated only when a change is applied, so a rejected call does not extend the
            // throttle window.
            this.lastPreviewTime = System.currentTimeMillis();
        } else {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "changeVideoPreview in 3s,so cancel");
        }
    }

    public void notifySwitchCamera(boolean isCameraFront) {
        // The boolean is carried in the message and forwarded by CallbackHandler as client code
        // 30.
        this.postMessage(15, isCameraFront);
    }

    /**
     * Sends due custom data in one batch. Entries with a remaining count are sent when the
     * interval is 0, or when index % interval is 0; index goes up on every flush. With interval 3,
     * flushes 0 and 3 send and flushes 1 and 2 skip. Entries whose count has reached 0 are
     * removed, and nothing goes to native code when no entry is due.
     */
    public void flushCustomData() {
        if (!this.customDataList.isEmpty()) {
            synchronized (this.customDataLock) {
                Iterator<lsMediaCapture.CustomData> iterator = this.customDataList.iterator();
                JSONArray sendArray = new JSONArray();
                while (iterator.hasNext()) {
                    lsMediaCapture.CustomData customData = iterator.next();
                    if (customData.getTotalNum() > 0) {
                        if (customData.getInterval() == 0 || customData.index % customData.getInterval() == 0) {
                            this.appendCustomData(customData, sendArray);
                        }

                        ++customData.index;
                    } else {
                        iterator.remove();
                    }
                }

                if (sendArray.length() > 0) {
                    lsMediaNative.sendCustomData(sendArray.toString());
                }
            }
        }
    }

    /**
     * Returns 1 for null data, null content, content over 1600 chars or a total of 0 or less, and
     * 2 when 5 entries are already queued. It returns 0 otherwise, including when video is not
     * running, in which case the data is accepted but not queued.
     */
    public int addCustomData(lsMediaCapture.CustomData customData) {
        if (customData != null && customData.getContent() != null && customData.getContent().length() <= 1600 && customData.getTotalNum() > 0) {
            // content length limit 1600
            if (videoRunning) {
                synchronized (this.customDataLock) {
                    if (this.customDataList.size() >= 5) {
                        lsLogUtil.instance().w("lsMediaCaptureImpl", "CustomDataList size >=5, so cancel this request");
                        return 2;
                    }

                    // The entry is stamped with the native current timestamp when it is queued,
                    // not when it is sent.
                    customData.timestamp = this.getCurrentTimeStamp();
                    this.customDataList.add(customData);
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    public void sendVideoPacket() {
        lsMediaNative.VideoSendPacket();
    }

    public void writeVideoMp4() {
        lsMediaNative.VideoWriteMP4();
    }

    public void sendAudioPacket() {
        // Only native results -1 and -2 are reported; every other value counts as success.
        int result = lsMediaNative.AudioSendPacket();
        int messageId;
        String message;
        if (result == -1) {
            messageId = 9;
            message = "AudioSendPacket Error";
        } else if (result == -2) {
            // Routed to CallbackHandler case 11, which reaches the client at most once per
            // session.
            messageId = 11;
            message = "RTMP URL Error";
        } else {
            return;
        }

        this.postMessage(messageId, message);
    }

    public void writeAudioMp4() {
        lsMediaNative.AudioWriteMP4();
    }

    public long getLastTimeStamp() {
        return lsMediaNative.getLastTimeStamp();
    }

    public long getCurrentTimeStamp() {
        return lsMediaNative.getCurrentTimeStamp();
    }

    /**
     * Looks up a preset VideoPara for the quality and starts the camera preview with it.
     */
    public void startPreviewWithQuality(NeteaseView videoView, boolean frontCamera, boolean filterEnabled, VideoQuality videoQuality, boolean isHigh) {
        this.videoPara = CommandShell.getVideoPara(videoQuality, isHigh);
        this.startPreview(videoView, frontCamera, filterEnabled, this.videoPara);
    }

    /**
     * Needs both a view and a para. this.videoPara keeps the caller's para, which validation may
     * replace with a fallback preset. The validated copy, aligned and without a bitrate, drives
     * capture. cameraState goes to 1 before capture starts, so beginLiveStreaming waits until a
     * camera callback arrives.
     */
    public void startPreview(NeteaseView videoView, boolean frontCamera, boolean filterEnabled, VideoPara videoPara) {
        if (videoPara != null && videoView != null) {
            this.videoPara = videoPara;
            videoPara = this.validateVideoPara(videoPara);
            if (videoPara == null) {
                this.onCameraOpenError();
            } else {
                this.videoManager = new VideoManager(this.appContext, filterEnabled, frontCamera, true, VideoCapturerFactory.createCameraCapturer(frontCamera, filterEnabled));
                this.videoManager.eventListener = this;
                this.videoManager.supportedSizeRatio = this.autoFocusEnabled;
                this.videoManager.setRenderView(videoView);
                synchronized (this.cameraLock) {
                    this.cameraState = 1;
                }
                videoManager.startCapture(videoPara.getWidth(), videoPara.getHeight(), videoPara.getFps());
                this.screenCapture = false;
            }

        } else {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara == null or videoView == null");
            this.onCameraOpenError();
        }
    }

    /**
     * Accepts width 352..1920, height 180..1080, fps 6..30 and a positive bitrate, and returns
     * null otherwise. Because of the limits, only 1920x1080 reaches the 2073600-pixel check. The
     * returned para carries just the aligned width, the aligned height and the fps: 1918x1080 at
     * 25 fps comes back as 1920x1080 at 25.
     */
    public final lsMediaCapture.VideoPara validateVideoPara(VideoPara videoPara) {
        lsMediaCapture.VideoPara validatedPara = new VideoPara();
        int videoWidth = videoPara.getWidth();
        int videoHeight = videoPara.getHeight();
        int fps = videoPara.getFps();
        int bitrate = videoPara.getBitrate();
        if (videoWidth >= 352 && videoWidth <= 1920 && videoHeight >= 180 && videoHeight <= 1080 && fps > 5 && fps <= 30 && bitrate > 0) {
            if (videoWidth * videoHeight >= 2073600) {
                this.queryCameraMaxSize();
                if (videoWidth * videoHeight > cameraMaxWidth * cameraMaxHeight) {
                    videoWidth = 1280;
                    videoHeight = 720;
                    // The fallback replaces the stored para, but the returned copy keeps the
                    // caller's fps.
                    this.videoPara = CommandShell.getVideoPara(VideoQuality.SUPER_HIGH, false);
                    lsLogUtil.instance().i("lsMediaCaptureImpl", TextBuilder.start("Camera max width:").append(cameraMaxWidth).append(" height: ").append(cameraMaxHeight).append(" is small than set so change to 1280x720").toString());
                }
            }

            int[] size = alignSize(videoWidth, videoHeight);
            videoWidth = size[0];
            videoHeight = size[1];
            validatedPara.setWidth(videoWidth);
            validatedPara.setHeight(videoHeight);
            validatedPara.setFps(fps);
            return validatedPara;
        } else {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara illegal");
            return null;
        }
    }

    /**
     * Runs only while the cached size is 0. It opens camera 0 just long enough to read its
     * parameters and releases it in finally. The preview sizes are sorted with SizeComparator and
     * the last one is kept. If the camera cannot be opened, the size stays 0x0, so any large
     * request is larger and falls back to 1280x720, and the next call tries again.
     */
    public final void queryCameraMaxSize() {
        if (cameraMaxWidth * cameraMaxHeight != 0) {
            return;
        }

        Camera camera = null;
        Camera.Parameters cameraParameters = null;
        try {
            camera = Camera.open(0);
            cameraParameters = camera.getParameters();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (camera != null) {
                camera.release();
            }

        }

        if (cameraParameters != null) {
            try {
                List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
                Collections.sort(sizes, new SizeComparator(this));
                Camera.Size size = sizes.get(sizes.size() - 1);
                cameraMaxWidth = size.width;
                cameraMaxHeight = size.height;
                lsLogUtil.instance().i("lsMediaCaptureImpl", new StringBuilder().append("getCamera max width:").append(cameraMaxWidth).append(" height: ").append(cameraMaxHeight).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same cancel-and-retry scheme as stopHeartBeatTask: at most four cancel calls and about 1.5 s
     * of sleeping, then the Timer itself is cancelled.
     */
    public final void stopStatsTask() {
        int times;
        if (this.statsTask != null) {
            times = 0;

            while (!this.statsTask.cancel()) {
                ++times;
                if (times > 3) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "stopStaticTask failed after 3 times");
                    break;
                }

                SystemClock.sleep(500L);
            }

            this.statsTask = null;
        }

        if (this.statsTimer != null) {
            this.statsTimer.cancel();
            this.statsTimer = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop statics task");
        }

    }

    /**
     * Does nothing without a LiveStreamingPara, or while a stop is running. Otherwise the stop
     * work runs on its own thread, and stopInProgress stays set until CallbackHandler finishes
     * code 3.
     */
    public void stopLiveStreaming() {
        if (!this.stopInProgress && this.liveStreamingPara != null) {
            this.stopInProgress = true;
            (new StreamingStopper(this, "stopLiveStreaming_thread")).start();
        } else {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "stopLiveStreaming is processing or mLiveStreamingPara == null so cancel this request");
        }
    }

    /**
     * Marks audio as ready and posts code 21 for audio-only sessions, or for AV sessions once
     * video is also ready; && binds tighter than ||. Video-only sessions are never reported from
     * here.
     */
    public void onStreamStarted() {
        audioReady = true;
        if (liveStreamingPara.getStreamType() == StreamType.AUDIO || liveStreamingPara.getStreamType() == StreamType.AV && videoReady) {
            postMessage(21, "Start livestreaming Finished");
        }
    }

    /**
     * Sets state 3 and wakes the thread waiting in beginLiveStreaming, which then sees a state
     * other than 2 and reports a start error. Code 40 reaches the client as code 7.
     */
    public void onCameraOpenError() {
        synchronized (this.cameraLock) {
            this.cameraState = 3;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "onOpenCameraError notify");
            this.cameraLock.notify();
        }

        this.postMessage(40, "Video Preview Error");
    }

    /**
     * The analyzer's counters are reset before any waiting thread is woken, so a stream starting
     * after the camera opens begins counting from zero.
     */
    public void onCameraOpenSuccess() {
        if (this.videoEncoder != null) {
            this.videoEncoder.checkCount = 0;
            this.videoEncoder.adjustCount = 0;
        }

        synchronized (this.cameraLock) {
            this.cameraState = 2;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "onOpenCameraSuccess notify");
            this.cameraLock.notify();
        }

        this.postMessage(14, "Video Preview Finished");
    }

    /**
     * Maps audio error codes from -9 to -1 onto internal message codes. -6, 0 and any other value
     * are ignored. Only -1 also clears audioRunning.
     */
    public void handleAudioError(int errorCode) {
        int errorType;
        String message;
        switch (errorCode) {
            case -9:
                errorType = 11;
                message = "RTMP URL Error";
                break;
            case -8:
                errorType = 9;
                message = "AudioProcess Error";
                break;
            case -7:
                errorType = 41;
                message = "Audio startRecord permission denied";
                break;
            case -5:
                errorType = 27;
                message = "Audio startRecording failed";
                break;
            case -4:
                errorType = 26;
                message = "Audio new AudioRecord Instance failed";
                break;
            case -3:
                errorType = 25;
                message = "Audio parameters are not supported by the hardware";
                break;
            case -2:
                errorType = 24;
                message = "Audio sampleRate not support";
                break;
            case -1:
                audioRunning = false;
                errorType = 6;
                message = "InitLiveStreaming Audio Error";
                break;
            default:
                return;
        }

        this.postMessage(errorType, message);
    }

    /**
     * Maps video error codes from -11 to -1. Codes -4 and -2 keep the default "RTMP URL Error"
     * text, and only -5 also clears videoRunning. Values outside the listed codes are ignored.
     */
    public void handleVideoError(int errorCode) {
        String message = "RTMP URL Error";
        int errorType;
        switch (errorCode) {
            case -11:
                errorType = 42;
                message = "Set Camera ID Error";
                break;
            case -10:
                errorType = 20;
                message = "Camera Preview Size Not Support";
                break;
            case -9:
                errorType = 19;
                message = "WaterMark Para Illegal Error";
                break;
            case -8:
                errorType = 18;
                message = "WaterMark Pic Out Of Video Error";
                break;
            case -7:
                errorType = 17;
                message = "WaterMark Init Error";
                break;
            case -6:
                errorType = 7;
                message = "StartLiveStreaming Error";
                break;
            case -5:
                videoRunning = false;
                errorType = 5;
                message = "InitLiveStreaming Video Error";
                break;
            case -4:
                errorType = 13;
                break;
            case -3:
                errorType = 12;
                message = "QOS_STOP_LIVESTREAMING";
                break;
            case -2:
                errorType = 11;
                break;
            case -1:
                errorType = 10;
                message = "VideoProcess Error";
                break;
            default:
                return;
        }

        this.postMessage(errorType, message);
    }

    /**
     * Returns false only for a null target. It copies native statistics indexes 0..21 into stat
     * and then judges network health. Any format other than RTMP and RTMP_AND_MP4 is always
     * healthy. Otherwise each active stream must show encoder output, unless it is paused, and the
     * total send bitrate must be non-zero.
     */
    public final boolean fillStatistics(Statistics stat) {
        if (stat == null) {
            return false;
        } else {
            lsMediaNative.GetStaticsData(this.statsBuffer);
            stat.videoEncodeFrameRate = this.statsBuffer[0];
            stat.videoEncodeBitRate = this.statsBuffer[1];
            stat.videoEncodeWidth = this.statsBuffer[2];
            stat.videoEncodeHeight = this.statsBuffer[3];
            stat.videoSetFrameRate = this.statsBuffer[4];
            stat.videoSetBitRate = this.statsBuffer[5];
            stat.videoSetWidth = this.statsBuffer[6];
            stat.videoSetHeight = this.statsBuffer[7];
            stat.audioEncodeBitRate = this.statsBuffer[8];
            stat.videoRealSendBitRate = this.statsBuffer[9];
            stat.audioRealSendBitRate = this.statsBuffer[10];
            stat.totalRealSendBitRate = this.statsBuffer[11];
            stat.videoPreProcessTime = this.statsBuffer[12];
            stat.videoEncodeTime = this.statsBuffer[13];
            stat.videoMuxAndSendTime = this.statsBuffer[14];
            stat.audioPreProcessTime = this.statsBuffer[15];
            stat.audioEncodeTime = this.statsBuffer[16];
            stat.audioMuxAndSendTime = this.statsBuffer[17];
            stat.writeFrameTime = this.statsBuffer[18];
            stat.networkLevel = this.statsBuffer[19];
            stat.videoSendBufferQueueCount = this.statsBuffer[20];
            stat.castate = this.statsBuffer[21];
            if (this.liveStreamingPara.getFormatType() != FormatType.RTMP && this.liveStreamingPara.getFormatType() != FormatType.RTMP_AND_MP4 || (this.liveStreamingPara.getStreamType() != StreamType.AV || this.paused || this.audioPaused || stat.videoEncodeFrameRate != 0 || stat.videoEncodeBitRate != 0) && (this.liveStreamingPara.getStreamType() != StreamType.AUDIO || this.audioPaused || stat.audioEncodeBitRate != 0) && (this.liveStreamingPara.getStreamType() != StreamType.VIDEO || this.paused || stat.videoEncodeFrameRate != 0 || stat.videoEncodeBitRate != 0) && stat.totalRealSendBitRate != 0) {
                // A healthy tick resets both counters (the long one below) and re-enables the
                // heartbeat.
                this.networkOk = true;
                this.noSendCount = 0;
            } else {
                ++this.noSendCount;
                ++this.longNoSendCount;
                // At one tick per second, bad ticks 10 and 20 post code 38 and reset only
                // noSendCount. Tick 30 posts code 11 and zeroes longNoSendCount. noSendCount still
                // reads 10 then, so the very next bad tick posts 38 again. Screen capture posts
                // nothing and leaves noSendCount at 10 or more.
                if (this.noSendCount < 10) {
                    return true;
                }

                if (this.longNoSendCount < 30 || this.screenCapture) {
                    if (!this.screenCapture) {
                        this.postMessage(38, "Bad Network Detect");
                        this.networkOk = false;
                        this.noSendCount = 0;
                    }

                    return true;
                }

                lsLogUtil.instance().e("lsMediaCaptureImpl", "network error mNoSendData in 30s, so close send heartBeat");
                postMessage(11, "RTMP URL Error");
            }

            // Reached after a healthy tick or a URL-error report.
            this.longNoSendCount = 0;
            return true;
        }
    }

    /**
     * Rounds each dimension up to the next multiple of 4 (1918 to 1920, 722 to 724); values
     * already divisible by 4 are unchanged.
     */
    public final int[] alignSize(int width, int height) {
        int videoWidth = width;
        int videoHeight = height;
        int left;
        if ((width & 3) != 0) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview width:" + width + " is not multiple of 4 so reSet");
            left = width % 4;
            videoWidth = width + 4 - left;
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview reSet width:" + videoWidth);
        }

        if ((height & 3) != 0) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview height:" + height + " is not multiple of 4 so reSet");
            left = height % 4;
            videoHeight = height + 4 - left;
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview reSet height:" + videoHeight);
        }

        return new int[]{videoWidth, videoHeight};
    }

    /**
     * Same stop-and-join pattern as stopVideoWriteMp4.
     */
    public final void stopAudioWriteMp4() {
        if (audioWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopAudioWriteMP4");
            audioWriteThread.running = false;
            try {
                audioWriteThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioWriteThread = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopAudioWriteMP4 finish");
        }
    }

    /**
     * Custom audio means CustomAV or CustomAudio; the video-side checks use CustomAV or
     * CustomVideo instead.
     */
    public final boolean isCustomSource() {
        return this.captureSourceType == SourceType.CustomAV || this.captureSourceType == SourceType.CustomAudio;
    }

    /**
     * Unpauses the recorder for non-custom sources without checking audioRunning or
     * pendingRestart, unlike enterBackgroundAudio.
     */
    public void resumeAudioEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "resumeAudioEncode");
        if (!isCustomSource()) {
            if (this.audioRecorder != null) {
                this.audioRecorder.paused = false;
            }
        }
    }

    /**
     * Stops the bitmap feed started by enterBackgroundVideo and restarts live capture at the
     * manager's stored view size and target frame rate.
     */
    public void resumeVideoEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "resumeVideoEncode ");
        if (captureSourceType == SourceType.CustomAV || captureSourceType == SourceType.CustomVideo) {
            return;
        }
        if (videoManager != null) {
            videoManager.stopBackgroundThread();
            videoManager.startCapture(videoManager.viewWidth, videoManager.viewHeight, videoManager.targetFrameRate);
        }
    }

    /**
     * Screen counterpart of startPreview. It validates the para the same way, captures through a
     * ScreenVideoCapturer built from the projection intent, and sets screenCapture, which stops
     * fillStatistics from reporting network problems. Unlike startPreview, it does not check for a
     * null view or para before use.
     */
    public void startScreenPreview(NeteaseView videoView, Intent intent, lsMediaCapture.VideoPara videoPara) {
        this.videoPara = videoPara;
        videoPara = this.validateVideoPara(videoPara);
        if (videoPara == null) {
            this.onCameraOpenError();
        } else {
            this.videoManager = new VideoManager(this.appContext, true, false, false, new ScreenVideoCapturer(intent, null));
            this.videoManager.eventListener = this;
            this.videoManager.supportedSizeRatio = this.autoFocusEnabled;
            this.videoManager.setRenderView(videoView);
            synchronized (this.cameraLock) {
                this.cameraState = 1;
            }

            this.videoManager.startCapture(videoPara.getWidth(), videoPara.getHeight(), videoPara.getFps());
            this.screenCapture = true;
        }
    }

    /**
     * Sets the session defaults: QoS level 2, encode mode 1, software encoding, the SDK source,
     * camera state 0, and every busy and release flag false. The callback thread is started before
     * its Handler is built, because getLooper blocks until the thread has a looper.
     */
    public VideoEventListener(lsMessageHandler pMessageHandler, Context context) {
        this.qosLevel = 2;
        this.qosEncodeMode = 1;
        this.hardwareEncode = false;
        this.captureSourceType = SourceType.SDK;
        this.keepAlive = false;
        this.nativeInitialized = false;
        this.videoPacketBusy = false;
        this.audioPacketBusy = false;
        this.videoEncodeBusy = false;
        this.audioEncodeBusy = false;
        this.videoSendBusy = false;
        this.audioSendBusy = false;
        this.videoWriteBusy = false;
        this.audioWriteBusy = false;
        this.writingMp4 = false;
        this.videoReleased = false;
        this.audioReleased = false;
        this.totalReleased = false;
        this.stopInProgress = false;
        this.audioRunning = false;
        this.videoRunning = false;
        this.screenCapture = false;
        this.networkOk = true;
        this.pendingRestart = false;
        this.paused = false;
        this.audioPaused = false;
        this.initSucceeded = false;
        this.videoReady = false;
        this.audioReady = false;
        this.noSendCount = 0;
        this.statistics = null;
        this.errorReported = false;
        this.cameraState = 0;
        this.cameraLock = new Object();
        this.autoFocusEnabled = true;
        this.customDataLock = new Object();
        this.longNoSendCount = 0;
        this.unusedFlag = false;
        this.lastPreviewTime = 0L;
        this.messageHandler = pMessageHandler;
        this.appContext = context;
        this.deviceUtil = new AndroidDeviceUtil(context);
        this.callbackThread = new HandlerThread("Native_callback_thread", Thread.MAX_PRIORITY);
        this.callbackThread.start();
        this.callbackHandler = new VideoEventListener.CallbackHandler(this.callbackThread.getLooper());
        // A LocationUpdater is started for this listener as part of construction.
        LocationUpdater locationUpdater = new LocationUpdater(this);
        locationUpdater.start();
        this.systemInfoHelper = new SystemInfoHelper();
        this.customDataList = new ArrayList();
        this.screenCapture = false;
    }

    /**
     * Waits, polling every 100 ms, until every busy flag relevant to the session format is false.
     * It then posts code 3 to CallbackHandler and cancels its own Timer. RTMP_AND_MP4 waits on all
     * nine flags, RTMP skips the write flags, and formats without a branch post at once. An
     * interrupted sleep is logged and polling continues.
     */
    private class StopWatchTask extends TimerTask {
        public Timer timer;

        public StopWatchTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            if (VideoEventListener.this.liveStreamingPara.getFormatType() == FormatType.RTMP_AND_MP4) {
                while (VideoEventListener.this.videoPacketBusy || VideoEventListener.this.audioPacketBusy || VideoEventListener.this.writingMp4 || VideoEventListener.this.videoSendBusy || VideoEventListener.this.audioSendBusy || VideoEventListener.this.videoEncodeBusy || VideoEventListener.this.audioEncodeBusy || VideoEventListener.this.videoWriteBusy || VideoEventListener.this.audioWriteBusy) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }
            } else if (VideoEventListener.this.liveStreamingPara.getFormatType() == FormatType.RTMP) {
                while (VideoEventListener.this.videoPacketBusy || VideoEventListener.this.audioPacketBusy || VideoEventListener.this.writingMp4 || VideoEventListener.this.videoSendBusy || VideoEventListener.this.audioSendBusy || VideoEventListener.this.videoEncodeBusy || VideoEventListener.this.audioEncodeBusy) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }

                // The RTMP branch posts and cancels early, with the same result as falling through
                // to the common tail.
                postMessageTo(VideoEventListener.this, 3, null);
                this.timer.cancel();
                return;
            } else if (VideoEventListener.this.liveStreamingPara.getFormatType() == FormatType.MP4) {
                // MP4-only skips the send flags and waits on the write and encode flags.
                while (VideoEventListener.this.videoPacketBusy || VideoEventListener.this.audioPacketBusy || VideoEventListener.this.writingMp4 || VideoEventListener.this.videoWriteBusy || VideoEventListener.this.audioWriteBusy || VideoEventListener.this.videoEncodeBusy || VideoEventListener.this.audioEncodeBusy) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }
            }

            postMessageTo(VideoEventListener.this, 3, null);
            this.timer.cancel();
        }
    }

    /**
     * Runs on the callback thread and turns internal codes into client codes, so client callbacks
     * never run on worker, timer or native threads. audioErrorReported and videoErrorReported
     * start true and are cleared after the first report, so codes 9 and 10 reach the client only
     * once for each handler.
     */
    public class CallbackHandler extends Handler {
        public boolean audioErrorReported;
        public boolean videoErrorReported;

        public CallbackHandler(Looper looper) {
            super(looper);
            this.audioErrorReported = true;
            this.videoErrorReported = true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // First arrival after a stop: both release flags are set and releaseMedia
                    // starts the release thread. A later code 3, once totalReleased is true, takes
                    // the finishing branch below.
                    if (!VideoEventListener.this.totalReleased) {
                        VideoEventListener.this.videoReleased = true;
                        VideoEventListener.this.audioReleased = true;
                        lsLogUtil.instance().i("lsMediaCaptureImpl", "start releaseMedia");
                        VideoEventListener.this.releaseMedia();
                    } else {
                        if (VideoEventListener.this.messageHandler != null) {
                            // A pending restart notifies the client, then re-initialises with an
                            // empty GslbOutParam and no session ID, starts streaming again and
                            // only then clears the flag.
                            if (VideoEventListener.this.pendingRestart) {
                                VideoEventListener.this.messageHandler.handleMessage(25, null);
                                VideoEventListener.this.initLiveStreaming(new GslbOutParam(), null);
                                VideoEventListener.this.beginLiveStreaming();
                                VideoEventListener.this.pendingRestart = false;
                            } else {
                                // When native code was initialised and keepAlive is off,
                                // everything is shut down. With keepAlive on, nothing is torn
                                // down. With neither flag, the client is notified and only the
                                // muxer is released.
                                if (VideoEventListener.this.nativeInitialized || VideoEventListener.this.keepAlive) {
                                    if (!VideoEventListener.this.keepAlive) {
                                        if (VideoEventListener.this.callbackHandler != null) {
                                            // Pending messages are removed and the field is
                                            // cleared, so postMessage drops anything posted after
                                            // this.
                                            VideoEventListener.this.callbackHandler.removeCallbacksAndMessages(null);
                                            VideoEventListener.this.callbackHandler = null;
                                        }

                                        if (!VideoEventListener.this.callbackThread.isInterrupted()) {
                                            try {
                                                // quit stops this handler's own looper once the
                                                // current message returns.
                                                VideoEventListener.this.callbackThread.quit();
                                                VideoEventListener.this.callbackThread.join(2000L);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        VideoEventListener.this.releaseMuxer();
                                        if (VideoEventListener.this.nativeInitialized) {
                                            lsLogUtil.instance().i("lsMediaCaptureImpl", "call lsMediaNative.UnInitAll()");
                                            // The native layer and the logger are shut down only
                                            // if native code was initialised; the client handler
                                            // is then notified one last time and dropped.
                                            lsMediaNative.UnInitAll();
                                            lsLogUtil.instance().unInit();
                                        }

                                        VideoEventListener.this.messageHandler.handleMessage(25, null);
                                        VideoEventListener.this.messageHandler = null;
                                    }
                                } else {
                                    VideoEventListener.this.messageHandler.handleMessage(25, null);
                                    VideoEventListener.this.releaseMuxer();
                                }
                            }

                            // Clearing this lets a new stopLiveStreaming request start another
                            // stop thread.
                            VideoEventListener.this.stopInProgress = false;
                            lsLogUtil.instance().i("lsMediaCaptureImpl", TextBuilder.start("handleMessage......case STOP_LIVESTREAMING_FINISHED. mTotalRelease: ").append(VideoEventListener.this.totalReleased).toString());
                        }
                    }
                    break;
                case 4:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_OUTFILE_ERROR.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(0, null);
                    }
                    break;
                case 5:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_VIDEO_ERROR.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(1, null);
                    }
                    break;
                case 6:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_AUDIO_ERROR.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(2, null);
                    }
                    break;
                case 7:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case STARTLIVESTREAMING_ERROR.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(3, msg.obj);
                    }
                    break;
                case 8:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case STOPLIVESTREAMING_ERROR.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(4, null);
                    }
                    break;
                case 9:
                    if (this.audioErrorReported) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case AUDIOPROCESS_ERROR.");
                        if (VideoEventListener.this.messageHandler != null) {
                            VideoEventListener.this.messageHandler.handleMessage(5, null);
                        }

                        this.audioErrorReported = false;
                    }
                    break;
                case 10:
                    if (this.videoErrorReported) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case VIDEOPROCESS_ERROR.");
                        if (VideoEventListener.this.messageHandler != null) {
                            VideoEventListener.this.messageHandler.handleMessage(6, null);
                        }

                        this.videoErrorReported = false;
                    }
                    break;
                case 11:
                    // Handled once per session: the heartbeat and stats timers are cancelled
                    // before the client is told, and errorReported blocks repeats until
                    // initLiveStreaming resets it.
                    if (!VideoEventListener.this.errorReported && VideoEventListener.this.messageHandler != null) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case RTMP_URL_ERROR.");
                        VideoEventListener.this.stopHeartBeatTask();
                        VideoEventListener.this.stopStatsTask();
                        VideoEventListener.this.messageHandler.handleMessage(8, null);
                        VideoEventListener.this.errorReported = true;
                    }
                    break;
                case 12:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case QoS To Stop LiveStreaming.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(17, null);
                    }
                    break;
                case 13:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Video Packet for HW Streaming.");
                    // If media was not yet released, both release flags are set, a stop is
                    // requested and the release thread is started, before the client gets code 18.
                    if (!VideoEventListener.this.totalReleased) {
                        VideoEventListener.this.videoReleased = true;
                        VideoEventListener.this.audioReleased = true;
                        VideoEventListener.this.stopLiveStreaming();
                        VideoEventListener.this.releaseMedia();
                    }

                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(18, null);
                    }
                    break;
                case 14:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case VIDEO_PREVIEW_FINISHED.");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(23, null);
                    }
                    break;
                case 15:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Switch Camera Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(30, msg.obj);
                    }
                    break;
                case 16:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case URL Not Authenticated");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(9, msg.obj);
                    }
                    break;
                case 17:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Init Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(19, msg.obj);
                    }
                    break;
                case 18:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Pic Out Of Video Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(20, msg.obj);
                    }
                    break;
                case 19:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Para Illegal Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(21, msg.obj);
                    }
                    break;
                case 20:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Camera Preview Size Not Support Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(22, msg.obj);
                    }
                    break;
                case 21:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Start livestreaming Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(24, msg.obj);
                    }
                    break;
                case 22:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Send Statics Log Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(31, msg.obj);
                    }
                    break;
                case 23:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Send Statics Log Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(10, msg.obj);
                    }
                    break;
                case 24:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio sampleRate not support");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(13, msg.obj);
                    }
                    break;
                case 25:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio parameters are not supported by the hardware");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(14, msg.obj);
                    }
                    break;
                case 26:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio new AudioRecord Instance failed");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(15, msg.obj);
                    }
                    break;
                case 27:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio startRecording failed");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(16, msg.obj);
                    }
                    break;
                case 29:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Stop Video Capture Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(26, msg.obj);
                    }
                    break;
                case 31:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Stop Audio Capture Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(28, msg.obj);
                    }
                    break;
                case 33:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Server Command Stop Livestreaming");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(32, msg.obj);
                    }
                    break;
                case 34:
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(33, msg.obj);
                    }
                    break;
                case 35:
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(11, msg.obj);
                    }
                    break;
                case 36:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Camera Not Support Flash");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(34, msg.obj);
                    }
                    break;
                case 37:
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(35, msg.obj);
                    }
                    break;
                case 38:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Bad Network Detect");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(36, msg.obj);
                    }
                    break;
                case 39:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case ScreenShot Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(37, msg.obj);
                    }
                    break;
                case 40:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Video Preview Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(7, msg.obj);
                    }
                    break;
                case 41:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio Record Error, Permission Denied");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(12, msg.obj);
                    }

                    // After the client hears of the permission error, the whole session is
                    // stopped.
                    VideoEventListener.this.stopLiveStreaming();
                    break;
                case 42:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Set Camera ID Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(38, msg.obj);
                    }
                    break;
                case 43:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Graffiti Parameter Error");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(39, msg.obj);
                    }
                    break;
                case 44:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Mix Audio Finished");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(40, msg.obj);
                    }
                    break;
                case 45:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case URL Format Not Right");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(41, msg.obj);
                    }
                    break;
                case 46:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case URL Is Empty");
                    if (VideoEventListener.this.messageHandler != null) {
                        VideoEventListener.this.messageHandler.handleMessage(42, msg.obj);
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Every tick refreshes the shared Statistics object and posts it as code 37, which reaches the
     * client as code 35. The same object is refilled on the next tick, so the client sees the
     * latest values. With recordStats, one slot of each history array is filled. Writing slot 59
     * wraps statIndex to 0 and sends the 60-second window, so the first report comes about 60 s
     * after streaming starts.
     */
    private class StatisticsTask extends TimerTask {
        public boolean recordStats = true;

        public StatisticsTask(boolean pRecordStats) {
            this.recordStats = pRecordStats;
        }

        @Override
        public void run() {
            // fillStatistics fails only when statistics is null; the message is posted anyway,
            // carrying that value.
            if (!VideoEventListener.this.fillStatistics(VideoEventListener.this.statistics)) {
                lsLogUtil.instance().e("lsMediaCaptureImpl", "getStaticsData error");
            }

            Statistics statistics = VideoEventListener.this.statistics;
            Handler handler = VideoEventListener.this.callbackHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(37, statistics));
            }

            if (this.recordStats) {
                VideoEventListener.this.statTimestamps[VideoEventListener.this.statIndex] = System.currentTimeMillis();
                VideoEventListener.this.statEncodeFps[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[0];
                VideoEventListener.this.statEncodeBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[1];
                VideoEventListener.this.statSetFps[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[4];
                VideoEventListener.this.statSetBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[5];
                VideoEventListener.this.statAudioBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[8];
                VideoEventListener.this.statVideoSendBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[9];
                VideoEventListener.this.statAudioSendBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[10];
                VideoEventListener.this.statTotalBitrate[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[11];
                if (VideoEventListener.this.videoManager != null) {
                    // The decimator's float input rate is cast to long, which truncates: 24.9 fps
                    // is stored as 24.
                    VideoEventListener.this.statInputFps[VideoEventListener.this.statIndex] = (long) (VideoEventListener.this.videoManager.mVideoDecimator != null ? VideoEventListener.this.videoManager.mVideoDecimator.getInputFrameRate() : 0.0F);
                } else {
                    VideoEventListener.this.statInputFps[VideoEventListener.this.statIndex] = 0L;
                }

                VideoEventListener.this.statVideoPreTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[12];
                VideoEventListener.this.statVideoEncodeTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[13];
                VideoEventListener.this.statVideoMuxTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[14];
                VideoEventListener.this.statAudioPreTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[15];
                VideoEventListener.this.statAudioEncodeTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[16];
                VideoEventListener.this.statAudioMuxTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[17];
                VideoEventListener.this.statWriteFrameTime[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[18];
                VideoEventListener.this.statSendBufferCount[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[20];
                VideoEventListener.this.statCaState[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[21];
                int videoSetWidth = 0;
                int videoSetHeight = 0;
                if (VideoEventListener.this.videoManager != null) {
                    // The "set" resolution comes from the manager's frame size, and the encoded
                    // resolution comes from native indexes 2 and 3.
                    videoSetWidth = VideoEventListener.this.videoManager.frameWidth;
                    videoSetHeight = VideoEventListener.this.videoManager.frameHeight;
                }

                VideoEventListener.this.statResolution[VideoEventListener.this.statIndex] = VideoEventListener.this.statsBuffer[2] + "x" + VideoEventListener.this.statsBuffer[3];
                VideoEventListener.this.statSetResolution[VideoEventListener.this.statIndex] = videoSetWidth + "x" + videoSetHeight;
                String memory = null;
                if (VideoEventListener.this.systemInfoHelper != null && VideoEventListener.this.appContext != null) {
                    int appMemory = VideoEventListener.this.systemInfoHelper.getAppMemorySize(VideoEventListener.this.appContext);
                    long freeMemory = VideoEventListener.this.systemInfoHelper.getFreeMemorySize(VideoEventListener.this.appContext);
                    long totalMemory = VideoEventListener.this.systemInfoHelper.getTotalMemory();
                    // Each memory value is divided by 1024 before it is printed with the MB label;
                    // if the helper or context is missing, the slot is null.
                    memory = String.format(Locale.getDefault(), "app=%dMB free=%dMB total=%dMB", appMemory / 1024, freeMemory / 1024L, totalMemory / 1024L);
                }

                VideoEventListener.this.statMemory[VideoEventListener.this.statIndex] = memory;
                int cpuNum = VideoEventListener.this.systemInfoHelper.getCpuNum();
                float[] cpuRateNoSleep = VideoEventListener.this.systemInfoHelper.getCpuRateNoSleep();
                // The slot is null when the helper returns no CPU rates; otherwise it holds the
                // app and total percentages with two decimals.
                VideoEventListener.this.statCpu[VideoEventListener.this.statIndex] = cpuRateNoSleep != null ? String.format(Locale.getDefault(), "num=%d app=%.2f%% total=%.2f%%", cpuNum, cpuRateNoSleep[0], cpuRateNoSleep[1]) : null;
                VideoEventListener.this.statStreamState[VideoEventListener.this.statIndex] = VideoEventListener.this.streamState;
                ++VideoEventListener.this.statIndex;
                // Sending only on the wrap means a session stopped before 60 recorded ticks sends
                // nothing from this task.
                if (VideoEventListener.this.statIndex == 60) {
                    VideoEventListener.this.statIndex = 0;
                    if (VideoEventListener.this.statReporter != null) {
                        VideoEventListener.this.statReporter.sendStatsLog(VideoEventListener.this.statTimestamps, VideoEventListener.this.statResolution, VideoEventListener.this.statSetResolution, VideoEventListener.this.statEncodeFps, VideoEventListener.this.statEncodeBitrate, VideoEventListener.this.statSetFps, VideoEventListener.this.statSetBitrate, VideoEventListener.this.statAudioBitrate, VideoEventListener.this.statVideoSendBitrate, VideoEventListener.this.statAudioSendBitrate, VideoEventListener.this.statTotalBitrate, VideoEventListener.this.statInputFps, VideoEventListener.this.statVideoPreTime, VideoEventListener.this.statVideoEncodeTime, VideoEventListener.this.statVideoMuxTime, VideoEventListener.this.statAudioPreTime, VideoEventListener.this.statAudioEncodeTime, VideoEventListener.this.statAudioMuxTime, VideoEventListener.this.statWriteFrameTime, VideoEventListener.this.statSendBufferCount, VideoEventListener.this.statCpu, VideoEventListener.this.statMemory, VideoEventListener.this.statStreamState, VideoEventListener.this.statCaState, VideoEventListener.this.extraJson == null ? null : VideoEventListener.this.extraJson);
                    }
                }
            }

        }
    }

    /**
     * Sends a heartbeat only while some stream runs, the last bad-network report has been followed
     * by a healthy tick, and a sender exists. The backup-CDN flag from the server response is
     * passed along with each heartbeat.
     */
    private class HeartBeatTask extends TimerTask {
        public HeartBeatTask() {
        }

        @Override
        public void run() {
            if ((VideoEventListener.this.videoRunning || VideoEventListener.this.audioRunning) && VideoEventListener.this.networkOk && VideoEventListener.this.heartbeatSender != null) {
                VideoEventListener.this.heartbeatSender.sendHeartbeat(VideoEventListener.this.urlFlag);
            }
        }
    }
}
