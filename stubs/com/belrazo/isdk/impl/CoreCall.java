package com.belrazo.isdk.impl;

import com.belrazo.isdk.protocol.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): one
 * request as a handler sees it, with helpers to read its fields and to write the reply
 * ({code, error_code, description, request_id, data}).
 */
public final class CoreCall {

    public final MxBinderSdkImpl session;
    public final CoreStore store = CoreStore.get();
    public final String type;
    public final String requestId;
    public final String objectId;
    public final String itemId;
    /** True for a subscription (sendLongRequest, or subscribe set on the request). */
    public final boolean subscribe;
    public final JSONObject data;
    public final JSONObject options;
    public final List<String> filters = new ArrayList<String>();

    private final MxBinderSdkImpl.OnResponseListener listener;

    CoreCall(MxBinderSdkImpl session, JSONObject req, boolean longRequest,
             MxBinderSdkImpl.OnResponseListener listener) {
        this.session = session;
        this.listener = listener;
        type = req.optString("type");
        requestId = emptyToNull(req.optString("request_id", null));
        objectId = emptyToNull(req.optString("object_id", null));
        itemId = emptyToNull(req.optString("item_id", null));
        subscribe = longRequest || req.optBoolean("subscribe");
        JSONObject d = req.optJSONObject("data");
        data = d == null ? new JSONObject() : d;
        JSONObject o = req.optJSONObject("options");
        options = o == null ? new JSONObject() : o;
        JSONArray f = req.optJSONArray("filters");
        for (int i = 0; f != null && i < f.length(); i++) {
            filters.add(f.optString(i));
        }
    }

    // ---- reading the request ----

    /** The caller's user id (null when signed out). */
    public String userId() {
        return session.getUserId();
    }

    /** The caller's user object (null when signed out). */
    public CoreStore.Node user() {
        return userId() == null ? null : store.object(userId());
    }

    /** The request's object id, or the caller's user when it names none. */
    public String objectOrUser() {
        return objectId != null ? objectId : userId();
    }

    public boolean has(String key) {
        return data.has(key) && !data.isNull(key);
    }

    public String str(String key) {
        return has(key) ? emptyToNull(data.optString(key)) : null;
    }

    public boolean bool(String key) {
        return CoreStore.toBool(data.opt(key));
    }

    public long num(String key) {
        return CoreStore.toLong(data.opt(key));
    }

    /** A list of strings; a single string, or a JSON text of a list, also counts. */
    public List<String> strings(String key) {
        List<String> result = new ArrayList<String>();
        Object v = data.opt(key);
        if (v instanceof String && ((String) v).startsWith("[")) {
            try {
                v = new JSONArray((String) v);
            } catch (JSONException ignored) {
            }
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                Object e = a.opt(i);
                result.add(e instanceof JSONObject ? ((JSONObject) e).optString("id") : String.valueOf(e));
            }
        } else if (v != null && v != JSONObject.NULL && !"".equals(v)) {
            result.add(String.valueOf(v));
        }
        return result;
    }

    /** A list of objects ([{...}]), or of JSON texts of objects. */
    public List<JSONObject> objects(String key) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            Object e = a.opt(i);
            if (e instanceof JSONObject) {
                result.add((JSONObject) e);
            } else if (e instanceof String) {
                try {
                    result.add(new JSONObject((String) e));
                } catch (JSONException ignored) {
                }
            }
        }
        return result;
    }

    /** The data items as properties, leaving out the given keys. */
    public Map<String, Object> dataMap(String... except) {
        return toMap(data, except);
    }

    static Map<String, Object> toMap(JSONObject json, String... except) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        outer:
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            for (String e : except) {
                if (e.equals(key)) {
                    continue outer;
                }
            }
            map.put(key, json.opt(key));
        }
        return map;
    }

    // ---- replying ----

    /** A SUCCESS reply whose data holds the given key/value pairs. */
    public JSONObject ok(Object... keyValues) {
        return okData(json(keyValues));
    }

    public JSONObject okData(JSONObject d) {
        JSONObject reply = new JSONObject();
        put(reply, "code", "SUCCESS");
        put(reply, "data", d);
        return reply;
    }

    /** Whether a reply (of another handler this one wraps) is a success. */
    static boolean succeeded(JSONObject reply) {
        return "SUCCESS".equals(reply.optString("code"));
    }

    public JSONObject error(int code, String description) {
        JSONObject reply = new JSONObject();
        put(reply, "code", "ERROR");
        put(reply, "error_code", code);
        put(reply, "description", description);
        return reply;
    }

    /** Sends a PENDING reply (progress) to the request's listener before the final one. */
    public void progress(JSONObject d) {
        if (listener != null) {
            JSONObject reply = new JSONObject();
            put(reply, "code", "PENDING");
            put(reply, "request_id", requestId);
            put(reply, "data", d);
            listener.onResponse(new JsonResponse(reply.toString()), requestId);
        }
    }

    /** When this call is a subscription, later changes of the object's list are pushed to it. */
    public void follow(String objectId, String list) {
        follow(objectId, list, null);
    }

    /** The same for the changes of the items the filter takes (null: all). */
    public void follow(String objectId, String list, CoreStore.Filter filter) {
        if (subscribe && requestId != null && objectId != null) {
            store.subscribe(session, requestId, objectId, list, filter);
        }
    }

    /** Pushes data to this call's own subscription after its first reply. */
    public void later(Object... keyValues) {
        if (requestId != null) {
            store.pushTo(session, requestId, json(keyValues));
        }
    }

    /** A list reply {list: [{id, ...}]} of nodes. */
    public JSONObject okList(String list, List<CoreStore.Node> nodes) {
        JSONArray array = new JSONArray();
        for (CoreStore.Node n : nodes) {
            array.put(n.toJson());
        }
        return ok(list, array);
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject d = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(d, (String) keyValues[i], keyValues[i + 1]);
        }
        return d;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    static String emptyToNull(String s) {
        return s == null || s.isEmpty() || "null".equals(s) ? null : s;
    }
}
