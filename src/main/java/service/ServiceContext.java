package service;

import app.executor.CancellableTask;
import app.executor.TaskExecutor;

import java.util.concurrent.Future;

import logstore.LogStore;

import okhttp3.OkHttpClient;

/**
 * What one action-log client's store runs on: the core's task thread (shared by all clients, so
 * building, storing and uploading logs happen in order) and the client's HTTP client.
 */
public final class ServiceContext {
    private final TaskExecutor executor;
    public final OkHttpClient http;
    private final LogStore store = new LogStore(this);

    public ServiceContext(TaskExecutor executor, OkHttpClient http) {
        this.executor = executor;
        this.http = http;
    }

    /** False once the task thread is stopped. */
    public boolean isStarted() {
        synchronized (executor.lock) {
            return !executor.terminated;
        }
    }

    public LogStore getStore() {
        return store;
    }

    /** Runs the task on the task thread; TaskTerminatedException once it is stopped. */
    public Future submit(CancellableTask task) {
        return executor.submit(task);
    }

    /** A task calls this when it ends, so the thread stops tracking it. */
    public void finished(CancellableTask task) {
        executor.removeTask(task);
    }

    /** Runs the job as a task on the task thread, unless it is cancelled first. */
    public Future run(Runnable job) {
        return submit(new CancellableTask() {
            volatile boolean cancelled;

            @Override
            public Object call() {
                try {
                    if (!cancelled) {
                        job.run();
                    }
                } finally {
                    finished(this);
                }
                return null;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                cancelled = true;
                return true;
            }
        });
    }
}
