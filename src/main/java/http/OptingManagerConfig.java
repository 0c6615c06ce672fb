/*
 * Bundles the per-client settings and checks them at construction: unique ID, app ID,
 * authenticator, optional matching IDs and remote config download settings. The constructor copies
 * the MatchingIds and the download settings. getMatchingInfo and getRemoteConfigSettings return
 * fresh copies, so neither the caller's originals nor the returned objects can change what is
 * stored. The nested RemoteConfigDownloadSettings is a mutable holder with defaults for suffix,
 * retry count, request timeout and cache timeout. Its two URLs have no default and must be set
 * before it is passed in.
 */
package http;

import auth.ApiHeader;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 同意管理コンフィグクラス.<br>
 *
 */
public class OptingManagerConfig {
    private static final String TAG = "w";

    private String uniqueId;
    private String appId;
    /**
     * Stored by reference, not copied.
     */
    private ApiHeader authenticator;
    /**
     * Null when no matching IDs were supplied; request bodies then send an empty ids object.
     */
    private MatchingIds matchingInfo;
    private RemoteConfigDownloadSettings remoteConfigSettings;

    /**
     * コンストラクタ.<br>
     */
    public OptingManagerConfig(
            String uniqueId,
            MatchingIds matchingInfo,
            String appId,
            ApiHeader authenticator,
            RemoteConfigDownloadSettings remoteConfigSettings) {
        this.init(uniqueId, matchingInfo, appId, authenticator, remoteConfigSettings);
    }

    /**
     * Package-private; used as a request parameter for every call.
     */
    String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * アプリIDを取得する.
     *
     * @return アプリID
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * 認証スキームに使用するヘッダ情報を返却する.<br>
     *
     * @return  認証スキームに使用するヘッダ情報
     */
    public ApiHeader getAuthenticator() {
        return this.authenticator;
    }

    /**
     * マッチングに使用するパラメータを返却する.
     *
     * @return マッチングに使用するパラメータ
     */
    public MatchingIds getMatchingInfo() {
        // Each call returns a new copy, or null when none was given, so request bodies built from
        // it cannot alter the stored IDs.
        return this.matchingInfo == null ? null : new MatchingIds(this.matchingInfo);
    }

    /**
     * リモートコンフィグのダウンロード設定を返却する.
     *
     * @return リモートコンフィグのダウンロード設定
     */
    public RemoteConfigDownloadSettings getRemoteConfigSettings() {
        // Returns a fresh copy on each call, so callers cannot change the stored settings.
        return new RemoteConfigDownloadSettings(remoteConfigSettings);
    }

    /**
     * Checks run in order and the first failure throws, so "" for both uniqueId and appId reports
     * "uniqueId is not set". No field is assigned until every check has passed, so a failed
     * constructor leaves nothing half set.
     */
    private void init(String uniqueId, MatchingIds ids, String appId, ApiHeader authenticator, RemoteConfigDownloadSettings remoteConfigSettings) {
        if (!this.isValidUniqueId(uniqueId)) {
            LogProvider.getLogger().error(TAG, "uniqueId is not set");
            throw new IllegalArgumentException("uniqueId is not set");
        }
        if (!this.isValidAppId(appId)) {
            LogProvider.getLogger().error(TAG, "appId is not set");
            throw new IllegalArgumentException("appId is not set");
        }
        if (null == authenticator) {
            LogProvider.getLogger().error(TAG, "authenticator is null");
            throw new IllegalArgumentException("authenticator is null");
        }
        if (null == remoteConfigSettings) {
            LogProvider.getLogger().error(TAG, "remoteConfigDownloadSettings is null");
            throw new IllegalArgumentException("remoteConfigDownloadSettings is null");
        }
        // isValidUrl fails for null and for a string without a known protocol such as
        // "config/base", so both URLs must be absolute.
        if (!this.isValidUrl(remoteConfigSettings.getBaseUrl())) {
            LogProvider.getLogger().error(TAG, "configBaseUrl is null or can not be converted to URL");
            throw new IllegalArgumentException("remoteConfigDownloadSettings.configBaseUrl is null or can not be converted to URL");
        }
        if (!this.isValidUrl(remoteConfigSettings.getCertificateUrl())) {
            LogProvider.getLogger().error(TAG, "configCertificateUrl is null or can not be converted to URL");
            throw new IllegalArgumentException("remoteConfigDownloadSettings.configCertificateUrl is null or can not be converted to URL");
        }

        // Copied so later puts on the caller's MatchingIds do not change this config.
        if (null == ids) {
            this.matchingInfo = null;
        } else {
            this.matchingInfo = new MatchingIds(ids);
        }
        this.uniqueId = uniqueId;
        this.appId = appId;
        this.authenticator = authenticator;
        // Copied so later setter calls on the caller's settings object do not reach this config.
        this.remoteConfigSettings = new RemoteConfigDownloadSettings(remoteConfigSettings);
    }

