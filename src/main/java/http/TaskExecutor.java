/*
 * Runs submitted tasks one at a time, in order, on a single background thread created lazily by
 * the first execute call.
 */
package http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public volatile ExecutorService executor;

    public synchronized void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void execute(OptingTask task) {
        ensureExecutor();
        executor.submit(task);
    }
}
