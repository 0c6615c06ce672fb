package app.json.rules;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JSONObject} subclass which wraps nested dictionary values from nested {@link SchemaRecord} objects
 * and applies itself recursively.
 */
public final class NestedJsonObject extends JSONObject
{
    public NestedJsonObject()
    {
        super();
    }

    /**
     * A null map yields an empty object. Keys go through String.valueOf, so a null key becomes
     * "null". Two keys with the same string form overwrite each other, and the later entry wins.
     */
    public static NestedJsonObject fromMap(final Map map) throws JSONException
    {
        final NestedJsonObject jsonObject = new NestedJsonObject();
        if (map != null)
        {
            for (Object o : map.entrySet())
            {
                @SuppressWarnings("unchecked")
                final Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) o;
                jsonObject.put(String.valueOf(entry.getKey()), wrapValue(entry.getValue()));
            }
        }
        return jsonObject;
    }

    /**
     * Nested records are replaced by their value maps. Maps and Lists are converted recursively,
     * and any other value is returned as it is.
     */
    public static Object wrapValue(final Object object) throws JSONException
    {
        if (object instanceof SchemaRecord)
        {
            return fromMap(((SchemaRecord) object).getValueMap());
        }
        else if (object instanceof Map)
        {
            return fromMap((Map) object);
        }
        else if (object instanceof List)
        {
            final List nested = (List) object;
            JSONArray array = new JSONArray();
            for(Object o : nested)
            {
                array.put(NestedJsonObject.wrapValue(o));
            }
            return array;
        }

        else {
            return object;
        }
    }

    @Override
    public NestedJsonObject put(String s, Object o) throws JSONException {
        // Every put is routed through wrapValue, so a Map, List or record added later is converted the
        // same way. The cast holds because super.put returns this.
        return (NestedJsonObject) super.put(s, wrapValue(o));
    }
}
