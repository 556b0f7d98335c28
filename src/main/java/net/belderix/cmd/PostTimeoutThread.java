package net.belderix.cmd;

import android.os.SystemClock;

public final class PostTimeoutThread extends Thread {
    public final int timeoutMillis;


    // Ends a running post upload once the timeout has elapsed
    @Override
    public void run() {
        // SystemClock.sleep ignores interrupts, so this thread always lives for the full timeout.
        SystemClock.sleep(timeoutMillis);
        if (CmdState.postActive) {
            CmdState.postActive = false;
        }
    }

    public PostTimeoutThread(String name, int timeoutMillis) {
        super(name);
        this.timeoutMillis = timeoutMillis;
    }
}
