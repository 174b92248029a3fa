package com.belrazo.isdk.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): the one
 * rule for the request types no area handles.
 * <ul>
 * <li>RETRIEVE_LIST {property}: the object's (object id, else the caller's user) items of that
 * list, under item_id when given, narrowed by filters (is_x keeps items whose is_x is true,
 * except_meet drops meets): {property: [{id, ...}]}; a subscription then gets the list's
 * pushes.</li>
 * <li>[USER_|BOARD_]CREATE_X / UPLOAD_X: adds to list LISTS(X) (default x + "s") an item from the
 * data, or one per object when data holds that list of objects; item_id is its parent. Replies
 * {id, item_id, x_id, list: [ids]} and pushes ADD.</li>
 * <li>[USER_|BOARD_]UPDATE_X / SET_X: sets the data on the item named by ID_KEYS(X) (default
 * x_id) in data, else item_id; without either, on the object itself. Pushes UPDATE.</li>
 * <li>UNSUBSCRIBE_X: ends the subscription opened under the request's id.</li>
 * <li>[USER_|BOARD_]DELETE_X: removes the items named by the id key, by data.list, else item_id.
 * Pushes DELETE.</li>
 * </ul>
 */
public final class CoreGeneric {

    /** Irregular list names, by the X of CREATE_X (or the whole type). */
    public static final Map<String, String> LISTS = new ConcurrentHashMap<String, String>();
    /** Irregular id keys in data, by the whole type or the X. */
    public static final Map<String, String> ID_KEYS = new ConcurrentHashMap<String, String>();
    /** An item holding this property is listed to that user only (a mention of someone). */
    public static final String VIEWER = "#viewer";
    /** Lists worked out rather than stored, by property: their handler answers RETRIEVE_LIST. */
    public static final Map<String, MxBinderSdkImpl.Handler> VIEWS = new ConcurrentHashMap<String, MxBinderSdkImpl.Handler>();

    static {
        LISTS.put("WAITING_USER", "waiting_users");
        LISTS.put("CATEGORY", "categories");
        ID_KEYS.put("USER_DELETE_TAG", "usertag_id");
    }

    private static final Pattern MUTATION =
            Pattern.compile("^(?:USER_|BOARD_)?(CREATE|UPLOAD|UPDATE|SET|DELETE)_(.+)$");

    private CoreGeneric() {
    }

    static JSONObject handle(CoreCall c) throws JSONException {
        if ("RETRIEVE_LIST".equals(c.type)) {
            return retrieveList(c);
        }
        if (c.type.startsWith("UNSUBSCRIBE_")) {
            // The subscription under the request's id has already ended (see dispatch).
            return c.ok();
        }
        Matcher m = MUTATION.matcher(c.type);
        if (!m.matches()) {
            return null;
        }
        String verb = m.group(1);
        String noun = m.group(2);
        String list = LISTS.containsKey(c.type) ? LISTS.get(c.type)
                : LISTS.containsKey(noun) ? LISTS.get(noun) : noun.toLowerCase(Locale.US) + "s";
        String idKey = ID_KEYS.containsKey(c.type) ? ID_KEYS.get(c.type)
                : ID_KEYS.containsKey(noun) ? ID_KEYS.get(noun) : noun.toLowerCase(Locale.US) + "_id";
        String owner = c.objectOrUser();
        if (owner == null) {
            return c.error(401, "not signed in");
        }
        if (c.store.object(owner) == null) {
            return c.error(404, "no object " + owner);
        }
        if ("CREATE".equals(verb) || "UPLOAD".equals(verb)) {
            return create(c, owner, list, idKey);
        } else if ("DELETE".equals(verb)) {
            return delete(c, owner, list, idKey);
        }
        return update(c, owner, list, idKey);
    }

    static JSONObject retrieveList(CoreCall c) throws JSONException {
        String list = c.str("property");
        String owner = c.objectOrUser();
        if (list != null && VIEWS.containsKey(list)) {
            return VIEWS.get(list).handle(c);
        }
        if (list == null || owner == null) {
            return c.error(400, "no property or object");
        }
        if (c.store.object(owner) == null) {
            return c.error(404, "no object " + owner);
        }
        // An item shown to one user only is listed, and its changes pushed, to that user alone.
        CoreStore.Filter shown = n -> n.str(VIEWER) == null || n.str(VIEWER).equals(c.userId());
        List<CoreStore.Node> items = new ArrayList<CoreStore.Node>();
        for (CoreStore.Node n : c.store.items(owner, list, c.itemId)) {
            if (passes(n, c.filters) && shown.takes(n)) {
                items.add(n);
            }
        }
        c.follow(owner, list, shown);
        return c.okList(list, items);
    }

    /** Filters: is_x keeps items whose is_x is true, except_x drops items whose is_x is true. */
    static boolean passes(CoreStore.Node n, List<String> filters) {
        for (String f : filters) {
            if (f.startsWith("is_") && !n.bool(f)) {
                return false;
            }
            if (f.startsWith("except_") && n.bool("is_" + f.substring(7))) {
                return false;
            }
        }
        return true;
    }

    static JSONObject create(CoreCall c, String owner, String list, String idKey) throws JSONException {
        List<JSONObject> rows = c.objects(list);
        if (rows.isEmpty()) {
            rows.add(c.data);
        }
        JSONArray ids = new JSONArray();
        String last = null;
        for (JSONObject row : rows) {
            Map<String, Object> props = CoreCall.toMap(row, list);
            if (c.userId() != null && !props.containsKey("creator")) {
                props.put("creator", c.userId());
            }
            CoreStore.Node item = c.store.addItem(owner, list, c.itemId, props);
            ids.put(item.id);
            last = item.id;
        }
        for (int i = 0; i < ids.length(); i++) {
            c.store.push(owner, list, ids.getString(i), "ADD");
        }
        return c.ok("id", last, "item_id", last, idKey, last, list, ids);
    }

    static JSONObject update(CoreCall c, String owner, String list, String idKey) throws JSONException {
        String id = c.str(idKey) != null ? c.str(idKey) : c.itemId;
        if (id == null) {
            CoreStore.Node obj = c.store.object(owner);
            obj.props.putAll(c.dataMap());
            obj.props.put("updated_time", c.store.now());
            c.store.event(owner, "OBJECT_UPDATED", null);
            return c.ok("id", owner);
        }
        CoreStore.Node item = c.store.item(owner, id);
        if (item == null) {
            return c.error(404, "no item " + id);
        }
        item.props.putAll(c.dataMap(idKey));
        c.store.update(owner, item);
        return c.ok("id", id, "item_id", id);
    }

    static JSONObject delete(CoreCall c, String owner, String list, String idKey) throws JSONException {
        List<String> ids = c.strings(idKey);
        if (ids.isEmpty()) {
            ids = c.strings(list);
        }
        if (ids.isEmpty() && c.itemId != null) {
            ids.add(c.itemId);
        }
        if (ids.isEmpty()) {
            return c.error(400, "no item to delete");
        }
        for (String id : ids) {
            if (c.store.item(owner, id) == null) {
                return c.error(404, "no item " + id);
            }
        }
        for (String id : ids) {
            CoreStore.Node item = c.store.removeItem(owner, id);
            c.store.push(owner, item.list, id, "DELETE");
        }
        return c.ok("id", ids.get(0));
    }
}
