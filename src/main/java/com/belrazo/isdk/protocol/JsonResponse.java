package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply of the core, read from its JSON:
 * {@code {code: SUCCESS|PENDING|ERROR, error_code, description, request_id, data}}.
 */
public class JsonResponse {

    public enum ResponseCodeType {
        SUCCESS, PENDING, ERROR
    }

    private final JSONObject json;

    public JsonResponse(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public ResponseCodeType getCodeType() {
        String code = json.optString("code");
        for (ResponseCodeType type : ResponseCodeType.values()) {
            if (type.name().equals(code)) {
                return type;
            }
        }
        return ResponseCodeType.ERROR;
    }

    public boolean isRequestSuccess() {
        return getCodeType() == ResponseCodeType.SUCCESS;
    }

    public boolean isRequestPending() {
        return getCodeType() == ResponseCodeType.PENDING;
    }

    /** True once the request is answered, successfully or not. */
    public boolean isRequestDone() {
        return !isRequestPending();
    }

    public int getErrorCode() {
        return json.optInt("error_code");
    }

    public String getErrorDescription() {
        return json.optString("description", null);
    }

    /** The reply's data object; null when there is none. */
    public JsonResponseData getDatas() {
        JSONObject data = json.optJSONObject("data");
        return data == null ? null : new JsonResponseData(data);
    }

    /**
     * A flat id list under key: a list's items (an object item gives its id), or, when the value
     * is an object, the items of the lists it holds. Null when there is no such value.
     */
    public String[] stringArrayValueWithKey(String key) {
        Object value = json.opt(key);
        List<String> ids = new ArrayList<String>();
        if (value instanceof JSONArray) {
            addIds((JSONArray) value, ids);
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (java.util.Iterator<String> it = obj.keys(); it.hasNext(); ) {
                JSONArray array = obj.optJSONArray(it.next());
                if (array != null) {
                    addIds(array, ids);
                }
            }
        } else {
            return null;
        }
        return ids.toArray(new String[0]);
    }

    private static void addIds(JSONArray array, List<String> ids) {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            ids.add(item instanceof JSONObject ? ((JSONObject) item).optString("id") : String.valueOf(item));
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
