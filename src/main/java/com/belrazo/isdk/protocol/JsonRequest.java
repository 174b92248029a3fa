/*
 * Builds a core request as one JSONObject. The constructor sets the type, and each setter writes a
 * top-level key. Data and option items go into nested objects that are created on first use, and
 * filters are appended to an array. toString returns the finished text.
 */
package com.belrazo.isdk.protocol;

import com.belrazo.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * A request to the core, written as JSON:
 * {@code {type, request_id, object_id, item_id, subscribe, silent, report_progress, data:{}, options:{}, filters:[]}}.
 */
public class JsonRequest {

    /**
     * Every setter writes into this one object, so setting a key again replaces its earlier value.
     */
    private final JSONObject json = new JSONObject();

    public JsonRequest(String type) {
        put(json, "type", type);
    }

    public void setRequestId(String requestId) {
        put(json, "request_id", requestId);
    }

    public void setObjectId(String objectId) {
        put(json, "object_id", objectId);
    }

    public void setItemId(String itemId) {
        put(json, "item_id", itemId);
    }

    public void setSubscribe(boolean subscribe) {
        put(json, "subscribe", subscribe);
    }

    public void setSilent(boolean silent) {
        put(json, "silent", silent);
    }

    public void setReportProgress(boolean reportProgress) {
        put(json, "report_progress", reportProgress);
    }

    /** Adds a value under data: a string, number, boolean, list, array, map or JSON value. */
    public void addDataItem(String key, Object value) {
        // JsonHelper.toJson converts the value first; a later item with the same key replaces the
        // earlier one.
        put(section("data"), key, JsonHelper.toJson(value));
    }

    public void addOptionItem(String key, Object value) {
        put(section("options"), key, JsonHelper.toJson(value));
    }

    public void addFilter(String filter) {
        // Each call appends, so filters keep their order and duplicates stay.
        JSONArray filters = json.optJSONArray("filters");
        if (filters == null) {
            filters = new JSONArray();
            put(json, "filters", filters);
        }
        filters.put(filter);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private JSONObject section(String name) {
        JSONObject section = json.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            put(json, name, section);
        }
        return section;
    }

    private static void put(JSONObject obj, String key, Object value) {
        try {
            // Null is stored as JSONObject.NULL, so the key is written with an explicit null
            // rather than being removed.
            obj.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN or infinite number, becomes an unchecked
            // IllegalArgumentException naming the key.
            throw new IllegalArgumentException(key, e);
        }
    }
}
