/*
 * A mutable holder filled through chained setters, each of which returns this. RemoteConfig reads
 * the ids and URLs to build each download request, and reads the timeouts and retry count to bound
 * its attempts and its cache.
 */
package remoteconfig;

import java.net.URL;

/**
 * Where a remote config lives: the data loader's list {baseUrl}/{appId}/{serviceId}.json, signed
 * with the key of the certificate at certificateUrl; timeouts in seconds.
 */
public final class RemoteConfigParams {
    public String appId;
    public URL baseUrl;
    public URL certificateUrl;
    public String serviceId;
    /**
     * Seconds that one download attempt may wait before it is cancelled.
     */
    public int requestTimeout = 30;
    /**
     * Extra attempts after the first; the default 0 means a single try.
     */
    public int retryCount;
    /**
     * Seconds a valid config is reused; 0 means the cache is never used.
     */
    public int cacheTimeout = 600;
    public String locale;
    public String timeZone;

    public RemoteConfigParams setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public RemoteConfigParams setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public RemoteConfigParams setCertificateUrl(URL certificateUrl) {
        this.certificateUrl = certificateUrl;
        return this;
    }

    public RemoteConfigParams setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public RemoteConfigParams setRequestTimeout(int seconds) {
        this.requestTimeout = seconds;
        return this;
    }

    public RemoteConfigParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RemoteConfigParams setCacheTimeout(int seconds) {
        this.cacheTimeout = seconds;
        return this;
    }

    public RemoteConfigParams setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public RemoteConfigParams setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }
}
