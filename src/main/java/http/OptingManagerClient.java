/*
 * Sends consent requests for one OptingManagerConfig: agree and disagree (POST), attribute updates
 * (PATCH) and consent lookup (GET). Each public call checks that the client is usable and
 * validates its arguments. It then builds a RequestJson body and headers (User-Agent plus API key)
 * and wraps them with the method in HttpRequestParams. The resulting HttpRequestTask is handed to
 * the TaskExecutor and recorded in the TaskQueue. cancel drains that queue, cancelling each task.
 * Public methods synchronize on the client, so calls on one client run one at a time.
 */
package http;

import android.os.Build;

import app.metadata2.BdaInfo;
import auth.ApiHeader;
import auth.ApiKeyHeader;
import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigManager;
import remoteconfig.RemoteConfigParams;
import tools.ToolsManager;
import util.LocaleInfo;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同意管理コンポーネントクライアントクラス.<br>
 *
 */
public class OptingManagerClient implements OptingClient {

    private static final String TAG = "h";

    /**
     * Shared between this client and every task it creates, since each HttpRequestTask receives
     * the same queue. cancel empties it.
     */
    TaskQueue activeRequests;

    /**
     * Non-null means usable; set once in init and cleared only in finalize.
     */
    private HttpClientWrapper httpClient;
    /**
     * Created once per client in init from the download settings of the config.
     */
    RemoteConfig remoteConfig;

    private OptingManagerConfig config;
    private String serviceId;

    private TaskExecutor pendingRequests;

    /**
     * Package-private; OptingManager.createClient supplies serviceId, which is the manager's
     * suffix and is "" when no suffix was given.
     */
    OptingManagerClient(OptingManagerConfig optingManagerConfig, String serviceId) {
        this.init(optingManagerConfig, serviceId);
    }

    @Override
    public void updateAttributes(String agreementId, Map<String, String> attributes, AttributesCallback callback) {
        synchronized (this) {
            if (this.isInitialized()) {
                // Invalid arguments throw IllegalArgumentException here, before anything is
                // queued, and the callback is never called.
                this.validateAgreementId(agreementId, callback);

                // Null attributes become an empty attributes object in the body. getMatchingInfo
                // returns a copy, so the body never aliases the stored IDs.
                String requestBody = RequestJson.buildPatchBody(this.toJson(attributes), this.config.getMatchingInfo());

                // Throws IllegalArgumentException unless the authenticator is an ApiKeyHeader.
                // This happens after the body is built but before any task exists.
                Map<String, String> headers = this.buildHeaders();

                HttpRequestParams requestParams = new HttpRequestParams(
                        HttpMethod.PATCH,
                        this.serviceId,
                        agreementId,
                        this.config.getUniqueId(),
                        this.config.getAuthenticator(),
                        requestBody,
                        headers,
                        callback
                );

                HttpRequestTask task = new HttpRequestTask(
                        this.remoteConfig,
                        this.httpClient,
                        this.activeRequests,
                        requestParams);

                // Submission and registration both happen under the client lock, so cancel cannot
                // run between them and miss this task.
                this.pendingRequests.execute(task);
                this.activeRequests.addTask(task);

            } else {
                LogProvider.getLogger().error(TAG, "OptingManager is not initialized");
                throw new IllegalStateException("OptingManager is not initialized");
            }
        }
    }

    @Override
    public void getAgreement(String agreementId, DataCallback callback) {
        synchronized (this) {
            if (this.isInitialized()) {
                this.validateAgreementId(agreementId, callback);

                Map<String, String> headers = this.buildHeaders();

                // A lookup sends no body, so the body argument is null.
                HttpRequestParams requestParams = new HttpRequestParams(
                        HttpMethod.GET,
                        this.serviceId,
                        agreementId,
                        this.config.getUniqueId(),
                        this.config.getAuthenticator(),
                        null,
                        headers,
                        callback
                );

                HttpRequestTask task = new HttpRequestTask(
                        this.remoteConfig,
                        this.httpClient,
                        this.activeRequests,
                        requestParams);

                this.pendingRequests.execute(task);
                this.activeRequests.addTask(task);

            } else {
                LogProvider.getLogger().error(TAG, "OptingManager is not initialized");
                throw new IllegalStateException("OptingManager is not initialized");
            }
        }
    }

    @Override
    public void agree(String agreementId, long agreementTime, Map<String, String> attributes, AgreementCallback callback) {
        synchronized (this) {

            if (this.isInitialized()) {
                // Agree and disagree share sendAgreement, and only the is_agreed flag differs:
                // true here, false in disagree.
                this.sendAgreement(true, agreementId, attributes, agreementTime, callback);
            } else {
                LogProvider.getLogger().error(TAG, "OptingManager is not initialized");
                throw new IllegalStateException("OptingManager is not initialized");
            }
        }
    }

