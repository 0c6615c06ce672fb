/*
 * Wraps the LogUploader singleton so callers can create one action logger client and then drive it
 * through simple calls. initialize checks the params, starts the SDK, builds a ClientConfig and
 * creates the client, and it stores appId only when every step succeeds. Later calls find the
 * client through getLogger using that appId, so until initialize returns null those calls do
 * nothing. initialize returns null on success or an error-code string. sendEvent turns the "type"
 * param into one of several action objects, while purge and terminate go straight to the singleton
 * and do not need appId.
 */
package app.actionlog

import android.content.Context
import android.util.Log
import app.catalog.DurationAction
import app.catalog.ExceptionAction
import app.catalog.InstallTimeAction
import app.logupload.ActionLogClient
import app.logupload.ClientConfig
import app.logupload.LogUploader
import auth.ApiKeyHeader
import java.net.URI

/**
 * Manages the lifecycle of an action logger instance.
 */
class ActionLogManager {

    /**
     * Set only as the last step of a successful initialize and never cleared; getLogger uses it as
     * the lookup key, so while it is null every logger-based method is a no-op.
     */
    private var appId: String? = null

    // ── Getters ───────────────────────────────────────────────────────────────

    fun getClientId(): String? {
        // Any exception from the singleton is swallowed and returned as null, the same result as
        // having no session.
        return try {
            LogUploader.getInstance().sessionId
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null both before a successful initialize and when the lookup throws; callers handle
     * both cases the same way through safe calls.
     */
    fun getLogger(): ActionLogClient? {
        val id = appId ?: return null
        return try {
            LogUploader.getInstance().getClient(id)
        } catch (e: Exception) {
            Log.w(TAG, "getActionLogger failed: ${e.javaClass.simpleName}")
            null
        }
    }

    // ── Initialize ────────────────────────────────────────────────────────────

    fun initialize(context: Context, params: Map<String, Any?>): String? {
        // Validate required credentials
        val raw = (params["appId"] as? String)?.trim()
        // The checks run in order and the first failure wins, so a params map missing both appId
        // and apiKey returns "MISSING_APP_ID".
        if (raw.isNullOrEmpty()) {
            Log.e(TAG, "initialize: appId is missing or empty — aborting")
            return "MISSING_APP_ID"
        }
        // Length is measured after trimming, so 256 characters pass and 257 are rejected.
        if (raw.length > 256) {
            Log.e(TAG, "initialize: appId exceeds maximum length — aborting")
            return "INVALID_APP_ID"
        }
        val apiKey = (params["apiKey"] as? String)?.trim()
        if (apiKey.isNullOrEmpty()) {
            Log.e(TAG, "initialize: apiKey is missing or empty — aborting")
            return "MISSING_API_KEY"
        }
        if (apiKey.length > 256) {
            Log.e(TAG, "initialize: apiKey exceeds maximum length — aborting")
            return "INVALID_API_KEY"
        }
        // The serviceId value is held in region and passed to setRegion.
        val region = (params["serviceId"] as? String)?.trim()
        if (region.isNullOrEmpty()) {
            Log.e(TAG, "initialize: serviceId is missing or empty — aborting")
            return "MISSING_SERVICE_ID"
        }
        if (region.length > 256) {
            Log.e(TAG, "initialize: serviceId exceeds maximum length — aborting")
            return "INVALID_SERVICE_ID"
        }

        // validateUrl logs the reason and returns null on any failure, so the elvis turns that
        // into the error code.
        val configBaseUrl        = validateUrl("configBaseUrl",        params["configBaseUrl"]        as? String)
            ?: return "INVALID_CONFIG_BASE_URL"
        val configCertificateUrl = validateUrl("configCertificateUrl", params["configCertificateUrl"] as? String)
            ?: return "INVALID_CONFIG_CERT_URL"

        // Initialise the SDK.
        try {
            // IllegalStateException is treated as an SDK that is already running, and setup
            // continues; any other exception aborts. A later abort does not undo this init.
            LogUploader.getInstance().init(context)
        } catch (e: IllegalStateException) {
            Log.d(TAG, "SDK already initialized: ${e.javaClass.simpleName}")
        } catch (e: Exception) {
            Log.e(TAG, "SDK init failed: ${e.javaClass.simpleName} — aborting logger creation")
            return "SDK_INIT_FAILED"
        }

        // Create the authenticator
        val authenticator = try {
            ApiKeyHeader(apiKey)
        } catch (e: Exception) {
            Log.e(TAG, "initialize: failed to create authenticator: ${e.javaClass.simpleName} — aborting")
            return "AUTHENTICATOR_FAILED"
        }

        // Create a new logger instance
        val config = ClientConfig()
            .setStorage(authenticator)
            .setUserId(raw)
            .setRegion(region)
            .setEnvironment(
                (params["versionOfService"] as? String)?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { TextUtils2.truncate(it, 256) } ?: "1.0"
            )
            .setTag(configBaseUrl)
            .setAppVersion(configCertificateUrl)
            .setDebugMode((params["isOptOut"] as? Boolean) ?: true)
        // When absent or not a Boolean, "isOptOut" and "enableEncryption" each default to true; a
        // blank or missing "versionOfService" falls back to "1.0".
        config.setAutoUpload((params["enableEncryption"] as? Boolean) ?: true)

        // If this throws, appId keeps its earlier value, so a client from a previous successful
        // initialize stays reachable.
        val newLogger = try {
            LogUploader.getInstance().createClient(config)
        } catch (e: Exception) {
            Log.e(TAG, "newActionLogger failed: ${e.javaClass.simpleName} — aborting")
            return "NEW_LOGGER_FAILED"
        }

        // Sync optional settings to the new instance
        (params["isDryRun"] as? Boolean)?.let { newLogger.setDryRun(it) }
        (params["includeClientId"] as? Boolean)?.let { newLogger.setIncludeClientId(it) }
        // A second successful initialize replaces the key, so getLogger then returns the newer
        // client.
        appId = raw
        return null
    }

    // ── Opt-out state ─────────────────────────────────────────────────────────

    fun isOptedOut(): Boolean {
        // With no logger this reports opted out.
        val logger = getLogger() ?: return true
        return logger.isOptedOut()
    }

    // ── Opt in ────────────────────────────────────────────────────────────────

    fun optIn() {
        getLogger()?.optIn()
    }

    // ── Opt out / Purge / Dry Run ─────────────────────────────────────────────

    fun optOut() {
        getLogger()?.optOut()
    }

    /**
     * Runs without initialize; failures are only logged.
     */
    fun purge() {
        try {
            LogUploader.getInstance().cleanUp();
        } catch (e: Exception) {
            Log.e(TAG, "purge failed: ${e.javaClass.simpleName}")
        }
    }

    fun sendEvent(params: Map<String, Any?>) {
        // Without a logger, or when "type" is missing or unknown, the event is dropped silently.
        val logger = getLogger() ?: return
        when (params["type"] as? String) {
            "custom" -> {
                // Fractional numbers lose their fraction here, so 3.7 becomes 3. Values below 0 or
                // above Int.MAX_VALUE are rejected, which keeps the later toInt lossless.
                val eventId = (params["actionTypeId"] as? Number)?.toLong()
                if (eventId == null || eventId < 0 || eventId > Int.MAX_VALUE.toLong()) {
                    Log.e(TAG, "send custom: actionTypeId missing or out of range (${eventId}) — aborting")
                    return
                }
                val custom = params.filterKeys { it != "type" && it != "actionTypeId" }
                val truncatedKeys = custom.keys.map { TextUtils2.truncate(it, 256) }
                // Two keys that differ only after character 256 would truncate to the same key,
                // and mapKeys would keep just one, so the whole event is dropped.
                if (truncatedKeys.toSet().size < custom.size) {
                    Log.e(TAG, "send custom: key collision after truncation — aborting")
                    return
                }
                // Null values are dropped. Boolean values go to bools and Int or Long values go to
                // numbers. Any other value, such as a Double 2.5, is sent as the string "2.5".
                val strings = custom.filterValues { it != null && it !is Boolean && it !is Int && it !is Long }
                    .mapKeys { (k, _) -> TextUtils2.truncate(k, 256) }
                    .mapValues { (_, v) -> TextUtils2.truncate(v!!.toString(), 256) }

                val bools = custom.filterValues { it is Boolean }
                    .mapKeys { (k, _) -> TextUtils2.truncate(k, 256) }
                    .mapValues { (_, v) -> v as Boolean }

                val numbers = custom.filterValues { it is Int || it is Long }
                    .mapKeys { (k, _) -> TextUtils2.truncate(k, 256) }
                    .mapValues { (_, v) -> (v as Number).toLong() }
                logger.addLogEvent(AttributedSpan(eventId.toInt(), strings, bools, numbers))
            }
            "screenView" -> {
                // The truncated screenName is used for both name and alias.
                val action = ScreenViewAction().apply {
                    (params["screenName"] as? String)?.let { TextUtils2.truncate(it, 32) }?.let { name = it; setAlias(it) }
                    (params["preScreenName"] as? String)?.let { TextUtils2.truncate(it, 32)?.let { s -> setPreScreenName(s) } }
                    (params["durationMs"] as? Number)?.let { setDuration(it.toLong()) }
                }
                logger.addLogEvent(action)
            }
            "launch" -> logger.addLogEvent(InstallTimeAction())
            "terminate" -> {
                // A missing durationMs becomes 0 and a negative one is clamped, so -50 becomes 0.
                val durationMs = maxOf(0L, (params["durationMs"] as? Number)?.toLong() ?: 0L)
                logger.addLogEvent(DurationAction().withDuration(durationMs))
            }

            "exception" -> {
                // Only keys present with the expected type are set. exception is cut to 512
                // characters, stackTrace to 2048 and the other text fields to 256.
                val action = ExceptionAction().apply {
                    (params["fatal"] as? Boolean)?.let { setFatal(it) }
                    (params["exception"] as? String)?.let { TextUtils2.truncate(it, 512)?.let { s -> setException(s) } }
                    (params["fileName"] as? String)?.let { TextUtils2.truncate(it, 256)?.let { s -> setFileName(s) } }
                    (params["lineNumber"] as? Number)?.let { setLineNumber(it.toInt()) }
                    (params["thread"] as? String)?.let { TextUtils2.truncate(it, 256)?.let { s -> setThread(s) } }
                    (params["stackTrace"] as? String)?.let { TextUtils2.truncate(it, 2048)?.let { s -> setStackTrace(s) } }
                    (params["description"] as? String)?.let { TextUtils2.truncate(it, 256)?.let { s -> setDescription(s) } }
                }
                logger.addLogEvent(action)
            }
        }
    }

    fun setDryRun(value: Boolean) {
        getLogger()?.setDryRun(value)
    }

    fun setServiceInfo(info: Map<String, Any?>) {
        // An empty map leaves the current service info as it is.
        if (info.isEmpty()) return
        // Uses the same collision rule as custom events: a clash after truncation drops the whole
        // update.
        val truncatedKeys = info.keys.map { TextUtils2.truncate(it, 256) }
        if (truncatedKeys.toSet().size < info.size) {
            Log.e(TAG, "setServiceInfo: key collision after truncation — aborting")
            return
        }
        // Null values are dropped, and the rest are stored as truncated toString text.
        val contents = info
            .filterValues { it != null }
            .mapKeys { (k, _) -> TextUtils2.truncate(k, 256) }
            .mapValues { (_, v) -> TextUtils2.truncate(v!!.toString(), 256) }
        // The map is still built when there is no logger; it is then discarded.
        getLogger()?.setServiceInfo(FieldsSpan(contents))
    }

    // ── Terminate ─────────────────────────────────────────────────────────────

    fun terminate() {
        try {
            // appId is not reset, so getLogger keeps querying the singleton with the old key after
            // shutdown.
            LogUploader.getInstance().shutdown()
        } catch (e: Exception) {
            Log.e(TAG, "terminate failed: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "ActionLogManager"

        // Accepts only a non-empty https URL with a host and without user credentials.
        private fun validateUrl(name: String, value: String?): String? {
            // A null value and a blank value are both reported as missing.
            val raw = value?.trim() ?: ""
            if (raw.isEmpty()) {
                Log.e(TAG, "initialize: $name is missing — aborting")
                return null
            }
            if (raw.length > 2048) {
                Log.e(TAG, "initialize: $name exceeds maximum length — aborting")
                return null
            }
            if (!raw.lowercase().startsWith("https://")) {
                Log.e(TAG, "initialize: $name must use HTTPS — aborting")
                return null
            }
            val uri = runCatching { URI(raw) }.getOrNull()
            if (uri?.host.isNullOrEmpty()) {
                Log.e(TAG, "initialize: $name has no valid host — aborting")
                return null
            }
            if (uri.userInfo != null) {
                Log.e(TAG, "initialize: $name must not contain user credentials — aborting")
                return null
            }
            // Returns the trimmed text rather than a normalised URI.
            return raw
        }
    }
}
