package com.belrazo.isdk.impl;

import com.belrazo.isdk.protocol.JsonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's data, part of the {@link MxBinderSdkImpl} stand-in (the maker's native
 * core and its server): objects (users, binders, orgs, teams...) holding properties and items,
 * each item in a named list (users, tags, boards, folders...) and optionally under a parent item.
 * One store serves every MxBinderSdkImpl of the process, so several instances act as several
 * users of one server. It also keeps the open subscriptions and pushes changes to them.
 */
public final class CoreStore {

    /** An object or an item: its id, list, parent item and properties. */
    public static final class Node {
        public final String id;
        public final String list;
        public String parent;
        public final Map<String, Object> props = new LinkedHashMap<String, Object>();
        /** Items of an object, in creation order. */
        public final Map<String, Node> items = new LinkedHashMap<String, Node>();

        Node(String id, String list) {
            this.id = id;
            this.list = list;
        }

        public String str(String name) {
            Object v = props.get(name);
            return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
        }

        public boolean bool(String name) {
            return toBool(props.get(name));
        }

        /** The item and its properties as a reply writes it: {id, ...}. */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, Object> e : props.entrySet()) {
                    // Keys starting with # are the server's own (passwords, codes).
                    if (!e.getKey().startsWith("#")) {
                        json.put(e.getKey(), e.getValue());
                    }
                }
                json.put("id", id);
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /** Which items' changes a subscription takes, when it follows only some of a list. */
    public interface Filter {
        boolean takes(Node item);
    }

    /** An open subscription: who holds it, on which object, and which list or kind it follows. */
    static final class Sub {
        final MxBinderSdkImpl session;
        final String requestId;
        final String objectId;
        /** A list name, or {@link #EVENTS} for an object's event stream. */
        final String list;
        /** Null: every change of the list. */
        final Filter filter;

        Sub(MxBinderSdkImpl session, String requestId, String objectId, String list, Filter filter) {
            this.session = session;
            this.requestId = requestId;
            this.objectId = objectId;
            this.list = list;
            this.filter = filter;
        }
    }

    public static final String EVENTS = "#events";

    private static final CoreStore INSTANCE = new CoreStore();

    private final Map<String, Node> objects = new LinkedHashMap<String, Node>();
    private final List<Sub> subs = new ArrayList<Sub>();
    private long sequence = 1000;
    private long lastTime;

    private CoreStore() {
    }

    public static CoreStore get() {
        return INSTANCE;
    }

    /** Forgets every object and subscription (a fresh server). */
    public synchronized void reset() {
        objects.clear();
        subs.clear();
    }

    public synchronized String newId(String prefix) {
        return prefix + (++sequence);
    }

    public synchronized long now() {
        // Strictly increasing, so records made in one millisecond still sort.
        long t = System.currentTimeMillis();
        if (t <= lastTime) {
            t = lastTime + 1;
        }
        lastTime = t;
        return t;
    }

    // ---- objects and items ----

    public synchronized Node object(String objectId) {
        return objectId == null ? null : objects.get(objectId);
    }

    /** The object when it is of the kind ("user", "board", "org"...), else null. */
    public synchronized Node object(String objectId, String kind) {
        Node node = object(objectId);
        return node != null && kind.equals(node.props.get("kind")) ? node : null;
    }

    public synchronized Node createObject(String objectId, String kind) {
        Node node = objects.get(objectId);
        if (node == null) {
            node = new Node(objectId, kind);
            node.props.put("kind", kind);
            objects.put(objectId, node);
        }
        return node;
    }

    public synchronized void removeObject(String objectId) {
        objects.remove(objectId);
    }

    /** All objects of a kind ("user", "board", "org"...). */
    public synchronized List<Node> objects(String kind) {
        List<Node> result = new ArrayList<Node>();
        for (Node n : objects.values()) {
            if (kind.equals(n.props.get("kind"))) {
                result.add(n);
            }
        }
        return result;
    }

    /** The first object of a kind whose property equals value (case-insensitive), or null. */
    public synchronized Node findObject(String kind, String name, String value) {
        if (value == null) {
            return null;
        }
        for (Node n : objects(kind)) {
            if (value.equalsIgnoreCase(n.str(name))) {
                return n;
            }
        }
        return null;
    }

