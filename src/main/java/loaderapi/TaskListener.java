package loaderapi;

import errors.LoaderException;

/** Hears a task's progress and its one completion (error null on success). */
public interface TaskListener {
    void onProgress(long downloaded, long total);

    void onComplete(LoaderException error, LoadedResource result);
}
