/*
 * Holds the settings for one action log client as public fields, with chainable setters that
 * return the same instance. The copy constructor duplicates every field of another config.
 * resolveStorage chooses the ApiHeader used for storage in this order: an already resolved header,
 * then the explicitly set storage, then a new ApiKeyHeader built from appKey. The resolved header
 * is cached in resolvedStorage, so the first successful resolution fixes the result for the
 * object's lifetime.
 */
package app.logupload;

import app.catalog.ApiVersion;

import auth.ApiHeader;
import auth.ApiKeyHeader;

public class ClientConfig {
    public String appKey;
    public ApiHeader storage;
    public String userId;
    public String channel;
    public String product;
    public String region;
    public String environment;
    public String tag;
    public String appVersion;
    public String language;
    public String locale;
    /**
     * These are primitive zero defaults, and the matching getters box them into Integer, so
     * getRetryCount and getBatchSize never return null.
     */
    public int retryCount = 0;
    public int batchSize = 0;

    /**
     * This is boxed so that null can mean debug mode was never set, which is distinct from an
     * explicit false passed to setDebugMode.
     */
    public Boolean debugMode = null;

    /**
     * resolveStorage fills this cache, and once it is non-null it wins over any later change to
     * storage or appKey.
     */
    public ApiHeader resolvedStorage;

    public Boolean autoUpload = false;
    public ApiVersion uploadMode = ApiVersion.LATEST;

    /**
     * The constructor copies references, not the objects behind them, so the copy and the source
     * share the same ApiHeader instances.
     */
    public ClientConfig(ClientConfig config) {
        this.appKey = config.getAppKey();
        this.storage = config.getStorage();
        this.channel = config.getChannel();
        this.product = config.getProduct();
        this.userId = config.getUserId();
        this.region = config.getRegion();
        this.environment = config.getEnvironment();
        this.language = config.getLanguage();
        this.retryCount = config.getRetryCount();
        this.batchSize = config.getBatchSize();
        this.locale = config.getLocale();
        this.tag = config.getTag();
        this.appVersion = config.getAppVersion();
        // Calling resolveStorage on the source also caches the header in the source's own
        // resolvedStorage, so both configs end up holding the same resolved header.
        this.resolvedStorage = config.resolveStorage();
        this.debugMode = config.debugMode;
        this.autoUpload = config.autoUpload;
        this.uploadMode = config.uploadMode;
    }

    public ClientConfig setDebugMode(boolean debugModeValue) {
        this.debugMode = debugModeValue;
        return this;
    }

    public ClientConfig() {
    }

    public ClientConfig setRegion(String region) {
        this.region = region;
        return this;
    }

    public ClientConfig setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    /**
     * Example: with appKey "k" and no storage, the first call builds and caches an ApiKeyHeader
     * for "k". A later setStorage(h) still returns that cached header, not h.
     */
    public ApiHeader resolveStorage() {
        if (this.resolvedStorage != null) {
            return this.resolvedStorage;
        } else if (this.storage != null) {
            this.resolvedStorage = this.storage;
            return this.resolvedStorage;
        } else if (this.appKey != null) {
            this.resolvedStorage = new ApiKeyHeader(this.appKey);
            return this.resolvedStorage;
        } else {
            // Nothing is cached on this path, so a later call can still resolve once storage or
            // appKey has been set.
            return null;
        }
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getProduct() {
        return this.product;
    }

    public ApiHeader getStorage() {
        return this.storage;
    }

    public String getTag() {
        return this.tag;
    }

    public String getRegion() {
        return this.region;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public Integer getRetryCount() {
        return this.retryCount;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getLocale() {
        return this.locale;
    }

    public Integer getBatchSize() {
        return this.batchSize;
    }

    public ApiVersion getUploadMode() {
        return this.uploadMode;
    }

    public Boolean getAutoUpload() {
        return this.autoUpload;
    }

    public Boolean getDebugMode() {
        return this.debugMode;
    }

    public ClientConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ClientConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public ClientConfig setProduct(String product) {
        this.product = product;
        return this;
    }

    public ClientConfig setStorage(ApiHeader storage) {
        this.storage = storage;
        return this;
    }

    public ClientConfig setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ClientConfig setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ClientConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public ClientConfig setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public ClientConfig setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
        return this;
    }
}
