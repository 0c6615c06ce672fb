/*
 * Parses the remote configuration JSON into an OptingConfig. Every key is required and each value
 * is range- or pattern-checked. Any missing key, wrong type or failed check makes parse return
 * null instead of throwing. No default configuration is supplied.
 */
package http;

import remoteconfig.ConfigParser;
import remoteconfig.ParsedConfig;
import util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optingコンフィグを解析するクラス.<br>
 *
 */
public class OptingConfigParser implements ConfigParser {
    private static final String TAG = "l";

    /**
     * Reads the keys in a fixed order, so the first bad key is the one logged. A successful parse
     * returns a fully populated OptingConfig.
     */
    @Override
    public ParsedConfig parse(String data) {
        try {
            ParsedConfig config = null;

            JSONObject json = new JSONObject(data);

            OptingConfig parsedConfig = new OptingConfig();
            // getBoolean throws JSONException when the key is missing or not a boolean; that
            // exception is caught below.
            parsedConfig.setEnabled(
                    json.getBoolean("opting_manager_active"));

            // The base service ID must be 1 to 32 characters of letters, digits, dot, hyphen or
            // underscore. For example "svc.main-1" passes and "svc/main" does not.
            parsedConfig.setBaseServiceId(
                    Validator.checkPattern(
                    json.getString("base_service_id"), "^[.A-Za-z0-9-_]{1,32}$", false,
                    "parsedConfig.base_service_id"));

            parsedConfig.setEndpoint(
                    Validator.checkPattern(
                    json.getString("endpoint"), "^.+$", false,
                    "parsedConfig.endpoint"));

            // The timeout must be at least 1; the retry count below may be 0.
            parsedConfig.setTimeout(
                    Validator.checkRange(
                    json.getInt("timeout"), 1, Integer.MAX_VALUE,
                    "parsedConfig.timeout"));

            parsedConfig.setRetryCount(
                    Validator.checkRange(
                    json.getInt("retry_count"), 0, Integer.MAX_VALUE,
                    "parsedConfig.retry_count"));

            config = parsedConfig;
            return config;

        } catch (JSONException e) {
            // JSON errors and the IllegalArgumentException failures from the checks are logged and
            // end in the null return below.
            LogProvider.getLogger().error(TAG, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LogProvider.getLogger().error(TAG, e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * With no default, callers get null when no parsed configuration is available.
     */
    @Override
    public ParsedConfig getDefaultConfig() {
        return null;
    }
}
