// Stand-in for the host platform's class: creates named thread pools (daemon threads that carry
// the creating request's context) and runs one-off background work.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private ThreadPools() {
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    /** A pool of at least coreSize and at most maxSize threads; idle threads above coreSize end. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name)));
    }

    /** Runs the work once on a new thread with a copy of the current request context. */
    public static void executeOnce(String name, Runnable work) {
        RequestContext rc = RequestContext.get();
        Thread thread = factory(name).newThread(() -> {
            RequestContext.copyAndSet(rc);
            work.run();
        });
        thread.start();
    }
}
