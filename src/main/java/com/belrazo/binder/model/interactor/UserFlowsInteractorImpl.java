/*
 * Keeps a per-instance cache of user flows keyed by id, fed by a single subscription to the binder
 * SDK. subscribe drops any earlier subscription and registers a listener under a fresh request id.
 * It then sends a long RETRIEVE_LIST request. Results passed to the listener's onExecute are read
 * as a full list, and results passed to its onResponse are read as ADD/UPDATE/DELETE events that
 * go to the callback set by init. access and dismiss send one-off requests for a given flow and
 * report only success or error. cleanup ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserFlow;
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

public class UserFlowsInteractorImpl implements UserFlowsInteractor {
    private static final String LOG_TAG = "UserFlowsInteractorImpl";

    private final MxBinderSdk binderSdk;

    /**
     * Id of the active subscription. Null or empty means there is none, so unsubscribe does
     * nothing.
     */
    private String subscribeRequestId;
    /**
     * Receives change events and is set by init. If it is null, events still update the cache but
     * nobody is told.
     */
    private OnUserFlowCallback callback;

    /**
     * Shared by list and event handling, so one id always maps to the same UserFlow object across
     * both. Entries are added by a list result or an ADD event and removed only by a DELETE event;
     * unsubscribe and cleanup leave the cache untouched.
     */
    private Map<String, UserFlow> userFlows = new HashMap<>();

    public UserFlowsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Nulling the id after unregistering makes a second call a no-op, for example cleanup after
     * subscribe has already unsubscribed.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Builds the list in response order and reuses cached objects, giving new ids the current user
     * as objectId. Cached flows that are missing from the response stay cached. A null response
     * returns without calling the callback. A success with no user_flows gives an empty list
     * rather than an error. An id that appears twice is added twice but shares one object.
     */
    @SuppressWarnings("unchecked")
    private void handleListResponse(JsonResponse response, Interactor.Callback<List<UserFlow>> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserFlow> retValue = new ArrayList<>();

            JsonResponseData rspData = response.getDatas();
            List<JsonResponseData> userFlows = null;
            // The assignment inside the condition binds userFlows only when rspData is non-null,
            // and an empty list skips the loop.
            if (rspData != null && ((userFlows = rspData.datasWithKey("user_flows")) != null) && !userFlows.isEmpty()) {
                for (JsonResponseData evtData : userFlows) {
                    String id = evtData.stringValueWithKey("id");

                    UserFlow userFlow = this.userFlows.get(id);
                    if (userFlow == null) {
                        userFlow = new UserFlow();
                        userFlow.setObjectId(binderSdk.getUserId());
                        userFlow.setId(id);

                        this.userFlows.put(id, userFlow);
                    }

                    retValue.add(userFlow);
                }
            }

            if (callback != null) {
                callback.onCompleted(retValue);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Turns one event batch into created, updated and deleted lists. A non-success response is
     * dropped without logging or notifying anyone.
     */
    @SuppressWarnings("unchecked")
    private void handleUserFlowEvents(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserFlow> created = null;
            List<UserFlow> updated = null;
            List<UserFlow> deleted = null;
            JsonResponseData rspData = response.getDatas();
            List<JsonResponseData> userFlows = null;
            if (rspData != null && ((userFlows = rspData.datasWithKey("user_flows")) != null) && !userFlows.isEmpty()) {
                for (JsonResponseData evtData : userFlows) {
                    String id = evtData.stringValueWithKey("id");
                    String operation = evtData.stringValueWithKey("operation");
                    UserFlow userFlow;
                    // An ADD for an id already cached reuses that object and still reports it as
                    // created.
                    if ("ADD".equals(operation)) {
                        userFlow = this.userFlows.get(id);
                        if (userFlow == null) {
                            userFlow = new UserFlow();
                            userFlow.setObjectId(binderSdk.getUserId());
                            userFlow.setId(id);

                            this.userFlows.put(id, userFlow);
                        }

                        if (created == null) {
                            created = new ArrayList<>();
                        }
                        created.add(userFlow);
                    } else if ("UPDATE".equals(operation)) {
                        userFlow = this.userFlows.get(id);
                        if (userFlow != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(userFlow);
                        }
                    } else if ("DELETE".equals(operation)) {
                        userFlow = this.userFlows.remove(id);
                        if (userFlow != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }
                            deleted.add(userFlow);
                        }
                    }
                }
            }

            // Callbacks fire in the order created, updated, deleted, and each fires only when its
            // list is non-empty. For example, ADD a then DELETE a in one batch puts a in both
            // created and deleted, and leaves it out of the cache.
            if (callback != null) {
                if (created != null && !created.isEmpty()) {
                    callback.onUserFlowsCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    callback.onUserFlowsUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    callback.onUserFlowsDeleted(deleted);
                }
            }
        }
    }

    @Override
    public void init(OnUserFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void subscribe(Interactor.Callback<List<UserFlow>> callback) {
        subscribe(false, callback);
    }

    @Override
    public void subscribe(boolean todoOnly, final Interactor.Callback<List<UserFlow>> callback) {
        Log.i(LOG_TAG, "subscribe");

        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A new random id for each subscription means that once the old listener is unregistered,
        // replies to the previous subscription reach neither handler.
        subscribeRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleListResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserFlowEvents(response);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "user_flows");

        if (todoOnly)
            req.addFilter("is_todo");

        Log.i(LOG_TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void access(final UserFlow userFlow, final Interactor.Callback<Void> callback) {
        Log.i(LOG_TAG, "access: flow={}", userFlow);

        if (userFlow == null) {
            Log.w(LOG_TAG, "access: <flow> must not be null!");
            if (callback != null) {
                callback.onError(404, "No flow object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("ACCESS_USER_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(userFlow.getId());
        req.setObjectId(binderSdk.getUserId());
        Log.i(LOG_TAG, "access: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void dismiss(final UserFlow userFlow, final Interactor.Callback<Void> callback) {
        Log.i(LOG_TAG, "dismiss: flow={}", userFlow);

        if (userFlow == null) {
            Log.w(LOG_TAG, "dismiss: <flow> must not be null!");
            if (callback != null) {
                callback.onError(404, "No flow object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("DISMISS_USER_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("flow_id", userFlow.getId());
        Log.i(LOG_TAG, "dismiss: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
