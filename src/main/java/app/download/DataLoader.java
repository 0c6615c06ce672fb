package app.download;

import android.os.Handler;

import android.content.Context;

import app.errors.ConflictException;
import app.errors.NotFoundException;
import app.errors.TimeoutException2;
import app.loader.LoaderGroupBuilder;
import app.loader.LoaderManager;
import core.CoreVersion;
import dataloader.DataLoaderListener;
import dataloader.DataLoaderRequest;
import dataloader.Logger;
import dataloader.RequestBuilder;
import dataloader.Version;
import errors.LoaderException;
import errors.InvalidLoaderArgumentException;
import errors.RejectedException;
import loaderapi.LoaderTask;
import loaderapi.LoaderConfig;
import loaderapi.LoaderTaskFactory;
import loaderapi.ResourceLocation;
import loaderapi.TaskType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 *  the concrete class of DataLoader.
 *  it can instantiate downloading requests.
 */
public class DataLoader implements dataloader.DataLoader {
    public static final String TAG = "d";

    public final LoaderGroupBuilder loaderFactory;
    public LoaderManager loader;

    /**
     * Only stores the builder. The loader is created later by isEnabled, so the instance starts
     * out terminated.
     */
    public DataLoader(LoaderGroupBuilder loaderFactory) {
        Logger.getInstance().debug(TAG, "DataLoader created.");
        this.loaderFactory = loaderFactory;
    }
    /**
     * Builds the task factory for the given client request.
     * @param request The configuration of a download request for a resource.
     * @return factory that creates the download task
     */
    public final LoaderTaskFactory createRequest(DataLoaderRequest request) {

        // Relies on loader being non-null, which every caller checks under the instance lock
        // first. The cache key is set only when the request supplies one; otherwise the
        // TaskRequest default is left.
        ResourceLocation dlRequest = new ResourceLocation(request.getBaseUrl().toString(),
                request.getDomain(), request.getResourceName());
        if (request.getCacheKey() != null) {
            dlRequest.setCacheKey(request.getCacheKey());
        }
        return loader.getTaskFactory(dlRequest, request.getCertificateUrl());
    }

    /* Returns true when loader was terminated */
    @Override
    public boolean isTerminated() {
        // Locks the same monitor as the synchronized methods, so it never sees loader while
        // isEnabled or terminate is changing it.
        synchronized (this) {
            // if loader == null, terminated.
            return (loader == null);
        }
    }

    /**
     * created resources for instantiate the DataLoader.
     * @return whether the initializing was successful.
     */
    @Override
    public boolean isEnabled(Context context) {
        // This call performs the one-time initialization. It returns true only on the call that
        // creates the loader. Later calls log a warning and return false until terminate clears
        // loader. Only the application context is handed to the loader, so it does not hold a
        // short-lived context such as an Activity.
        synchronized (this) {
            if (loader == null) {
                // The context is checked only when initialization is due. Once initialized, a null
                // context just returns false.
                if (context == null) {
                    Logger.getInstance().error(TAG, "initialize() called with null context.");
                    throw new NotFoundException("Context argument is null.");
                }

                /* create the resources for instantiate the DataLoader. */
                loader = new LoaderManager(loaderFactory, context.getApplicationContext());

                Logger.getInstance().infof(TAG, "DataLoader[%s] initialized.",
                        loaderFactory.getGroupName());
                Logger.getInstance().infof(TAG, "DataLoader version (%s), Core version (%s).",
                        Version.getVersion(), CoreVersion.getVersion());
                return true;
            }

            Logger.getInstance().warnf(TAG,
                    "Repetitive initialization attempted for group[%s]. Ignored.",
                    loaderFactory.getGroupName());
        }
        return false;
    }

