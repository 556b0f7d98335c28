package app.audio;

import static com.netease.LSMediaCapture.lsMediaCapture.FormatType.*;
import static com.netease.LSMediaCapture.lsMediaCapture.StreamType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import app.server.BackEnd;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.lsMediaCapture.*;
import com.netease.LSMediaCapture.lsMediaNative;
import com.netease.vcloud.video.capture.impl.CaptureController;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.File;
import java.time.Duration;
import java.util.*;

import net.belderix.cmd.NetworkProbe;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** VideoEventListener as the app drives it, with the back-end stand-in, Robolectric's camera and AudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class VideoEventListenerTest {
    static final String PUSH = "rtmp://127.0.0.1:1935/live/s1";
    static BackEnd backEnd;
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final List<Integer> got = new ArrayList<>();
    final List<Object> objects = new ArrayList<>();
    /**
     * Set inside the callback when message 25 arrives, so it records the state at that moment
     * rather than after tearDown.
     */
    boolean releasedAt25;
    /**
     * Read on the recorder thread. 0 means each read returns the full size asked for; any other
     * value, such as -3, is returned as is.
     */
    volatile int readResult;
    VideoEventListener vel;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        backEnd = BackEnd.start();
    }

    @AfterClass
    public static void stopBackEnd() {
        BackEnd.stop();
    }

    @Before
    public void setUp() {
        backEnd.clear();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Orientation 90 swaps the recorded size, so a 640x480 preview goes to the muxer as 480
        // wide and 640 high.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 20 ms a read paces the recorder like a device, so its loop does not spin.
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                return readResult != 0 ? readResult : size;
            }
        });
        // The callback runs off the test thread, so got and objects are only touched under this
        // lock, as await and count also take it.
        vel = new VideoEventListener((what, obj) -> {
            // At 25 the threads, the timers and the native output are gone.
            releasedAt25 |= what == 25 && vel.totalReleased && vel.audioRecorder == null && vel.videoEncodeThread == null && vel.statsTimer == null && vel.heartbeatTimer == null;
            synchronized (this) {
                got.add(what);
                objects.add(obj);
            }
        }, app);
    }

    @After
    public void tearDown() throws Exception {
        // Stops only a stream that still runs; otherwise the wait for a new 25 would time out.
        if (vel.statsTimer != null || vel.audioRecorder != null || vel.videoEncodeThread != null) {
            stop();
        }
        if (vel.videoManager != null) {
            vel.videoManager.release();
        }
        // The join is bounded at 2 s so a stuck callback thread cannot hang the suite.
        vel.callbackThread.quit();
        vel.callbackThread.join(2000);
    }

    /** Waits for the app's n-th message of this id and returns its object. */
    Object await(int id, int n) throws InterruptedException {
        // 400 tries 25 ms apart give about 10 s. n counts from the start of the test, not from
        // this call.
        for (int t = 0; t < 400; t++, Thread.sleep(25)) {
            synchronized (this) {
                for (int i = 0, seen = 0; i < got.size(); i++) {
                    if (got.get(i) == id && ++seen == n) {
                        return objects.get(i);
                    }
                }
            }
        }
        throw new AssertionError("no message " + id + " #" + n + " in " + got);
    }

    synchronized int count(int id) {
        return Collections.frequency(got, id);
    }

    Statistics nextSecond() throws InterruptedException {
        // count + 1 waits for a second not yet reported instead of returning one already logged.
        return (Statistics) await(35, count(35) + 1);
    }

    static VideoPara vp(int... v) {
        VideoPara para = new VideoPara();
        // Bitrate is 600000 unless a fourth value is given, as in {640, 480, 15, 0}.
        para.setWidth(v[0]); para.setHeight(v[1]); para.setFps(v[2]); para.setBitrate(v.length > 3 ? v[3] : 600000);
        return para;
    }

    CaptureController capturer() {
        return (CaptureController) vel.videoManager.capturer.videoCapturer;
    }

    /** Plays the camera: n preview frames, one every 66 ms. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++, Thread.sleep(66)) {
            Camera camera = capturer().camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            // I420 takes 1.5 bytes a pixel, so 640x480 gives 460,800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // Posted to the camera thread so the preview callback runs where the capturer handles
            // it.
            capturer().cameraThreadHandler.post(() -> shadowOf(camera).invokePreviewCallback(frame));
        }
        // Gives the last posted frames time to reach the encoder.
        Thread.sleep(200);
    }

    boolean setup(String url, StreamType stream, FormatType format, String record) {
        LiveStreamingPara para = new LiveStreamingPara();
        para.setStreamType(stream);
        para.setFormatType(format);
        para.setAutoRecord(record != null);
        para.setRecordPath(record);
        GslbOutParam out = new GslbOutParam();
        out.pushUrl = url;
        return vel.setupLiveStreaming(out, para, "sess-1");
    }

    /** Opens the preview for video, sets the stream up and starts it, up to the app's 24. */
    void stream(StreamType stream, FormatType format, String record) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Audio-only streams open no preview, so neither 23 nor frames are waited for.
        if (stream != AUDIO) {
            vel.startPreview(new NeteaseView(app), false, false, vp(640, 480, 15));
            await(23, 1);
        }
        assertTrue(setup(PUSH, stream, format, record));
        vel.beginLiveStreaming();
        frames(stream != AUDIO ? 10 : 0);
        await(24, 1);
    }

    void stop() throws Exception {
        // Earlier 25s are counted so the wait is for the one this stop causes.
        int stops = count(25);
        vel.stopLiveStreaming();
        await(25, stops + 1);
    }

    JSONObject lastBody(String path, int atLeast) throws Exception {
        // Waits up to 5 s for at least atLeast requests, then reads the newest, which may be later
        // than the atLeast-th.
        for (int t = 0; t < 200 && backEnd.received(path).size() < atLeast; t++) Thread.sleep(25);
        List<BackEnd.Request> found = backEnd.received(path);
        return new JSONObject(found.get(found.size() - 1).body);
    }

    @Test
    public void setupOpensTheOutputAndReportsTheConnection() throws Exception {
        // Before any setup, begin fails with 3.
        vel.beginLiveStreaming();
        assertEquals("StartLiveStreaming Error because initLiveStreaming failed", await(3, 1));
        assertFalse(setup("", VIDEO, RTMP, null));
        assertEquals("URL Is Empty", await(42, 1));
        assertTrue(setup(PUSH, VIDEO, RTMP, null));
        JSONObject connect = lastBody("/stats", 1);
        assertEquals(asList(1, PUSH, "sess-1", "127.0.0.1"), asList(connect.get("connectStats"), connect.get("push_url"),
                connect.get("session_id"), connect.get("source_endpoint_ip")));
        // Setup succeeded but no preview is open, so begin now fails on the camera.
        vel.beginLiveStreaming();
        assertEquals("StartLiveStreaming Error because camera not opened", await(3, 2));
        // A URL with no host fails to connect: the app gets 0, a second report carries
        // connectStats 2, and the next begin fails on setup again.
        assertFalse(setup("rtmp:///live/s1", VIDEO, RTMP, null));
        await(0, 1);
        assertEquals(2, lastBody("/stats", 2).get("connectStats"));
        vel.beginLiveStreaming();
        assertEquals("StartLiveStreaming Error because initLiveStreaming failed", await(3, 3));
    }

    @Test
    public void aReleasedEncoderStartsTheCoreAgainForTheNextSession() throws Exception {
        assertTrue(setup(PUSH, VIDEO, RTMP, null));
        FrameAnalyzer encoder = new FrameAnalyzer();
        // Encodes at 640x480, releases, then encodes at 320x240. The core must be set up again at
        // the new size, not left at the old one.
        encoder.encodeFrame(new byte[640 * 480 * 3 / 2], 640, 480);
        encoder.release();
        encoder.encodeFrame(new byte[320 * 240 * 3 / 2], 320, 240);
        lsMediaNative.VideoEncode();
        int[] core = new int[22];
        lsMediaNative.GetStaticsData(core);
        // The core was set to 320x240 and encoded a frame of that size.
        assertEquals(asList(320, 240, 320, 240), asList(core[6], core[7], core[2], core[3]));
    }

    @Test
    public void avStreamRecordsReportsBeatsAndStopsOnce() throws Exception {
        String record = new File(app.getFilesDir(), "av.mp4").getPath();
        // org.json accepts single-quoted strings, so the command list needs no escaping.
        backEnd.giveCommands(new JSONArray("[{'cmdName':'httpGet','params':{'url':'" + backEnd.baseUrl() + "/log','timeout':2000}}]"));
        stream(AV, RTMP_AND_MP4, record);
        // Two tracks for audio and video, with the size swapped by the camera's 90 degree
        // orientation.
        assertEquals(asList(record, 2, 480, 640, 15), asList(vel.muxer.path, vel.muxer.trackCount, vel.muxer.videoWidth, vel.muxer.videoHeight, vel.muxer.videoFps));
        long recorded = new File(record).length();
        frames(15);
        Statistics second = nextSecond();
        assertTrue(second.videoEncodeWidth == 640 && second.audioEncodeBitRate > 0 && second.totalRealSendBitRate > 0);
        // The file grows between the two checks, so recording goes on during the stream.
        assertTrue(recorded > 0 && new File(record).length() > recorded);

        await(33, 1);
        assertEquals(PUSH, lastBody("/heartbeat", 1).get("push_url"));
        // Waits up to 10 s for the command thread, so its result is posted before it is checked.
        NetworkProbe.InstanceHolder.INSTANCE.cmdThread.join(10000);
        JSONObject report = lastBody("/cmd/result", 1);
        assertEquals(asList(PUSH, "sess-1", vel.deviceUtil.getDeviceID(), 1), asList(report.get("pushUrl"), report.get("sessionId"),
                report.get("deviceId"), report.getJSONArray("cmds").getJSONObject(0).get("success")));
        // A failing heartbeat reaches the app as 11.
        backEnd.failing.add("/heartbeat");
        vel.heartbeatSender.sendHeartbeat(false);
        await(11, 1);

        // 59 makes the next second the 60th, which sends the minute report (31) with 60
        // comma-separated times.
        vel.statIndex = 59;
        await(31, 1);
        JSONObject minute = lastBody("/stats", 2);
        assertEquals(asList(0, 60, 60), asList(minute.get("connectStats"), minute.getString("print_time").split(",").length, vel.statReporter.interval));
        backEnd.failing.add("/stats");
        vel.statIndex = 59;
        await(10, 1);

        // Two stops in a row give a single 25, and no seconds are reported in the 1.2 s after it.
        vel.stopLiveStreaming();
        vel.stopLiveStreaming();
        await(25, 1);
        int seconds = count(35);
        Thread.sleep(1200);
        assertEquals(asList(seconds, 1, 1, true, null), asList(count(35), count(24), count(25), releasedAt25, vel.muxer));
        // The close heartbeat carries the push URL, URL-encoded, as its query.
        assertEquals("url=" + PUSH.replace(":", "%3A").replace("/", "%2F"), backEnd.received("/heartbeat/close").get(0).query);
        // A further stop after release still posts a 25 and sends a second close.
        stop();
        assertEquals(2, backEnd.received("/heartbeat/close").size());
    }

    @Test
    public void pauseAndBackgroundFollowInTheStream() throws Exception {
        stream(AV, RTMP, null);
        nextSecond();
        // Three seconds pass while paused, so some entries of the minute report are 1.
        vel.pauseVideoLiveStream();
        for (int i = 0; i < 3; i++) {
            nextSecond();
        }
        vel.resumeVideoLiveStream();
        // 58 leaves two seconds to the minute report. By then resume has taken effect, so the last
        // entry is 0.
        vel.statIndex = 58;
        await(31, 1);
        List<String> states = asList(lastBody("/stats", 2).getString("bs_content").split(","));
        assertTrue(states.contains("1") && states.get(59).equals("0"));

        vel.enterBackgroundAudio();
        // The first second after entering background may still carry audio; the one after must
        // show 0.
        nextSecond();
        assertEquals(0, nextSecond().audioEncodeBitRate);
        vel.resumeAudioEncode();
        nextSecond();
        assertTrue(nextSecond().audioEncodeBitRate > 0);
    }

    @Test
    public void changeVideoPreviewResizesCaptureManagerAndCoreOnceIn3s() throws Exception {
        stream(VIDEO, RTMP, null);
        Camera camera = capturer().camera;
        Camera.Parameters parameters = camera.getParameters();
        // 642x362 aligns up to 644x364, which the camera must support. The 800x600 change, 3 s
        // within the first, is dropped.
        shadowOf(parameters).addSupportedPreviewSize(644, 364);
        camera.setParameters(parameters);
        vel.changeVideoPreview(vp(642, 362, 15));
        vel.changeVideoPreview(vp(800, 600, 15));
        frames(15);
        Statistics second = nextSecond();
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(asList(644, 364, 644, 364, 644, 364, 644, 364), asList(size.width, size.height, vel.videoManager.viewWidth,
                vel.videoManager.viewHeight, second.videoSetWidth, second.videoSetHeight, second.videoEncodeWidth, second.videoEncodeHeight));
    }

    int add(String content, int total, int interval) {
        CustomData data = new CustomData();
        data.content = content;
        data.totalNum = total;
        data.interval = interval;
        return vel.addCustomData(data);
    }

    String sent() {
        // Removes the "u" numbers so the comparison does not depend on them, and swaps quotes to
        // keep the literals readable.
        return lsMediaNative.customData.toString().replaceAll("\"u\":\\d+,", "").replace('"', '\'');
    }

    @Test
    public void customDataReachesTheCoreWithinItsLimitsAndIntervals() throws Exception {
        stream(VIDEO, RTMP, null);
        assertEquals(0, add("x", 1, 0));
        frames(10);
        // Content goes to the core base64-encoded: "x" is sent as eA==.
        assertEquals("[[{'s':'sess-1','c':'eA=='}]]", sent());

        lsMediaNative.customData.clear();
        // b, with interval 3, waits flushes before it is sent again while a goes on the next
        // flush. Flushes with nothing due add no entry.
        assertEquals(asList(0, 0), asList(add("a", 2, 0), add("b", 2, 3)));
        for (int i = 0; i < 7; i++) {
            vel.flushCustomData();
        }
        String a = "{'s':'sess-1','c':'YQ=='}", b = "{'s':'sess-1','c':'Yg=='}";
        assertEquals("[[" + a + "," + b + "], [" + a + "], [" + b + "]]", sent());
        String long1600 = new String(new char[1600]).replace('\0', 'l');
        assertEquals(1, vel.addCustomData(null));
        // Null data, null content, content over 1600 characters or a total of 0 are refused with
        // 1.
        assertEquals(asList(1, 1, 1), asList(add(null, 1, 0), add(long1600 + "l", 1, 0), add("z", 0, 0)));
        for (int i = 0; i < 5; i++) {
            assertEquals(0, add(long1600, 1, 0));
        }
        // Five pending entries are taken; a sixth gets 2.
        assertEquals(2, add("6", 1, 0));
    }

    @Test
    public void backgroundMusicEndReachesTheApp() throws Exception {
        // 200 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music.mp3"), new ShadowMediaPlayer.MediaInfo(200, 0));
        vel.backgroundMusic = new AudioPlayer("/music.mp3", false);
        vel.backgroundMusic.callback = new MixCallback(vel);
        assertTrue(vel.backgroundMusic.start());
        // Idles past the 200 ms end so completion is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Mix Audio Finished", await(40, 1));
        // A second stop finds nothing playing and returns false.
        assertEquals(asList(true, false), asList(vel.stopBackgroundMusic(), vel.stopBackgroundMusic()));
    }

    @Test
    public void audioOnlyToMp4RecordsOneTrackWithoutHeartbeatsAndReportsTheRecordersFailure() throws Exception {
        String record = new File(app.getFilesDir(), "a.mp4").getPath();
        stream(AUDIO, MP4, record);
        assertEquals(asList(record, 1, 0), asList(vel.muxer.path, vel.muxer.trackCount, vel.muxer.videoWidth));
        nextSecond();
        // A read result of -3 fails the recorder: the app gets 5 with no object, and the recorder
        // thread ends.
        readResult = -3;
        assertNull(await(5, 1));
        vel.audioRecorder.join(2000);
        assertFalse(vel.audioRecorder.isAlive());
        stop();
        // An audio-only MP4 stream sends no heartbeats.
        assertTrue(releasedAt25 && backEnd.received("/heartbeat").isEmpty());
    }

    @Test
    public void callbackHandlerMapsEachIdToTheAppsOnceForProcessErrors() throws Exception {
        for (int code = -9; code <= -1; code++) {
            vel.handleAudioError(code);
        }
        // Audio -8 and video -1 are sent a second time to show a process error reaches the app
        // only once.
        vel.handleAudioError(-8);
        for (int code = -11; code <= -1; code++) {
            if (code != -4) {
                vel.handleVideoError(code);
            }
        }
        vel.handleVideoError(-1);
        for (int id : new int[] {4, 8, 14, 15, 16, 21, 22, 23, 29, 31, 33, 34, 35, 36, 37, 38, 39, 40, 43, 44, 45, 46}) {
            vel.postMessage(id, null);
        }
        // -4 goes last; the test waits for 25 before comparing the whole list in order.
        vel.handleVideoError(-4);
        await(25, 1);
        assertEquals(asList(8, 5, 12, 16, 15, 14, 13, 2, 38, 22, 21, 20, 19, 3, 1, 17, 6,
                0, 4, 23, 30, 9, 24, 31, 10, 26, 28, 32, 33, 11, 34, 35, 36, 37, 7, 39, 40, 41, 42, 18, 25), got);
    }

    @Test
    public void speedTestReportPostsOneEntryPerUrl() throws Exception {
        assertTrue(setup(PUSH, VIDEO, RTMP, null));
        List<SpeedCalcThread.ProbedUrl> probed = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            probed.add(new SpeedCalcThread.ProbedUrl());
            probed.get(i).url = "u" + i;
            probed.get(i).viaDns = i == 0;
            probed.get(i).uploadSize = 1000 * i;
            probed.get(i).cdnType = SpeedCalcThread.CDNType.values()[i];
        }
        // Runs on the test thread, so the report is posted before lastBody looks.
        new UploadIpStatsTask(vel.statReporter, probed).run();
        JSONObject report = lastBody("/speedtest", 1);
        // cdn_type appears only per entry, not at the top level.
        assertEquals(asList("upload", "sess-1", false), asList(report.get("test_type"), report.get("session_id"), report.has("cdn_type")));
        String entries = report.getJSONArray("real_ipurl_list").toString().replace('"', '\'');
        assertEquals("[{'url':'u0','method':'dns','cdn_type':'ws','upload_size':'0','upload_time':'0'},{'url':'u1','method':'ngb','cdn_type':'dnlive','upload_size':"
                + "'1000','upload_time':'0'},{'url':'u2','method':'gslb','cdn_type':'netease','upload_size':'2000','upload_time':'0'}]", entries);
    }

    @Test
    public void fillStatisticsCountsSecondsWithNothingSent() throws Exception {
        setup(PUSH, AV, MP4, null);
        // 23 ints for the core's figures; a null Statistics is refused with false.
        vel.statsBuffer = new int[23];
        assertFalse(vel.fillStatistics(null));
        for (FormatType format : new FormatType[] {MP4, RTMP, MP4, RTMP}) {
            vel.liveStreamingPara.setFormatType(format);
            // MP4 sends nothing over the network, so networkOk stays true. On RTMP it turns false
            // from the tenth empty second. The MP4 second between the RTMP runs resets the count,
            // so the second run starts over.
            for (int second = 1; second <= (format == MP4 ? 1 : 30); second++) {
                assertTrue(vel.fillStatistics(new Statistics()));
                assertEquals(second < 10 || format == MP4, vel.networkOk);
            }
        }
        vel.postMessage(46, null);
        await(42, 1);
        assertEquals(asList(36, 36, 8, 36, 36, 42), got);
    }

    @Test
    public void validateVideoParaKeepsItsRangesAndAlignsToFour() throws Exception {
        // Refused: width under 352 or over 1920, height under 180 or over 1080, fps under 6 or
        // over 30, and bitrate 0.
        for (int[] v : new int[][] {{351, 480, 15}, {1921, 480, 15}, {640, 179, 15}, {640, 1081, 15}, {640, 480, 5}, {640, 480, 31}, {640, 480, 15, 0}}) {
            assertNull(vel.validateVideoPara(vp(v)));
        }
        List<Integer> sizes = new ArrayList<>();
        // The camera gives 640x480 at most: full HD falls back to 1280x720, for the stream too.
        for (int[] v : new int[][] {{352, 180, 6}, {642, 362, 30}, {1920, 1080, 30}}) {
            VideoPara valid = vel.validateVideoPara(vp(v));
            sizes.addAll(asList(valid.getWidth(), valid.getHeight(), valid.getFps()));
        }
        sizes.addAll(asList(vel.videoPara.getWidth(), vel.videoPara.getHeight()));
        assertEquals(asList(352, 180, 6, 644, 364, 30, 1280, 720, 30, 1280, 720), sizes);
    }
}
