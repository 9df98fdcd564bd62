/*
 * Provides one scheduled pool, created when the class loads, with a core of eight threads that
 * doubles as the SDK's scheduler; its daemon threads do not keep the JVM running on their own.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared pool of daemon threads, also used as its scheduler.
 */
public final class ExecutorPool {
    private static final AtomicInteger count = new AtomicInteger();
    private static final ScheduledExecutorService instance = new ScheduledThreadPoolExecutor(8, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The counter is shared by every thread the factory makes, so names run
            // fairbid-pool-1, fairbid-pool-2 and onward.
            final Thread thread = new Thread(r, "fairbid-pool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ExecutorPool() {
    }

    public static ScheduledExecutorService getInstance() {
        return instance;
    }
}