    public synchronized Node item(String objectId, String itemId) {
        Node obj = object(objectId);
        return obj == null || itemId == null ? null : obj.items.get(itemId);
    }

    public synchronized Node addItem(String objectId, String list, String parent, Map<String, Object> props) {
        return addItem(objectId, list, parent, props, null);
    }

    /** The same under the given id when it is free (one the client was handed beforehand), else a new one. */
    public synchronized Node addItem(String objectId, String list, String parent, Map<String, Object> props, String id) {
        Node obj = object(objectId);
        if (obj == null) {
            return null;
        }
        Node item = new Node(id != null && !obj.items.containsKey(id) ? id : newId(prefixOf(list)), list);
        item.parent = parent;
        long t = now();
        item.props.put("created_time", t);
        item.props.put("updated_time", t);
        if (props != null) {
            item.props.putAll(props);
        }
        obj.items.put(item.id, item);
        return item;
    }

    public synchronized Node removeItem(String objectId, String itemId) {
        Node obj = object(objectId);
        return obj == null || itemId == null ? null : obj.items.remove(itemId);
    }

    /** Adds an item and pushes ADD to the list's subscribers (nothing when the object is gone). */
    public Node addAndPush(String objectId, String list, String parent, Map<String, Object> props) {
        Node item = addItem(objectId, list, parent, props);
        if (item != null) {
            push(objectId, list, item.id, "ADD");
        }
        return item;
    }

    /** Stamps an item's updated_time and pushes UPDATE to its list's subscribers. */
    public void update(String objectId, Node item) {
        item.props.put("updated_time", now());
        push(objectId, item.list, item.id, "UPDATE");
    }

    /** Removes an item and pushes DELETE to the list's subscribers. */
    public void removeAndPush(String objectId, String list, String itemId) {
        Node item = removeItem(objectId, itemId);
        push(objectId, list, itemId, "DELETE", null, item);
    }

    /** Moves an item behind all others of its object, so that its list names it last. */
    public synchronized void moveToEnd(String objectId, String itemId) {
        Node item = removeItem(objectId, itemId);
        if (item != null) {
            object(objectId).items.put(itemId, item);
        }
    }

