package app.webview;

import androidx.webkit.WebViewFeature;

/**
 * WebView Features
 * Purpose: Tells whether a WebView feature is supported.
 */
public abstract class WebViewFeatures {
    /**
     *  Returns whether the given feature is supported.
     */
    public static boolean isFeatureSupported(String feature){
        // The answer comes entirely from WebViewFeature for the given name.
        return WebViewFeature.isFeatureSupported(feature);
    }

}
