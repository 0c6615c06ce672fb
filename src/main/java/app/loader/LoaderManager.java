/*
 * Public entry point for one loader group. Its constructor fills the LoaderGroupBuilder with a
 * config holder, task tracker, certificate cache, HTTP stack factory and executor, and later calls
 * read them back. getTaskFactory creates the group's HTTP cache on first use and hands out one
 * TaskFactory per pair of list URL and metadata URL, reusing it on later calls. setConfig2
 * replaces the group's config after checking that it belongs to this group. cancelAll, purge and
 * purgeAllData stop the tasks and delete the group's HTTP cache, temp data, certificates and
 * downloaded files.
 */
package app.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import dataloader.Logger;
import errors.InvalidLoaderArgumentException;
import executors.ExecutorFactory;
import http.HttpStackFactory;
import impl.DiskCertificateCache;
import loaderapi.LoaderConfig;
import loaderapi.LoaderTaskFactory;
import loaderapi.ResourceLocation;
import okhttp3.Cache;
import storage.StoragePaths;
import utils.FileUtils;

public class LoaderManager {

    public static final String TAG = "d";

    public final Context context;
    public final LoaderGroupBuilder loaderGroup;

    /**
     * Keyed by cacheKey, so a later request for the same pair returns the factory created by the
     * first call.
     */
    public final HashMap<String, LoaderTaskFactory> taskFactories;

    public LoaderManager(LoaderGroupBuilder loaderGroup, Context context) {
        this.taskFactories = new HashMap<>();
        this.loaderGroup = loaderGroup;
        this.context = context;

        // The HTTP cache is not set here; initHttpCache creates it on the first getTaskFactory
        // call.
        loaderGroup.setHttpStackFactory(new HttpStackFactory())
                .setConfigHolder(new ConfigHolder(context, loaderGroup.getGroupName()))
                .setTaskTracker(new TaskTracker(loaderGroup.getLock()))
                .setCertificateCache(new DiskCertificateCache(context, loaderGroup.getGroupName()))
                .setExecutor(createExecutor());
    }

    public LoaderConfig currentConfig2() {
        return loaderGroup.getConfig().getConfig();
    }

    /**
     * The group-name check means only a config made for this group, such as the one currentConfig2
     * returns, is accepted.
     */
    synchronized public void setConfig2(LoaderConfig config) {
        if (config == null) {
            Logger.getInstance().error(TAG, "setConfig() called with null config.");
            throw new InvalidLoaderArgumentException("Cannot update with null configuration.");
        }

        if (!config.getGroupName().equals(loaderGroup.getGroupName())) {
            Logger.getInstance().errorf(TAG, "setConfig() actual group name(%s) != expected group name(%s).", config.getGroupName(), loaderGroup.getGroupName());
            throw new InvalidLoaderArgumentException("Config object doesn't belong to this loader group. Call currentConfig() to get the current config object for this loader group.");
        }

        loaderGroup.getConfig().setConfig(config);
    }

    public LoaderTaskFactory getTaskFactory(ResourceLocation config, URL metadataUrl) {
        if (config == null || metadataUrl == null) {
            Logger.getInstance().error(TAG, "resourceUrl or certificateUrl is null.");
            throw new InvalidLoaderArgumentException("resourceUrl or certificateUrl cannot be null.");
        }

        // The factory is built from this new ResourceLocation constructed from the argument, not
        // from the caller's object.
        ResourceLocation l_config = new ResourceLocation(config);
        initHttpCache();

        // Only the list URL and the metadata URL form the key, so two locations that share a list
        // URL but differ in other fields share one factory, built from whichever arrived first.
        String key = cacheKey(l_config, metadataUrl);

        LoaderTaskFactory taskFactory = taskFactories.get(key);
        if (taskFactory == null) {
            Logger.getInstance().debug(TAG, "Creating a new task factory for loader group[%s] and caching with key[%s].", loaderGroup.getGroupName(), key);
            taskFactory = new TaskFactory(loaderGroup, l_config, metadataUrl);
            taskFactories.put(key, taskFactory);
        }

        return taskFactory;
    }

