/*
 * Exposes the opting SDK as blocking calls driven by plain parameter maps. initialize validates
 * its inputs, sets up the SDK and stores a client in the manager field; agree, disagree,
 * updateMatchingInfo and getAgreementInfo each read that field and answer NOT_INITIALIZED while it
 * is null. Those four trim and truncate the agreement ID, and the first three also turn attributes
 * into string pairs of at most 256 chars. Each then hands the client a callback holding a
 * one-count latch and blocks for up to timeoutSeconds, reading the ref the callback filled once
 * the latch opens.
 */
package app.actionlog;

import http.MatchingIds;
import http.OptingClient;
import http.OptingManager;
import http.OptingManagerConfig;

import auth.ApiKeyHeader;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.text.StringsKt;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

/**
 * Adapter around the OptingManager SDK client. Validates and truncates the
 * incoming parameters and turns the SDK's asynchronous callbacks into blocking
 * calls that return result maps.
 */
public final class OptingManagerWrapper {
    /**
     * It holds no state, so one instance serves every wrapper; initialize uses it for both config
     * URLs.
     */
    public static final UrlValidator validator = new UrlValidator(null);

    /**
     * It is null until initialize succeeds, and again while initialize swaps clients or after
     * createClient fails. Each operation reads it once into a local, so it works with one client
     * throughout.
     */
    public OptingClient manager;
    /**
     * This is the upper bound, in seconds, on each blocking wait for an SDK callback; the
     * no-argument constructor uses 30.
     */
    public final long timeoutSeconds;

    public OptingManagerWrapper(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public OptingManagerWrapper() {
        this(30L);
    }

    /** Default-argument constructor: bit 0 of defaultsMask selects the 30 s default timeout. */
    public OptingManagerWrapper(long timeoutSeconds, int defaultsMask, DefaultConstructorMarker marker) {
        // For example, a mask of 1 ignores the passed value and uses 30, while a mask of 0 keeps
        // the passed value.
        this((defaultsMask & 1) != 0 ? 30L : timeoutSeconds);
    }

    // -------------------------------------------------------------------------
    // agree
    // -------------------------------------------------------------------------

    /**
     * Records user consent for the given agreement ID.
     * The SDK's AgreementCallback.onStatus(OptingResultCode) is bridged to the
     * Map result via a CountDownLatch.
     */
    public Map<String, Object> agree(Map<String, ? extends Object> params) throws InterruptedException {
        Intrinsics.checkNotNullParameter(params, "params");
        OptingClient m = this.manager;
        if (m == null) {
            return errorResult("NOT_INITIALIZED");
        }
        // A non-String agreementId is treated as missing, and whitespace is trimmed before the
        // emptiness check, so "  " yields MISSING_AGREEMENT_ID.
        String rawAgreementId = params.get("agreementId") instanceof String ? (String) params.get("agreementId") : null;
        String agreementId = rawAgreementId != null ? StringsKt.trim((CharSequence) rawAgreementId).toString() : null;
        if (agreementId == null || agreementId.length() == 0) {
            return errorResult("MISSING_AGREEMENT_ID");
        }
        // An over-long ID is cut to at most 256 chars at a grapheme boundary rather than rejected,
        // unlike the over-long initialize parameters.
        agreementId = StringTruncator.truncate(agreementId, 256);

        Object timeVal = params.get("agreementTimeMs");
        // Any Number is accepted and narrowed with longValue, so 1.7E12 becomes 1700000000000; a
        // missing or non-numeric value falls back to the current time.
        long agreementTimeMs = timeVal instanceof Number ? ((Number) timeVal).longValue() : System.currentTimeMillis();

        Object attrsVal = params.get("attributes");
        // A missing or non-Map attributes value means no attributes, not an error.
        Map rawAttrs = attrsVal instanceof Map ? (Map) attrsVal : null;
        if (rawAttrs == null) {
            rawAttrs = MapsKt.emptyMap();
        }
        Iterable attrEntries = rawAttrs.entrySet();
        Collection attrPairs = new ArrayList();
        for (Map.Entry attrEntry : (Iterable<Map.Entry>) attrEntries) {
            Object key = attrEntry.getKey();
            Object value = attrEntry.getValue();
            // Entries with non-String keys are dropped. Null values become "" and other values
            // become their toString, so an Integer 42 is sent as "42".
            String sk = key instanceof String ? (String) key : null;
            Pair pair = null;
            if (sk != null) {
                String sv = value != null ? value.toString() : null;
                pair = TuplesKt.to(sk, sv != null ? sv : "");
            }
            if (pair != null) {
                attrPairs.add(pair);
            }
        }
        Map attrMap = MapsKt.toMap(attrPairs);
        Collection truncatedKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(attrMap.keySet(), 10));
        for (Object key2 : attrMap.keySet()) {
            truncatedKeys.add(StringTruncator.truncate((String) key2, 256));
        }
        // The check runs before the map is built, because truncated duplicates would overwrite
        // each other. For example, two 257-char ASCII keys with the same first 256 chars give 1
        // distinct truncated key against 2 entries.
        if (CollectionsKt.toSet(truncatedKeys).size() < attrMap.size()) {
            Log.e("OptingManagerWrapper", "agree: key collision after truncation — aborting");
            return errorResult("KEY_COLLISION");
        }
        Map keyTruncatedAttrs = new LinkedHashMap(MapsKt.mapCapacity(attrMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) attrMap.entrySet()) {
            keyTruncatedAttrs.put(StringTruncator.truncate((String) entry.getKey(), 256), entry.getValue());
        }
        // Values are already Strings from the pair step, so the cast holds; each value is cut to
        // 256 chars the same way as the keys.
        Map attrs = new LinkedHashMap(MapsKt.mapCapacity(keyTruncatedAttrs.size()));
        for (Map.Entry entry : (Set<Map.Entry>) keyTruncatedAttrs.entrySet()) {
            attrs.put(entry.getKey(), StringTruncator.truncate((String) entry.getValue(), 256));
        }

        // It has a single count, which the callback's one countDown opens.
        CountDownLatch latch = new CountDownLatch(1);
        BooleanRef success = new BooleanRef();
        m.agree(agreementId, agreementTimeMs, attrs, new AgreeCallback(success, latch));
        // await returns false once timeoutSeconds pass without the callback; a late callback then
        // writes to a flag that nothing reads any more.
        if (!latch.await(this.timeoutSeconds, TimeUnit.SECONDS)) {
            Log.e("OptingManagerWrapper", "agree: SDK callback timed out after " + this.timeoutSeconds + " s");
            return MapsKt.mapOf(TuplesKt.to("isSuccess", Boolean.FALSE), TuplesKt.to("errorCode", "TIMEOUT"));
        }
        // This is true only when the callback reported SUCCESS.
        return MapsKt.mapOf(TuplesKt.to("isSuccess", success.element));
    }

