package app.webview;

import android.webkit.WebSettings;

import webviewimpl.SettingsAdapter;
import webviewimpl.WebViewConnector;
import webviewimpl.WebViewFeatureFlags;

/**
 * Static helpers for applying settings to a {@link WebSettings} through its adapter.
 */
public abstract class WebSettingsBridge {
    /*
      * Returns the adapter for the given settings.
     */
    public static SettingsAdapter adapt(WebSettings settings) {
        return WebViewConnector.getSettingsConverter().convert(settings);
    }


    /*
     * Throws if the WebView does not support this flag.
     */
    public static void setWebSettingsFlag(WebSettings settings, boolean flag) {
        // The feature check runs before the adapter is fetched, so an unsupported WebView throws
        // the shared unsupported exception and never reaches setFlag.
        if (WebViewFeatureFlags.WEB_SETTINGS_FLAG.isSupported()) {
            final SettingsAdapter adapter;
            adapter = adapt(settings);
            adapter.setFlag(flag);
        } else {
            throw WebViewFeatureFlags.getUnsupportedException();
        }
    }
}
