package com.belrazo.isdk.impl;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's native core and its server, which the shipped product bridged to and
 * which cannot be had. It keeps the server's data in one in-memory {@link CoreStore} shared by
 * every instance in the process (each instance is one signed-in client, so a second instance can
 * act as another user) and answers each request from what earlier requests put there. Replies are
 * synchronous: the listener runs inside sendRequest, which also returns the reply. Subscriptions
 * (registerSubscribeListener + sendLongRequest) get their first reply in onExecute and each later
 * change in onResponse as {list: [{id, operation: ADD|UPDATE|DELETE}]} or {event: [{name, ...}]};
 * the pushes a request causes arrive after its own reply. An item that names an object (board_id,
 * user_id) lends that object's properties it lacks (a user's binder item reads its binder's name).
 * The connection state follows the network type the app tells NetworkNotifier.
 *
 * How to add a request type: write a {@link Handler} (it gets a {@link CoreCall} with the request's
 * fields and returns call.ok(key, value, ...) or call.error(code, text)) and register it with
 * {@code handle("TYPE", handler)} from the static install() of an area class in this package
 * (one class per area, e.g. AccountArea, BoardArea); add that class's install() line to the static
 * block below. Types with no handler go to {@link CoreGeneric}: RETRIEVE_LIST and the
 * CREATE_/UPLOAD_/UPDATE_/SET_/DELETE_ rule on a list (its tables LISTS and ID_KEYS take irregular
 * names). A property that is worked out rather than stored is added with {@code compute(name, fn)}.
 * CoreStore's addAndPush, update and removeAndPush change an item and push ADD, UPDATE or DELETE.
 * Tests put what only an admin or another kind of client creates through {@link #seed}.
 */
public class MxBinderSdkImpl implements MxBinderSdk {

    /** Answers one request type. */
    public interface Handler {
        JSONObject handle(CoreCall call) throws JSONException;
    }

    /** Answers a request once an area's wrapper has found the item (or binder) it is about. */
    interface ItemHandler {
        JSONObject handle(CoreCall call, CoreStore.Node item) throws JSONException;
    }

    /** Works out a property for one caller; null when it does not apply (the stored value is read). */
    public interface Computed {
        Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item);
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<String, Handler>();
    private static final Map<String, Computed> COMPUTED = new ConcurrentHashMap<String, Computed>();

    static {
        AccountArea.install();
        BoardArea.install();
        OrgArea.install();
        ContentArea.install();
        TodoRequests.install();
        MeetArea.install();
        PeopleArea.install();
        PageRequests.install();
        MediaRequests.install();
        PresentRequests.install();
        // Other areas: add their install() line here.
    }

    public static void handle(String type, Handler handler) {
        HANDLERS.put(type, handler);
    }

    /** The handler registered for a type, or null; an area may wrap one another area registered. */
    static Handler handler(String type) {
        return HANDLERS.get(type);
    }

    public static void compute(String property, Computed computed) {
        COMPUTED.put(property, computed);
    }

    /** The computed registered for a property, or null; an area may wrap one another area registered. */
    static Computed computed(String property) {
        return COMPUTED.get(property);
    }

    /**
     * Seeding for tests: puts an object (itemId null) or an item of one of its lists into the
     * server's store, as an admin or another kind of client would (org units, bots, agents,
     * transactions, audit-log entries...), and pushes ADD to the list's subscribers. An object is
     * created when missing ("kind" in props names its kind). Returns the id of what was put.
     */
    public static String seed(String objectId, String list, Map<String, Object> props) {
        CoreStore store = CoreStore.get();
        if (store.object(objectId) == null) {
            Object kind = props != null && list == null ? props.get("kind") : null;
            store.createObject(objectId, kind == null ? "object" : String.valueOf(kind));
        }
        if (list == null) {
            if (props != null) {
                store.object(objectId).props.putAll(props);
            }
            return objectId;
        }
        Map<String, Object> p = props == null ? new HashMap<String, Object>() : new HashMap<String, Object>(props);
        Object parent = p.remove("parent");
        return store.addAndPush(objectId, list, parent == null ? null : String.valueOf(parent), p).id;
    }

    /** Empties the server's store (a fresh server); instances stay signed in to nothing. */
    public static void resetServer() {
        CoreStore.get().reset();
    }

    private BinderSdkConfig config;
    private volatile String userId;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile UserState userState = UserState.NONE;
    /** The network type last heard from NetworkNotifier. */
    private volatile NetworkType network;
    private final NetworkNotifier.OnNetworkTypeListener networkListener = new NetworkNotifier.OnNetworkTypeListener() {
        @Override
        public void onNetworkTypeChanged(NetworkType type) {
            followNetwork(type);
        }
    };
    private final List<OnConnectionStateListener> connectionListeners = new CopyOnWriteArrayList<OnConnectionStateListener>();
    private final List<OnUserStateListener> userListeners = new CopyOnWriteArrayList<OnUserStateListener>();
    private final Map<String, OnSubscribeListener> subscribeListeners = new ConcurrentHashMap<String, OnSubscribeListener>();
    private final Set<String> notificationOff = new HashSet<String>();

    public MxBinderSdkImpl() {
    }

    @Override
    public void init(BinderSdkConfig config) {
        this.config = config;
        network = NetworkNotifier.getInstance().getNetworkType();
        NetworkNotifier.getInstance().addListener(networkListener);
        setConnectionState(ConnectionState.DISCONNECTED);
        setConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void cleanup() {
        CoreStore.get().dropSession(this);
        subscribeListeners.clear();
        NetworkNotifier.getInstance().removeListener(networkListener);
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isLoggedIn() {
        return userId != null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String getResourceTempFolder() {
        File base = config != null && config.cachePath != null ? new File(config.cachePath)
                : new File(System.getProperty("java.io.tmpdir"), "binder.data");
        File dir = new File(base, "tmp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    public void addConnectionStateListener(OnConnectionStateListener listener) {
        connectionListeners.add(listener);
        listener.onConnectionStateChanged(connectionState, ConnectionErrorReason.NONE, ConnectionErrorType.NONE);
    }

    @Override
    public void addUserStateListener(OnUserStateListener listener) {
        userListeners.add(listener);
        listener.onUserStateChanged(userState, 0);
    }

    @Override
    public JsonResponse sendRequest(JsonRequest request, OnResponseListener listener) {
        CoreCall call = newCall(request, false, listener);
        CoreStore.get().hold();
        try {
            JsonResponse response = dispatch(call);
            if (listener != null) {
                listener.onResponse(response, call.requestId);
            }
            return response;
        } finally {
            CoreStore.get().release();
        }
    }

    @Override
    public JsonResponse sendBytesRequest(JsonRequest request, OnResponseListener listener) {
        return sendRequest(request, listener);
    }

    @Override
    public void sendLongRequest(JsonRequest request) {
        CoreCall call = newCall(request, true, null);
        CoreStore.get().hold();
        try {
            JsonResponse response = dispatch(call);
            OnSubscribeListener listener = call.requestId == null ? null : subscribeListeners.get(call.requestId);
            if (listener != null) {
                listener.onExecute(response, call.requestId);
            }
        } finally {
            CoreStore.get().release();
        }
    }

    @Override
    public void registerSubscribeListener(String id, OnSubscribeListener listener) {
        subscribeListeners.put(id, listener);
    }

    @Override
    public void unregisterSubscribeListener(String id) {
        subscribeListeners.remove(id);
    }

    @Override
    public String getPropertyStringValue(String objectId, String itemId, String name) {
        Object v = value(objectId, itemId, name);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    @Override
    public int getPropertyIntValue(String objectId, String itemId, String name) {
        return (int) CoreStore.toLong(value(objectId, itemId, name));
    }

    @Override
    public long getPropertyLongValue(String objectId, String itemId, String name) {
        return CoreStore.toLong(value(objectId, itemId, name));
    }

    @Override
    public boolean getPropertyBoolValue(String objectId, String itemId, String name) {
        return CoreStore.toBool(value(objectId, itemId, name));
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String name) {
        ArrayList<String> result = new ArrayList<String>();
        Object v = value(objectId, itemId, name);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                result.add(a.optString(i));
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public boolean isSendNotificationOff(String binderId) {
        synchronized (notificationOff) {
            return notificationOff.contains(binderId);
        }
    }

    @Override
    public void setSendNotificationOff(String binderId, boolean off) {
        synchronized (notificationOff) {
            if (off) {
                notificationOff.add(binderId);
            } else {
                notificationOff.remove(binderId);
            }
        }
    }

    // ---- used by the areas ----

    /** The server's https address from the config (null before init). */
    String domainUrl() {
        return config == null ? null : config.domainUrl;
    }

    /** Signs this client in as the user (null signs out) and tells the user-state listeners. */
    void signIn(String newUserId) {
        userId = newUserId;
        userState = newUserId == null ? UserState.NONE : UserState.ONLINE;
        if (newUserId == null) {
            CoreStore.get().dropSession(this);
        }
        for (OnUserStateListener l : userListeners) {
            l.onUserStateChanged(userState, 0);
        }
    }

    /** Whether a subscription listener is still registered under this request id. */
    boolean listens(String requestId) {
        return subscribeListeners.containsKey(requestId);
    }

    void deliverPush(String requestId, JsonResponse response) {
        OnSubscribeListener listener = subscribeListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(response, requestId);
        }
    }

    /**
     * A property as this client reads it: a computed value, else the stored one; an item that
     * points at an object (board_id, user_id) lends that object's properties it lacks.
     */
    Object value(String objectId, String itemId, String name) {
        CoreStore store = CoreStore.get();
        CoreStore.Node object = store.object(objectId);
        if (object == null) {
            return null;
        }
        CoreStore.Node item = itemId == null || itemId.isEmpty() ? null : store.item(objectId, itemId);
        if (item == null && itemId != null && !itemId.isEmpty()) {
            return null;
        }
        Computed computed = COMPUTED.get(name);
        if (computed != null) {
            Object v = computed.value(this, object, item);
            if (v != null) {
                return v;
            }
        }
        CoreStore.Node node = item != null ? item : object;
        if (node.props.containsKey(name) && !name.startsWith("#")) {
            return node.props.get(name);
        }
        if ("id".equals(name)) {
            return node.id;
        }
        if (item != null) {
            for (String ref : new String[]{"board_id", "user_id"}) {
                CoreStore.Node target = store.object(item.str(ref));
                if (target != null && target.props.containsKey(name) && !name.startsWith("#")) {
                    return target.props.get(name);
                }
            }
        }
        return null;
    }

    private CoreCall newCall(JsonRequest request, boolean longRequest, OnResponseListener listener) {
        JSONObject json;
        try {
            json = new JSONObject(request.toString());
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return new CoreCall(this, json, longRequest, listener);
    }

    private JsonResponse dispatch(CoreCall call) {
        JSONObject reply;
        try {
            if (call.type.startsWith("UNSUBSCRIBE_") && call.requestId != null) {
                CoreStore.get().unsubscribeRequest(this, call.requestId);
            }
            Handler handler = HANDLERS.get(call.type);
            reply = handler != null ? handler.handle(call) : CoreGeneric.handle(call);
            if (reply == null) {
                reply = call.error(400, "unknown request type " + call.type);
            }
        } catch (JSONException e) {
            reply = call.error(400, e.getMessage());
        }
        CoreCall.put(reply, "request_id", call.requestId);
        return new JsonResponse(reply.toString());
    }

    /**
     * Follows the network type the app tells the core (NetworkNotifier): a change to none drops
     * the connection, a change to Wi-Fi or mobile brings it back. The type at init is the start
     * (NetworkNotifier says none until the app tells it anything).
     */
    private synchronized void followNetwork(NetworkType told) {
        if (told != network) {
            network = told;
            ConnectionState state = told == NetworkType.NONE ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTED;
            if (state != connectionState) {
                setConnectionState(state);
            }
        }
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        for (OnConnectionStateListener l : connectionListeners) {
            l.onConnectionStateChanged(state, ConnectionErrorReason.NONE, ConnectionErrorType.NONE);
        }
    }
}
