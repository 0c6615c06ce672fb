/*
 * Turns JSON text into plain Java values and prints such values back as JSON-like text. read
 * parses a single value and hands it to toValue, which recurses through the tree: JSON objects
 * become HashMaps, arrays become ArrayLists and JSON null becomes Java null. write walks the same
 * shapes recursively into one shared StringBuilder. It quotes strings and map keys, and it appends
 * every other leaf value as its plain text.
 */
package host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads typed JSON into the values Flutter's codec carries, and writes those values back. A byte
 * array (Dart's Uint8List) is written {"Uint8List":[240,67,247]} and printed as its length, with
 * its bytes in hex when it has at most 64.
 */
public final class Json {
    private Json() {
    }

    public static Object read(String text) throws JSONException {
        // Null or blank text yields null rather than a parse error, and nextValue reads only the
        // first value in the text.
        if (text == null || text.isBlank()) {
            return null;
        }
        return toValue(new JSONTokener(text).nextValue());
    }

    private static Object toValue(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only an object with exactly one key, whose value is an array, becomes bytes, so
            // {"Uint8List":[1],"x":2} stays a map.
            if (object.length() == 1 && object.optJSONArray("Uint8List") != null) {
                JSONArray array = object.getJSONArray("Uint8List");
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    // Each int is narrowed to a byte, so 240 is stored as -16 and 256 as 0.
                    bytes[i] = (byte) array.getInt(i);
                }
                return bytes;
            }
            // A HashMap keeps no key order, so writing the map back may list keys in a different
            // order than the input.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as the tokener produced them.
        return json;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.append("<").append(bytes.length).append(" bytes");
            // The length test sits in the loop condition, so more than 64 bytes print no hex at
            // all. For example, {-16, 67} prints "<2 bytes F0 43>", because %02X shows a negative
            // byte unsigned.
            for (int i = 0; bytes.length <= 64 && i < bytes.length; i++) {
                out.append(String.format(" %02X", bytes[i]));
            }
            out.append(">");
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                // A key that is not a String is written as its String.valueOf text, so the key 7
                // becomes "7".
                write(entry.getKey() instanceof String ? entry.getKey() : String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(item, out);
                separator = ",";
            }
            out.append(']');
        } else {
            // Numbers, booleans and null are appended as their text, and null becomes "null".
            out.append(value);
        }
    }
}
