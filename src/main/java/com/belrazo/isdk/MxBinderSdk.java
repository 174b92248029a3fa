package com.belrazo.isdk;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;

/**
 * The core: it keeps the data model, talks to the server and answers requests. Replies reach the
 * request's listener, subscription pushes the listener registered under the subscription's id.
 */
public interface MxBinderSdk {

    /** The connection to the server. */
    enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /** Why the connection changed. */
    enum ConnectionErrorReason {
        NONE, NETWORK, SERVER, AUTHENTICATION
    }

    /** What kind of fault broke the connection. */
    enum ConnectionErrorType {
        NONE, TIMEOUT, REFUSED, CLOSED
    }

    /** The signed-in user's state. */
    enum UserState {
        NONE, OFFLINE, ONLINE
    }

    /** The device's network, as {@link com.belrazo.isdk.network.NetworkNotifier} reports it. */
    enum NetworkType {
        NONE, WIFI, WAN
    }

    /** Receives the reply to one request. */
    interface OnResponseListener {
        void onResponse(JsonResponse response, String requestId);
    }

    /** Receives a subscription's first reply (onExecute) and each later change (onResponse). */
    interface OnSubscribeListener {
        void onExecute(JsonResponse response, String id);

        void onResponse(JsonResponse response, String id);
    }

    interface OnConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state, ConnectionErrorReason reason,
                                      ConnectionErrorType errorType);
    }

    interface OnUserStateListener {
        void onUserStateChanged(UserState state, int reason);
    }

    void init(BinderSdkConfig config);

    void cleanup();

    String getUserId();

    boolean isLoggedIn();

    ConnectionState getConnectionState();

    /** A folder under the config's cache path for temporary resource files. */
    String getResourceTempFolder();

    /** Adds a listener; it is called at once with the current state. */
    void addConnectionStateListener(OnConnectionStateListener listener);

    /** Adds a listener; it is called at once with the current state. */
    void addUserStateListener(OnUserStateListener listener);

    /** Sends a request; the listener (may be null) hears the reply, which is also returned. */
    JsonResponse sendRequest(JsonRequest request, OnResponseListener listener);

    /** Sends a request that carries binary content; answers as {@link #sendRequest}. */
    JsonResponse sendBytesRequest(JsonRequest request, OnResponseListener listener);

    /** Sends a subscription; replies go to the listener registered under the request id. */
    void sendLongRequest(JsonRequest request);

    void registerSubscribeListener(String id, OnSubscribeListener listener);

    void unregisterSubscribeListener(String id);

    /** A property of an object (itemId empty or null) or of one of its items; null if missing. */
    String getPropertyStringValue(String objectId, String itemId, String name);

    int getPropertyIntValue(String objectId, String itemId, String name);

    long getPropertyLongValue(String objectId, String itemId, String name);

    boolean getPropertyBoolValue(String objectId, String itemId, String name);

    ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String name);

    boolean isSendNotificationOff(String binderId);

    void setSendNotificationOff(String binderId, boolean off);
}