    private boolean isValidUniqueId(String uniqueId) {
        return !TextUtils.isEmpty(uniqueId);
    }

    private boolean isValidAppId(String appId) {
        return !TextUtils.isEmpty(appId);
    }

    /**
     * The constructed URL is discarded; only whether parsing succeeds matters.
     */
    private boolean isValidUrl(String configBaseUrl) {
        try {
            URL test = new URL(configBaseUrl);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * A mutable holder whose setters return this for chaining. OptingManagerConfig keeps its own
     * copy, and OptingManagerClient replaces non-positive timeouts and negative retry counts with
     * defaults.
     */
    public static class RemoteConfigDownloadSettings {
        private String configBaseUrl;
        private String configCertificateUrl;
        private String configSuffix;
        private int retryCount;
        private int requestTimeout;
        private int cacheTimeout;

        /**
         * コンストラクタ.
         * <br>
         * 各設定値はデフォルト値が適用される.<br>
         */
        public RemoteConfigDownloadSettings() {
            // Both URLs stay null here, so OptingManagerConfig rejects these settings until
            // setBaseUrl and setCertificateUrl are called.
            this.configSuffix = null;
            this.retryCount = 0;
            this.requestTimeout = 30;
            this.cacheTimeout = 600;
        }

        /**
         * Copies all six fields one by one. A null argument would throw, but OptingManagerConfig
         * checks for null before copying.
         */
        public RemoteConfigDownloadSettings(RemoteConfigDownloadSettings settings) {
            this.configBaseUrl = settings.getBaseUrl();
            this.configCertificateUrl = settings.getCertificateUrl();
            this.configSuffix = settings.getConfigSuffix();
            this.cacheTimeout = settings.getCacheTimeout();
            this.retryCount = settings.getRetryCount();
            this.requestTimeout = settings.getRequestTimeout();
        }

        /**
         * コンフィグのベースURLを設定する.<br>
         *
         * @param configBaseUrl     ベースURL
         * @return The updated {@link RemoteConfigDownloadSettings}.
         */
        public RemoteConfigDownloadSettings setBaseUrl(String configBaseUrl) {
            this.configBaseUrl = configBaseUrl;
            return this;
        }

        /**
         * コンフィグ証明書URLを設定する.<br>
         *
         * @param configCertificateUrl コンフィグ証明書URL
         * @return The updated {@link RemoteConfigDownloadSettings}.
         */
        public RemoteConfigDownloadSettings setCertificateUrl(String configCertificateUrl) {
            this.configCertificateUrl = configCertificateUrl;
            return this;
        }

        public String getBaseUrl() {
            return this.configBaseUrl;
        }

        public String getCertificateUrl() {
            return this.configCertificateUrl;
        }

        /**
         * 設定を取得する際のサフィックスを取得する.<br>
         * <br>
         * 設定を取得する際に以下の規則のサービスIDを使う.<br>
         * <br>
         * OptingManagerConfig（サフィックス無し）<br>
         * もしくは<br>
         * OptingManagerConfig-XXX（XXX=サフィックス）<br>
         * <br>
         *
         * @return サフィックス
         */
        public String getConfigSuffix() {
            return this.configSuffix;
        }

        /**
         * タイムアウト値を取得する.<br>
         *
         * @return 通信タイムアウト値（秒）
         */
        public int getRequestTimeout() {
            return this.requestTimeout;
        }

        /**
         * リトライ回数を取得する.<br>
         *
         * @return リトライ回数
         */
        public int getRetryCount() {
            return this.retryCount;
        }

        /**
         * キャッシュ寿命を取得する.<br>
         *
         * @return キャッシュ寿命（秒）
         */
        public int getCacheTimeout() {
            return this.cacheTimeout;
        }
    }
}