    /** Items of a list, optionally under one parent item (null = any parent). */
    public synchronized List<Node> items(String objectId, String list, String parent) {
        List<Node> result = new ArrayList<Node>();
        Node obj = object(objectId);
        if (obj != null) {
            for (Node n : obj.items.values()) {
                if (n.list.equals(list) && (parent == null || parent.equals(n.parent))) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    /** The first item of a list whose property equals value, or null. */
    public synchronized Node findItem(String objectId, String list, String name, String value) {
        for (Node n : items(objectId, list, null)) {
            if (value != null && value.equals(n.str(name))) {
                return n;
            }
        }
        return null;
    }

    private static String prefixOf(String list) {
        String p = list.replace("_", "").toUpperCase();
        return p.length() > 3 ? p.substring(0, 3) : p;
    }

    // ---- subscriptions and pushes ----

    synchronized void subscribe(MxBinderSdkImpl session, String requestId, String objectId, String list, Filter filter) {
        subs.add(new Sub(session, requestId, objectId, list, filter));
    }

    synchronized void unsubscribe(MxBinderSdkImpl session, String objectId, String list) {
        Sub chosen = null;
        for (Sub s : subs) {
            if (s.session == session && s.objectId.equals(objectId) && s.list.equals(list)) {
                // One subscription per unsubscribe: others on the same object stay. The one whose
                // listener the client has already dropped goes first.
                if (chosen == null || (session.listens(chosen.requestId) && !session.listens(s.requestId))) {
                    chosen = s;
                }
            }
        }
        subs.remove(chosen);
    }

    /** Ends the session's subscription opened under this request id. */
    synchronized void unsubscribeRequest(MxBinderSdkImpl session, String requestId) {
        for (Iterator<Sub> it = subs.iterator(); it.hasNext(); ) {
            Sub s = it.next();
            if (s.session == session && s.requestId.equals(requestId)) {
                it.remove();
            }
        }
    }

    synchronized void dropSession(MxBinderSdkImpl session) {
        for (Iterator<Sub> it = subs.iterator(); it.hasNext(); ) {
            if (it.next().session == session) {
                it.remove();
            }
        }
    }

    /** Pushes {list: [{id, operation}]} to every subscriber of the object's list. */
    public void push(String objectId, String list, String itemId, String operation) {
        push(objectId, list, itemId, operation, null);
    }

    /** The same, the change also carrying values (properties a subscription asked for). */
    public void push(String objectId, String list, String itemId, String operation, Map<String, Object> values) {
        push(objectId, list, itemId, operation, values, item(objectId, itemId));
    }

    /**
     * Pushes the change of an item, as it stands (null when gone), to the subscribers that take it.
     */
    private void push(String objectId, String list, String itemId, String operation, Map<String, Object> values,
                      Node item) {
        JSONObject change = new JSONObject();
        try {
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    change.put(e.getKey(), e.getValue());
                }
            }
            change.put("id", itemId);
            change.put("operation", operation);
            JSONObject data = new JSONObject();
            data.put(list, new JSONArray().put(change));
            deliver(objectId, list, data, item);
        } catch (Exception ignored) {
        }
    }

    /** Pushes {event: [{name, ...}]} to every subscriber of the object's events. */
    public void event(String objectId, String name, Map<String, Object> values) {
        event(objectId, EVENTS, name, values);
    }

    /** The same to the subscribers of one of the object's lists. */
    public void event(String objectId, String list, String name, Map<String, Object> values) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("name", name);
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    ev.put(e.getKey(), e.getValue());
                }
            }
            JSONObject data = new JSONObject();
            data.put("event", new JSONArray().put(ev));
            deliver(objectId, list, data, null);
        } catch (Exception ignored) {
        }
    }

    private final ThreadLocal<List<Runnable>> held = new ThreadLocal<List<Runnable>>();
    private final ThreadLocal<Integer> holdDepth = new ThreadLocal<Integer>();

    /**
     * Holds the pushes a request causes until its reply has reached the caller (a server answers
     * a request before the changes it broadcasts arrive). Calls nest; the outermost end() sends.
     */
    void hold() {
        if (held.get() == null) {
            held.set(new ArrayList<Runnable>());
            holdDepth.set(0);
        }
        holdDepth.set(holdDepth.get() + 1);
    }

    void release() {
        int depth = holdDepth.get() - 1;
        holdDepth.set(depth);
        if (depth == 0) {
            List<Runnable> queue = held.get();
            held.remove();
            for (Runnable r : queue) {
                r.run();
            }
        }
    }

    /** Pushes data to the subscribers of the object's list that take the item (null: all). */
    void deliver(final String objectId, final String list, final JSONObject data, final Node item) {
        afterReply(new Runnable() {
            @Override
            public void run() {
                try {
                    send(objectId, list, data, item);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** Pushes data to one subscription, after the reply of the request being answered. */
    void pushTo(final MxBinderSdkImpl session, final String requestId, final JSONObject data) {
        afterReply(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = new JSONObject();
                try {
                    reply.put("code", "SUCCESS");
                    reply.put("request_id", requestId);
                    reply.put("data", data);
                } catch (Exception ignored) {
                }
                session.deliverPush(requestId, new JsonResponse(reply.toString()));
            }
        });
    }

    /** Runs r once the reply of the request being answered has reached the caller (now if none is held). */
    private void afterReply(Runnable r) {
        List<Runnable> queue = held.get();
        if (queue != null) {
            queue.add(r);
        } else {
            r.run();
        }
    }

    private void send(String objectId, String list, JSONObject data, Node item) throws Exception {
        List<Sub> targets = new ArrayList<Sub>();
        synchronized (this) {
            for (Sub s : subs) {
                if (s.objectId.equals(objectId) && s.list.equals(list)
                        && (s.filter == null || item == null || s.filter.takes(item))) {
                    targets.add(s);
                }
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("code", "SUCCESS");
        reply.put("data", data);
        for (Sub s : targets) {
            reply.put("request_id", s.requestId);
            s.session.deliverPush(s.requestId, new JsonResponse(reply.toString()));
        }
    }

    // ---- value conversions ----

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v)));
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