    // -------------------------------------------------------------------------
    // cancel
    // -------------------------------------------------------------------------

    /**
     * Cancels the current OptingManager client, if any.
     */
    public void cancel() {
        // The field stays set after cancelling, so later operations still go to this client.
        OptingClient m = this.manager;
        if (m != null) {
            m.cancel();
        }
    }

    // -------------------------------------------------------------------------
    // disagree
    // -------------------------------------------------------------------------

    /**
     * Opts the user out of the given agreement ID.
     * The SDK's AgreementCallback.onStatus(OptingResultCode) is bridged to the Map result.
     */
    public Map<String, Object> disagree(Map<String, ? extends Object> params) throws InterruptedException {
        Intrinsics.checkNotNullParameter(params, "params");
        OptingClient m = this.manager;
        if (m == null) {
            return errorResult("NOT_INITIALIZED");
        }
        // The ID trimming, 256-char truncation and attribute normalisation below match agree step
        // for step, so the same inputs reach the SDK in the same form for both calls.
        String rawAgreementId = params.get("agreementId") instanceof String ? (String) params.get("agreementId") : null;
        String agreementId = rawAgreementId != null ? StringsKt.trim((CharSequence) rawAgreementId).toString() : null;
        if (agreementId == null || agreementId.length() == 0) {
            return errorResult("MISSING_AGREEMENT_ID");
        }
        agreementId = StringTruncator.truncate(agreementId, 256);

        Object timeVal = params.get("agreementTimeMs");
        long agreementTimeMs = timeVal instanceof Number ? ((Number) timeVal).longValue() : System.currentTimeMillis();

        Object attrsVal = params.get("attributes");
        Map rawAttrs = attrsVal instanceof Map ? (Map) attrsVal : null;
        if (rawAttrs == null) {
            rawAttrs = MapsKt.emptyMap();
        }
        Iterable attrEntries = rawAttrs.entrySet();
        Collection attrPairs = new ArrayList();
        for (Map.Entry attrEntry : (Iterable<Map.Entry>) attrEntries) {
            Object key = attrEntry.getKey();
            Object value = attrEntry.getValue();
            String sk = key instanceof String ? (String) key : null;
            Pair pair = null;
            if (sk != null) {
                String sv = value != null ? value.toString() : null;
                pair = TuplesKt.to(sk, sv != null ? sv : "");
            }
            if (pair != null) {
                attrPairs.add(pair);
            }
        }
        Map attrMap = MapsKt.toMap(attrPairs);
        Collection truncatedKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(attrMap.keySet(), 10));
        for (Object key2 : attrMap.keySet()) {
            truncatedKeys.add(StringTruncator.truncate((String) key2, 256));
        }
        // Inputs whose keys collide after the 256-char cut are rejected before any SDK call is
        // made.
        if (CollectionsKt.toSet(truncatedKeys).size() < attrMap.size()) {
            Log.e("OptingManagerWrapper", "disagree: key collision after truncation — aborting");
            return errorResult("KEY_COLLISION");
        }
        Map keyTruncatedAttrs = new LinkedHashMap(MapsKt.mapCapacity(attrMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) attrMap.entrySet()) {
            keyTruncatedAttrs.put(StringTruncator.truncate((String) entry.getKey(), 256), entry.getValue());
        }
        Map attrs = new LinkedHashMap(MapsKt.mapCapacity(keyTruncatedAttrs.size()));
        for (Map.Entry entry : (Set<Map.Entry>) keyTruncatedAttrs.entrySet()) {
            attrs.put(entry.getKey(), StringTruncator.truncate((String) entry.getValue(), 256));
        }

