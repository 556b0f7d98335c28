package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerManagerTest {

    @Test
    public void workPostedUnderOneNameRunsOnThatNamesOneThread() throws Exception {
        // The manager is process-wide, so threads made here outlive this test.
        HandlerManager manager = HandlerManager.getInstance();
        String[] seen = new String[2];
        CountDownLatch done = new CountDownLatch(2);
        // Two getHandler calls with the same name; both tasks must run on the one thread, named
        // "HT-" plus the name.
        Handler first = manager.getHandler("upload");
        Handler second = manager.getHandler("upload");
        first.post(() -> { seen[0] = Thread.currentThread().getName(); done.countDown(); });
        second.post(() -> { seen[1] = Thread.currentThread().getName(); done.countDown(); });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("HT-upload", seen[0]);
        assertEquals("HT-upload", seen[1]);
        assertSame(manager.getHandlerThread("upload"), manager.getHandlerThread("upload"));
        // An empty name falls back to "HT-Default", and that thread is already started when it is
        // handed out.
        HandlerThread unnamed = manager.getHandlerThread("");
        assertEquals("HT-Default", unnamed.getName());
        assertTrue(unnamed.isAlive());
    }
}
