/*
 * Keeps the group's unfinished tasks in registration order, guarded by a lock the owner passes in.
 * Every public method first prunes tasks already DONE. cancelAll copies the tasks under the lock
 * but cancels them outside it.
 */
package app.loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dataloader.Logger;

/** The group's tasks that are not done yet, each with the list url it loads. */
public class TaskTracker {

    public static final String TAG = "g";

    public final Object lock;
    public final Map<DownloadTask, String> tasks = new LinkedHashMap<>();

    public TaskTracker(Object lock) {
        this.lock = lock;
    }

    public void register(DownloadTask task, String listUrl) {
        synchronized (lock) {
            prune();
            tasks.put(task, listUrl);
        }
    }

    /** Cancels every task not done; true when each is cancelled now or was already. */
    public boolean cancelAll(boolean interrupt) {
        List<DownloadTask> running;
        synchronized (lock) {
            prune();
            // Copied so each task's cancel(), which takes the task's own locks, runs without
            // holding this lock.
            running = new ArrayList<>(tasks.keySet());
        }
        boolean all = true;
        for (DownloadTask task : running) {
            // A task counts as handled if this call cancelled it, it was cancelled before, or it
            // finished meanwhile.
            boolean cancelled = task.cancel(interrupt) || task.isCancelled()
                    || task.stateTracker.currentState() == TaskState.DONE;
            if (!cancelled) {
                String listUrl;
                synchronized (lock) {
                    listUrl = tasks.get(task);
                }
                Logger.getInstance().debug(TAG, "Could not cancel task for list url[%s].", listUrl);
            }
            all &= cancelled;
        }
        return all;
    }

    public int getRunningCount() {
        synchronized (lock) {
            prune();
            return tasks.size();
        }
    }

    /**
     * Not synchronized itself; callers must hold lock.
     */
    public final void prune() {
        tasks.keySet().removeIf(task -> task.stateTracker.currentState() == TaskState.DONE);
    }
}
