package app.webview;

import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.WeakHashMap;

import webviewimpl.WebViewConnector;
import webviewimpl.WebViewFeatureFlags;
import webviewimpl.WebViewPackageLookup;
import webviewimpl.WebViewProvider;

/**
 * WebViewGlobals
 * shared references applied across multiple elements.
 */
public abstract class WebViewGlobals {

    /* Weak cache **/
    public static final WeakHashMap weakCache = new WeakHashMap();


    /**
     * The wildcard origin.
     */
    public static final Uri ANY_ORIGIN = Uri.parse("*");

    /**
     * The empty origin.
     */
    public static final Uri EMPTY_ORIGIN = Uri.parse("");


    /**
     * gets the package-info.
     */
    public static PackageInfo getPackageInfo() {
        // Pure delegation; this class adds no caching or fallback.
        return WebViewPackageLookup.getPackageInfo();
    }


    /*
     * Returns whether multi-process mode is enabled; throws if the feature is not supported.
     */
    public static boolean isMultiProcess() {
        // Checked before the provider is touched, so an unsupported WebView throws instead of
        // calling getStatics.
        if (WebViewFeatureFlags.MULTI_PROCESS.isSupported()) {
            return getProvider().getStatics().isMultiProcessEnabled();
        } else {
            throw WebViewFeatureFlags.getUnsupportedException();
        }
    }


    /*
     *
     * gets the provider.
     */
    public static WebViewProvider getProvider() {
        // Nothing is cached here; each call asks the connector again.
        return WebViewConnector.getProviderFactory();
    }
}
