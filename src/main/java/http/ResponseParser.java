/*
 * Turns HTTP results into OptingResultCode values and AgreementResponse objects. parseResponse
 * requires agreement.is_agreed, agreement.requested_at and the ids object, and treats attributes
 * as optional. It returns null for a null body or for any malformed or wrongly typed content,
 * rather than throwing.
 */
package http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPレスポンスを解析するクラス.<br>
 *
 */
abstract class ResponseParser {
    private static final String TAG = "o";

    /**
     * 200 is the only success. 401 and 403 give UNAUTHORIZED. Any other code, such as 201, 204 or
     * 500, gives FAILURE. For example, a GET returning 404 yields NOT_FOUND, while a POST
     * returning 404 yields FAILURE.
     */
    static OptingResultCode toResultCode(int responseCode, String requestMethod) {
        LogProvider.getLogger().debug(TAG, "statusCode: " + responseCode);

        switch (responseCode) {
            case 200:
                return OptingResultCode.SUCCESS;
            case 401:
            case 403:
                return OptingResultCode.UNAUTHORIZED;
            case 404:
                if ("GET".equals(requestMethod) || "PATCH".equals(requestMethod)) {
                    return OptingResultCode.NOT_FOUND;
                }
                // GET・PATCH 以外の 404 は FAILURE として扱う
            default:
                return OptingResultCode.FAILURE;
        }
    }

    static AgreementResponse parseResponse(String responseBody) {
        if (responseBody == null) {
            return null;
        }
        boolean isAgreed = false;
        long agreementTime = 0;
        Map<String, String> attributes = null;
        MatchingIds ids = null;

        try {
            JSONObject responseJson = new JSONObject(responseBody);

            // getJSONObject and the getters throw JSONException when a key is missing or has the
            // wrong type, and the catch below turns that into null.
            JSONObject agreementJson = responseJson.getJSONObject("agreement");
            isAgreed = agreementJson.getBoolean("is_agreed");
            agreementTime = agreementJson.getLong("requested_at");

            // An absent attributes key leaves attributes null in the response. A present but
            // invalid attributes object makes the whole response null.
            if (responseJson.has("attributes")) {
                attributes = parseAttributes(responseJson.getJSONObject("attributes"));
                if (attributes == null) {
                    return null;
                }
            }

            // Unlike attributes, ids is mandatory.
            ids = parseMatchingIds(responseJson.getJSONObject("ids"));
            if (ids == null) {
                return null;
            }

        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException is caught too, because MatchingIds.putString rejects empty
            // keys and values. An id of "" therefore ends up here and yields null.
            LogProvider.getLogger().errorWithException(TAG, "response body is broken", e);
            return null;
        }

        return new AgreementResponse(isAgreed, agreementTime, attributes, ids);
    }

    /**
     * String values are kept, and JSON null becomes a null map value. Any other type fails the
     * whole map. For example {"a":"x","b":null} gives a=x and b=null, while {"c":1} gives null.
     */
    private static Map<String, String> parseAttributes(JSONObject attributes) {
        if (attributes == null) {
            return null;
        }

        Map<String, String> attr = new HashMap<String, String>();

        Iterator<?> itr = attributes.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object val = null;
            try {
                val = attributes.get(key);
            } catch (JSONException e) {
                LogProvider.getLogger().errorWithException(TAG, "json error at Attributes", e);
                return null;
            }
            if (val instanceof String) {
                attr.put(key, (String) val);
            } else if (JSONObject.NULL == val) {
                attr.put(key, null);
            } else {
                LogProvider.getLogger().error(TAG, "Attributes is broken(value is not String)");
                return null;
            }
        }

        return attr;
    }

    /**
     * Accepts string and integer values, and widens Integer to long. A Double such as 1.5, a
     * boolean or a nested object makes the whole result null. Integer and Long are both checked
     * because org.json may return either for a whole number, depending on its size.
     */
    private static MatchingIds parseMatchingIds(JSONObject ids) {
        if (ids == null) {
            return null;
        }

        MatchingIds info = new MatchingIds();
        Iterator<?> itr = ids.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            try {
                Object value = ids.get(key);
                if (value instanceof String) {
                    info.putString(key, (String) value);
                } else if (value instanceof Long) {
                    info.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    info.putLong(key, (Integer) value);
                } else {
                    LogProvider.getLogger().error(TAG, "object type error");
                    return null;
                }
            } catch (JSONException e) {
                LogProvider.getLogger().errorWithException(TAG, "json error at MatchingInfo", e);
                return null;
            }
        }
        return info;
    }
}
