package app.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.server.BackEnd;

import com.netease.LSMediaCapture.dc.protocol.DCStrategy;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrategyManagerTest {

    BackEnd backEnd;
    StrategyManager manager = new StrategyManager();

    /** Waits for one reply and keeps what the callback got. */
    static class Reply implements StrategyManager.Callback {
        /**
         * A count of one: whichever of onSuccess or onFailure comes first releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Object result;
        /**
         * Integer rather than int, so null shows that onFailure was never called.
         */
        Integer code;
        String message;

        public void onSuccess(Object result) {
            this.result = result;
            done.countDown();
        }

        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails instead of hanging when no callback comes within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    Reply fetch() throws InterruptedException {
        Reply reply = new Reply();
        manager.fetchStrategy(reply);
        return reply.await();
    }

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        backEnd.clear();
    }

    @AfterClass
    public static void stopBackEnd() {
        BackEnd.stop();
    }

    @Test
    public void fetchMapsTheStrategyIntoDCStrategy() throws Exception {
        // The unknown "other" key is passed over; only the three mapped fields are checked.
        backEnd.giveStrategy("{\"enabled\":true,\"collectInterval\":5,\"uploadInterval\":60,\"other\":\"x\"}");
        Reply reply = fetch();

        assertNull(reply.code);
        DCStrategy strategy = (DCStrategy) reply.result;
        assertTrue(strategy.enabled);
        assertEquals(5, strategy.collectInterval);
        assertEquals(60, strategy.uploadInterval);
        assertEquals("GET", backEnd.received("/strategy").get(0).method);
        // A fetch made with no callback ends quietly.
        new StrategyFetchCallback(manager, null).onResponse("{\"enabled\":true}", 200, null);
    }

    @Test
    public void postSendsTheDataAndSucceedsWithNull() throws Exception {
        Reply reply = new Reply();
        manager.postData(new JSONObject().put("cpu", 12).put("memory", 3400), reply);
        reply.await();

        assertNull(reply.code);
        assertNull(reply.result);
        List<BackEnd.Request> posted = backEnd.received("/data");
        assertEquals("POST", posted.get(0).method);
        // The posted body is the JSON given to postData, with 3400 under "memory".
        assertEquals(3400, new JSONObject(posted.get(0).body).getInt("memory"));
        // A post made with no callback ends quietly.
        new DataPostCallback(manager, null).onResponse("", 200, null);
    }

    @Test
    public void failuresGiveMalformedMappingAndHttpCodes() throws Exception {
        // Each fetch is awaited before the back end changes, so every code belongs to the reply it
        // follows. Truncated JSON gives -1.
        backEnd.giveStrategy("{\"enabled\":true,");
        assertEquals(Integer.valueOf(-1), fetch().code);

        // Well-formed JSON whose collectInterval is not a number gives -2.
        backEnd.giveStrategy("{\"enabled\":true,\"collectInterval\":\"soon\"}");
        assertEquals(Integer.valueOf(-2), fetch().code);

        // Once the path fails, the reply is the HTTP status, 500, not a parsing code.
        backEnd.failing.add("/strategy");
        assertEquals(Integer.valueOf(500), fetch().code);

        // A post to a failing path also fails with the status.
        backEnd.failing.add("/data");
        Reply post = new Reply();
        manager.postData(new JSONObject().put("cpu", 1), post);
        assertEquals(Integer.valueOf(500), post.await().code);
    }
}
