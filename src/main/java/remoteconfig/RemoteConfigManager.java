package remoteconfig;

import android.content.Context;

import dataloader.DataLoader;
import dataloader.DataLoaderPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tools.ToolsManager;

/**
 * One per library (OptingManager, LogUploader): downloads that library's remote configs through
 * the data loader of the group named like the library, and parses them with its ConfigParser.
 */
public final class RemoteConfigManager {
    private static final Map<String, RemoteConfigManager> INSTANCES = new HashMap<>();

    public final String name;
    /** Runs the fetches; its threads do not keep the process alive. */
    final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "remote-config");
        thread.setDaemon(true);
        return thread;
    });
    volatile ConfigParser parser;
    volatile boolean useDefaultConfig;
    volatile DataLoader loader;

    private RemoteConfigManager(String name) {
        this.name = name;
    }

    public static synchronized RemoteConfigManager getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, RemoteConfigManager::new);
    }

    /**
     * Prepares the library's data loader with the application context registered with the
     * ToolsManager; IOException when none is. With useDefaultConfig, a config that cannot be
     * downloaded is the parser's default one.
     */
    public synchronized void initialize(boolean useDefaultConfig, ConfigParser parser) throws IOException {
        Context context = ToolsManager.getInstance().getContext();
        if (context == null) {
            throw new IOException(name + " is not registered with the ToolsManager");
        }
        this.parser = parser;
        this.useDefaultConfig = useDefaultConfig;
        loader = DataLoaderPool.getInstance().getDataLoader(name);
        loader.isEnabled(context);
    }

    public RemoteConfig create(RemoteConfigParams params) {
        return new RemoteConfig(this, params);
    }
}
