package core;

import app.executor.TaskExecutor;
import app.logupload.ActionLogConfig;

import java.io.IOException;

import remoteconfig.RemoteConfigManager;

/**
 * The core of the action log: the task thread on which every client builds, stores and uploads
 * its logs, and the remote config of the action log (its log groups and rules).
 */
public final class CoreClient {
    private static final CoreClient INSTANCE = new CoreClient();

    private TaskExecutor executor;

    public static CoreClient getInstance() {
        return INSTANCE;
    }

    /** Needs the application context registered with the ToolsManager (IllegalArgumentException without). */
    public synchronized void initialize() {
        try {
            RemoteConfigManager.getInstance("LogUploader").initialize(false, new ActionLogConfig.Parser());
        } catch (IOException e) {
            throw new IllegalArgumentException("Remote config of the action log unavailable", e);
        }
        if (executor == null) {
            executor = new TaskExecutor();
        }
    }

    public synchronized boolean isInitialized() {
        return executor != null;
    }

    public synchronized TaskExecutor getExecutor() {
        return executor;
    }

    /** Stops the task thread, cancelling the work still queued; true when it was running. */
    public synchronized boolean terminate() {
        if (executor == null) {
            return false;
        }
        executor.shutdown();
        return true;
    }

    /** Lets go of the task thread, stopping it if terminate did not; then not initialized. */
    public synchronized void release() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;
    }
}
