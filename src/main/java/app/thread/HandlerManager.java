/*
 * A lazily created process-wide singleton keeps one started HandlerThread per task name and hands
 * out Handlers bound to those threads' loopers. Threads are made on first request and never
 * stopped or removed, so every request for a name shares one thread.
 */
package app.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 负责管理一组HandlerThread
 */
public final class HandlerManager {

    public static HandlerManager instance;

    public static Handler handler;

    public static synchronized HandlerManager getInstance() {
        if (instance == null) {
            instance = new HandlerManager();
        }

        return instance;
    }

    public final HashMap<String, HandlerThread> threads = new HashMap<>();

    public final Handler getHandler(String taskName) {
        // Each call builds a new Handler, but all handlers for one name share a looper, so their
        // messages run in order on one thread.
        return new Handler(getHandlerThread(taskName).getLooper());
    }

    public final HandlerThread getHandlerThread(String taskName) {
        // Locking the map makes lookup and creation one step, so two callers with the same new
        // name cannot start two threads.
        synchronized (threads) {
            HandlerThread handlerThread = threads.get(taskName);
            if (handlerThread == null) {
                // The map key stays the raw taskName, so null and "" get separate threads that are
                // both named HT-Default.
                String name = "HT-" + (TextUtils.isEmpty(taskName) ? "Default" : taskName);
                handlerThread = new HandlerThread(name);
                // The thread is started before it is shared, so getLooper has a looper to wait
                // for.
                handlerThread.start();

                threads.put(taskName, handlerThread);
            }

            return handlerThread;
        }
    }
}
