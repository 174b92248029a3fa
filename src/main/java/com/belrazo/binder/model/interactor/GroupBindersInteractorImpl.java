/*
 * Keeps an in-memory map of one organization's group binders and keeps it current through one
 * long-lived subscription to the binder SDK. init must run first, because it stores the org id,
 * the event callback and the SDK instance that every other method uses. subscribe registers a
 * listener under a fresh id and sends a subscribing RETRIEVE_LIST request. The full list comes
 * back through onExecute and rebuilds the map; later pushes come through onResponse and become
 * created, updated, deleted or last-feed events. Two other methods send one-shot integration
 * requests, and cleanup ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GroupBindersInteractorImpl implements GroupBindersInteractor {

    private static final String TAG = "GroupBindersInteractorImpl";

    private MxBinderSdk binderSdk;
    /**
     * Keyed by board id. A full list response rebuilds it and ADD/DELETE updates patch it, so
     * events hand out the same GroupBinder objects the list returned.
     */
    private final Map<String, GroupBinder> binders = new HashMap<>();
    private GroupBindersInteractor.OnGroupBinderCallback callback;
    /**
     * Id of the active subscription, used both as the listener key and as the request id; null
     * when nothing is subscribed.
     */
    private String subscribeId;
    private String orgId;

    /**
     * On success the map is cleared before refilling, so boards missing from the new list
     * disappear, and duplicate ids in one response collapse into one entry. The callback gets a
     * copy, so later map changes don't alter that list. A null response reaches no callback.
     */
    private void handleRetrieveListResponse(JsonResponse response, final Interactor.Callback<List<GroupBinder>> callback) {
        if (response == null) {
            Log.w(TAG, "handleRetrieveListResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            binders.clear();
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> groupsData = responseData != null ? responseData.datasWithKey("boards") : null;
            if (groupsData != null) {
                for (JsonResponseData elem : groupsData) {
                    String id = elem.stringValueWithKey("id");
                    GroupBinder binderItem = binders.get(id);
                    if (binderItem == null) {
                        binderItem = new GroupBinder(binderSdk, orgId, id);
                        binders.put(id, binderItem);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<GroupBinder>(binders.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private void handleRetrieveListUpdates(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleRetrieveListUpdates(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            if (responseData == null) {
                return;
            }
            // A payload with an "event" key is treated as event notifications only, and any boards
            // list in it is skipped because of the return below.
            if (responseData.hasKey("event")) {
                List<JsonResponseData> eventsList = responseData.datasWithKey("event");
                if (eventsList == null)
                    return;

                for (JsonResponseData data : eventsList) {
                    JsonResponseData eventData = data;
                    String name = eventData.stringValueWithKey("name");
                    if ("GROUP_BOARD_UPDATE".equals(name)) {
                        String groupBoardId = eventData.stringValueWithKey("group_board_id");
                        // An id missing from the map gives null, and that null is still passed to
                        // onLastFeedUpdated.
                        GroupBinder binder = binders.get(groupBoardId);
                        if (callback != null) {
                            callback.onLastFeedUpdated(binder);
                        }
                    }
                }
                return;
            }

            List<GroupBinder> newBinders = new ArrayList<>();
            List<GroupBinder> updatedBinders = new ArrayList<>();
            List<GroupBinder> removedBinders = new ArrayList<>();

            List<JsonResponseData> groupsData = responseData.datasWithKey("boards");
            if (groupsData != null) {
                for (JsonResponseData elem : groupsData) {
                    String id = elem.stringValueWithKey("id");
                    String op = elem.stringValueWithKey("operation");

                    // An ADD for an id already in the map reuses the existing object but still
                    // reports it as created. UPDATE and DELETE for unknown ids are dropped, and
                    // any other operation value is ignored.
                    if ("ADD".equals(op)) {
                        GroupBinder binderItem = binders.get(id);
                        if (binderItem == null) {
                            binderItem = new GroupBinder(binderSdk, orgId, id);
                            binders.put(id, binderItem);
                        }
                        newBinders.add(binderItem);
                    } else if ("UPDATE".equals(op)) {
                        GroupBinder binderItem = binders.get(id);
                        if (binderItem != null) {
                            updatedBinders.add(binderItem);
                        }
                    } else if ("DELETE".equals(op)) {
                        GroupBinder binderItem = binders.remove(id);
                        if (binderItem != null) {
                            removedBinders.add(binderItem);
                        }
                    }
                }
            }

            // Events fire in a fixed order (created, then updated, then deleted) and only for
            // non-empty lists, so a push that matches nothing produces no calls.
            if (callback != null) {
                if (!newBinders.isEmpty()) {
                    callback.onGroupBindersCreated(newBinders);
                }
                if (!updatedBinders.isEmpty()) {
                    callback.onGroupBindersUpdated(updatedBinders);
                }
                if (!removedBinders.isEmpty()) {
                    callback.onGroupBindersDeleted(removedBinders);
                }
            }

        }
    }


    private void stopSubscription() {
        // The guard makes repeated calls harmless, and clearing the id stops a second call from
        // unregistering the same listener again.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Returns null when no callback is given, so the request goes out without a listener. Success
     * reports null because the result type is Void, and a null response is ignored.
     */
    private static MxBinderSdk.OnResponseListener createResponseListener(final Interactor.Callback<Void> callback) {
        MxBinderSdk.OnResponseListener responseListener = null;
        if (callback != null) {
            responseListener = new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response == null) return;

                    if (JsonResponse.ResponseCodeType.SUCCESS == response.getCodeType()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            };
        }
        return responseListener;
    }

    @Override
    public void init(String orgId, GroupBindersInteractor.OnGroupBinderCallback callback) {
        // Only the org id is checked. The callback may be null; pushes then still update the map
        // but notify no one.
        if (orgId == null) {
            throw new IllegalArgumentException("Org id cannot be null!");
        }

        this.orgId = orgId;
        this.callback = callback;
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void subscribe(final Interactor.Callback<List<GroupBinder>> callback) {
        // Ends any earlier subscription first, so at most one listener from this object stays
        // registered.
        stopSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same id is used as the listener key and, below, as the request id.
        this.subscribeId = UUID.randomUUID().toString();

        // The listener is registered before the request is sent, so it is in place when responses
        // arrive.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRetrieveListUpdates(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveListResponse(response, callback);
            }
        });

        req.setRequestId(this.subscribeId);
        req.setObjectId(orgId);
        req.setSubscribe(true);
        // Requests the org's "boards" property, which is the key both handlers read.
        req.addDataItem("property", "boards");

        Log.i(TAG, "subscribe(), req={}", req);

        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeGroupBinder(@NonNull GroupBinder binder, Interactor.Callback<Void> callback) {
        // Sends the binder's integration sequence for the org. The local map is not changed here.
        JsonRequest req = new JsonRequest("add_integration");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("integration_sequence", binder.getIntegrationSequence());

        binderSdk.sendRequest(req, createResponseListener(callback));
    }

    @Override
    public void unsubscribeGroupBinder(@NonNull GroupBinder binder, Interactor.Callback<Void> callback) {
        // Same as subscribeGroupBinder, but with the remove_integration command.
        JsonRequest req = new JsonRequest("remove_integration");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("integration_sequence", binder.getIntegrationSequence());

        binderSdk.sendRequest(req, createResponseListener(callback));
    }

    @Override
    public void cleanup() {
        // Only unregisters the listener. The map, org id and callback are kept, so a later
        // subscribe can reuse them without calling init again.
        stopSubscription();
    }
}
