/*
 * fetch hands load to the manager's shared executor and returns its Future at once. load is
 * synchronized on this object, so overlapping fetches of one config run one at a time, and a later
 * one can be served from the cache an earlier one filled.
 */
package remoteconfig;

import android.os.SystemClock;

import dataloader.DataLoaderRequest;
import dataloader.LocalResource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;

/**
 * One remote config: fetch() downloads it through the data loader (which checks the list's
 * signature against the certificate), parses it, and keeps a valid config for cacheTimeout
 * seconds. A download is tried 1 + retryCount times, each for at most requestTimeout seconds.
 */
public final class RemoteConfig implements RemoteConfigProvider {
    private static final String TAG = "RemoteConfig";

    private final RemoteConfigManager manager;
    private final RemoteConfigParams params;
    private ParsedConfig cached;
    private long cachedAt;

    RemoteConfig(RemoteConfigManager manager, RemoteConfigParams params) {
        this.manager = manager;
        this.params = params;
    }

    @Override
    public Future fetch() {
        return manager.executor.submit(this::load);
    }

    private synchronized RemoteConfigResult load() throws InterruptedException {
        long now = SystemClock.elapsedRealtime();
        // Age uses elapsedRealtime, so wall-clock changes do not affect it; seconds become
        // milliseconds in long arithmetic, e.g. the default 600 gives 600000 ms.
        if (cached != null && now - cachedAt < params.cacheTimeout * 1000L) {
            return new RemoteConfigResult(new ConfigState(ConfigState.Status.CACHED, cached));
        }
        // Runs retryCount + 1 times: retryCount 2 gives three attempts.
        for (int attempt = 0; attempt <= params.retryCount; attempt++) {
            Future download = null;
            try {
                download = manager.loader.enqueue(
                        new DataLoaderRequest(params.baseUrl, params.appId, params.serviceId, params.certificateUrl));
                String text = ((LocalResource) download.get(params.requestTimeout, TimeUnit.SECONDS)).getFileKey();
                ParsedConfig config = manager.parser.parse(text);
                // Text the parser rejects still yields DOWNLOADED with a null config, but leaves
                // any earlier cached config in place.
                if (config != null) {
                    cached = config;
                    cachedAt = now;
                }
                return new RemoteConfigResult(new ConfigState(ConfigState.Status.DOWNLOADED, config));
            } catch (InterruptedException e) {
                download.cancel(true);
                throw e;
            } catch (ExecutionException | TimeoutException | RuntimeException e) {
                // download is still null when enqueue itself threw; the failure is logged and the
                // next attempt follows.
                if (download != null) {
                    download.cancel(true);
                }
                Logger.getInstance().warn(TAG, "Download of " + params.appId + "/" + params.serviceId + " failed", e);
            }
        }
        // Once every attempt has failed, an expired cached config is not returned; the manager's
        // flag chooses the parser's default or a null config.
        return manager.useDefaultConfig
                ? new RemoteConfigResult(new ConfigState(ConfigState.Status.DEFAULT, manager.parser.getDefaultConfig()))
                : new RemoteConfigResult(new ConfigState(ConfigState.Status.ABSENT_CONFIG_FILE, null));
    }
}
