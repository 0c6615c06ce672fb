/*
 * Provides one process-wide thread pool for background work, created on first use. getInstance
 * uses double-checked locking on the volatile instance, so concurrent first calls still build only
 * one pool.
 */
package app.pitch;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {

    public ThreadPoolExecutor executor;

    public static volatile BackgroundExecutor instance;

    public BackgroundExecutor() {
        Runtime.getRuntime().availableProcessors();
        // The pool keeps 2 core threads and allows up to 4. Threads above the core count stop
        // after 10 idle hours, and AbortPolicy throws RejectedExecutionException for any task the
        // executor refuses.
        executor = new ThreadPoolExecutor(2, 4, 10, TimeUnit.HOURS,
                new LinkedBlockingQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            synchronized (BackgroundExecutor.class) {
                if (instance == null) {
                    instance = new BackgroundExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable r) {
        // A null task is dropped without notice, because ThreadPoolExecutor.execute would throw
        // NullPointerException for it.
        if (r==null) {
            return;
        }
        executor.execute(r);
    }

}
