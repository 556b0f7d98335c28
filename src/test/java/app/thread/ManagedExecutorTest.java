package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ManagedExecutorTest {

    @Test
    public void runsTasksOnNamedPoolThreads() throws Exception {
        // Pool threads are named after the pool with a count from 1, giving "pool#1".
        ManagedExecutor executor = new ManagedExecutor("pool", new ManagedExecutor.PoolConfig(1, 1, 30, false));
        String[] name = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(() -> { name[0] = Thread.currentThread().getName(); done.countDown(); });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("pool#1", name[0]);
        executor.executor.shutdown();
    }

    @Test
    public void dropsTasksPastTheQueueAndAfterShutdownUntilRebuilt() throws Exception {
        ManagedExecutor executor = new ManagedExecutor("busy", new ManagedExecutor.PoolConfig(1, 1, 30, false));
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        // Holds the only thread until release, so the next 25 tasks go to the queue.
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // One task runs; the queue holds 20; the rest are discarded.
        for (int i = 0; i < 25; i++) {
            executor.execute(ran::incrementAndGet);
        }
        // Of the 25, the 20 queued run after release; the 5 past the queue never run, and execute
        // does not throw for them.
        release.countDown();
        executor.executor.shutdown();
        assertTrue(executor.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(20, ran.get());

        // After shutdown, execute drops the task without throwing, so the count stays at 20.
        executor.execute(ran::incrementAndGet);
        assertEquals(20, ran.get());

        // ensureExecutor replaces the shut-down pool with one that runs tasks again.
        executor.ensureExecutor();
        assertFalse(executor.executor.isShutdown());
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.executor.shutdown();
    }
}