    public boolean cancelAll(boolean interrupt) {
        boolean result = loaderGroup.getTaskTracker().cancelAll(interrupt);
        Logger.getInstance().info(TAG, "Cancelled all background running tasks for loader group[%s] ? %b.", loaderGroup.getGroupName(), result);
        return result;
    }

    /**
     * purgeAllData runs first, and the directory deletion runs whatever it returned; the result is
     * true only when every step reported success.
     */
    public boolean purge() {
        boolean isCleared = purgeAllData();

        String downloadDirPath = loaderGroup.getConfig().getConfig().getDownloadDir();
        boolean result = FileUtils.deleteRecursively(new File(downloadDirPath, loaderGroup.getGroupName()));
        Logger.getInstance().info(TAG, "Purged download directory for the group[%s] ? %b", loaderGroup.getGroupName(), result);

        return isCleared && result;
    }

    public final boolean purgeAllData() {

        // Running tasks do not stop the purge: a warning is logged and deletion continues, and
        // cancelling the tasks is left to cancelAll.
        if (loaderGroup.getTaskTracker().getRunningCount() > 0) {
            Logger.getInstance().warnf(TAG, "Purging data when tasks are running. Running tasks count: %d.", loaderGroup.getTaskTracker().getRunningCount());
        }

        boolean cleared = deleteCacheData();
        Logger.getInstance().info(TAG, "Purged cached data for the group[%s] ? %b", loaderGroup.getGroupName(), cleared);

        String cacheDirPath = loaderGroup.getConfig().getConfig().getDownloadDir();
        boolean cleared2 = FileUtils.deleteRecursively(StoragePaths.TempDir.resolve(new File(cacheDirPath), loaderGroup.getGroupName()));
        Logger.getInstance().info(TAG, "Purged temporary data for the group[%s] ? %b.", loaderGroup.getGroupName(), cleared2);

        boolean cleared3 = loaderGroup.getCertificateCache().clear();
        Logger.getInstance().info(TAG, "Purged cached certificates for the group[%s] ? %b.", loaderGroup.getGroupName(), cleared3);

        return cleared && cleared2 && cleared3;
    }

    /**
     * Works even before the group's cache exists: a temporary Cache over the same directory is
     * created to evict the entries and is then closed, while the group's own cache, if present,
     * stays open. Returns false only when evictAll fails; errors on close are just logged.
     */
    public final boolean deleteCacheData() {
        Cache cache = loaderGroup.getHttpCache();
        boolean cleared = true;
        boolean closeCache = false;
        if (cache == null) {
            cache = createHttpCache();
            closeCache = true;
        }
        try {
            cache.evictAll();
        } catch (IOException ex) {
            Logger.getInstance().warn(TAG, "Failed to delete all cache data.");
            Logger.getInstance().debug(TAG, "Failed to delete all cache data. Error: %s", ex.toString());
            cleared = false;
        } finally {
            if (closeCache) {
                try {
                    cache.close();
                } catch (IOException ex) {
                    Logger.getInstance().debug(TAG, "Cache error while closing: %s", ex.toString());
                }
            }
        }
        return cleared;
    }

    /**
     * After the first call the existing cache is kept as it is, so its directory and size stay
     * fixed for the life of the group.
     */
    public final void initHttpCache() {
        if (loaderGroup.getHttpCache() == null) {
            Cache cache = createHttpCache();
            Logger.getInstance().info(TAG, "Http cache initialized in directory[%s] with size[%d] for loader group[%s]. Http cache location or size will remain unaffected from now on.",
                    cache.directory().getAbsoluteFile(), cache.maxSize(), loaderGroup.getGroupName());
            loaderGroup.setHttpCache(cache);
        }
    }

    public final Cache createHttpCache() {
        File dir = StoragePaths.HttpCacheDir.resolve(context, loaderGroup.getGroupName());
        // 100L * 1024L gives a maximum size of 102400 bytes. The directory comes from the context
        // and the group name, not from the config's download dir.
        return new Cache(dir, 100L * 1024L);
    }

    public final ExecutorService createExecutor() {
        return ExecutorFactory.create(new LinkedBlockingQueue<Runnable>());
    }

    public final String cacheKey(ResourceLocation config, URL metadataUrl) {
        return config.getListUrl() + "_" + metadataUrl.toString();
    }
}
