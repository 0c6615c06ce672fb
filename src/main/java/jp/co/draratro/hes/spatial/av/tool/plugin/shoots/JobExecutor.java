package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread that runs camera jobs in the order they are given: opening and closing a
 * device, finishing a recording. These may block, so they stay off the main thread.
 */
public class JobExecutor implements Executor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraJob");
        // A daemon, so a queued job never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable job) {
        executor.execute(job);
    }
}
