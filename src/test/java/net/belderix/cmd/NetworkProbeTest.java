package net.belderix.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.server.BackEnd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkProbeTest {

    /**
     * Each report must echo these three ids back.
     */
    static final String PUSH = "rtmp://push.test/live/s1", SESSION = "session-7", DEVICE = "device-9";
    static BackEnd backEnd;
    /**
     * The probe instance is shared by all tests. Only the back end's records are cleared before
     * each one.
     */
    final NetworkProbe probe = NetworkProbe.InstanceHolder.INSTANCE;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        backEnd = BackEnd.start();
    }

    @AfterClass
    public static void stopBackEnd() {
        BackEnd.stop();
    }

    @Before
    public void clear() {
        backEnd.clear();
    }

    /**
     * Single quotes keep the JSON literals readable inside Java strings. They become double quotes
     * here.
     */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    void heartbeat(String cmds) {
        probe.handleHeartResponse(q("{'code':200,'cmds':" + cmds + "}"), PUSH, SESSION, DEVICE, null);
    }

    /** Waits for the command thread and returns the n reports that the back end got, in order. */
    List<JSONObject> reports(int n) throws Exception {
        // This waits up to 30 s for the commands, then up to 3 s for n reports. The extra 200 ms
        // lets any surplus report arrive and fail the count.
        probe.cmdThread.join(30000);
        for (int i = 0; i < 60 && backEnd.received("/cmd/result").size() < n; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        List<JSONObject> found = new ArrayList<>();
        for (BackEnd.Request request : backEnd.received("/cmd/result")) {
            found.add(new JSONObject(request.body));
        }
        assertEquals(n, found.size());
        return found;
    }

    @Test
    public void httpGetReportsEachProbeUnderTheHeartbeatsIds() throws Exception {
        String base = backEnd.baseUrl();
        // Both commands come from one heartbeat, so they appear as two entries of one report, in
        // order.
        heartbeat("[{'cmdName':'httpGet','params':{'url':'" + base + "/speedtest','timeout':2000}},"
                + "{'cmdName':'httpGet','params':{'url':'" + base + "/nowhere','timeout':2000}}]");
        JSONObject report = reports(1).get(0);

        assertEquals(PUSH, report.getString("pushUrl"));
        assertEquals(SESSION, report.getString("sessionId"));
        assertEquals(DEVICE, report.getString("deviceId"));
        assertTrue(report.getString("platform").startsWith("Android-"));
        JSONArray cmds = report.getJSONArray("cmds");
        assertEquals(2, cmds.length());
        JSONObject ok = cmds.getJSONObject(0), missing = cmds.getJSONObject(1);
        assertEquals("httpGet", ok.getString("cmdName"));
        assertEquals(base + "/speedtest", ok.getJSONObject("params").getString("url"));
        assertEquals(2000, ok.getJSONObject("params").getInt("timeout"));
        assertEquals(1, ok.getInt("success"));
        // A success carries an empty error string, not a missing key.
        assertEquals("", ok.getString("error"));
        assertTrue(ok.getLong("cost") >= 0);
        assertEquals(0, missing.getInt("success"));
        // A status other than success is reported as "error code: " plus the status.
        assertEquals("error code: 404", missing.getString("error"));
        assertEquals("GET", backEnd.received("/speedtest").get(0).method);
    }

    @Test
    public void httpPostSendsFileSizeInChunksAndIsCutShortByTheTimeout() throws Exception {
        String url = backEnd.baseUrl() + "/speedtest";
        // The first post asks for 2000000000 one-byte chunks within 200 ms, so it has to stop
        // early. The second sends 10000 bytes in 1000-byte chunks.
        heartbeat("[{'cmdName':'httpPost','params':{'url':'" + url + "','timeout':200,'fileSize':2000000000,'oneSize':1}},"
                + "{'cmdName':'httpPost','params':{'url':'" + url + "','timeout':2000,'fileSize':10000,'oneSize':1000}}]");
        JSONArray cmds = reports(1).get(0).getJSONArray("cmds");

        JSONObject cut = cmds.getJSONObject(0), full = cmds.getJSONObject(1);
        assertEquals(0, cut.getInt("success"));
        assertTrue(cut.getString("error"), cut.getString("error").startsWith("post 2000000000 data timeOut has send: "));
        assertEquals(1, full.getInt("success"));
        assertEquals(10000, full.getJSONObject("params").getInt("fileSize"));
        // Index 1 is the second post. The cut-short post reached the back end first.
        String body = backEnd.received("/speedtest").get(1).body;
        assertTrue(body.contains("filename=\"test.flv\""));
        // The body is multipart: 10000 data bytes plus under 400 bytes of part headers and
        // boundaries.
        assertTrue(body.length() > 10000 && body.length() < 10400);
    }

    @Test
    public void pingReportsTheParsedOutput() throws Exception {
        // Under a locale that writes decimal commas, the times must still match a dot-only
        // pattern.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        heartbeat("[{'cmdName':'ping','params':{'host':'127.0.0.1','wait':0.2,'count':2}}]");
        JSONObject cmd = reports(1).get(0).getJSONArray("cmds").getJSONObject(0);

        assertEquals(2, cmd.getJSONObject("params").getInt("count"));
        JSONObject result = new JSONObject(cmd.getString("result"));
        assertEquals("127.0.0.1", result.getString("ip"));
        JSONObject ping = result.getJSONObject("result");
        // Counts come back as strings.
        assertEquals("2", ping.getString("send"));
        assertEquals("2", ping.getString("recv"));
        assertEquals("0%", ping.getString("packetLoss"));
        for (String key : new String[] {"min", "avg", "max"}) {
            assertTrue(ping.getString(key), ping.getString(key).matches("[0-9.]+ ms"));
        }
        assertTrue(ping.getString("sys_result").startsWith("PING 127.0.0.1"));
        assertTrue(ping.getString("sys_result").contains("2 packets transmitted"));
    }

    @Test
    public void tracerouteFromAGslbReplyReportsOneEntryAHop() throws Exception {
        // Here the argument is the command array itself, not a reply wrapped around it.
        probe.parseCmdByGslb(q("[{'cmdName':'traceroute','params':{'host':'127.0.0.1'}}]"), PUSH, SESSION, DEVICE, null);
        JSONObject cmd = reports(1).get(0).getJSONArray("cmds").getJSONObject(0);

        assertEquals("127.0.0.1", cmd.getJSONObject("params").getString("host"));
        JSONObject result = new JSONObject(cmd.getString("result"));
        assertEquals("127.0.0.1", result.getString("ip"));
        JSONArray hops = result.getJSONArray("result");
        // Loopback is reached in a single hop.
        assertEquals(1, hops.length());
        assertEquals("1", hops.getJSONObject(0).getString("id"));
        assertEquals("127.0.0.1", hops.getJSONObject(0).getString("ip"));
        assertTrue(hops.getJSONObject(0).getString("time").matches("[0-9.]+ms"));
    }

    @Test
    public void continuousPingPostsEachBatchAsItsOwnReport() throws Exception {
        long start = System.nanoTime();
        // An upload period of 0 sends every ping as its own batch. That gives one report for the
        // command itself plus three batch reports, four in all.
        heartbeat("[{'cmdName':'continuous_ping','params':{'host':'127.0.0.1','wait':0.5,'count':3,'upload_period':0}}]");
        List<JSONObject> reports = reports(4);
        // The three pings are half a second apart.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);

        assertEquals("continuous_ping", reports.get(0).getJSONArray("cmds").getJSONObject(0).getString("cmdName"));
        Set<Integer> seqs = new HashSet<>();
        for (JSONObject report : reports.subList(1, 4)) {
            assertEquals(DEVICE, report.getString("deviceId"));
            JSONObject cmd = report.getJSONArray("cmds").getJSONObject(0);
            assertEquals(0, cmd.getJSONObject("params").getInt("upload_period"));
            JSONObject batch = new JSONObject(cmd.getString("result"));
            assertEquals("127.0.0.1", batch.getString("host"));
            JSONArray datas = batch.getJSONArray("datas");
            assertEquals(1, datas.length());
            seqs.add(datas.getJSONObject(0).getInt("icmp_seq"));
            assertTrue(datas.getJSONObject(0).getString("time").matches("[0-9.]+"));
        }
        // A set is used so the order of the batch reports doesn't matter. Each sequence number 1
        // to 3 must still appear exactly once.
        assertEquals(Set.of(1, 2, 3), seqs);
    }

    @Test
    public void refusesHostsWithABlankOrAShellCharacter() throws Exception {
        // The first host contains ';', and the other two end in a blank.
        heartbeat("[{'cmdName':'ping','params':{'host':'127.0.0.1; ls','wait':0.2,'count':1}},"
                + "{'cmdName':'traceroute','params':{'host':'127.0.0.1 '}},"
                + "{'cmdName':'continuous_ping','params':{'host':'127.0.0.1 ','wait':0.2,'count':1,'upload_period':0}}]");
        // Exactly one report is expected, so the refused continuous ping must post no batch of its
        // own.
        JSONArray cmds = reports(1).get(0).getJSONArray("cmds");

        // A refused ping gives a plain text result, while a refused traceroute gives an empty hop
        // list.
        assertEquals("invalid host: 127.0.0.1; ls", cmds.getJSONObject(0).getString("result"));
        assertEquals(0, new JSONObject(cmds.getJSONObject(1).getString("result")).getJSONArray("result").length());
    }

    @Test
    public void aReplyWithoutCode200OrCmdsRunsNothing() throws Exception {
        // If the command thread is the same object afterwards, no new thread was started.
        Thread before = probe.cmdThread;
        int[] started = new int[1];
        NetworkProbe.ProbeListener listener = new NetworkProbe.ProbeListener() {
            public void onStart() { started[0]++; }
            public void onFinish() {}
        };
        String ping = "{'cmdName':'ping','params':{'host':'127.0.0.1','wait':0.2,'count':1}}";
        // A code other than 200, or a reply without "cmds", must not call onStart or post
        // anything.
        probe.handleHeartResponse(q("{'code':500,'cmds':[" + ping + "]}"), PUSH, SESSION, DEVICE, listener);
        probe.handleHeartResponse(q("{'code':200,'cmdsLater':[]}"), PUSH, SESSION, DEVICE, listener);

        assertEquals(0, started[0]);
        assertSame(before, probe.cmdThread);
        assertTrue(backEnd.received("/cmd/result").isEmpty());
    }
}
