/*
 * Creates download tasks for one resource location and metadata URL, and registers each task with
 * the group's task tracker under the list URL before returning it.
 */
package app.loader;

import java.net.URL;

import dataloader.Logger;
import loaderapi.LoaderTask;
import loaderapi.LoaderTaskFactory;
import loaderapi.ResourceLocation;
import loaderapi.TaskType;

public class TaskFactory implements LoaderTaskFactory {

    public static final String TAG = "b";

    public final LoaderGroupBuilder loaderGroup;
    public final ResourceLocation config;
    public final URL url;

    public TaskFactory(LoaderGroupBuilder loaderGroup, ResourceLocation config, URL url) {
        this.loaderGroup = loaderGroup;
        this.config = config;
        this.url = url;
    }

    @Override
    public synchronized LoaderTask createTask(TaskType taskType) {
        DownloadTask task;
        // Any type other than DOWNLOAD_METADATA becomes a DownloadDataTask: the default branch
        // logs a warning and, having no break, falls through into DOWNLOAD_DATA.
        switch (taskType) {
            default:
                Logger.getInstance().warnf(TAG, "Invalid loader task type: [%d]. Returning download data task.", taskType);
            case DOWNLOAD_DATA:
                task = new DownloadDataTask(loaderGroup, config, url);
                break;
            case DOWNLOAD_METADATA:
                task = new DownloadMetadataTask(loaderGroup, config, url);
                break;
        }

        loaderGroup.getTaskTracker().register(task, config.getListUrl());
        return task;
    }
}
