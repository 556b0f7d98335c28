package app.audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.audio.config.ServerUrls;
import app.audio.db.DbHelper;
import app.capture.gslb.GslbManager;
import app.server.BackEnd;
import app.stats.location.LocationCache;
import app.strategy.StrategyManager;

import com.netease.LSMediaCapture.dc.protocol.DCStrategy;
import com.netease.LSMediaCapture.dc.sdk.model.NIMCoordinateType;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocationType;
import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMediaNative;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.impl.CaptureController;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;
import com.netease.vcloud.video.AbstractLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;

import net.belderix.cmd.NetworkProbe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the app that uses the streaming library, against the back-end stand-in on the loopback
 * interface, and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamingExample {

    Context context;
    BackEnd backEnd;

    @Test
    public void run() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = BackEnd.start();
        System.out.println("back end: " + backEnd.baseUrl());
        sdkLog();
        strategyAndReport();
        gslb();
        serverCommands();
        liveStreaming();
    }

    /**
     * The SDK log: two earlier runs, one whose file is gone, then a run that writes and releases.
     */
    void sdkLog() throws Exception {
        lsLogUtil log = lsLogUtil.instance();
        File dir = new File(context.getFilesDir(), "sdklog");
        dir.mkdirs();
        // 86,400,000 ms; the two stale files below are dated 9 and 2 days back.
        long day = 24 * 60 * 60 * 1000L;
        // Files named like the library's own, FILE_TAG plus formatted date plus ".log", so the
        // before and after listings show which of them init keeps.
        new FileWriter(new File(dir, lsLogUtil.FILE_TAG + log.formatter_file_name.format(new Date(System.currentTimeMillis() - 9 * day)) + ".log")).close();
        new FileWriter(new File(dir, lsLogUtil.FILE_TAG + log.formatter_file_name.format(new Date(System.currentTimeMillis() - 2 * day)) + ".log")).close();
        // A file outside the log naming pattern, listed before and after beside the dated ones.
        new FileWriter(new File(dir, "readme.txt")).close();
        System.out.println("log folder before: " + sorted(dir));
        JSONObject upload = new JSONObject().put("url", backEnd.baseUrl() + "/log");

        log.init(context, dir.getPath(), upload);
        log.i("lsExample", "earlier run A, whose file goes missing");
        String runA = log.mCurrentFileName;
        // Just over a second between inits, so each run starts at least one whole second after the
        // last.
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload);
        // Run A's file is deleted only after the next init, so run A's record outlives its file.
        new File(runA).delete();
        log.i("lsExample", "earlier run B, left recorded");
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload);
        // Waits up to 50 × 100 ms = 5 s for the first upload; the loop ends early once one
        // arrives.
        for (int i = 0; i < 50 && backEnd.received("/log").isEmpty(); i++) {
            Thread.sleep(100);
        }
        AbstractLog.init(log);
        log.i("lsExample", "current run: info line");
        log.w("lsExample", "current run: warning line");
        log.e("lsExample", "current run: error line");
        AbstractLog.i("ScreenVideoCapturer", "a line through AbstractLog");
        // Read before unInit, which may change the field.
        String current = log.mCurrentFileName;
        log.unInit();
        // Up to 5 s for unInit to drop mDbHelper and for a second upload to reach /log.
        for (int i = 0; i < 50 && (log.mDbHelper != null || backEnd.received("/log").size() < 2); i++) {
            Thread.sleep(100);
        }

        System.out.println("log folder after: " + sorted(dir));
        System.out.println("current log file " + new File(current).getName() + ":");
        System.out.print(new String(Files.readAllBytes(new File(current).toPath())));
        for (BackEnd.Request request : backEnd.received("/log")) {
            // An empty body still splits into one empty line, so the count is never below 1.
            System.out.println("back end received " + request.method + " " + request.path + ", " + request.body.split("\n").length + " lines, first: " + request.body.split("\n")[0]);
        }
        DbHelper dbHelper = new DbHelper(context);
        // A fresh DbHelper on the same context opens the same database, to count what unInit left
        // behind.
        System.out.println("log records left: " + android.database.DatabaseUtils.queryNumEntries(dbHelper.database, DbHelper.TABLE));
        dbHelper.close();
    }

    /**
     * Strategy and report: fetch the strategy (good, malformed, unmappable, server error), post two
     * data records and one that the server refuses, then set and read the location.
     */
    void strategyAndReport() throws Exception {
        StrategyManager manager = new StrategyManager();
        backEnd.clear();
        backEnd.giveStrategy("{\"enabled\":true,\"collectInterval\":5,\"uploadInterval\":60}");
        call("fetch strategy", manager::fetchStrategy);
        // Cut-off JSON, for a parse failure.
        backEnd.giveStrategy("{\"enabled\":true,\"collectInterval\":");
        call("fetch malformed strategy", manager::fetchStrategy);
        // Valid JSON whose "enabled" is a string where the good reply has a boolean.
        backEnd.giveStrategy("{\"enabled\":\"yes\"}");
        call("fetch unmappable strategy", manager::fetchStrategy);
        backEnd.failing.add("/strategy");
        call("fetch with the server failing", manager::fetchStrategy);

        call("post record 1", callback -> manager.postData(new JSONObject().put("cpu", 12).put("memory", 3400), callback));
        call("post record 2", callback -> manager.postData(new JSONObject().put("cpu", 30).put("memory", 3550), callback));
        backEnd.failing.add("/data");
        call("post with the server failing", callback -> manager.postData(new JSONObject().put("cpu", 7), callback));
        for (BackEnd.Request request : backEnd.received) {
            System.out.println("back end received " + request.method + " " + request.path + " " + request.body);
        }

        // Two locations set in a row; the printout after the second shows which one the cache
        // returns.
        LocationCache.getInstance().setLocation(new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 30.27, 120.15, 12.0, 5f, 1000L));
        LocationCache.getInstance().setLocation(new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 31.23, 121.47, 8.0, 3f, 2000L));
        NIMLocation location = LocationCache.getInstance().getLocation();
        System.out.println("location read: type=" + location.type + " coord=" + location.coordinateType + " lat=" + location.latitude + " lng=" + location.longitude + " alt=" + location.altitude + " acc=" + location.accuracy + " time=" + location.time);
        // Leaves the received list empty for the next section.
        backEnd.clear();
    }

    interface Call {
        void start(StrategyManager.Callback callback) throws Exception;
    }

    /**
     * Starts one StrategyManager call with a callback that prints what it got, and waits for it.
     */
    static void call(String what, Call call) throws Exception {
        // One count per call: onSuccess and onFailure each count down once.
        CountDownLatch done = new CountDownLatch(1);
        call.start(new StrategyManager.Callback() {
            public void onSuccess(Object result) {
                // Only a DCStrategy result is printed field by field; any other result is printed
                // as it is.
                DCStrategy strategy = result instanceof DCStrategy ? (DCStrategy) result : null;
                System.out.println(what + ": onSuccess(" + (strategy == null ? result : "DCStrategy enabled=" + strategy.enabled + " collectInterval=" + strategy.collectInterval + " uploadInterval=" + strategy.uploadInterval) + ")");
                done.countDown();
            }

            public void onFailure(int code, String message) {
                System.out.println(what + ": onFailure(" + code + ", " + message + ")");
                done.countDown();
            }
        });
        // The result of await is ignored: a callback that never fires only costs 10 s, then the
        // next step runs.
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * GSLB: the push URL resolved as one server, as a list, with the primary path failing (then both
     * failing), and an empty push URL (no server has a URL: the backup CDN, then none).
     */
    void gslb() throws Exception {
        // Sends android.util.Log output to stdout for this section; set back to null at the end.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String pushUrl = "rtmp://127.0.0.1:1935/live/example?wsSecret=abc";
        backEnd.clear();
        backEnd.serverTypes = new ArrayList<>(Arrays.asList("dnion", "netease"));
        // The sdkParasRet values come back through GslbOutParam.sdkParam, printed by fields().
        backEnd.sdkParasRet = new JSONObject().put("qosLevel", 1).put("hardwareEncode", true);
        System.out.println("gslb one server, GoDirect:");
        resolve(true, pushUrl, null);
        System.out.println("  request body: " + backEnd.received("/gslb").get(0).body);
        System.out.println("gslb list:");
        // An empty list the call may fill; its entries are printed after the call.
        resolve(false, pushUrl, new ArrayList<>());
        backEnd.failing.add("/gslb");
        System.out.println("gslb with /gslb failing:");
        resolve(false, pushUrl, null);
        backEnd.failing.add("/gslb/backup");
        System.out.println("gslb with /gslb and /gslb/backup failing:");
        resolve(false, pushUrl, null);
        backEnd.failing.clear();
        backEnd.cdnserver = new JSONObject().put("url", "rtmp://127.0.0.1:1935/backup/example").put("type", "CNC");
        System.out.println("gslb of an empty push URL, with a backup CDN:");
        resolve(false, "", null);
        // With no backup CDN, the same empty push URL shows the path where no server has a URL.
        backEnd.cdnserver = null;
        System.out.println("gslb of an empty push URL, no backup CDN:");
        resolve(false, "", null);
        org.robolectric.shadows.ShadowLog.stream = null;
    }

    void resolve(boolean goDirect, String pushUrl, List<GslbOutParam> list) {
        // Cleared per call so each printout lists only that resolution's requests; the time
        // printed covers the whole blocking call.
        backEnd.received.clear();
        GslbOutParam out = new GslbOutParam();
        long start = System.currentTimeMillis();
        new GslbManager().requestGslb(goDirect, pushUrl, list, out, "WIFI");
        System.out.println("  returned after " + (System.currentTimeMillis() - start) + " ms");
        for (BackEnd.Request request : backEnd.received) {
            System.out.println("  back end received " + request.method + " " + request.path + " domain=" + request.domain + " GoDirect=" + request.goDirect);
        }
        System.out.println("  out: " + fields(out));
        if (list != null) {
            for (GslbOutParam param : list) {
                System.out.println("  list: " + fields(param));
            }
        }
    }

    /**
     * Server commands: the back end's next heartbeat reply carries all five and a ping whose host
     * has a shell character; NetworkProbe gets the reply as the heartbeat hands it on.
     */
    void serverCommands() throws Exception {
        backEnd.giveCommands(new JSONArray()
                .put(command("httpGet", new JSONObject().put("url", ServerUrls.speedTestUrl).put("timeout", 2000)))
                .put(command("httpPost", new JSONObject().put("url", ServerUrls.speedTestUrl).put("timeout", 2000)
                        .put("fileSize", 65536).put("oneSize", 4096)))
                .put(command("ping", new JSONObject().put("host", "127.0.0.1").put("wait", 0.2).put("count", 3)))
                .put(command("traceroute", new JSONObject().put("host", "127.0.0.1")))
                .put(command("continuous_ping", new JSONObject().put("host", "127.0.0.1").put("wait", 0.2)
                        .put("count", 3).put("upload_period", 0)))
                .put(command("ping", new JSONObject().put("host", "127.0.0.1; ls").put("wait", 0.2).put("count", 1))));
        String pushUrl = "rtmp://127.0.0.1/live/example", sessionId = "session-example", deviceId = "device-example";

        // A heartbeat posted by hand; the raw reply goes to handleHeartResponse as the heartbeat
        // would hand it on.
        HttpURLConnection heartbeat = (HttpURLConnection) new URL(ServerUrls.HEARTBEAT_URL).openConnection();
        heartbeat.setRequestMethod("POST");
        heartbeat.setDoOutput(true);
        try (OutputStream out = heartbeat.getOutputStream()) {
            out.write(new JSONObject().put("push_url", pushUrl).toString().getBytes("UTF-8"));
        }
        String reply = new String(heartbeat.getInputStream().readAllBytes(), "UTF-8");
        System.out.println("heartbeat reply: " + reply);

        CountDownLatch finished = new CountDownLatch(1);
        NetworkProbe probe = NetworkProbe.InstanceHolder.INSTANCE;
        probe.handleHeartResponse(reply, pushUrl, sessionId, deviceId, new NetworkProbe.ProbeListener() {
            public void onStart() {
                System.out.println("commands started");
            }

            public void onFinish() {
                System.out.println("commands finished");
                finished.countDown();
            }
        });
        // Waits up to 60 s for onFinish; the result is ignored, so a probe that never finishes
        // still lets the steps below run.
        finished.await(60, TimeUnit.SECONDS);
        // onFinish can come before the command thread has ended; up to 5 s more for it to end.
        probe.cmdThread.join(5000);
        // Up to 5 s for at least four result reports to arrive.
        for (int i = 0; i < 50 && backEnd.received("/cmd/result").size() < 4; i++) {
            Thread.sleep(100);
        }
        for (BackEnd.Request request : backEnd.received("/cmd/result")) {
            JSONObject report = new JSONObject(request.body);
            // getString throws JSONException when a key is absent, which ends the run.
            System.out.println("back end received " + request.path + ": pushUrl=" + report.getString("pushUrl")
                    + " sessionId=" + report.getString("sessionId") + " deviceId=" + report.getString("deviceId")
                    + " platform=" + report.getString("platform") + " sdkVersion=" + report.getString("sdkVersion"));
            JSONArray cmds = report.getJSONArray("cmds");
            for (int i = 0; i < cmds.length(); i++) {
                System.out.println("  " + cmds.getJSONObject(i));
            }
        }
    }

    static String fields(GslbOutParam p) {
        // A null sdkParam prints as "null" instead of throwing.
        return "pushUrl=" + p.pushUrl + " cdnType=" + p.cdnType + " sourceType=" + p.sourceType + " sdkParam=" + (p.sdkParam == null ? null : "{qosLevel=" + p.sdkParam.qosLevel + " hardwareEncode=" + p.sdkParam.hardwareEncode + "}")
                + " unresolved=" + p.unresolved + " region=" + p.region + " backupCdn=" + p.backupCdn + " gslbTime=" + p.gslbTime + " chosenServer=" + p.chosenServer + " serverTime=" + p.serverTime;
    }

    static JSONObject command(String name, JSONObject params) throws Exception {
        return new JSONObject().put("cmdName", name).put("params", params);
    }

    long streamStart;
    /**
     * Volatile: written from the listener's callback thread, polled by the test thread.
     */
    volatile Bitmap snapshot;
    /**
     * Volatile: cleared by the test thread, read by the feeder thread.
     */
    volatile boolean feeding;

    /**
     * Video and live streaming, as the app drives VideoEventListener: a preview with the camera's
     * frames played here (the device's part), its effects, focus, camera switch and snapshot, then
     * an AV stream over RTMP that runs for a statistics upload, and a short AV stream recorded to MP4.
     */
    void liveStreaming() throws Exception {
        File out = new File("target/streaming-example");
        out.mkdirs();
        // The device: a back and a front camera, a microphone that gives 20 ms of sound per read.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera is mounted at 90 degrees and the front at 270.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Granted before any AudioRecord is made.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(20);
                // Reports a full read without writing to the buffer, at one read per 20 ms.
                return sizeInBytes;
            }
        });

        // An array, because the lambda can only capture effectively final locals.
        int[] statistics = new int[1];
        VideoEventListener listener = new VideoEventListener((what, obj) -> {
            String text = String.valueOf(obj);
            if (obj instanceof Bitmap) {
                text = "Bitmap " + ((Bitmap) obj).getWidth() + "x" + ((Bitmap) obj).getHeight();
            } else if (obj instanceof Statistics) {
                // One line in ten of the per-second statistics.
                if (statistics[0]++ % 10 != 0) {
                    return;
                }
                Statistics stat = (Statistics) obj;
                text = "Statistics encode " + stat.videoEncodeWidth + "x" + stat.videoEncodeHeight + " " + stat.videoEncodeFrameRate + " fps, send video "
                        + stat.videoRealSendBitRate + " audio " + stat.audioRealSendBitRate + " total " + stat.totalRealSendBitRate + " kbps";
            }
            System.out.println(String.format("  [%5.1f s] app message %d %s", (System.currentTimeMillis() - streamStart) / 1000.0, what, text));
            if (obj instanceof Bitmap) {
                snapshot = (Bitmap) obj;
            }
        }, context);
        // Timestamps in the messages count from here.
        streamStart = System.currentTimeMillis();
        NeteaseView view = new NeteaseView(context);

        System.out.println("preview with a para out of range (width 100):");
        // Width 100 is out of range; this preview shows how the out-of-range para is handled.
        listener.startPreview(view, false, false, para(100, 480, 15, 600000));
        Thread.sleep(300);
        System.out.println("preview 640x480 at 15 fps, back camera:");
        listener.startPreview(view, false, false, para(640, 480, 15, 600000));
        // The feeder needs the CaptureController's camera and handler.
        CaptureController camera = (CaptureController) listener.videoManager.capturer.videoCapturer;
        // Frames must flow before effects, focus and snapshot have anything to act on.
        Thread feeder = feedCamera(camera);
        Thread.sleep(1500);

        Bitmap mark = Bitmap.createBitmap(96, 40, Bitmap.Config.ARGB_8888);
        // Alpha 200 of 255 leaves the mark partly see-through.
        mark.eraseColor(Color.argb(200, 255, 220, 0));
        new Canvas(mark).drawText("LIVE", 30, 26, new Paint());
        listener.videoManager.addWaterMark(mark, VideoEffect.Rect.rightTop, 16, 16);
        listener.videoManager.setFilterType(VideoEffect.FilterType.calm);
        listener.videoManager.setFilterLevel(0.6f);
        listener.videoManager.setBeautyLevel(3);
        System.out.println("watermark at the right top; filter " + listener.videoManager.filterType + " level " + listener.videoManager.filterLevel
                + " beauty " + listener.videoManager.beautyLevel + " (kept for a filter-mode preview; this one is not filtered)");
        ((CameraVideoCapturer) camera).focusAtPoint(160, 120, 100, rect -> System.out.println("focus area: " + rect));
        Thread.sleep(300);
        // The shadow camera never finishes autofocus by itself, so the test fires the callback.
        Shadows.shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
        Thread.sleep(300);

        System.out.println("switch camera:");
        listener.videoManager.switchCamera2();
        Thread.sleep(1500);
        // The snapshot comes back as a Bitmap through the listener, which stores it in the
        // snapshot field.
        listener.videoManager.sSnapshotPending = true;
        // Up to 3 s; savePng copes with a snapshot that never came.
        for (int i = 0; i < 30 && snapshot == null; i++) {
            Thread.sleep(100);
        }
        savePng(snapshot, new File(out, "snapshot.png"));
        // A view that has not been measured and laid out has zero size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);
        Bitmap shown = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        savePng(shown, new File(out, "view.png"));

        GslbOutParam outParam = new GslbOutParam();
        // Fills outParam, which both setupLiveStreaming calls below use.
        new GslbManager().requestGslb(false, "rtmp://127.0.0.1:1935/live/stream?src=example.test", null, outParam, "WIFI");
        System.out.println("GSLB push URL: " + outParam.pushUrl);
        backEnd.clear();
        // Commands for the heartbeat that runs during the stream.
        backEnd.giveCommands(new JSONArray()
                .put(command("ping", new JSONObject().put("host", "127.0.0.1").put("wait", 0.2).put("count", 2)))
                .put(command("httpGet", new JSONObject().put("url", ServerUrls.speedTestUrl).put("timeout", 2000))));
        lsMediaCapture.LiveStreamingPara streaming = new lsMediaCapture.LiveStreamingPara();
        streaming.setStreamType(lsMediaCapture.StreamType.AV);
        streaming.setFormatType(lsMediaCapture.FormatType.RTMP);
        System.out.println("setupLiveStreaming AV over RTMP: " + listener.setupLiveStreaming(outParam, streaming, "session-example"));
        listener.beginLiveStreaming();
        // 4 s of streaming before the pauses.
        Thread.sleep(4000);

        System.out.println("pause video 3 s:");
        listener.pauseVideoLiveStream();
        System.out.println("  stream state " + listener.streamState);
        Thread.sleep(3000);
        listener.resumeVideoLiveStream();
        System.out.println("  resumed, stream state " + listener.streamState);
        System.out.println("background audio 2 s:");
        listener.enterBackgroundAudio();
        System.out.println("  recorder paused: " + listener.audioRecorder.paused);
        Thread.sleep(2000);
        listener.resumeAudioEncode();
        System.out.println("background video (a still picture) 2 s:");
        listener.enterBackgroundVideo(shown);
        Thread.sleep(2000);
        listener.resumeVideoEncode();
        Thread.sleep(1500);

        lsMediaCapture.CustomData data = new lsMediaCapture.CustomData();
        data.setContent("{\"score\":\"2:1\"}");
        data.setTotalNum(3);
        data.setInterval(15);
        lsMediaCapture.CustomData tooLong = new lsMediaCapture.CustomData();
        // 1700 'x' characters: the '\0' chars of a fresh array, replaced.
        tooLong.setContent(new String(new char[1700]).replace('\0', 'x'));
        tooLong.setTotalNum(1);
        System.out.println("addCustomData: " + listener.addCustomData(data) + ", content of 1700 characters: " + listener.addCustomData(tooLong));

        System.out.println("change the video size to 480x360:");
        listener.changeVideoPreview(para(480, 360, 15, 500000));
        Thread.sleep(1500);
        Camera.Size size = camera.camera.getParameters().getPreviewSize();
        System.out.println("  camera preview " + size.width + "x" + size.height + ", frames fitted to " + listener.videoManager.viewWidth + "x" + listener.videoManager.viewHeight);

        File music = new File(out, "music.mp3");
        new FileWriter(music).close();
        // The empty file needs this media info, or the shadow player refuses the source; 2000 ms
        // long, ready after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 100));
        listener.backgroundMusic = new AudioPlayer(music.getPath(), false);
        listener.backgroundMusic.callback = new MixCallback(listener);
        System.out.println("background music starts: " + listener.backgroundMusic.start());
        // Moves the main looper 2.2 s ahead, past the 2 s length, so the player's completion runs
        // on this thread.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2200));

        System.out.println("running until the minute's statistics upload...");
        // Up to 700 × 100 ms = 70 s, until a second /stats upload arrives.
        for (int i = 0; i < 700 && backEnd.received("/stats").size() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        List<BackEnd.Request> stats = backEnd.received("/stats");
        // The feeder posts one frame every 66 ms, near 15 fps.
        System.out.println("  camera frames in (VideoDecimator, one every 66 ms delivered): " + listener.videoManager.getInputFrameRate()
                + " fps; the minute's cam_cb_time: " + new JSONObject(stats.get(stats.size() - 1).body).getString("cam_cb_time"));

        List<SpeedCalcThread.ProbedUrl> probed = new ArrayList<>();
        for (SpeedCalcThread.CDNType type : new SpeedCalcThread.CDNType[]{SpeedCalcThread.CDNType.CDN_TYPE_WANGSU, SpeedCalcThread.CDNType.CDN_TYPE_SRS}) {
            SpeedCalcThread.ProbedUrl probe = new SpeedCalcThread.ProbedUrl();
            probe.url = "rtmp://127.0.0.1:1935/live/" + type;
            probe.cdnType = type;
            // 262144 bytes is 256 KiB.
            probe.uploadSize = 262144;
            probe.uploadTime = 180;
            probed.add(probe);
        }
        new UploadIpStatsTask(listener.statReporter, probed).run();

        System.out.println("stop, and a second stop while it runs:");
        listener.stopLiveStreaming();
        // Read straight after the first stop, while it is still running.
        System.out.println("  stop in progress: " + listener.stopInProgress + ", so the second stop is ignored");
        listener.stopLiveStreaming();
        // 3 s for the stop to finish before the native core's custom data is read.
        Thread.sleep(3000);
        System.out.println("custom data that reached the native core: " + lsMediaNative.customData);

        System.out.println("AV recorded to MP4:");
        streaming = new lsMediaCapture.LiveStreamingPara();
        streaming.setStreamType(lsMediaCapture.StreamType.AV);
        streaming.setFormatType(lsMediaCapture.FormatType.MP4);
        streaming.setAutoRecord(true);
        streaming.setRecordPath(new File(out, "record.mp4").getPath());
        System.out.println("setupLiveStreaming: " + listener.setupLiveStreaming(outParam, streaming, "session-mp4"));
        System.out.println("muxer: " + listener.muxer.path + " tracks " + listener.muxer.trackCount + " video " + listener.muxer.videoWidth + "x" + listener.muxer.videoHeight + " at " + listener.muxer.videoFps);
        listener.beginLiveStreaming();
        Thread.sleep(3000);
        listener.stopLiveStreaming();
        Thread.sleep(2500);
        System.out.println("record file: " + new File(out, "record.mp4").length() + " bytes");
        // The feeder sees the flag after at most one 66 ms sleep; joined before stopPreview so no
        // frame is posted to a camera being closed.
        feeding = false;
        feeder.join();
        listener.stopPreview();

        System.out.println("screen-capture preview, with the projection that the system's permission result carries:");
        Binder binder = new Binder();
        // asBinder returns the binder; int methods return 0, since null cannot unbox to int; all
        // others return null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (o, m, args) -> m.getName().equals("asBinder") ? binder : m.getReturnType() == int.class ? 0 : null);
        // With the proxy attached, a local queryLocalInterface on this binder returns the proxy
        // itself.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // Put under the extra key the system's permission result uses, so the intent reads like a
        // real one.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        listener.startScreenPreview(view, new Intent().putExtras(extras), para(640, 480, 15, 600000));
        Thread.sleep(500);
        System.out.println("  capturing the screen with " + listener.videoManager.capturer.videoCapturer.getClass().getSimpleName());
        listener.stopPreview();

        System.out.println("back end received during the stream:");
        for (BackEnd.Request request : backEnd.received) {
            // Bodies cut to 300 characters.
            String body = request.body.length() > 300 ? request.body.substring(0, 300) + "..." : request.body;
            System.out.println("  " + request.method + " " + request.path + (request.query != null ? "?" + request.query : "") + " " + body);
        }
    }

    /**
     * The camera's part: a frame of the preview size every 66 ms, a scene of coloured bands with a
     * white square that moves, in NV21.
     */
    Thread feedCamera(CaptureController camera) {
        // Set before start, so the new thread's first check sees true.
        feeding = true;
        Thread feeder = new Thread(() -> {
            int n = 0;
            while (feeding) {
                // Read on every pass: a camera switch or stop replaces or clears them.
                Camera device = camera.camera;
                Handler handler = camera.cameraThreadHandler;
                if (device != null && handler != null) {
                    try {
                        Camera.Size size = device.getParameters().getPreviewSize();
                        // Each frame follows the current preview size, so frames follow the
                        // 480x360 change.
                        byte[] frame = scene(size.width, size.height, n++);
                        // Posted to the camera's own handler, so the preview callback runs on the
                        // camera thread as on a device.
                        handler.post(() -> Shadows.shadowOf(device).invokePreviewCallback(frame));
                    } catch (RuntimeException released) {
                        // the camera closed between the two calls
                    }
                }
                SystemClock.sleep(66);
            }
        }, "device-camera");
        feeder.start();
        return feeder;
    }

    static byte[] scene(int width, int height, int n) {
        // NV21: a full Y plane, then interleaved V,U at half size both ways; 640x480 gives 460,800
        // bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // Moves 4 px a frame and wraps within width minus the square's side; 640x480 gives a 120
        // px side and a range of 520. The max keeps the modulus at least 1.
        int square = (n * 4) % Math.max(1, width - height / 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Four horizontal bands; y * 4 / height runs 0 to 3.
                int c = colors[y * 4 / height];
                if (x >= square && x < square + height / 4 && y >= height / 3 && y < height / 3 + height / 4) {
                    c = Color.WHITE;
                }
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // BT.601 video range; pure red gives Y 82.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One V,U pair for each 2x2 block, laid out for even width and height.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    // V comes first in NV21; pure red gives V 240, then U 90.
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    static lsMediaCapture.VideoPara para(int width, int height, int fps, int bitrate) {
        lsMediaCapture.VideoPara para = new lsMediaCapture.VideoPara();
        para.setWidth(width);
        para.setHeight(height);
        para.setFps(fps);
        para.setBitrate(bitrate);
        return para;
    }

    static void savePng(Bitmap bitmap, File file) throws Exception {
        // The snapshot may never arrive; a message is printed in place of a file.
        if (bitmap == null) {
            System.out.println("no picture for " + file);
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    static String sorted(File dir) {
        // list() gives null when dir does not exist, and the sort would then throw.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
