package executors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Makes a loader group's worker: one background thread taking tasks from the given queue. */
public final class ExecutorFactory {
    private ExecutorFactory() {
    }

    public static ExecutorService create(BlockingQueue<Runnable> queue) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, runnable -> {
            Thread thread = new Thread(runnable, "DataLoader-worker");
            thread.setDaemon(true);
            return thread;
        });
    }
}
