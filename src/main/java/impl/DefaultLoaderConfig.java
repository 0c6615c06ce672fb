/*
 * Holds one loader group's settings in public mutable fields. The setters reject null or empty
 * strings, a null policy and non-positive timeouts with InvalidLoaderArgumentException, but a
 * direct write to a field skips those checks. The copy constructor copies every field, so the copy
 * can be changed without affecting the original. Four getters read no field: proxy and interceptor
 * are always null, the device name comes from Build.MODEL, and the locale comes from the current
 * default.
 */
package impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.net.Proxy;
import java.util.Locale;

import errors.InvalidLoaderArgumentException;
import loaderapi.LoaderConfig;
import okhttp3.Interceptor;
import policy.CacheUpdateCheckPolicy;

/**
 * The loader group's settings. By default files go to the app's files dir (dataloader/), requests
 * time out after 30 seconds and the cached metadata list is checked once it has expired.
 */
public class DefaultLoaderConfig implements LoaderConfig {
    /**
     * groupName is the only field that is fixed at construction.
     */
    public final String groupName;
    public String downloadDir;
    public String appId;
    public String appName;
    public String appVersion;
    public CacheUpdateCheckPolicy cacheUpdateCheckPolicy = CacheUpdateCheckPolicy.ON_EXPIRY;
    public int httpTimeoutSec = 30;

    public DefaultLoaderConfig(Context context, String groupName) {
        this.groupName = groupName;
        // The default directory is "dataloader" under the app's files directory, stored as an
        // absolute path.
        this.downloadDir = new File(context.getFilesDir(), "dataloader").getAbsolutePath();
    }

    public DefaultLoaderConfig(DefaultLoaderConfig other) {
        this.groupName = other.groupName;
        this.downloadDir = other.downloadDir;
        this.appId = other.appId;
        this.appName = other.appName;
        this.appVersion = other.appVersion;
        this.cacheUpdateCheckPolicy = other.cacheUpdateCheckPolicy;
        this.httpTimeoutSec = other.httpTimeoutSec;
    }

    /**
     * TextUtils.isEmpty is true for both null and "". The value is returned unchanged so each
     * setter can check and assign in one expression.
     */
    private static String checked(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            throw new InvalidLoaderArgumentException(name + " cannot be null or empty.");
        }
        return value;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getDownloadDir() {
        return downloadDir;
    }

    @Override
    public void setDownloadDirPath(String path) {
        downloadDir = checked("downloadDirPath", path);
    }

    @Override
    public void setAppId(String appId) {
        this.appId = checked("appId", appId);
    }

    @Override
    public void setAppName(String appName) {
        this.appName = checked("appName", appName);
    }

    @Override
    public void setAppVersion(String appVersion) {
        this.appVersion = checked("appVersion", appVersion);
    }

    @Override
    public void setCacheUpdateCheckPolicy(CacheUpdateCheckPolicy policy) {
        if (policy == null) {
            throw new InvalidLoaderArgumentException("cacheUpdateCheckPolicy cannot be null.");
        }
        cacheUpdateCheckPolicy = policy;
    }

    @Override
    public CacheUpdateCheckPolicy getCacheUpdateCheckPolicy() {
        return cacheUpdateCheckPolicy;
    }

    @Override
    public void setHttpTimeoutSec(int seconds) {
        // Zero and negative values are rejected; for example, 0 fails with "httpTimeoutSec must be
        // positive: 0".
        if (seconds <= 0) {
            throw new InvalidLoaderArgumentException("httpTimeoutSec must be positive: " + seconds);
        }
        httpTimeoutSec = seconds;
    }

    @Override
    public int getTimeout() {
        // The timeout is in seconds, the same unit that setHttpTimeoutSec() takes.
        return httpTimeoutSec;
    }

    @Override
    public Proxy getProxy() {
        return null;
    }

    @Override
    public Interceptor getInterceptor() {
        return null;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getDeviceName() {
        // Build.MODEL is read on every call rather than stored.
        return Build.MODEL;
    }

    @Override
    public Locale getLocale() {
        // The default locale is read at call time, so a change to the default shows up on the next
        // call.
        return Locale.getDefault();
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null".
        return "{groupName=" + groupName + ", downloadDir=" + downloadDir + ", appId=" + appId
                + ", appName=" + appName + ", appVersion=" + appVersion + ", cacheUpdateCheckPolicy="
                + cacheUpdateCheckPolicy + ", httpTimeoutSec=" + httpTimeoutSec + "}";
    }
}
