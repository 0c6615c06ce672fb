/*
 * Runs one data download for a loader group. It obtains the resource metadata, checks whether a
 * cached file already matches the metadata digest, and downloads into temp storage only when none
 * does. call drives the flow: downloadAndValidate checks the metadata, fetchCachedResource chooses
 * between reusing the cache and downloading, and downloadResource with checkDownloadResult
 * fetches, verifies and hands the file to CacheFileManager.commitDownload. The state tracker,
 * lock, progress, data loader and finish callback come from DownloadTask. call reports every
 * outcome, success or failure, through finish before it returns or throws.
 */
package app.loader;

import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import dataloader.Logger;
import errors.DataCorruptionException;
import errors.DownloadException;
import errors.LoaderException;
import errors.TaskCancelledException;
import impl.DownloadItem;
import impl.DownloadedResource;
import impl.ResourceMetadata;
import impl.TempStorage;
import loaderapi.LoadedResource;
import loaderapi.LoaderConfig;
import loaderapi.ResourceLocation;
import storage.StoragePaths;
import utils.FileUtils;

public class DownloadDataTask extends DownloadTask {

    public static final String TAG = "a";

    public final StreamUtils fileStore;
    public final CacheFileManager cacheFiles;

    public DownloadDataTask(LoaderGroupBuilder loaderGroup, ResourceLocation config, URL url) {
        super(TAG, loaderGroup, config, url);
        // Both helpers share the task's state tracker through this StreamUtils, and the same
        // instance is also passed to each DownloadSession.
        this.fileStore = new StreamUtils(stateTracker);
        this.cacheFiles = new CacheFileManager(fileStore);
    }

    @Override
    public LoadedResource call() {

        // When the tracker refuses the move to RUNNING, the task counts as cancelled while queued:
        // it is reported and thrown without building a data loader or touching any file.
        if (!stateTracker.transitionTo(TaskState.RUNNING, TaskState.CANCELLED)) {
            Logger.getInstance().warn(TAG, "Task got cancelled while waiting in the worker's queue.");
            TaskCancelledException exception = new TaskCancelledException("Task got cancelled.");
            finish(exception, null);
            throw exception;
        }

        Logger.getInstance().debug(TAG, "Downloading resource with list url[%s] for loader group[%s]", config.getListUrl(), loaderGroup.getGroupName());

        LoadedResource resource;
        try {
            // The config is read once, and getConfig returns a new instance, so the metadata, the
            // data loader and the file paths all use the same snapshot even if setConfig runs in
            // the meantime.
            LoaderConfig localConfig = loaderGroup.getConfig().getConfig();
            // The data loader is assigned while holding the task's lock, so code that synchronizes
            // on that lock sees it fully built.
            synchronized (lock) {
                RequestTag requestTag = new RequestTag(config.getListUrl(), 0);
                dataLoader = new DataLoader(localConfig, loaderGroup.getHttpStackFactory(), loaderGroup.getHttpCache(), requestTag);
            }

            resource = downloadAndValidate(localConfig);
            Logger.getInstance().debug(TAG, "Resource with list url[%s] for loader group[%s] for downloaded.", config.getListUrl(), loaderGroup.getGroupName());
        } catch (LoaderException aggregatedException) {
            Logger.getInstance().warnf(TAG, "Error while downloading resource for loader group[%s].", loaderGroup.getGroupName());
            Logger.getInstance().debug(TAG, "Error while downloading resource with list url[%s] for loader group[%s]. Details: %s", config.getListUrl(), loaderGroup.getGroupName(), aggregatedException.getMessage());
            finish(aggregatedException, null);
            throw aggregatedException;
        } catch (Exception ex) {
            Logger.getInstance().warnf(TAG, "Internal error while downloading resource for loader group[%s].", loaderGroup.getGroupName());
            Logger.getInstance().debug(TAG, "Internal error while downloading resource with list url[%s] for loader group[%s]. Details: %s", config.getListUrl(), loaderGroup.getGroupName(), ex.toString());
            DownloadException exception = new DownloadException("Failed to download resource. Check getCause() for details.", ex);
            finish(exception, null);
            throw exception;
        }

        finish(null, resource);
        return resource;
    }


