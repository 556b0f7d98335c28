package net.belderix.cmd;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves its fake clock on and returns at once; a device's
 * waits. This shadow waits as a device does, so that PostTimeoutThread's timeout passes in real
 * time, and the library's polling threads wait between polls. After the wait it moves the clock
 * on only as far as real time has passed since it first read the clock (never backwards), so that
 * threads sleeping at once see one clock that keeps real time. robolectric.properties sets it for
 * every test and example.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    private static long firstClock = -1;
    private static long firstNanos;
    private static long lastClock;

    @Implementation
    protected static void sleep(long millis) {
        synchronized (RealSleepSystemClock.class) {
            long clock = uptimeMillis();
            // The first read, or a clock that Robolectric has reset for the next test.
            if (firstClock < 0 || clock < lastClock) {
                firstClock = clock;
                firstNanos = System.nanoTime();
            }
            lastClock = clock;
        }
        // The real wait runs outside the lock, so threads sleeping at once wait side by side, not
        // in turn.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the flag is set again, and the clock moves only by
            // the time that did pass.
            Thread.currentThread().interrupt();
        }
        synchronized (RealSleepSystemClock.class) {
            // E.g. firstClock 1000, 250 ms real time since, uptime 1200: behind 50, clock moves to
            // 1250; if another thread already moved it further, nothing moves.
            long behind = firstClock + (System.nanoTime() - firstNanos) / 1000000L - uptimeMillis();
            if (behind > 0) {
                ShadowPausedSystemClock.sleep(behind);
            }
            lastClock = uptimeMillis();
        }
    }
}
