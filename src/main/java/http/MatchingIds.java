/*
 * Wraps a JSONObject of matching identifiers. Its public put methods accept only non-empty keys,
 * and either long values or non-empty strings. The copy constructor copies each top-level entry
 * into a new JSONObject, so later puts on one instance do not show up in the other. The
 * package-private getJson hands RequestJson the live object to embed in request bodies.
 */
package http;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マッチング情報を扱うクラス.<br>
 *
 */
public final class MatchingIds {
    private static final String TAG = "s";

    private final JSONObject json;

    /**
     * コンストラクタ.
     */
    public MatchingIds() {
        this.json = new JSONObject();
    }

    /**
     * コピーコンストラクタ.
     */
    public MatchingIds(MatchingIds copyFrom) {
        // A null source is logged and rejected before any state is built.
        if (null == copyFrom) {
            LogProvider.getLogger().error(TAG, "copyFrom is null");
            throw new IllegalArgumentException("copyFrom is null");
        }

        this.json = new JSONObject();

        // Each key is read back with get and put into the new object. A JSONException there is
        // rethrown as IllegalArgumentException, so the constructor fails rather than returning a
        // partial copy.
        Iterator<?> itr = copyFrom.json.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object val;
            try {
                val = copyFrom.json.get(key);
                this.json.put(key, val);
            } catch (JSONException e) {
                LogProvider.getLogger().errorWithException(TAG, "json error", e);
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Returns the live object, not a copy. Callers that embed it receive a copy from
     * OptingManagerConfig.getMatchingInfo, so nothing they do reaches the stored settings.
     */
    JSONObject getJson() {
        return this.json;
    }

    /**
     * Long型の値を追加する.
     *
     * @param key   キー
     * @param value 値
     */
    public void putLong(String key, long value) {
        // The key is checked before the put, so a rejected key leaves the object unchanged.
        this.validateKey(key);

        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            LogProvider.getLogger().errorWithException(TAG, "json error", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * String型の値を追加する.
     *
     * @param key   キー
     * @param value 値
     */
    public void putString(String key, String value) {
        this.validateKey(key);
        this.validateValue(value);

        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            LogProvider.getLogger().errorWithException(TAG, "json error", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both are rejected with
     * IllegalArgumentException.
     */
    private void validateKey(String key) {
        if (TextUtils.isEmpty(key)) {
            LogProvider.getLogger().error(TAG, "key is null or empty");
            throw new IllegalArgumentException("key is null or empty");
        }
    }

    private void validateValue(String value) {
        if (TextUtils.isEmpty(value)) {
            LogProvider.getLogger().error(TAG, "value is null or empty");
            throw new IllegalArgumentException("value is null or empty");
        }
    }
}
