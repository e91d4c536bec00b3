/*
 * Holds two shared executors of the same shape: 2 core threads, at most 4, and a 30 s keep-alive.
 * They differ only in the priority their factory gives each thread. With an unbounded
 * LinkedBlockingQueue, ThreadPoolExecutor queues tasks once the core threads exist, so extra
 * threads are created only if the queue rejects a task.
 */
package com.brivanix.game.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools  {
    public static final DefaultThreadFactory normalFactory = new DefaultThreadFactory();
    public static final LowPriorityThreadFactory lowPriorityFactory = new LowPriorityThreadFactory();

    public static ExecutorService normalExecutor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), normalFactory);

    public static ExecutorService lowPriorityExecutor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), lowPriorityFactory);

    public static class LowPriorityThreadFactory implements ThreadFactory {
        /**
         * Numbers this factory's threads from 1; the atomic increment keeps names distinct under
         * concurrent thread creation.
         */
        AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r,"MyThreadLowPool-" + threadNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // Set inside run because Process.setThreadPriority(int) affects the calling
                    // thread, which is the pool thread only once it starts.
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    super.run();
                }
            };
            // Also lowers the Java-level priority before the thread starts.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }

    }

    public static class DefaultThreadFactory implements ThreadFactory {
        AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Only the process-level priority is lowered here; the Java priority is inherited from
            // the creating thread.
            return new Thread(r,"MyThreadPool-" + threadNumber.getAndIncrement()) {
                @Override
                public void run() {
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
        }

    }
}
