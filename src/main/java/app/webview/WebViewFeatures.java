package app.webview;

import webviewimpl.WebViewFeatureFlags;

/**
 * WebView Features
 * Purpose: Tells whether a WebView feature is supported.
 */
public abstract class WebViewFeatures {
    /**
     *  Returns whether the given feature is supported.
     */
    public static boolean isFeatureSupported(String feature){
        // The answer comes entirely from WebViewFeatureFlags for the given name.
        return WebViewFeatureFlags.isFeatureSupported(feature);
    }

}
