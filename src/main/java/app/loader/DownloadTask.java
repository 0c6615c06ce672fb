/*
 * startOn stores the listener and optional Handler under lock and submits the task to the group's
 * executor. The subclass's call() does the work and ends through finish, and deliver sends each
 * listener event to the handler or runs it on the current thread. lock guards future and
 * dataLoader, which a subclass sets while running, so cancel() can stop the request from another
 * thread. get() waits on the executor's Future and turns a run that ended in
 * TaskCancelledException into CancellationException.
 */
package app.loader;

import android.os.Handler;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import api.ProgressListener;
import dataloader.Version;
import errors.LoaderException;
import errors.RejectedException;
import errors.TaskCancelledException;
import loaderapi.LoadedResource;
import loaderapi.LoaderTask;
import loaderapi.ResourceLocation;
import loaderapi.TaskListener;

/**
 * A task of one resource, run by the group's worker. Its state goes READY, QUEUED, RUNNING and
 * DONE; cancel() records CANCELLED and stops the request in flight, and the run then ends with
 * TaskCancelledException, so the listener hears of every task once. get() of a cancelled task
 * throws CancellationException.
 */
public abstract class DownloadTask implements LoaderTask, Callable<LoadedResource> {

    public final String tag;
    public final LoaderGroupBuilder loaderGroup;
    public final ResourceLocation config;
    public final URL url;
    /**
     * Shared with the worker, cancel() and TaskTracker, which drops the task once this reaches
     * DONE.
     */
    public final StateTracker stateTracker = new StateTracker();
    /**
     * Guards future, the start check and dataLoader.
     */
    public final Object lock = new Object();
    public final Progress progress = new Progress();
    public final String userAgent = "DataLoader/" + Version.getVersion();
    public DataLoader dataLoader;
    /**
     * handler and listener are written under lock before submit, and submitting to an executor
     * makes those writes visible to the worker.
     */
    public Handler handler;
    public TaskListener listener;
    public Future<LoadedResource> future;

    public DownloadTask(String tag, LoaderGroupBuilder loaderGroup, ResourceLocation config, URL url) {
        this.tag = tag;
        this.loaderGroup = loaderGroup;
        this.config = config;
        this.url = url;
    }

    /** Hands progress to the listener. */
    public final class Progress implements ProgressListener {
        public void update(long downloaded, long total) {
            // Dropped when no listener is set.
            deliver(() -> listener.onProgress(downloaded, total));
        }

        @Override
        public void onProgress(long downloaded, long total) {
            update(downloaded, total);
        }
    }

    public final void deliver(Runnable event) {
        // Before start there is no listener, so events are dropped.
        if (listener == null) {
            return;
        }
        // With a handler, events are posted to its thread and run later; without one, they run
        // synchronously on the calling thread, usually the worker.
        if (handler != null) {
            handler.post(event);
        } else {
            event.run();
        }
    }

    /** Ends the task: DONE, then the listener hears the error (null on success) and the resource. */
    public final void finish(LoaderException error, LoadedResource resource) {
        // DONE is recorded before the listener runs, so by then cancel() returns false and
        // TaskTracker no longer counts the task.
        stateTracker.push(TaskState.DONE);
        deliver(() -> listener.onComplete(error, resource));
    }

    @Override
    public void start(TaskListener listener) {
        // Without a handler the listener is called on the worker thread.
        startOn(null, listener);
    }

    @Override
    public void startOn(Handler handler, TaskListener listener) {
        synchronized (lock) {
            // Checked under lock, so two concurrent starts cannot both submit.
            if (future != null) {
                throw new IllegalStateException("Task already started.");
            }
            this.handler = handler;
            this.listener = listener;
            // The result is ignored: a task cancelled before start is still submitted, and its run
            // then reports the cancel through the listener, as DownloadMetadataTask's call() does.
            stateTracker.transitionTo(TaskState.QUEUED, TaskState.CANCELLED);
            try {
                future = loaderGroup.getExecutor().submit(this);
            } catch (RejectedExecutionException e) {
                // A rejected task is marked DONE so trackers drop it. The listener hears nothing,
                // and the caller gets RejectedException.
                stateTracker.push(TaskState.DONE);
                throw new RejectedException("The loader's worker did not accept the task.", e);
            }
        }
    }

    /**
     * Records CANCELLED unless the task is done or already cancelled, and cancels the request in
     * flight; the blocked read then fails, so no thread needs interrupting.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The check and the push form one step against a concurrent cancel, so only one caller
        // gets true.
        synchronized (stateTracker) {
            TaskState state = stateTracker.currentState();
            if (state == TaskState.DONE || state == TaskState.CANCELLED) {
                return false;
            }
            stateTracker.push(TaskState.CANCELLED);
        }
        synchronized (lock) {
            // Null while the run has not built its loader yet; the run then finds CANCELLED when
            // it starts.
            if (dataLoader != null) {
                dataLoader.cancel();
            }
        }
        return true;
    }

    @Override
    public boolean isCancelled() {
        return stateTracker.contains(TaskState.CANCELLED);
    }

    @Override
    public boolean isDone() {
        Future<LoadedResource> started = future;
        // False before start; afterwards the executor's Future decides.
        return started != null && started.isDone();
    }

    @Override
    public LoadedResource get() throws InterruptedException, ExecutionException {
        try {
            // Throws IllegalStateException when the task was never started.
            return started().get();
        } catch (ExecutionException e) {
            throw cancellation(e);
        }
    }

    @Override
    public LoadedResource get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return started().get(timeout, unit);
        } catch (ExecutionException e) {
            throw cancellation(e);
        }
    }

    public final Future<LoadedResource> started() {
        Future<LoadedResource> started = future;
        if (started == null) {
            throw new IllegalStateException("Task has not been started.");
        }
        return started;
    }

    /**
     * Returns a non-cancel failure for the caller to throw, but throws itself for a cancel: a
     * TaskCancelledException cause becomes a CancellationException with that cause attached.
     */
    public static ExecutionException cancellation(ExecutionException e) {
        if (e.getCause() instanceof TaskCancelledException) {
            throw (CancellationException) new CancellationException("Task got cancelled.").initCause(e.getCause());
        }
        return e;
    }
}
