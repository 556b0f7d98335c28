/*
 * Puts a ThreadPoolExecutor, configured by a PoolConfig and naming its threads after the pool,
 * behind the plain Executor interface. The constructor builds the pool. execute forwards tasks
 * only while the pool exists and is not shut down, and drops them silently otherwise.
 * ensureExecutor replaces a shut-down pool with a fresh one built from the same config. Both lock
 * the instance, so swapping and forwarding never interleave.
 */
package app.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理器
 */
public class ManagedExecutor implements Executor{

    public final String name;
    public final PoolConfig config;
    public ExecutorService executor;

    static {
        new DirectExecutor();
    }

    public ManagedExecutor(String name, PoolConfig config) {
        this.name = name;
        this.config = config;

        ensureExecutor();
    }

    public final ExecutorService createExecutor(PoolConfig config) {
        // With a queue bounded at 20, the pool fills corePoolSize threads, then queues up to 20
        // tasks, and only then grows toward maxPoolSize. Once that is full, DiscardPolicy drops
        // new tasks without an exception. Example: core 2, max 4 allows 4 running plus 20 waiting,
        // so a 25th concurrent task is lost.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                config.corePoolSize,                            // 最小线程数
                config.maxPoolSize,                             // 最大线程数
                config.keepAliveMillis, TimeUnit.MILLISECONDS,        // 空闲线程保留时间
                new LinkedBlockingQueue<>(20),                      // 工作任务队列
                new NamedThreadFactory(this.name),                       // 线程命名
                new ThreadPoolExecutor.DiscardPolicy()              // 无法调度的任务直接抛弃
        );

        // When true, idle core threads also exit after keepAliveMillis, letting an unused pool
        // shrink to zero threads. The call throws IllegalArgumentException if keepAliveMillis is
        // not positive.
        executor.allowCoreThreadTimeOut(config.allowCoreThreadTimeout);

        return executor;
    }

    public void ensureExecutor() {
        synchronized (this) {
            // A shut-down pool cannot accept work again, so it is replaced rather than restarted.
            if (this.executor == null || this.executor.isShutdown()) {
                this.executor = createExecutor(this.config);
            }
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (this) {
            if (this.executor != null && !this.executor.isShutdown()) {
                this.executor.execute(command);
            }
        }
    }

    /**
     * Mutable settings that are read only when a pool is built. Later changes affect only pools
     * rebuilt by ensureExecutor.
     */
    public static class PoolConfig {
        public int corePoolSize;
        public int maxPoolSize;
        public int keepAliveMillis;
        public boolean allowCoreThreadTimeout;

        public PoolConfig(int corePoolSize, int maxPoolSize, int keepAliveMillis, boolean allowCoreThreadTimeout) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveMillis = keepAliveMillis;
            this.allowCoreThreadTimeout = allowCoreThreadTimeout;
        }
    }

    /**
     * 为线程池中的线程添加用户自定义名字
     */
    static class NamedThreadFactory implements ThreadFactory {

        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public NamedThreadFactory(String poolName) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group if one is installed, otherwise the group
            // of the thread creating the pool.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();

            namePrefix = poolName + "#";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names run name#1, name#2 and so on per factory. Each rebuilt pool gets a new
            // factory, so numbering restarts at 1. Stack size 0 means the platform default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);

            // New threads inherit daemon status and priority from whichever thread triggered their
            // creation, so both are reset to non-daemon and normal priority.
            if (t.isDaemon()) {
                //noinspection ConstantConditions
                t.setDaemon(false);
            }

            if (t.getPriority() != Thread.NORM_PRIORITY) {
                //noinspection ConstantConditions
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;
        }
    }
}
