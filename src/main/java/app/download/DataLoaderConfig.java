/*
 * Wraps one LoaderConfig and exposes chainable setters, each of which hands a single value to a
 * LoaderConfig setter and returns this. When LoaderConfig rejects a value with
 * InvalidLoaderArgumentException, the setter logs it and throws NotFoundException with the
 * original as its cause. Nothing is copied: build hands back the wrapped object itself. In this
 * package, DataLoader.getRequestBuilder wraps loader.currentConfig2() in this class, and
 * DataLoader.setRequestBuilder passes build() to loader.setConfig2.
 */
package app.download;

import app.errors.NotFoundException;
import dataloader.Logger;
import dataloader.RequestBuilder;
import errors.InvalidLoaderArgumentException;
import policy.CacheUpdateCheckPolicy;
import loaderapi.LoaderConfig;

/**
 * the concrete class of RequestBuilder.
 */
public class DataLoaderConfig implements RequestBuilder {
    public static final String TAG = "e";
    /**
     * Never reassigned: every setter changes this one object in place, so any holder of the same
     * LoaderConfig sees the change.
     */
    public final LoaderConfig config;
    public DataLoaderConfig(LoaderConfig config) {
        this.config = config;
    }

    /**
     * Sets the app id of the loader configuration.
     */
    @Override
    public RequestBuilder setDomain(String domain) {
        try {
            // The domain value is stored through setAppId; LoaderConfig alone decides which values
            // are valid.
            config.setAppId(domain);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set appId.");
            Logger.getInstance().debugf(TAG,"Failed to set appId. Error: %s", e.getMessage());
            // Only a short message goes to error level, and the loader's reason goes to debug;
            // callers get the reason back through getCause().
            throw new NotFoundException("Failed to set appId.", e);
        }
        // Returning this allows chains such as setDomain(a).setResourceName(b).build(); a chain
        // stops at the first setter that throws.
        return this;
    }

    /**
     * Sets the app name of the loader configuration.
     */
    @Override
    public RequestBuilder setResourceName(String resourceName) {
        try {
            config.setAppName(resourceName);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set appName.");
            Logger.getInstance().debugf(TAG,"Failed to set appName. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set appName.", e);
        }
        return this;
    }

    /**
     * Sets the app version of the loader configuration.
     */
    @Override
    public RequestBuilder setBaseUrl(String baseUrl) {
        try {
            config.setAppVersion(baseUrl);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set appVersion.");
            Logger.getInstance().debugf(TAG,"Failed to set appVersion. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set appVersion.", e);
        }
        return this;
    }

    /**
     * Sets the cache update check policy of the loader configuration.
     */
    @Override
    public RequestBuilder setRetryPolicy(CacheUpdateCheckPolicy policy) {
        try {
            // The policy is passed on unchanged, so how a null policy is handled is up to
            // LoaderConfig.
            config.setCacheUpdateCheckPolicy(policy);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set cacheUpdateCheckPolicy.");
            Logger.getInstance().debugf(TAG,"Failed to set cacheUpdateCheckPolicy. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set cacheUpdateCheckPolicy.", e);
        }
        return this;
    }

    /**
     * Sets the download directory path of the loader configuration.
     */
    @Override
    public RequestBuilder setCertificateUrl(String certificateUrl) {
        try {
            config.setDownloadDirPath(certificateUrl);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set downloadDirPath.");
            Logger.getInstance().debugf(TAG,"Failed to set downloadDirPath. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set downloadDirPath.", e);
        }
        return this;
    }

    /**
     * Sets the HTTP timeout in seconds.
     */
    @Override
    public RequestBuilder setMaxRetries(int sec) {
        try {
            // The int is passed on as a number of seconds; any range check is left to
            // LoaderConfig, which rejects by throwing.
            config.setHttpTimeoutSec(sec);
        } catch (InvalidLoaderArgumentException e) {
            Logger.getInstance().error(TAG, "Failed to set httpTimeoutSec.");
            Logger.getInstance().debugf(TAG,"Failed to set httpTimeoutSec. Error: %s", e.getMessage());
            throw new NotFoundException("Failed to set httpTimeoutSec.", e);
        }
        return this;
    }

    /**
     * Returns Loaderconfig instance
     */
    @Override
    public LoaderConfig build() {
        // The same instance the constructor received, so later setter calls on this builder still
        // change what was returned.
        return this.config;
    }

    @Override
    public String getGroupName() {
        return this.config.getGroupName();
    }

    /**
     * Returns a string summary of the contents of the DataLoaderConfig instance.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": LoaderConfig=" + config.toString();
    }
}
