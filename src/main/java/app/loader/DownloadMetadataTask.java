/*
 * Runs as the task's Callable on the group's worker. It moves to RUNNING, builds a DataLoader
 * under the shared lock and lets ResourceMetadata fetch and check the metadata. It then reports
 * the outcome once through finish before returning or rethrowing.
 */
package app.loader;

import java.net.URL;

import errors.DownloadException;
import errors.LoaderException;
import errors.TaskCancelledException;
import impl.DownloadedResource;
import impl.ResourceMetadata;
import loaderapi.LoadedResource;
import loaderapi.LoaderConfig;
import loaderapi.ResourceLocation;

/** Fetches and checks a resource's metadata only: its resource has no file path (""). */
public class DownloadMetadataTask extends DownloadTask {

    public static final String TAG = "f";

    public DownloadMetadataTask(LoaderGroupBuilder loaderGroup, ResourceLocation config, URL url) {
        super(TAG, loaderGroup, config, url);
    }

    @Override
    public LoadedResource call() {
        LoadedResource resource;
        try {
            // A refused move to RUNNING is treated as a cancel that came before the run began; the
            // catch blocks below still route it through finish.
            if (!stateTracker.transitionTo(TaskState.RUNNING, TaskState.CANCELLED)) {
                throw new TaskCancelledException("Task got cancelled.");
            }
            LoaderConfig localConfig = loaderGroup.getConfig().getConfig();
            // Under the lock because cancel() reads dataLoader under that same lock to stop the
            // request.
            synchronized (lock) {
                dataLoader = new DataLoader(localConfig, loaderGroup.getHttpStackFactory(), loaderGroup.getHttpCache(), new RequestTag(config.getListUrl(), 0));
            }
            ResourceMetadata metadata = new ResourceMetadata(loaderGroup, stateTracker, dataLoader, localConfig, config, userAgent, url, null);
            resource = new DownloadedResource(config, "", metadata.getProperties());
        } catch (LoaderException e) {
            finish(e, null);
            throw e;
        } catch (Exception e) {
            DownloadException exception = new DownloadException("Failed to download metadata. Check getCause() for details.", e);
            finish(exception, null);
            throw exception;
        }
        // Kept outside the try, so a failure inside finish itself is not caught and reported a
        // second time.
        finish(null, resource);
        return resource;
    }
}
