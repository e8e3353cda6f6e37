/*
 * Builds the executors that run sampling jobs: fixed-size pools with an unbounded queue, whose
 * idle threads, core ones included, exit after 60 seconds.
 */
package app.query.lookup;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.utils.BackgroundTask;

final class ThreadPools {

    private static final long KEEP_ALIVE_SECONDS = 60L;
    static final int POOL_SIZE = 2;

    private ThreadPools() {}

    static ThreadPoolExecutor defaultExecutor() {
        return newExecutor(2);
    }

    static ThreadPoolExecutor newExecutor(int poolSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                poolSize,
                poolSize,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                BackgroundTask.threadFactory("PII first look")
        );
        // With core threads allowed to time out, a pool left idle holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
