/*
 * Runs submitted tasks one at a time on one background thread and tracks each in a list until
 * removeTask drops it. The lock guards the list and the terminated flag, so no task is queued once
 * shutdown has begun. Shutdown snapshots and clears the list under the lock, then cancels each
 * task outside it and waits for the thread to end.
 */
package app.executor;

import dataloader.Logger;
import errors.TaskTerminatedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public static final String TAG = "t";

    public final Object lock = new Object();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final List<CancellableTask> tasks = new ArrayList();

    public boolean terminated = false;

    public synchronized int pendingCount() {
        synchronized (lock) {
            return tasks.size();
        }
    }

    public Future submit(CancellableTask task) {
        synchronized (lock) {
            // if shutdown() was called, task should not be queued.
            if (terminated) {
                Logger.getInstance().error(TAG, "Task queue got terminated. Could not queue task for background execution.");
                // Rejection is reported by throwing rather than by returning a null Future, so
                // callers must handle it.
                throw new TaskTerminatedException("Failed to execute task. Already terminated.");
            } else {
                Future f = executor.submit(task);
                // The task is tracked only after the executor accepts it, so a throwing submit
                // adds nothing.
                tasks.add(task);
                return f;
            }
        }
    }

    public void removeTask(CancellableTask task) {
        synchronized (lock) {
            tasks.remove(task);
        }
    }

    public void shutdown() {
        List<CancellableTask> cancelledTasks = null;
        synchronized (lock) {
            terminated = true;
            executor.shutdown();
            cancelledTasks = new ArrayList(tasks);
            tasks.clear();
        }
        try {
            for (CancellableTask t : cancelledTasks) {
                t.cancel(true /* mayInterruptIfRunning */);
            }
            // Waits in two-second slices with no overall limit, so only termination or an
            // interrupt ends the loop.
            while (!executor.awaitTermination(2L, TimeUnit.SECONDS)) {
            }
        } catch (InterruptedException ie) {
            Logger.getInstance().warn(TAG, "Termination interrupted. Some waiting threads might never get completion callbacks.");
            // Restores the interrupt status that awaitTermination cleared when it threw.
            Thread.currentThread().interrupt();
        } finally {
            executor.shutdownNow();
            cancelledTasks.clear();
        }
    }
}
