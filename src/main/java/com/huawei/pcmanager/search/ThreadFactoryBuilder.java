/*
 * Thread factory that creates non-daemon threads named with a fixed prefix plus a counter starting
 * at 1, for example SearchEngineAgent-1, then SearchEngineAgent-2. The atomic counter keeps names
 * unique even when threads are created concurrently.
 */
package com.huawei.pcmanager.search;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory实现类
 */
public class ThreadFactoryBuilder implements ThreadFactory {
    private String threadNamePrefix = "SearchEngineAgent-";
    private AtomicInteger threadCount = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(null, runnable, nextThreadName());
        thread.setDaemon(false);
        return thread;
    }

    private String nextThreadName() {
        return threadNamePrefix + threadCount.incrementAndGet();
    }
}