    @Override
    public void disagree(String agreementId, long agreementTime, Map<String, String> attributes, AgreementCallback callback) {
        synchronized (this) {
            if (this.isInitialized()) {
                this.sendAgreement(false, agreementId, attributes, agreementTime, callback);
            } else {
                LogProvider.getLogger().error(TAG, "OptingManager is not initialized");
                throw new IllegalStateException("OptingManager is not initialized");
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            if (this.isInitialized()) {
                LogProvider.getLogger().debug(TAG, "cancel");

                // Only tasks still held in activeRequests are cancelled; completed results are not
                // recalled.
                this.cancelAll();
            } else {
                LogProvider.getLogger().error(TAG, "OptingManager is not initialized");
                throw new IllegalStateException("OptingManager is not initialized");
            }
        }
    }

    /**
     * Takes tasks one by one until takeTask returns null, cancelling each. Because the client lock
     * is held, no client method can add a task during the loop.
     */
    private void cancelAll() {
        HttpRequestTask task = this.activeRequests.takeTask();
        while (task != null) {
            task.cancel();
            task = this.activeRequests.takeTask();
        }
    }

    /**
     * When the client is garbage collected, cancels any calls still open on the HTTP client and
     * clears the reference. Exceptions during this cleanup are swallowed so that super.finalize
     * still runs.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            if (this.httpClient != null) {
                this.httpClient.cancelAllCalls();
                this.httpClient = null;
            }
        } catch (Throwable e) {
            // 解放処理中の例外は無視する
        } finally {
            super.finalize();
        }
    }

    /**
     * Validates the ID, time and callback first, so a bad argument fails before the body or
     * headers are built.
     */
    private void sendAgreement(boolean isAgreed, String agreementId, Map<String, String> attributes, long agreementTime, AgreementCallback callback) {
        this.validateAgreement(agreementId, agreementTime, callback);

        String requestBody = RequestJson.buildPostBody(
                isAgreed,
                agreementTime,
                this.toJson(attributes),
                this.config.getMatchingInfo());

        Map<String, String> headers = this.buildHeaders();

        HttpRequestParams requestParams = new HttpRequestParams(
                HttpMethod.POST,
                this.serviceId,
                agreementId,
                this.config.getUniqueId(),
                this.config.getAuthenticator(),
                requestBody,
                headers,
                callback);

        HttpRequestTask task = new HttpRequestTask(
                this.remoteConfig,
                this.httpClient,
                this.activeRequests,
                requestParams);

        this.pendingRequests.execute(task);
        this.activeRequests.addTask(task);
    }

    /**
     * The header name comes from authenticator.getType() and the value is the API key. Any other
     * ApiHeader type is rejected.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", this.userAgent());

        final ApiHeader authenticator = this.config.getAuthenticator();
        if (authenticator instanceof ApiKeyHeader) {
            headers.put(
                    authenticator.getType(),
                    ((ApiKeyHeader) authenticator).getApiKey());
        } else {
            LogProvider.getLogger().error(TAG, "Authenticator is wrong");
            throw new IllegalArgumentException("Authenticator is wrong");
        }

        return headers;
    }

    /**
     * Built anew for each request from device, SDK and app data. Locale and time zone come from
     * the context registered with ToolsManager.
     */
    private String userAgent() {
        BdaInfo bdaInfo = new BdaInfo.Builder()
                .setManufacturer(Build.MANUFACTURER)
                .setModelName(Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE)
                .setAppName("OptingManager")
                .setAppVersion(SdkInfo.getVersion())
                .setPlatform(this.config.getAppId())
                .setLocale(LocaleInfo.getLocale(ToolsManager.getInstance().getContext()))
                .setTimezone(LocaleInfo.getTimeZone(ToolsManager.getInstance().getContext()))
                .build();

        return bdaInfo.toString();
    }

    /**
     * Non-positive values fall back to defaults. For example, requestTimeout 0 becomes 30,
     * retryCount -1 becomes 0 while 0 stays 0, and cacheTimeout -5 becomes 600. Each
     * getRemoteConfigSettings call returns a fresh copy, but the values are the same.
     */
    private RemoteConfig createRemoteConfig() {
        int rt = this.config.getRemoteConfigSettings().getRequestTimeout();
        int rc = this.config.getRemoteConfigSettings().getRetryCount();
        int ct = this.config.getRemoteConfigSettings().getCacheTimeout();
        final int defaultRequestTimeout = 30;
        final int defaultRetryCount = 0;
        final int defaultCacheTimeout = 600;
        if (rt <= 0) {
            rt = defaultRequestTimeout;
        }
        if (rc < 0) {
            rc = defaultRetryCount;
        }
        if (ct <= 0) {
            ct = defaultCacheTimeout;
        }

        try {
            RemoteConfigParams configuration = new RemoteConfigParams()
                    .setAppId(this.config.getAppId())
                    .setBaseUrl(new URL(this.config.getRemoteConfigSettings().getBaseUrl()))
                    .setCertificateUrl(new URL(this.config.getRemoteConfigSettings().getCertificateUrl()))
                    .setServiceId(this.remoteConfigServiceId())
                    .setRequestTimeout(rt)
                    .setRetryCount(rc)
                    .setCacheTimeout(ct)
                    .setLocale(LocaleInfo.getLocale(ToolsManager.getInstance().getContext()))
                    .setTimeZone(LocaleInfo.getTimeZone(ToolsManager.getInstance().getContext()));

            // A malformed URL is rethrown as IllegalArgumentException. OptingManagerConfig already
            // parses both URLs the same way in its constructor.
            return RemoteConfigManager.getInstance("OptingManager").create(configuration);
        } catch (MalformedURLException e) {
            LogProvider.getLogger().errorWithException(TAG, "remote config url is wrong", e);
            throw new IllegalArgumentException("remote config url is wrong");
        }
    }

    /**
     * With suffix "dev" this gives "OptingManagerConfig-dev"; with null or "" it gives
     * "OptingManagerConfig".
     */
    private String remoteConfigServiceId() {
        if (TextUtils.isEmpty(this.config.getRemoteConfigSettings().getConfigSuffix())) {
            return "OptingManagerConfig";
        } else {
            return "OptingManagerConfig-" + this.config.getRemoteConfigSettings().getConfigSuffix();
        }
    }

    /**
     * A null config is rejected first. createRemoteConfig runs before httpClient is set, so if it
     * throws, the constructor fails and no client is returned.
     */
    private void init(OptingManagerConfig optingManagerConfig, String serviceId) {
        if (optingManagerConfig == null) {
            LogProvider.getLogger().error(TAG, "optingManagerConfig is null");
            throw new IllegalArgumentException("optingManagerConfig is null");
        }

        this.config = optingManagerConfig;
        this.remoteConfig = createRemoteConfig();
        this.httpClient = new HttpClientWrapper(optingManagerConfig.getAuthenticator());
        this.serviceId = serviceId;

        this.pendingRequests = new TaskExecutor();
        this.activeRequests = new TaskQueue();
    }

    /**
     * False only after finalize has cleared httpClient.
     */
    private boolean isInitialized() {
        return this.httpClient != null;
    }

    private void validateAgreement(String agreementId, long agreementTime, AgreementCallback callback) {
        this.validateAgreementId(agreementId, callback);

        if (!this.isValidTime(agreementTime)) {
            LogProvider.getLogger().error(TAG, "agreementTime is negative value");
            throw new IllegalArgumentException("agreementTime is negative value");
        }
    }

    /**
     * The agreement ID is checked before the callback, so an invalid ID with a null callback
     * reports the ID.
     */
    private void validateAgreementId(String agreementId, OptingCallback callback) {
        if (!this.isValidAgreementId(agreementId)) {
            LogProvider.getLogger().error(TAG, "agreementId is invalid");
            throw new IllegalArgumentException("agreementId is invalid");
        }

        if (callback == null) {
            LogProvider.getLogger().error(TAG, "callback is null");
            throw new IllegalArgumentException("callback is null");
        }
    }

    /**
     * JSONException becomes IllegalArgumentException. IllegalArgumentException thrown by
     * attributesToJson for bad keys or values passes through unchanged.
     */
    private JSONObject toJson(Map<String, String> attributes) {
        try {
            return RequestJson.attributesToJson(attributes);
        } catch (JSONException e) {
            LogProvider.getLogger().errorWithException(TAG, "attributes is wrong", e);
            throw new IllegalArgumentException("attributes is wrong");
        }
    }

    /**
     * The ID must be 1 to 64 characters of letters, digits, dot, hyphen or underscore. For example
     * "abc-01.x_y" is valid, and "abc/def" or a 65-character ID is not.
     */
    boolean isValidAgreementId(String agreementId) {
        if (TextUtils.isEmpty(agreementId)) {
            return false;
        }
        return agreementId.matches("^[.A-Za-z0-9-_]{1,64}$");
    }

    /**
     * Zero is accepted; only negative times fail.
     */
    boolean isValidTime(long agreementTime) {
        return 0 <= agreementTime;
    }
}
