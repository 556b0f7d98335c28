package app.capture.gslb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.server.BackEnd;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Proxy.GslbOutParam.CND_TYPE;
import com.netease.LSMediaCapture.Proxy.GslbOutParam.SourceType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GslbManagerTest {

    /**
     * Carries a query to show the push URL passes through unchanged, query included.
     */
    static final String PUSH = "rtmp://127.0.0.1:1935/live/test?k=v";

    BackEnd backEnd;
    HttpServer own;

    @Before
    public void setUp() throws Exception {
        // A fresh back end for each test, since reply stops it.
        backEnd = BackEnd.start();
        backEnd.clear();
    }

    @After
    public void tearDown() {
        if (own != null) {
            own.stop(0);
        }
        BackEnd.stop();
    }

    GslbOutParam resolve(boolean goDirect, String pushUrl, List<GslbOutParam> list) {
        GslbOutParam out = new GslbOutParam();
        // "4G" is sent as network 4 in sdkParas.
        new GslbManager().requestGslb(goDirect, pushUrl, list, out, "4G");
        return out;
    }

    /** In place of the stand-in, a server of the test's own on the GSLB port that gives this reply. */
    void reply(String body) throws Exception {
        BackEnd.stop();
        // The back end is stopped first to free the port. Taking GslbManager.GSLB_URL's port lets
        // requestGslb reach this server unchanged.
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(GslbManager.GSLB_URL).getPort()), 0);
        own.createContext("/gslb", exchange -> {
            // The request body is read before replying so the client's write completes.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        own.start();
    }

    @Test
    public void resolvesOneServer() throws Exception {
        backEnd.serverTypes = new ArrayList<>(Arrays.asList("dnion", "netease"));
        backEnd.sdkParasRet = new JSONObject().put("qosLevel", 1).put("hardwareEncode", true);
        GslbOutParam out = resolve(true, PUSH, null);

        BackEnd.Request request = backEnd.received("/gslb").get(0);
        // The domain is taken from the push URL's host.
        assertEquals("127.0.0.1", request.domain);
        // goDirect true is sent as the string "true"; false leaves it out.
        assertEquals("true", request.goDirect);
        JSONObject body = new JSONObject(request.body);
        assertEquals(PUSH, body.getString("pushUrl"));
        assertEquals(4, body.getJSONObject("sdkParas").getInt("network"));
        assertEquals("v3.4.0-android", body.getString("version"));

        assertEquals(PUSH, out.pushUrl);
        // The first server, of type dnion, decides the source type.
        assertEquals(SourceType.dnlive, out.sourceType);
        assertEquals(1, out.sdkParam.qosLevel);
        assertTrue(out.sdkParam.hardwareEncode);
        assertEquals(1, out.chosenServer.getInt("priority"));
        assertEquals(PUSH, out.chosenServer.getString("url"));
        // The whole resolution stays under 6.5 s. Either the measured time or the server's own
        // time must be above zero.
        assertTrue(out.gslbTime >= 0 && out.gslbTime < 6500);
        assertTrue(out.gslbTime > 200 || out.serverTime > 0);
    }

    @Test
    public void usesTheBackupCdnWhenNoServerIsChosen() throws Exception {
        // With an empty push URL, the back end's cdnserver is taken as the backup, and CNC maps to
        // ws.
        backEnd.cdnserver = new JSONObject().put("url", PUSH + "&cdn=backup").put("type", "CNC");
        GslbOutParam out = resolve(false, "", null);
        assertEquals(PUSH + "&cdn=backup", out.pushUrl);
        assertTrue(out.backupCdn);
        assertEquals(SourceType.ws, out.sourceType);
        assertNull(backEnd.received("/gslb").get(0).goDirect);

        // With no cdnserver, the empty push URL stays and no server is chosen.
        backEnd.cdnserver = null;
        out = resolve(false, "", null);
        assertEquals("", out.pushUrl);
        assertFalse(out.backupCdn);
        assertNull(out.chosenServer);
    }

    @Test
    public void resolvesAList() throws Exception {
        backEnd.serverTypes = new ArrayList<>(Arrays.asList("CNC", "dnion_resolved", "netease"));
        backEnd.sdkParasRet = new JSONObject().put("qosLevel", 3);
        List<GslbOutParam> list = new ArrayList<>();
        GslbOutParam out = resolve(false, PUSH, list);

        // One entry per server type, in reply order. Only the _resolved type is marked resolved.
        assertEquals(3, list.size());
        assertEquals(Arrays.asList(CND_TYPE.WANGSU, CND_TYPE.DILIAN, CND_TYPE.NETEASE), Arrays.asList(list.get(0).cdnType, list.get(1).cdnType, list.get(2).cdnType));
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(list.get(0).unresolved, list.get(1).unresolved, list.get(2).unresolved));
        assertEquals("loopback-1", list.get(1).region);
        assertEquals(SourceType.netease, list.get(2).sourceType);
        assertEquals(PUSH, list.get(2).pushUrl);
        // All entries share the one sdkParam object. hardwareEncode is false when the reply leaves
        // it out.
        assertSame(out.sdkParam, list.get(0).sdkParam);
        assertEquals(3, out.sdkParam.qosLevel);
        assertFalse(out.sdkParam.hardwareEncode);
    }

    @Test
    public void fallsBackToTheBackupUrlAndEndsWhenBothFail() throws Exception {
        // The primary fails, so the same body goes once to the backup URL.
        backEnd.failing.add("/gslb");
        GslbOutParam out = resolve(false, PUSH, null);
        assertEquals(1, backEnd.received("/gslb").size());
        assertEquals(backEnd.received("/gslb").get(0).body, backEnd.received("/gslb/backup").get(0).body);
        assertEquals(SourceType.netease, out.sourceType);
        assertEquals(PUSH, out.chosenServer.getString("url"));

        // With both failing it ends within 6 s: one request to each, the push URL kept, and no
        // server or sdkParam.
        backEnd.failing.add("/gslb/backup");
        backEnd.received.clear();
        long start = System.currentTimeMillis();
        out = resolve(false, PUSH, null);
        assertTrue(System.currentTimeMillis() - start < 6000);
        assertEquals(PUSH, out.pushUrl);
        assertNull(out.chosenServer);
        assertNull(out.sdkParam);
        assertEquals(2, backEnd.received.size());
        assertEquals(1, backEnd.received("/gslb/backup").size());
    }

    @Test
    public void mapsEachServerTypeToItsCdnAndSourceType() throws Exception {
        // A _resolved suffix maps like its base, and an unknown type maps to unknown. A single
        // server gets SERVER_AUTO, in the list too.
        String[] types = {"CNC", "dnion", "CNC_resolved", "dnion_resolved", "netease", "other"};
        SourceType[] sources = {SourceType.ws, SourceType.dnlive, SourceType.ws, SourceType.dnlive, SourceType.netease, SourceType.unknown};
        for (int k = 0; k < types.length; k++) {
            backEnd.serverTypes = new ArrayList<>(Arrays.asList(types[k]));
            GslbOutParam out = resolve(false, PUSH, null);
            assertEquals(types[k], sources[k], out.sourceType);
            assertEquals(types[k], CND_TYPE.SERVER_AUTO, out.cdnType);
        }
        backEnd.serverTypes = new ArrayList<>(Arrays.asList("other"));
        List<GslbOutParam> list = new ArrayList<>();
        resolve(false, PUSH, list);
        assertEquals(CND_TYPE.SERVER_AUTO, list.get(0).cdnType);
        assertEquals(SourceType.unknown, list.get(0).sourceType);
    }

    @Test
    public void choosesTheFirstServerWithAUrlAndTheSmallestPriority() throws Exception {
        reply("{\"rtmpservers\":[{\"url\":\"\",\"priority\":0,\"type\":\"CNC\"},{\"type\":\"CNC\"},"
                + "{\"url\":\"rtmp://b\",\"priority\":3,\"type\":\"CNC\"},{\"url\":\"rtmp://c\",\"priority\":2,\"type\":\"netease\"},"
                + "{\"url\":\"rtmp://d\",\"priority\":2,\"type\":\"dnion\"}],\"time\":7}");
        GslbOutParam out = resolve(false, PUSH, null);
        assertEquals("rtmp://c", out.pushUrl);
        assertEquals(SourceType.netease, out.sourceType);
        assertEquals(2, out.chosenServer.getInt("priority"));
        assertNull(out.sdkParam);
    }

    @Test
    public void keepsThePushUrlWithoutRtmpServersOrWithABadReply() throws Exception {
        // With no rtmpservers the given push URL is kept and cdnserver is not taken. qosLevel is 2
        // when sdkParasRet leaves it out.
        reply("{\"cdnserver\":{\"url\":\"rtmp://x\"},\"sdkParasRet\":{\"hardwareEncode\":true},\"time\":7}");
        long start = System.currentTimeMillis();
        GslbOutParam out = resolve(false, PUSH, null);
        assertEquals(PUSH, out.pushUrl);
        assertFalse(out.backupCdn);
        assertEquals(2, out.sdkParam.qosLevel);
        assertTrue(out.sdkParam.hardwareEncode);

        own.stop(0);
        // A reply that is not JSON keeps the push URL and still returns within the 6 s bound.
        reply("not json");
        out = resolve(false, PUSH, null);
        assertEquals(PUSH, out.pushUrl);
        assertTrue(System.currentTimeMillis() - start < 6000);
    }
}
