package app.audio;

import android.content.Context;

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
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.AbstractLog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

/**
 * Plays the app that uses the streaming library, against the back-end stand-in on the loopback
 * interface, and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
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
    }

    /**
     * The SDK log: two earlier runs, one whose file is gone, then a run that writes and releases.
     */
    void sdkLog() throws Exception {
        lsLogUtil log = lsLogUtil.instance();
        File dir = new File(context.getFilesDir(), "sdklog");
        dir.mkdirs();
        long day = 24 * 60 * 60 * 1000L;
        new FileWriter(new File(dir, lsLogUtil.FILE_TAG + log.formatter_file_name.format(new Date(System.currentTimeMillis() - 9 * day)) + ".log")).close();
        new FileWriter(new File(dir, lsLogUtil.FILE_TAG + log.formatter_file_name.format(new Date(System.currentTimeMillis() - 2 * day)) + ".log")).close();
        new FileWriter(new File(dir, "readme.txt")).close();
        System.out.println("log folder before: " + sorted(dir));
        JSONObject upload = new JSONObject().put("url", backEnd.baseUrl() + "/log");

        log.init(context, dir.getPath(), upload);
        log.i("lsExample", "earlier run A, whose file goes missing");
        String runA = log.mCurrentFileName;
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload);
        new File(runA).delete();
        log.i("lsExample", "earlier run B, left recorded");
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload);
        for (int i = 0; i < 50 && backEnd.received("/log").isEmpty(); i++) {
            Thread.sleep(100);
        }
        AbstractLog.init(log);
        log.i("lsExample", "current run: info line");
        log.w("lsExample", "current run: warning line");
        log.e("lsExample", "current run: error line");
        AbstractLog.i("ScreenVideoCapturer", "a line through AbstractLog");
        String current = log.mCurrentFileName;
        log.unInit();
        for (int i = 0; i < 50 && (log.mDbHelper != null || backEnd.received("/log").size() < 2); i++) {
            Thread.sleep(100);
        }

        System.out.println("log folder after: " + sorted(dir));
        System.out.println("current log file " + new File(current).getName() + ":");
        System.out.print(new String(Files.readAllBytes(new File(current).toPath())));
        for (BackEnd.Request request : backEnd.received("/log")) {
            System.out.println("back end received " + request.method + " " + request.path + ", " + request.body.split("\n").length + " lines, first: " + request.body.split("\n")[0]);
        }
        DbHelper dbHelper = new DbHelper(context);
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
        backEnd.giveStrategy("{\"enabled\":true,\"collectInterval\":");
        call("fetch malformed strategy", manager::fetchStrategy);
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

        LocationCache.getInstance().setLocation(new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 30.27, 120.15, 12.0, 5f, 1000L));
        LocationCache.getInstance().setLocation(new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 31.23, 121.47, 8.0, 3f, 2000L));
        NIMLocation location = LocationCache.getInstance().getLocation();
        System.out.println("location read: type=" + location.type + " coord=" + location.coordinateType + " lat=" + location.latitude + " lng=" + location.longitude + " alt=" + location.altitude + " acc=" + location.accuracy + " time=" + location.time);
        backEnd.clear();
    }

    interface Call {
        void start(StrategyManager.Callback callback) throws Exception;
    }

    /**
     * Starts one StrategyManager call with a callback that prints what it got, and waits for it.
     */
    static void call(String what, Call call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        call.start(new StrategyManager.Callback() {
            public void onSuccess(Object result) {
                DCStrategy strategy = result instanceof DCStrategy ? (DCStrategy) result : null;
                System.out.println(what + ": onSuccess(" + (strategy == null ? result : "DCStrategy enabled=" + strategy.enabled + " collectInterval=" + strategy.collectInterval + " uploadInterval=" + strategy.uploadInterval) + ")");
                done.countDown();
            }

            public void onFailure(int code, String message) {
                System.out.println(what + ": onFailure(" + code + ", " + message + ")");
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * GSLB: the push URL resolved as one server, as a list, with the primary path failing (then both
     * failing), and an empty push URL (no server has a URL: the backup CDN, then none).
     */
    void gslb() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String pushUrl = "rtmp://127.0.0.1:1935/live/example?wsSecret=abc";
        backEnd.clear();
        backEnd.serverTypes = new ArrayList<>(Arrays.asList("dnion", "netease"));
        backEnd.sdkParasRet = new JSONObject().put("qosLevel", 1).put("hardwareEncode", true);
        System.out.println("gslb one server, GoDirect:");
        resolve(true, pushUrl, null);
        System.out.println("  request body: " + backEnd.received("/gslb").get(0).body);
        System.out.println("gslb list:");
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
        backEnd.cdnserver = null;
        System.out.println("gslb of an empty push URL, no backup CDN:");
        resolve(false, "", null);
        org.robolectric.shadows.ShadowLog.stream = null;
    }

    void resolve(boolean goDirect, String pushUrl, List<GslbOutParam> list) {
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
        finished.await(60, TimeUnit.SECONDS);
        probe.cmdThread.join(5000);
        for (int i = 0; i < 50 && backEnd.received("/cmd/result").size() < 4; i++) {
            Thread.sleep(100);
        }
        for (BackEnd.Request request : backEnd.received("/cmd/result")) {
            JSONObject report = new JSONObject(request.body);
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
        return "a=" + p.a + " b=" + p.b + " c=" + p.c + " d=" + (p.d == null ? null : "{qosLevel=" + p.d.qosLevel + " hardwareEncode=" + p.d.hardwareEncode + "}")
                + " e=" + p.e + " f=" + p.f + " g=" + p.g + " h=" + p.h + " i=" + p.i + " j=" + p.j;
    }

    static JSONObject command(String name, JSONObject params) throws Exception {
        return new JSONObject().put("cmdName", name).put("params", params);
    }

    static String sorted(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