    /**
     * Inside this method config is the LoaderConfig argument, while super.config and this.config
     * are the task's ResourceLocation. There are three cases. A null hash means there is no usable
     * cache file, so a download starts. A matching hash reuses the file and reports progress as
     * complete; for example, a 2048-byte file reports 2048 of 2048. A mismatch deletes the file
     * and then downloads. In every case the returned resource points at cacheFile, which is where
     * commitDownload places new data.
     */
    public final LoadedResource fetchCachedResource(LoaderConfig config, ResourceMetadata metadata, String fileUrl, String hash) throws NoSuchAlgorithmException {

        File downloadDir = StoragePaths.downloadDir(config.getDownloadDir(), loaderGroup.getGroupName(), super.config);
        File cacheFile = cacheFiles.getFileForUrl(downloadDir, fileUrl);
        String cacheHash = cacheFiles.computeFileHash(cacheFile);

        if (cacheHash == null) {
            Logger.getInstance().debug(TAG, "Cache file[%s] did not exist. Metadata list url[%s] for loader group[%s].", cacheFile.getAbsolutePath(), this.config.getListUrl(), loaderGroup.getGroupName());
            downloadResource(config, metadata, hash, downloadDir, cacheFile, fileUrl);
        } else if (cacheFiles.hashesMatch(hash, cacheHash)) {
            Logger.getInstance().debug(TAG, "Cache file[%s] is valid. Metadata list url[%s] for loader group[%s].", cacheFile.getAbsolutePath(), this.config.getListUrl(), loaderGroup.getGroupName());
            long length = cacheFile.length();
            progress.update(length, length);
        } else {
            Logger.getInstance().warn(TAG, "Cache file's hash did not match. Removing cache and continuing to download.");
            Logger.getInstance().debug(TAG, "Cache file's hash did not match the one in metadata[%s]. expected[%s] : actual[%s]", this.config.getListUrl(), hash, cacheHash);
            deleteFileQuietly(cacheFile);
            downloadResource(config, metadata, hash, downloadDir, cacheFile, fileUrl);
        }

        return new DownloadedResource(this.config, cacheFile.getAbsolutePath(), metadata.getProperties());
    }

    /**
     * Internal method to download and validate a resource.
     *
     * @return validated downloaded resource.
     */
    public final LoadedResource downloadAndValidate(LoaderConfig localConfig) {

        // download metadata
        ResourceMetadata metadata = createMetadataConfig(localConfig);
        Logger.getInstance().verbose(TAG, "Downloaded and validated latest metadata for resource with list url[%s] for loader group[%s].", config.getListUrl(), loaderGroup.getGroupName());

        String fileUrl = metadata.getFileUrl();
        // Both the file URL and the digest must be present before any file is touched; with an
        // empty digest there would be nothing to verify the download against.
        if (TextUtils.isEmpty(fileUrl)) {
            Logger.getInstance().warn(TAG, "No url found in the latest metadata.");
            Logger.getInstance().debug(TAG, "No url found in the latest metadata. Metadata list url: [%s].", config.getListUrl());
            throw new DownloadException("Metadata has no file url to download from. Please check metadata list file.");
        }

        String hash = metadata.getDigest();
        if (TextUtils.isEmpty(hash)) {
            Logger.getInstance().warn(TAG, "No digest hash found in the metadata.");
            Logger.getInstance().debug(TAG, "No digest hash found in the metadata. Metadata list url: [%s].", config.getListUrl());
            throw new DownloadException("Metadata has no file digest to verify download. Please check metadata list file.");
        }

        // The only checked exception on this path comes from creating the SHA-256 digest. It is
        // wrapped so that downloadAndValidate throws only unchecked exceptions.
        try {
            return fetchCachedResource(localConfig, metadata, fileUrl, hash);
        } catch (NoSuchAlgorithmException exception) {
            Logger.getInstance().warn(TAG, "NoSuchAlgorithmException was thrown while getting data.");
            Logger.getInstance().verbose(TAG, "NoSuchAlgorithmException was thrown while getting data. Details: %s", exception.toString());
            throw new DownloadException("Unexpected error. Check getCause() for details.", exception);
        }
    }

    /**
     * Passes in the task's tracker and the dataLoader built in call, so call must assign
     * dataLoader before this runs, as it does.
     */
    public final ResourceMetadata createMetadataConfig(LoaderConfig localConfig) {
        return new ResourceMetadata(loaderGroup, stateTracker, dataLoader,
                localConfig, config, userAgent, url, null);
    }

