/*
 * Runs each submitted task synchronously on the calling thread, inside execute itself.
 */
package app.thread;

import java.util.concurrent.Executor;

/**
 * 该Executor会直接执行任务，而不会转发到其他线程
 */
public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
