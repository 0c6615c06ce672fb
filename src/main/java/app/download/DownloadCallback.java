/*
 * Turns loader task events into calls on the client's listener. Progress is passed through
 * unchanged. On completion, the loaded resource becomes a DownloadResult, the loader error becomes
 * a CodedException, and both go to onRequestFinished together. A null listener, which is what
 * DataLoader.enqueue supplies, makes every event a no-op.
 */
package app.download;

import app.errors.CodedException;
import app.errors.ServerErrorException;
import app.errors.ThrottledException;
import app.errors.TimeoutException2;
import dataloader.DataLoaderListener;
import dataloader.DataLoaderRequest;
import dataloader.Logger;
import errors.TaskCancelledException;
import errors.DataCorruptionException;
import errors.LoaderException;
import loaderapi.TaskListener;
import loaderapi.LoadedResource;

import java.io.File;

/** Forwards download task events to the client listener. */
public class DownloadCallback implements TaskListener {
    public static final String TAG = "c";
    public final DataLoaderRequest request;
    public final DataLoaderListener listener;
    public DownloadCallback(DataLoaderRequest request, DataLoaderListener listener) {
        this.request = request;
        this.listener = listener;
    }
    @Override
    public void onProgress(long bytesWritten, long contentLength) {
        if (listener == null) return;
        listener.onProgress(request, bytesWritten, contentLength);
    }

    @Override
    public void onComplete(LoaderException error, LoadedResource result) {
        // Returning here also skips conversion and logging, so a listener-less download leaves no
        // completion trace from this class.
        if (listener == null) return;

        DownloadResult receivedResult = null;
        if (result != null) {
            Logger.getInstance().debugf(TAG, "Downloaded resource: %s", result.toString());
            // conversion to a file object.
            String path = result.getFilePath();
            // An empty path gives a result with a null file that still carries the metadata.
            File file = (path.isEmpty()) ? null : new File(path);
            receivedResult = new DownloadResult(file, result.getMetadata());
        }

        CodedException codedError = null;
        if (error != null) {
            // The two specific loader errors are tested before the fallback branch, so only errors
            // that are neither of them become TimeoutException2.
            if (error instanceof TaskCancelledException) {
                Logger.getInstance().debugf(TAG, "Download got cancelled. Details: %s",
                        error.toString());
                codedError = new ServerErrorException(
                        "Download got cancelled. Check getCause() for details.", error);
            }  else if (error instanceof DataCorruptionException) {
                Logger.getInstance().debugf(TAG, "Downloaded data has been corrupted. Details: %s",
                        error.toString());
                codedError = new ThrottledException("Downloaded data has been corrupted." +
                        "Check metadata list file. Check getCause() for details.", error);
            } else {
                Logger.getInstance().debugf(TAG, "Failed to execute download. Details: %s",
                        error.toString());
                codedError = new TimeoutException2(
                        "Failed to execute download. Check getCause() for details.", error);
            }
        }
        // Called even when error and result are both null; the listener receives each of the two
        // values as given.
        listener.onRequestFinished(request, codedError, receivedResult);
    }
}
