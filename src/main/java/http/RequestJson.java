/*
 * Builds JSON request bodies and the URL path for the consent service. POST bodies carry
 * agreement, attributes and ids objects, while PATCH bodies carry only attributes and ids. Missing
 * attributes or MatchingIds become {}. The body builders log a JSONException and return null
 * instead of throwing. The URL path puts the SHA-256 hex digest of the app ID in place of the raw
 * ID, and selects ak_agreements for API key authenticators.
 */
package http;

import auth.ApiHeader;
import auth.ApiKeyHeader;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Json工場クラス.<br>
 *
 */
abstract class RequestJson {
    private static final String TAG = "n";

    /**
     * For example, attributes {"k":"v"} and ids {"uid":"x"} give
     * {"attributes":{"k":"v"},"ids":{"uid":"x"}}.
     */
    static String buildPatchBody(JSONObject attributes, MatchingIds ids) {
        JSONObject jsonBody = new JSONObject();

        try {
            if (null == attributes) {
                jsonBody.put("attributes", new JSONObject());
            } else {
                jsonBody.put("attributes", attributes);
            }
            // The live MatchingIds object is embedded, and toString below serializes it at once,
            // so later changes to it cannot alter the returned string.
            jsonBody.put("ids", RequestJson.idsToJson(ids));
        } catch (JSONException e) {
            LogProvider.getLogger().errorWithException(TAG, "json encode error", e);
            return null;
        }
        return jsonBody.toString();
    }

    /**
     * For example, agree at time 1000 with no attributes or ids gives
     * {"agreement":{"is_agreed":true,"requested_at":1000},"attributes":{},"ids":{}}.
     */
    static String buildPostBody(boolean isAgreed, long agreementTime, JSONObject attributes, MatchingIds ids) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("agreement", RequestJson.buildAgreementJson(isAgreed, agreementTime));
            if (null == attributes) {
                jsonBody.put("attributes", new JSONObject());
            } else {
                jsonBody.put("attributes", attributes);
            }
            jsonBody.put("ids", RequestJson.idsToJson(ids));
        } catch (JSONException e) {
            LogProvider.getLogger().errorWithException(TAG, "json encode error", e);
            return null;
        }
        return jsonBody.toString();
    }

    /**
     * For example, serviceId "svc", suffix "dev", uniqueId "u1" and an ApiKeyHeader give
     * "v1/svc_dev/<64 hex digits>/u1/ak_agreements". With suffix "", the "_" part is left out. The
     * suffix must not be null, because isEmpty is called on it.
     */
    static String buildUrlPath(String serviceId, String serviceIdSuffix, String uniqueId, String appId, ApiHeader authenticator) {
        StringBuilder builder = new StringBuilder();
        builder.append("v1/");
        builder.append(serviceId);
        if (!serviceIdSuffix.isEmpty()) {
            builder.append("_" + serviceIdSuffix);
        }
        builder.append("/");
        builder.append(sha256Hex(appId));
        builder.append("/");
        builder.append(uniqueId);

        if (authenticator instanceof ApiKeyHeader) {
            builder.append("/ak_agreements");
        } else {
            builder.append("/agreements");
        }

        return builder.toString();
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
     * characters. The & 0xff turns a negative byte such as -1 into 255, so it prints "ff" rather
     * than a sign-extended value. A null appId or a missing algorithm yields null.
     */
    private static String sha256Hex(String appId) {
        String hash = null;
        if (appId != null) {

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                digest.update(appId.getBytes(Charset.forName("UTF-8")));

                byte[] byteData = digest.digest();
                StringBuilder sb = new StringBuilder(byteData.length * 2);
                for (byte b : byteData) {
                    sb.append(String.format("%02x", b & 0xff));
                }

                hash = sb.toString();

            } catch (NoSuchAlgorithmException e) {
                LogProvider.getLogger().errorWithException(TAG, "hash algorithm error", e);
            }
        }

        return hash;
    }

    /**
     * A null MatchingIds becomes a new empty object, so the ids key is always present.
     */
    private static JSONObject idsToJson(MatchingIds ids) {
        if (null == ids) {
            return new JSONObject();
        }
        return ids.getJson();
    }

    /**
     * requested_at is written exactly as passed; callers have already rejected negative times.
     */
    private static JSONObject buildAgreementJson(boolean isAgreed, long agreementTime) throws JSONException {
        JSONObject agreementJson = new JSONObject();
        agreementJson
                .put("is_agreed", isAgreed)
                .put("requested_at", agreementTime);

        return agreementJson;
    }

    /**
     * A null map gives null, and the body builders then send {}. An empty map gives {}. Any null
     * or empty key, or null value, throws IllegalArgumentException, and nothing from this map is
     * sent; an empty value is sent as "".
     */
    static JSONObject attributesToJson(Map<String, String> attributes) throws JSONException {
        JSONObject attributesJson = null;

        if (attributes != null) {
            attributesJson = new JSONObject();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (TextUtils.isEmpty(entry.getKey())) {
                    LogProvider.getLogger().error(TAG, "Attributes has null or empty key");
                    throw new IllegalArgumentException("Attributes has null or empty key");
                }
                if (entry.getValue() == null) {
                    LogProvider.getLogger().error(TAG, "Attributes has null value");
                    throw new IllegalArgumentException("Attributes has null value");
                }
                attributesJson.put(entry.getKey(), entry.getValue());
            }
        }

        return attributesJson;
    }
}