        CountDownLatch latch = new CountDownLatch(1);
        BooleanRef success = new BooleanRef();
        // The client reports through DisagreeCallback, which sets success only for SUCCESS and
        // releases the latch.
        m.disagree(agreementId, agreementTimeMs, attrs, new DisagreeCallback(success, latch));
        // A timeout is reported in the map as TIMEOUT rather than thrown, unlike getAgreementInfo.
        if (!latch.await(this.timeoutSeconds, TimeUnit.SECONDS)) {
            Log.e("OptingManagerWrapper", "disagree: SDK callback timed out after " + this.timeoutSeconds + " s");
            return MapsKt.mapOf(TuplesKt.to("isSuccess", Boolean.FALSE), TuplesKt.to("errorCode", "TIMEOUT"));
        }
        return MapsKt.mapOf(TuplesKt.to("isSuccess", success.element));
    }

    /**
     * This gives the map-returning operations a shared failure shape: isSuccess false plus a code
     * such as NOT_INITIALIZED, MISSING_AGREEMENT_ID or KEY_COLLISION.
     */
    public Map<String, Object> errorResult(String code) {
        return MapsKt.mapOf(
                TuplesKt.to("isSuccess", false),
                TuplesKt.to("errorCode", code));
    }

    // -------------------------------------------------------------------------
    // getAgreementInfo
    // -------------------------------------------------------------------------

    /**
     * Returns the current agreement state for the given agreement ID.
     * Uses OptingClient.getAgreement(String, DataCallback).
     * Returns null if the callback completes without a successful response.
     * Throws TimeoutException if the SDK callback does not fire within timeoutSeconds.
     */
    public Map<String, Object> getAgreementInfo(String agreementId) throws InterruptedException, TimeoutException {
        // Unlike the map-based calls, the ID arrives as a direct argument and a null one is
        // rejected outright.
        Intrinsics.checkNotNullParameter(agreementId, "agreementId");
        OptingClient m = this.manager;
        if (m == null) {
            // An uninitialized wrapper yields the error map rather than null or an exception.
            return errorResult("NOT_INITIALIZED");
        }
        // The ID is trimmed first so that a whitespace-only ID is reported as missing.
        String agreementId2 = StringsKt.trim((CharSequence) agreementId).toString();
        if (agreementId2.length() == 0) {
            Log.e("OptingManagerWrapper", "getAgreementInfo: agreementId is empty — aborting");
            return errorResult("MISSING_AGREEMENT_ID");
        }
        agreementId2 = StringTruncator.truncate(agreementId2, 256);

        CountDownLatch latch = new CountDownLatch(1);
        // The holder stays unset unless the callback sees SUCCESS with a response and no key
        // collision, and in that case the final return is null.
        ObjectRef resultHolder = new ObjectRef();
        m.getAgreement(agreementId2, new AgreementInfoCallback(latch, resultHolder));
        if (!latch.await(this.timeoutSeconds, TimeUnit.SECONDS)) {
            Log.e("OptingManagerWrapper", "getAgreementInfo: SDK callback timed out after " + this.timeoutSeconds + " s");
            // The timeout is thrown here, so callers must handle a TimeoutException as well as a
            // null result or an error map.
            throw new TimeoutException("getAgreementInfo timed out");
        }
        return (Map) resultHolder.element;
    }

    // -------------------------------------------------------------------------
    // initialize
    // -------------------------------------------------------------------------

    /**
     * Initializes the OptingManager SDK and creates a new client, cancelling
     * the previous one. Returns null on success, otherwise an error code.
     *
     * The remote config download uses the validated configBaseUrl and
     * configCertificateUrl parameters instead of the SDK's defaults.
     */
    public String initialize(
            Context context,
            Map<String, Object> params) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");

        // Each required string is trimmed, checked for emptiness and then checked for length;
        // over-long values are rejected with an INVALID_ code rather than truncated.
        Object apiKeyVal = params.get("apiKey");
        String rawApiKey = apiKeyVal instanceof String ? (String) apiKeyVal : null;
        String apiKey = rawApiKey != null ? StringsKt.trim((CharSequence) rawApiKey).toString() : null;
        if (apiKey == null || apiKey.length() == 0) {
            Log.e("OptingManagerWrapper", "initialize: apiKey is missing or empty — aborting");
            return "MISSING_API_KEY";
        }
        if (apiKey.length() > 256) {
            Log.e("OptingManagerWrapper", "initialize: apiKey exceeds maximum length — aborting");
            return "INVALID_API_KEY";
        }

        Object configBaseUrlVal = params.get("configBaseUrl");
        // validate returns the trimmed URL or null after logging the reason; null becomes this
        // parameter's error code.
        String configBaseUrl = UrlValidator.validate(validator, "configBaseUrl",
                configBaseUrlVal instanceof String ? (String) configBaseUrlVal : null);
        if (configBaseUrl == null) {
            return "INVALID_CONFIG_BASE_URL";
        }

        Object configCertificateUrlVal = params.get("configCertificateUrl");
        String configCertificateUrl = UrlValidator.validate(validator, "configCertificateUrl",
                configCertificateUrlVal instanceof String ? (String) configCertificateUrlVal : null);
        if (configCertificateUrl == null) {
            return "INVALID_CONFIG_CERT_URL";
        }

        Object serviceIdSuffixVal = params.get("serviceIdSuffix");
        String serviceIdSuffix = serviceIdSuffixVal instanceof String ? (String) serviceIdSuffixVal : null;
        // The suffix is optional: an absent or non-String value passes null to the SDK, but a
        // present value must be non-blank and at most 256 chars.
        if (serviceIdSuffix != null) {
            serviceIdSuffix = StringsKt.trim((CharSequence) serviceIdSuffix).toString();
            if (serviceIdSuffix.length() == 0) {
                Log.e("OptingManagerWrapper", "initialize: serviceIdSuffix is whitespace-only — aborting");
                return "INVALID_SERVICE_ID_SUFFIX";
            }
            if (serviceIdSuffix.length() > 256) {
                Log.e("OptingManagerWrapper", "initialize: serviceIdSuffix exceeds maximum length — aborting");
                return "INVALID_SERVICE_ID_SUFFIX";
            }
        }

        Object uniqueIdVal = params.get("uniqueId");
        String rawUniqueId = uniqueIdVal instanceof String ? (String) uniqueIdVal : null;
        String uniqueId = rawUniqueId != null ? StringsKt.trim((CharSequence) rawUniqueId).toString() : null;
        if (uniqueId == null || uniqueId.length() == 0) {
            Log.e("OptingManagerWrapper", "initialize: uniqueId is missing or empty — aborting");
            return "MISSING_UNIQUE_ID";
        }
        if (uniqueId.length() > 256) {
            Log.e("OptingManagerWrapper", "initialize: uniqueId exceeds maximum length — aborting");
            return "INVALID_UNIQUE_ID";
        }

        Object appIdVal = params.get("appId");
        String rawAppId = appIdVal instanceof String ? (String) appIdVal : null;
        String appId = rawAppId != null ? StringsKt.trim((CharSequence) rawAppId).toString() : null;
        if (appId == null || appId.length() == 0) {
            Log.e("OptingManagerWrapper", "initialize: appId is missing or empty — aborting");
            return "MISSING_APP_ID";
        }
        if (appId.length() > 256) {
            Log.e("OptingManagerWrapper", "initialize: appId exceeds maximum length — aborting");
            return "INVALID_APP_ID";
        }

        // Every input is checked before this first SDK call, so a rejected parameter never touches
        // the SDK or the current client.
        try {
            OptingManager.getInstance().initialize(context, serviceIdSuffix);
        } catch (IllegalStateException e) {
            Log.d("OptingManagerWrapper", "OptingManager SDK already initialized: " + e.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e("OptingManagerWrapper", "OptingManager SDK init failed: " + e.getClass().getSimpleName() + " — aborting");
            return "SDK_INIT_FAILED";
        }

        // deviceId is optional. A missing, non-String or blank value leaves the matching IDs
        // empty; otherwise the trimmed value is stored under deviceId, cut to 256 chars.
        MatchingIds matchingIds = new MatchingIds();
        Object deviceIdVal = params.get("deviceId");
        String deviceId = deviceIdVal instanceof String ? (String) deviceIdVal : null;
        if (deviceId == null) {
            deviceId = "";
        }
        deviceId = StringsKt.trim((CharSequence) deviceId).toString();
        if (deviceId.length() > 0) {
            matchingIds.putString("deviceId", StringTruncator.truncate(deviceId, 256));
        }

        ApiKeyHeader authenticator;
        try {
            // A constructor failure here is mapped to AUTHENTICATOR_FAILED instead of propagating
            // to the caller.
            authenticator = new ApiKeyHeader(apiKey);
        } catch (Exception e) {
            Log.e("OptingManagerWrapper", "initialize: failed to create authenticator: " + e.getClass().getSimpleName() + " — aborting");
            return "AUTHENTICATOR_FAILED";
        }

        OptingManagerConfig config = new OptingManagerConfig(
                uniqueId,
                matchingIds,
                appId,
                authenticator,
                new OptingManagerConfig.RemoteConfigDownloadSettings()
                        .setBaseUrl(configBaseUrl)
                        .setCertificateUrl(configCertificateUrl));

        OptingClient oldManager = this.manager;
        // The field is cleared before the old client is cancelled. If createClient then throws,
        // operations return NOT_INITIALIZED instead of reaching the cancelled client.
        this.manager = null;
        if (oldManager != null) {
            oldManager.cancel();
        }

        try {
            OptingClient newManager = OptingManager.getInstance().createClient(config);
            // The field is assigned only after createClient returns.
            this.manager = newManager;
        } catch (Exception e) {
            Log.e("OptingManagerWrapper", "newOptingManager failed: " + e.getClass().getSimpleName() + " — aborting");
            return "NEW_OPTING_MANAGER_FAILED";
        }

        // null signals success, and each failure path returns its own code.
        return null;
    }

    // -------------------------------------------------------------------------
    // updateMatchingInfo
    // -------------------------------------------------------------------------

    /**
     * Updates custom matching attributes for an existing agreement.
     * Uses OptingClient.updateAttributes(String, Map, AttributesCallback).
     */
    public Map<String, Object> updateMatchingInfo(Map<String, ? extends Object> params) throws InterruptedException {
        Intrinsics.checkNotNullParameter(params, "params");
        OptingClient m = this.manager;
        if (m == null) {
            return errorResult("NOT_INITIALIZED");
        }
        // The agreementId handling is the same as in agree; no agreement time is read for this
        // call.
        String rawAgreementId = params.get("agreementId") instanceof String ? (String) params.get("agreementId") : null;
        String agreementId = rawAgreementId != null ? StringsKt.trim((CharSequence) rawAgreementId).toString() : null;
        if (agreementId == null || agreementId.length() == 0) {
            return errorResult("MISSING_AGREEMENT_ID");
        }
        agreementId = StringTruncator.truncate(agreementId, 256);

        // Attributes go through the same string conversion, collision check and 256-char cuts as
        // in agree and disagree.
        Object attrsVal = params.get("attributes");
        Map rawAttrs = attrsVal instanceof Map ? (Map) attrsVal : null;
        if (rawAttrs == null) {
            rawAttrs = MapsKt.emptyMap();
        }
        Iterable attrEntries = rawAttrs.entrySet();
        Collection attrPairs = new ArrayList();
        for (Map.Entry attrEntry : (Iterable<Map.Entry>) attrEntries) {
            Object key = attrEntry.getKey();
            Object value = attrEntry.getValue();
            String sk = key instanceof String ? (String) key : null;
            Pair pair = null;
            if (sk != null) {
                String sv = value != null ? value.toString() : null;
                pair = TuplesKt.to(sk, sv != null ? sv : "");
            }
            if (pair != null) {
                attrPairs.add(pair);
            }
        }
        Map attrMap = MapsKt.toMap(attrPairs);
        Collection truncatedKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(attrMap.keySet(), 10));
        for (Object key2 : attrMap.keySet()) {
            truncatedKeys.add(StringTruncator.truncate((String) key2, 256));
        }
        // A collision stops the update before the client is called.
        if (CollectionsKt.toSet(truncatedKeys).size() < attrMap.size()) {
            Log.e("OptingManagerWrapper", "updateMatchingInfo: key collision after truncation — aborting");
            return errorResult("KEY_COLLISION");
        }
        Map keyTruncatedAttrs = new LinkedHashMap(MapsKt.mapCapacity(attrMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) attrMap.entrySet()) {
            keyTruncatedAttrs.put(StringTruncator.truncate((String) entry.getKey(), 256), entry.getValue());
        }
        Map attrs = new LinkedHashMap(MapsKt.mapCapacity(keyTruncatedAttrs.size()));
        for (Map.Entry entry : (Set<Map.Entry>) keyTruncatedAttrs.entrySet()) {
            attrs.put(entry.getKey(), StringTruncator.truncate((String) entry.getValue(), 256));
        }

        CountDownLatch latch = new CountDownLatch(1);
        BooleanRef success = new BooleanRef();
        // UpdateMatchingCallback sets success only for SUCCESS and then counts the latch down.
        m.updateAttributes(agreementId, attrs, new UpdateMatchingCallback(success, latch));
        // A timeout gives isSuccess false with TIMEOUT, the same shape as agree and disagree.
        if (!latch.await(this.timeoutSeconds, TimeUnit.SECONDS)) {
            Log.e("OptingManagerWrapper", "updateMatchingInfo: SDK callback timed out after " + this.timeoutSeconds + " s");
            return MapsKt.mapOf(TuplesKt.to("isSuccess", Boolean.FALSE), TuplesKt.to("errorCode", "TIMEOUT"));
        }
        return MapsKt.mapOf(TuplesKt.to("isSuccess", success.element));
    }

    /**
     * Validates a config URL: non-empty after trimming, at most 2048 chars,
     * HTTPS, with a host and without user info. Returns the trimmed URL or null.
     */
    public static final class UrlValidator {
        /**
         * The static field uses this constructor; it only delegates to the no-argument one.
         */
        public UrlValidator(DefaultConstructorMarker marker) {
            this();
        }

        public UrlValidator() {
        }

        /**
         * This is the static entry point initialize calls; it forwards to validateUrl on the given
         * instance, which must not be null.
         */
        public static final String validate(UrlValidator validator, String paramName, String raw) {
            return validator.validateUrl(paramName, raw);
        }

        public final String validateUrl(String paramName, String raw) {
            // Null input becomes "" so that missing and blank URLs share the "is missing" message.
            String url = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
            if (url == null) {
                url = "";
            }
            if (url.length() == 0) {
                Log.e("OptingManagerWrapper", "initialize: " + paramName + " is missing — aborting");
                return null;
            }
            // Length is measured after trimming, so 2048 chars of content pass and 2049 fail.
            if (url.length() > 2048) {
                Log.e("OptingManagerWrapper", "initialize: " + paramName + " exceeds maximum length — aborting");
                return null;
            }
            String lower = url.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            if (!lower.startsWith("https://")) {
                Log.e("OptingManagerWrapper", "initialize: " + paramName + " must use HTTPS — aborting");
                return null;
            }
            URI uri;
            try {
                // A URISyntaxException or any other parse failure is folded into the no-host case
                // below.
                uri = new URI(url);
            } catch (Exception e) {
                uri = null;
            }
            if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
                Log.e("OptingManagerWrapper", "initialize: " + paramName + " has no valid host — aborting");
                return null;
            }
            if (uri.getUserInfo() != null) {
                Log.e("OptingManagerWrapper", "initialize: " + paramName + " must not contain user credentials — aborting");
                return null;
            }
            // The trimmed string is returned as it is, not a normalised URI form.
            return url;
        }
    }
}