    /**
     * Data goes to a temp file under the group's temp storage, never straight to cacheFile, and
     * reaches cacheFile only through commitDownload. If an earlier attempt already left complete
     * data in temp storage, that data is verified and reused instead of fetched again.
     */
    public final void downloadResource(LoaderConfig localConfig, ResourceMetadata metadata, String hash, File downloadDir, File cacheFile, String fileUrl) throws NoSuchAlgorithmException {
        TempStorage preRequest = new TempStorage(loaderGroup.getGroupName(), new File(localConfig.getDownloadDir()), config);
        DownloadItem item = new DownloadItem(preRequest.getDirectory().getAbsolutePath(), fileUrl);
        DownloadSession session = new DownloadSession(dataLoader, stateTracker, metadata, fileStore, preRequest, item);

        if (session.isComplete()) {
            /**
             * Whole data was downloaded to temp directory in previous attempt.
             * Pass it as downloaded data.
             */
            String actualHash = session.computeHash();
            if (cacheFiles.hashesMatch(hash, actualHash)) {
                Logger.getInstance().debug(TAG, "Whole data already exists as temporary file. Skipping downloading resource with list url[%s] for loader group[%s].", config.getListUrl(), loaderGroup.getGroupName());
                long length = item.getFile().length();
                progress.update(length, length);
            } else {
                Logger.getInstance().warn(TAG, "Temp file's hash did not match.");
                Logger.getInstance().debug(TAG, "Temp file's hash did not match the one in metadata[%s]. expected[%s] : actual[%s]", config.getListUrl(), hash, actualHash);
                deleteFileQuietly(item.getFile()); // remove it and redownload again
                checkDownloadResult(hash, session, item);
            }
        } else {
            checkDownloadResult(hash, session, item);
        }

        Logger.getInstance().verbose(TAG, "Downloaded resource with list url[%s] for loader group[%s] at location[%s].", config.getListUrl(), loaderGroup.getGroupName(), item.getFile().getAbsolutePath());
        // Reached only with verified data: checkDownloadResult throws on a mismatch or on
        // cancellation, so commitDownload never installs unchecked bytes.
        cacheFiles.commitDownload(downloadDir, cacheFile, item.getFile());
    }

    /**
     * Delete failures are logged and swallowed, so they do not replace the error the caller is
     * about to throw or stop the download it is about to start.
     */
    public final void deleteFileQuietly(File location) {
        if (!FileUtils.delete(location)) {
            Logger.getInstance().warn(TAG, "Failed to delete file while downloading data. Ignored.");
            Logger.getInstance().debug(TAG, "Failed to delete file[%s] while downloading data.", location.getAbsolutePath());
        }
    }

    /**
     * The cancel check comes after the download and before hashing, so a task cancelled during the
     * transfer throws TaskCancelledException instead of verifying or committing its data. On a
     * digest mismatch the temp file is deleted first, so the next attempt does not find it
     * complete, and then DataCorruptionException is thrown.
     */
    public final void checkDownloadResult(String expectedHash, DownloadSession session, DownloadItem item) {
        session.download(progress);

        if (stateTracker.currentState() == TaskState.CANCELLED) {
            Logger.getInstance().warnf(TAG, "Task got cancelled after downloading resource for loader group[%s].", loaderGroup.getGroupName());
            Logger.getInstance().debug(TAG, "Task got cancelled after downloading resource with list url[%s] for loader group[%s].", config.getListUrl(), loaderGroup.getGroupName());
            throw new TaskCancelledException("Task got cancelled.");
        }

        String actualHash = session.computeHash();
        if (!cacheFiles.hashesMatch(expectedHash, actualHash)) {
            Logger.getInstance().warn(TAG, "Downloaded data's hash did not match.");
            Logger.getInstance().debug(TAG, "Downloaded data's hash did not match the one in metadata[%s]. expected[%s] : actual[%s]", config.getListUrl(), expectedHash, actualHash);
            deleteFileQuietly(item.getFile());
            throw new DataCorruptionException("Possible data corruption during download. Downloaded data's hash did not match. Please check metadata list file.");
        }
    }
}
