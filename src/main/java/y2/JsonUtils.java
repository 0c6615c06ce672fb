/*
 * Reads typed values out of org.json objects and arrays without throwing. Each getter fetches with
 * opt, which yields null for a missing key or an index out of range, and returns the value only
 * when the matching is-test accepts it. The same is-tests back the array checks, which walk every
 * element through one predicate. A Long read accepts Integer or Long and widens through Number.
 */
package y2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed reads of org.json values: null when a key or index is absent or holds another type. An
 * Integer counts as a long too, since JSON parsing gives Integer for small numbers.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static JSONArray getJSONArray(String key, JSONObject object) {
        Object value = object.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONObject getJSONObject(String key, JSONObject object) {
        Object value = object.opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static String getString(String key, JSONObject object) {
        Object value = object.opt(key);
        return isString(value) ? (String) value : null;
    }

    public static Integer getInteger(String key, JSONObject object) {
        Object value = object.opt(key);
        // A value held as Long or Double gives null here rather than being narrowed to an int.
        return isInteger(value) ? (Integer) value : null;
    }

    public static Long getLong(String key, JSONObject object) {
        Object value = object.opt(key);
        // An Integer 7 comes back as Long 7, while a Double 7.0 gives null.
        return isLong(value) ? toLong(value) : null;
    }

    public static String getStringAt(int index, JSONArray array) {
        Object value = array.opt(index);
        return isString(value) ? (String) value : null;
    }

    public static Integer getIntegerAt(int index, JSONArray array) {
        Object value = array.opt(index);
        return isInteger(value) ? (Integer) value : null;
    }

    public static Long getLongAt(int index, JSONArray array) {
        Object value = array.opt(index);
        return isLong(value) ? toLong(value) : null;
    }

    public static JSONObject getJSONObjectAt(int index, JSONArray array) {
        Object value = array.opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static boolean isString(Object value) {
        return value instanceof String;
    }

    public static boolean isInteger(Object value) {
        return value instanceof Integer;
    }

    public static boolean isLong(Object value) {
        return value instanceof Long || value instanceof Integer;
    }

    /** A null array is no array of any type. */
    public static boolean isStringArray(JSONArray array) {
        return every(array, JsonUtils::isString);
    }

    public static boolean isIntegerArray(JSONArray array) {
        return every(array, JsonUtils::isInteger);
    }

    public static boolean isLongArray(JSONArray array) {
        return every(array, JsonUtils::isLong);
    }

    /**
     * Throws ClassCastException for a value that is not a Number, so the getters here call it only
     * after isLong accepts the value.
     */
    public static long toLong(Object value) {
        return ((Number) value).longValue();
    }

    /**
     * Returns false for a null array and true for an empty one, and otherwise stops with false at
     * the first element the test refuses; a JSON null element, held as JSONObject.NULL, fails
     * every test. For example ["a", 1] fails isStringArray at index 1, and [1, 2] passes both
     * isIntegerArray and isLongArray.
     */
    private static boolean every(JSONArray array, java.util.function.Predicate<Object> test) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (!test.test(array.opt(i))) {
                return false;
            }
        }
        return true;
    }
}
