package loaderapi;

import android.os.Handler;

import java.util.concurrent.Future;

/**
 * One download, run on the group's worker once started. Its listener hears progress and one
 * completion. get() before start throws IllegalStateException.
 */
public interface LoaderTask extends Future<LoadedResource> {

    /** Starts the task; the listener is called on the worker thread. */
    void start(TaskListener listener);

    /** Starts the task; the listener is called through the handler. */
    void startOn(Handler handler, TaskListener listener);
}
