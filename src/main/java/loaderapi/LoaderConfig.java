package loaderapi;

import common.GroupScoped;

import java.net.Proxy;
import java.util.Locale;

import okhttp3.Interceptor;
import policy.CacheUpdateCheckPolicy;

/**
 * The settings of one loader group: where files go, how requests are made and named. The
 * setters throw errors.InvalidLoaderArgumentException on a value they cannot use.
 */
public interface LoaderConfig extends GroupScoped {

    /** The base directory; each group keeps its files in a folder of its own under it. */
    String getDownloadDir();

    void setDownloadDirPath(String path);

    void setAppId(String appId);

    void setAppName(String appName);

    void setAppVersion(String appVersion);

    void setCacheUpdateCheckPolicy(CacheUpdateCheckPolicy policy);

    CacheUpdateCheckPolicy getCacheUpdateCheckPolicy();

    void setHttpTimeoutSec(int seconds);

    /** Connect, read and write timeout of each request, in seconds. */
    int getTimeout();

    /** The proxy requests go through; null for a direct connection. */
    Proxy getProxy();

    /** An extra network interceptor for the requests; null for none. */
    Interceptor getInterceptor();

    String getAppName();

    String getDeviceName();

    Locale getLocale();
}
