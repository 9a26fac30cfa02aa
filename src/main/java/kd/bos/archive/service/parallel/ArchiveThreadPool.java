/*
 * Wraps a ThreadPoolExecutor that exists only after start: submit before start throws
 * IllegalStateException, while shutdown and close do nothing and awaitTermination returns true.
 * Threads are named archive-parallel-N, with N counted across all instances. close only requests
 * shutdown and doesn't wait, so callers that need completion call awaitTermination themselves.
 */
package kd.bos.archive.service.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool that exists between start() and close().
 */
public class ArchiveThreadPool implements AutoCloseable {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private final int corePoolSize;
    private final int maxPoolSize;
    private ThreadPoolExecutor executor;

    public ArchiveThreadPool(int corePoolSize, int maxPoolSize) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    public void start() {
        // Idle threads above corePoolSize end after 60 seconds.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> new Thread(r, "archive-parallel-" + THREAD_NO.incrementAndGet()));
    }

    public <T> Future<T> submit(Callable<T> callable) {
        if (executor == null) {
            throw new IllegalStateException("ArchiveThreadPool not started");
        }
        return executor.submit(callable);
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor == null || executor.awaitTermination(timeout, unit);
    }

    @Override
    public void close() {
        shutdown();
    }
}
