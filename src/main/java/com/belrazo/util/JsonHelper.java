package com.belrazo.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * JSON text of plain Java values: maps, collections, arrays, strings, numbers and booleans.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    public static String stringify(Object value) {
        Object json = toJson(value);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /** The JSON form of a plain value: maps become objects, collections and arrays become arrays. */
    public static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (org.json.JSONException ignored) {
                    // a key is never null here
                }
            }
            return obj;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
