package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One JSON object of a reply. Missing keys read as null, 0 or false.
 */
public class JsonResponseData {

    private final JSONObject json;

    public JsonResponseData(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** The value as text (numbers and booleans too); null when missing. */
    public String stringValueWithKey(String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public int intValueWithKey(String key) {
        return json.optInt(key);
    }

    public long longValueWithKey(String key) {
        return json.optLong(key);
    }

    public double doubleValueWithKey(String key) {
        return json.optDouble(key, 0);
    }

    public boolean boolValueWithKey(String key) {
        return json.optBoolean(key);
    }

    public boolean hasKey(String key) {
        return json.has(key);
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** The nested object under key; null when the value is not an object. */
    public JsonResponseData dataWithKey(String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj == null ? null : new JsonResponseData(obj);
    }

    /** The nested objects of the list under key; empty when the value is not a list. */
    @SuppressWarnings("unchecked")
    public <T> List<T> datasWithKey(String key) {
        List<T> list = new ArrayList<T>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    list.add((T) new JsonResponseData(obj));
                }
            }
        }
        return list;
    }

    /** The list under key as text, objects as their JSON text; null when the value is not a list. */
    public List<String> stringArrayValueWithKey(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(String.valueOf(array.opt(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
