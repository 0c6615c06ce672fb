/*
 * Future that DataLoader.startDownload returns around a started LoaderTask. The cancel and status
 * queries go straight to the task. Both get variants block on the task, cast its value to
 * LoadedResource and convert it with toResult. Their failures are rethrown with fixed messages,
 * and a LoaderException cause is moved one level deeper under a TimeoutException2.
 */
package app.download;

import app.errors.TimeoutException2;
import dataloader.LocalResource;
import errors.LoaderException;
import loaderapi.LoaderTask;
import loaderapi.LoadedResource;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** concrete class of Future interface returned from DataLoader class */
public class DownloadFuture implements Future {
    public final LoaderTask task;
    public DownloadFuture(LoaderTask task) {
        this.task = task;
    }

    /**
     * Cancels the download task.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    /** Returns true if the transfer was cancelled.*/
    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    /** Returns true if the transfer has completed. */
    @Override
    public boolean isDone() {
        return task.isDone();
    }

    /** Obtain the resource requested to download when succeeded */
    @Override
    public LocalResource get() throws InterruptedException, ExecutionException {
        LoadedResource result;
        try {
            result = (LoadedResource) task.get();
        } catch (CancellationException e) {
            // CancellationException offers no cause constructor, so the task's own exception is
            // not attached here.
            throw new CancellationException("Download was cancelled.");
        } catch (IllegalStateException e) {
            // The task reports a download that has not started with IllegalStateException; the
            // original is kept as the cause.
            throw new IllegalStateException("Download has not been started.", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof LoaderException) {
                TimeoutException2 e2 = new TimeoutException2(
                        "Download failed. Check getCause() for details.", e.getCause());
                // The result is a chain ExecutionException, then TimeoutException2, then the
                // original LoaderException, and the task's message is kept on the outer exception.
                // An ExecutionException whose cause is not a LoaderException is rethrown below
                // unchanged.
                throw new ExecutionException(e.getMessage(), e2);
            }
            throw e;
        }
        return toResult(result);
    }

    /** Waits, if necessary, for at most the given time for the computation to complete. */
    @Override
    public LocalResource get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        LoadedResource result;
        try {
            // The TimeoutException thrown when the wait runs out is not caught, so callers get it
            // unchanged.
            result = (LoadedResource) task.get(timeout, unit);
        } catch (CancellationException e) {
            throw new CancellationException("Download was cancelled.");
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Download has not been started.", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof LoaderException) {
                TimeoutException2 e2 = new TimeoutException2(
                        "Download failed. Check getCause() for details.", e.getCause());
                throw new ExecutionException(e.getMessage(), e2);
            }
            throw e;
        }
        return toResult(result);
    }

    /** converting the task result to LocalResource. */
    public final LocalResource toResult(LoadedResource result) {
        // conversion to a file object.
        String path = result.getFilePath();
        // Same rule as DownloadCallback: an empty path gives a null file, so callers of getFile
        // must handle null.
        File file = (path.isEmpty()) ? null : new File(path);
        return new DownloadResult(file, result.getMetadata());
    }
}