    /** Cancels all downloads. */
    @Override
    public synchronized boolean setDeliveryEnabled(boolean wait) {
        Logger.getInstance().debugf(TAG, "Cancel all downloads. wait=%b", wait);
        if (loader == null) {
            Logger.getInstance().errorf(TAG, "Trying to cancel all on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }

        // A false result from cancelAll is logged and returned, not thrown.
        boolean result = loader.cancelAll(wait);
        if (!result) {
            Logger.getInstance().warn(TAG, "Failed to cancel all downloads.");
        }
        return result;
    }

    @Override
    public synchronized String getGroupName() {
        return loaderFactory.getGroupName();
    }

    /** Purges all downloaded data. */
    @Override
    public synchronized boolean isRunning() {
        Logger.getInstance().debug(TAG, "Purge all data.");
        if (loader == null) {
            Logger.getInstance().errorf(TAG, "Trying to purge all on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }
        boolean result = loader.purge();
        if (!result) {
            Logger.getInstance().warn(TAG, "Failed to purge all data.");
        }
        return result;
    }

    @Override
    public synchronized RequestBuilder getRequestBuilder() {
        if (loader == null) {
            Logger.getInstance().errorf(TAG,"Trying to get current config on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }
        // Its setters write directly into the LoaderConfig returned by currentConfig2.
        return new DataLoaderConfig(loader.currentConfig2());
    }

    @Override
    public synchronized void setRequestBuilder(RequestBuilder config) {
        if (loader == null) {
            Logger.getInstance().errorf(TAG, "Trying to set config on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }
        // The terminated check comes first, so a null config on a terminated loader yields
        // ConflictException.
        if (config == null) {
            Logger.getInstance().error(TAG, "setConfig() called with null config.");
            throw new NotFoundException("Cannot update with null configuration.");
        }
        LoaderConfig lConfig = config.build();
        // A config the loader rejects surfaces as NotFoundException with the original as cause.
        // The detail is logged only at debug level.
        try {
            loader.setConfig2(lConfig);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set configuration.");
            Logger.getInstance().debugf(TAG,"Failed to set configuration. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set configuration. Check getCause() for details.", e);
        }
    }

    /**
     * This should be called when the client intends to stop using the DataLoader instance.
     * Note: Should not use the DataLoader instance afterwards.
     * @return whether the termination was successful.
     */
    @Override
    public synchronized boolean terminate() {
        // [INFO] loader is enabled to terminate() more than once.
        if (loader == null) {
            Logger.getInstance().warnf(TAG,
                    "Repetitive termination attempted for group[%s]. Ignored.", loaderFactory.getGroupName());
            return false;
        }

        // Tasks are cancelled first, with the cancelAll flag set to true, and only then is the
        // executor shut down.
        Logger.getInstance().debug(TAG, "Starting termination.");

        // Cancel all the currently existing download requests.
        boolean result = loader.cancelAll(true);
        Logger.getInstance().debugf(TAG, "Tried cancelAllTasks. result=%b", result);

        // Shut down the thread pool if one was created.
        ExecutorService executor = loaderFactory.getExecutor();
        if (executor != null) {
            try {
                // shutdown stops new work but lets running workers finish, and the wait below
                // lasts at most 2000 ms (2 seconds). A timeout or an interrupt only turns the
                // return value false; the teardown still runs to the end.
                executor.shutdown();
                // Give some grace period to a background worker threads.
                if (!executor.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
                    result = false;
                    Logger.getInstance().warn(TAG, "Timed out while waiting for terminate to complete.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result = false;
                Logger.getInstance().warn(TAG, "Thread got interrupted while waiting for terminate to complete.");
                Logger.getInstance().verbosef(TAG,"Thread got interrupted while waiting for terminate to complete. Details: %s",
                        e.toString());
            }
        } else {
            // Executor was not created.
            Logger.getInstance().verbose(TAG,"Thread pool was not created in this lifecycle of DataLoader.");
        }

        // Release the resources held by the loader group.
        loaderFactory
                .setHttpCache(null)
                .setHttpStackFactory(null)
                .setConfigHolder(null)
                .setTaskTracker(null)
                .setCertificateCache(null)
                .setExecutor(null);
        // Clearing loader last marks the instance terminated. isTerminated then returns true and a
        // repeated terminate returns false. Every other public call throws ConflictException until
        // isEnabled creates a new LoaderManager.
        loader = null;
        Logger.getInstance().infof(TAG, "DataLoader[%s] terminated.", loaderFactory.getGroupName());

        return result;
    }

    /**
    * Starts a download request for the provided resource and returns the created Future.
    *
    * @param request The configuration of a download request for a resource, deliverable instance.
    * @return Future instance to the requested transfer.
    */
    @Override
    public synchronized Future enqueue(DataLoaderRequest request) {
        if (loader == null) {
            Logger.getInstance().errorf(TAG, "Trying to download on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }
        // Validation runs after the terminated check, so a terminated loader reports
        // ConflictException even for a null request.
        validateRequest(request);  // Throw exception when have an invalid parameter
        return startDownload(request, TaskType.DOWNLOAD_DATA, null);
    }

    /**
     * Starts a download request for the provided resource and returns the created Future.
     *
     * @param request The configuration of a download request for a resource, deliverable instance.
     * @param listener Delivers status notifications.
     * @return Future instance to the requested transfer.
     */
    @Override
    public synchronized Future enqueueWithListener(DataLoaderRequest request,
                                                   DataLoaderListener listener) {
        if (loader == null) {
            Logger.getInstance().errorf(TAG, "Trying to download on terminated DataLoader[%s].",
                    loaderFactory.getGroupName());
            throw new ConflictException("Already terminated. Call initialize() first.");
        }
        validateRequestAndCallback(request, listener);  // Throw exception when have an invalid parameter
        return startDownload(request, TaskType.DOWNLOAD_DATA, listener);
    }

    /**
     * Creates request, invokes downloading, and returns a Future.
     */
    public final Future startDownload(DataLoaderRequest request,
                                   TaskType downloadType, DataLoaderListener listener) {
        // Each task-layer failure is translated to a client error type, keeping the original as
        // cause. Rejection becomes ConflictException, bad arguments become NotFoundException, and
        // other download failures become TimeoutException2.
        try {
            LoaderTaskFactory downloadRequest = createRequest(request);
            // create the download task
            LoaderTask task = downloadRequest.createTask(downloadType);
            Handler responseHandler = request.getResponseHandler();
            // A callback is created even when listener is null, as from enqueue; DownloadCallback
            // then drops every event.
            DownloadCallback callback = new DownloadCallback(request, listener);
            if (responseHandler != null) {
                task.startOn(responseHandler, callback);
            } else {
                task.start(callback);
            }
            Logger.getInstance().debugf(TAG, "Download started. request=%s type=%s", request, downloadType);
            return new DownloadFuture(task);

        } catch (RejectedException e) {
            Logger.getInstance().warn(TAG, "Cannot accept download request now.");
            Logger.getInstance().debugf(TAG,"Cannot accept download request now. Error: %s", e.getMessage());
            throw new ConflictException("Cannot accept download request now. " +
                    "Check getCause() for details.", e);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().warn(TAG, "Invalid argument. ");
            Logger.getInstance().debugf(TAG,"Invalid argument. Error: %s", e.getMessage());
            throw new NotFoundException("Invalid argument. Check getCause() for details.", e);
        } catch (LoaderException e) {
            Logger.getInstance().warn(TAG, "Download failed.");
            Logger.getInstance().debugf(TAG,"Download failed. Error: %s", e.getMessage());
            throw new TimeoutException2("Download failed. Check getCause() for details.", e);
        }
    }

    /**
     * Check arguments of client API.
     */
    public final void validateRequest(DataLoaderRequest request){
        if (request == null) {
            Logger.getInstance().error(TAG,"request is null.");
            throw new NotFoundException("request is null.");
        }
    }

    /**
     * The request is checked before the listener, so a call with both null reports the request.
     */
    public final void validateRequestAndCallback(DataLoaderRequest request,
                                            DataLoaderListener listener){
        validateRequest(request);
        if (listener == null) {
            Logger.getInstance().error(TAG,"callback is null.");
            throw new NotFoundException("callback is null.");
        }

    }

}
