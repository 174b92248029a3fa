/*
 * Turns user and organization binder operations into JSON requests on the SDK handle, and turns
 * the answers into UserBinder or OrgPublicBinder objects handed to Interactor callbacks. Most
 * methods are one-shot: they build a JsonRequest with a fresh random UUID as request id, send it
 * with sendRequest, and map the response code to onCompleted or onError. Two long-lived
 * subscriptions keep the shared caches userBinders and orgPublicBinders. Each registers a
 * subscribe listener under its own UUID and sends a long request with that same id. The listener
 * fills the cache from the first list in onExecute, applies ADD, UPDATE and DELETE entries in
 * onResponse, and notifies the callback set through the matching setter. A subscription must be
 * ended with its unsubscribe method, or with cleanup for both, before it can start again, and
 * ending one also drops its callback.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements UserBindersInteractor with a single SDK handle, taken once in the constructor and
 * shared by every request it sends.
 */
public class UserBindersInteractorImpl implements UserBindersInteractor {
    private static final String TAG = "UserBindersInteractorImpl";

    /**
     * Fetched once from SdkFactory in the constructor. Only subscribe, retrieveBinders and
     * subscribeOrgPublicBinders check it for null and throw IllegalStateException; the other
     * methods call it directly.
     */
    private MxBinderSdk binderSdk;

    /**
     * Non-empty while the user binders subscription is active; subscribe refuses to start a second
     * one, and unsubscribe only unregisters when it is set. The same string serves both as the key
     * of the registered subscribe listener and as the request id of the long RETRIEVE_TIMELINE_V1
     * request.
     */
    private String subscribeId; // request id of the user binders subscription
    /**
     * Same role for the organization public binders subscription: set by
     * subscribeOrgPublicBinders, cleared by unsubscribeOrgPublicBinders, and used both as the
     * listener key and as the RETRIEVE_LIST request id.
     */
    private String orgPublicSubscribeId; // request id of the organization public binders subscription

    /**
     * Cache of user binders keyed by the response field id, which is the user-binder id and not
     * board_id or real_board_id. handleRetrieveListResponse adds or replaces entries,
     * handleSubscribeResponse applies deltas, and unsubscribe empties it. retrieveBinders also
     * writes here, so the cache fills even without a subscription. Callers receive values(), a
     * live view of the map, so later changes show up in collections they already hold.
     */
    private Map<String, UserBinder> userBinders = new HashMap<String, UserBinder>();
    /**
     * Cache of organization public binders keyed by binder id, for the single org passed to
     * subscribeOrgPublicBinders. An initial list replaces its whole content, deltas add or remove
     * entries, and unsubscribeOrgPublicBinders empties it.
     */
    private Map<String, OrgPublicBinder> orgPublicBinders = new HashMap<>();

    /**
     * Single listener for subscription deltas; a second setOnUserBinderCallback call replaces the
     * first. unsubscribe sets it back to null when a subscription was active, so it must be set
     * again after resubscribing.
     */
    private OnUserBinderCallback userBinderCallback;

    /**
     * Single listener for organization public binder changes; each setter call replaces it, and
     * unsubscribeOrgPublicBinders nulls it when that subscription was active.
     */
    private OnOrgPublicBinderCallback orgPublicBinderCallback;

    /**
     * Takes the SDK handle once; the field is never reassigned afterwards.
     */
    public UserBindersInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Favorite request for organization public binders. Instead of FAVORITE_BOARD it updates the
     * user's org public board entry, naming the current SDK user as object and the binder's own id
     * as item, and carries is_favorite as true or false.
     */
    private JsonRequest buildUpdateFavoriteRequest(UserBinder userBinder, boolean isFavorite) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(userBinder.getId());
        req.addDataItem("is_favorite", isFavorite);
        return req;
    }

    /**
     * Read marker for organization public binders. It uses the same UPDATE_ORG_PUBLIC_BOARD type
     * as the favorite request, but sets accessed_time to the literal 0L instead of is_favorite.
     */
    private JsonRequest buildMarkAccessedRequest(UserBinder userBinder) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(userBinder.getId());
        req.addDataItem("accessed_time", 0L);
        return req;
    }

    /**
     * Shared by the subscription's onExecute and by retrieveBinders. On success it merges every
     * returned board into userBinders and then reports the whole cache, not just this response, so
     * ids from earlier responses stay in the result. Example: with cache {a} and response boards
     * [b], onCompleted receives {a, b}. On any other code the callback gets error code 0 and the
     * response text, not the response's own error code.
     */
    private void handleRetrieveListResponse(JsonResponse res,
            final Interactor.Callback<Collection<UserBinder>> callback) {
        if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = res.getDatas();
            List<JsonResponseData> objBoards;
            // Without a boards key the cache is left as it is, but the callback below still fires
            // with the existing entries.
            if ((objBoards = data.datasWithKey("boards")) != null) {
                for (JsonResponseData obj : objBoards) {
                    String id = obj.stringValueWithKey("id");
                    String innerBinderId = obj.stringValueWithKey("board_id");
                    String realBinderId = obj.stringValueWithKey("real_board_id");

                    // create UserBinder object.
                    UserBinder userBinder = new UserBinder();
                    // Three different ids land on the object. id is the cache key and user-binder
                    // id. real_board_id becomes the binder id used by the accept, decline, delete,
                    // duplicate and invite requests. board_id is kept as the inner binder id.
                    userBinder.setId(id);
                    userBinder.setObjectId(binderSdk.getUserId());
                    userBinder.setBinderId(realBinderId);
                    userBinder.setInnerBinderId(innerBinderId);

                    // Optional fields are set only when their key is present, so an absent key
                    // leaves UserBinder's own default in place.
                    if (obj.hasKey("is_meet")) {
                        userBinder.setIsMeet(obj.boolValueWithKey("is_meet"));
                    }
                    if (obj.hasKey("last_feed_timestamp")) {
                        userBinder.setLastFeedTimestamp(obj.longValueWithKey("last_feed_timestamp"));
                    }

                    // A fresh object replaces any cached one with the same id, so references
                    // handed out earlier, for example through a delta callback, no longer point at
                    // the cached entry.
                    userBinders.put(id, userBinder);
                }
            }

            // Logs every cached binder, not only those from this response.
            for (UserBinder userBinder : userBinders.values()) {
                Log.d(TAG, "handleRetrieveListResponse, binder={}, name={}", userBinder.toString(),
                        userBinder.getName());
            }

            if (callback != null) {
                callback.onCompleted(userBinders.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, res.toString());
            }
        }
    }

    /**
     * Applies subscription deltas delivered through onResponse. Each board entry carries an id and
     * an operation; unknown operations, non-success responses and responses without boards are
     * ignored without a callback. Changes are collected per kind and reported after the loop in
     * the order created, updated, deleted, each only when its list is non-empty. Example: cache
     * {a, b} with entries [{c, ADD}, {a, UPDATE}, {b, DELETE}, {z, UPDATE}] leaves cache {a, c}
     * and reports created [c], updated [a], deleted [b]; z is unknown and dropped.
     */
    private void handleSubscribeResponse(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> objBoards;
            if ((objBoards = data.datasWithKey("boards")) != null) {
                List<UserBinder> addBinders = null;
                List<UserBinder> delBinders = null;
                List<UserBinder> changedBinders = null;
                for (JsonResponseData obj : objBoards) {
                    String binderId = obj.stringValueWithKey("id");
                    String operation = obj.stringValueWithKey("operation");
                    // ADD reuses the cached object when the id is already there; otherwise it
                    // caches a bare binder holding only id and owner. No board_id or real_board_id
                    // is read from the delta, so that binder's binder id stays unset unless a
                    // later list response replaces the object. In both cases the binder is
                    // reported as created.
                    if ("ADD".equals(operation)) {
                        UserBinder binder;
                        if ((binder = userBinders.get(binderId)) == null) {
                            binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                            userBinders.put(binderId, binder);
                        }
                        if (addBinders == null) {
                            addBinders = new ArrayList<UserBinder>();
                        }
                        addBinders.add(binder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder binder;
                        if ((binder = userBinders.get(binderId)) != null) {
                            if (changedBinders == null) {
                                changedBinders = new ArrayList<UserBinder>();
                            }
                            changedBinders.add(binder);
                            binder.clearCache();
                        }
                    } else if ("DELETE".equals(operation)) {
                        if (delBinders == null) {
                            delBinders = new ArrayList<UserBinder>();
                        }
                        UserBinder binder;
                        if ((binder = userBinders.remove(binderId)) == null) {
                            binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                        }
                        delBinders.add(binder);
                    }
                }

                // Without a callback the cache is still updated; a listener set later sees these
                // changes only through the cache.
                if (userBinderCallback != null) {
                    if (addBinders != null && !addBinders.isEmpty()) {
                        userBinderCallback.onUserBindersCreated(addBinders);
                    }
                    if (changedBinders != null && !changedBinders.isEmpty()) {
                        userBinderCallback.onUserBindersUpdated(changedBinders);
                    }
                    if (delBinders != null && !delBinders.isEmpty()) {
                        userBinderCallback.onUserBindersDeleted(delBinders);
                    }
                }
            }
        }
    }

    /**
     * Common sender for ACCEPT_BOARD and DECLINE_BOARD. An empty or null type throws
     * IllegalArgumentException before anything is sent. The request names the binder's owner as
     * object and its binder id as the data id; for the bare binders built from deltas and queries
     * in this class, that binder id is never set.
     */
    private <T> void sendBinderRequest(UserBinder userBinder, String type,
            MxBinderSdk.OnResponseListener listener) {
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        req.addDataItem("id", userBinder.getBinderId());

        Log.d(TAG, "sendRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }

    /**
     * Shared by createBinder and startConversation. On success it takes the new id from the
     * response and returns the cached binder with that id when one exists, for example one a
     * subscription delta has already added. Otherwise it returns a bare binder with only id and
     * owner, which is not added to the cache. Errors pass the response's own code and description.
     */
    private void handleCreateBinderResponse(JsonResponse response,
            final Interactor.Callback<UserBinder> callback) {

        Log.d(TAG, "handleCreateBinderResponse, " + response);

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String binderId = data.stringValueWithKey("id");
            UserBinder userBinder;
            if ((userBinder = userBinders.get(binderId)) == null) {
                userBinder = new UserBinder();
                userBinder.setId(binderId);
                userBinder.setObjectId(binderSdk.getUserId());
            }
            if (callback != null) {
                callback.onCompleted(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles the first org public binder list, delivered through onExecute. The cache is cleared
     * and rebuilt only when org_public_boards is present; with no data or no such key it logs a
     * warning and still calls onCompleted with the cache as it was. Example: cache {x} and
     * response boards [y, z] give cache {y, z}. A non-success code gives onError with code 0 and
     * the response text.
     */
    private void handleRetrieveOrgPublicBinderListResponse(String orgId, JsonResponse response,
            final Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        Log.d(TAG, "handleRetrieveOrgPublicBinderListResponse, response={}", response);

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data == null) {
                Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse unexcpet result, data absent");
            } else {
                List<JsonResponseData> objBoards;
                if ((objBoards = data.datasWithKey("org_public_boards")) == null) {
                    Log.w(TAG,
                            "handleRetrieveOrgPublicBinderListResponse unexcpet result, boards absent");
                } else {
                    orgPublicBinders.clear();
                    for (JsonResponseData obj : objBoards) {
                        String binderId = obj.stringValueWithKey("id");
                        String innerBinderId = obj.stringValueWithKey("board_id");

                        // Each binder is tagged with the subscribed orgId captured by the
                        // listener, not with an org id read from the response.
                        OrgPublicBinder binder = new OrgPublicBinder(orgId, binderId);
                        binder.setInnerBinderId(innerBinderId);

                        orgPublicBinders.put(binderId, binder);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(orgPublicBinders.values());
            }
        } else {
            Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse error, response={}", response);
            if (callback != null) {
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Applies org public binder deltas. ADD and UPDATE both insert a new OrgPublicBinder for an
     * unknown id and leave a known one untouched, since no other field is read from the entry.
     * DELETE removes a known id and ignores an unknown one. After the loop the callback gets the
     * whole cache, not the changed entries. Example: cache {x} with entries [{x, DELETE}, {y,
     * UPDATE}] leaves {y}, and onUpdated receives [y].
     */
    private void handleOrgPublicBindersUpdate(String orgId, JsonResponse response) {
        if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            Log.i(TAG, "handleOrgPublicBindersUpdate error, response={}", response);
        } else {
            JsonResponseData data = response.getDatas();
            if (data == null) {
                Log.w(TAG, "handleOrgPublicBindersUpdate unexcpet result, data absent");
            } else {
                List<JsonResponseData> objBoards;
                if ((objBoards = data.datasWithKey("org_public_boards")) == null) {
                    Log.w(TAG,
                            "handleOrgPublicBindersUpdate unexcpet result, boards absent");
                } else {
                    for (JsonResponseData obj : objBoards) {
                        String binderId = obj.stringValueWithKey("id");
                        OrgPublicBinder binder = orgPublicBinders.get(binderId);
                        boolean isNewBinder = true;
                        // A binder is built for every unknown id before the operation is read; for
                        // DELETE it is simply dropped.
                        if (binder == null) {
                            isNewBinder = true;
                            // create new OrgPublicBinder object
                            binder = new OrgPublicBinder(orgId, binderId);
                        } else {
                            isNewBinder = false;
                        }

                        String operation = obj.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            if (isNewBinder) {
                                orgPublicBinders.put(binderId, binder);
                            }
                        } else if ("UPDATE".equals(operation)) {
                            if (isNewBinder) {
                                orgPublicBinders.put(binderId, binder);
                            }
                        } else if ("DELETE".equals(operation)) {
                            if (!isNewBinder) {
                                orgPublicBinders.remove(binderId);
                            }
                        }
                    }

                    // Fires even when the entry list was empty or nothing changed. Failures,
                    // missing data or a missing list only log and never reach this call.
                    if (orgPublicBinderCallback != null) {
                        orgPublicBinderCallback.onUpdated(orgPublicBinders.values());
                    }
                }
            }
        }
    }


    /**
     * Can be called before or after subscribe, because handleSubscribeResponse reads the field at
     * each delta.
     */
    @Override
    public void setOnUserBinderCallback(OnUserBinderCallback callback) {
        this.userBinderCallback = callback;
    }

    /**
     * Picks the request by binder kind. Org public binders go through buildUpdateFavoriteRequest;
     * the others send FAVORITE_BOARD or UNFAVORITE_BOARD with the owner as object and the
     * user-binder id as item. The cache is not changed here. The response only decides between
     * onCompleted(null) and onError with the response's code and description.
     */
    @Override
    public void markBinderAsFavorite(UserBinder userBinder, final boolean isFavorite,
            final Interactor.Callback<Void> callback) {
        Log.d(TAG, "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, isFavorite);

        JsonRequest req;
        if (userBinder.isOrgPublicBinder()) {
            req = buildUpdateFavoriteRequest(userBinder, isFavorite);
        } else {
            String requestId = UUID.randomUUID().toString();
            req = new JsonRequest(
                    isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
            req.setRequestId(requestId);
            req.setObjectId(userBinder.getObjectId());
            req.setItemId(userBinder.getId());
        }

        Log.d(TAG, "markBinderAsFavorite(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                Log.i(TAG, "markBinderAsFavorite(), response={}", res);
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same split as markBinderAsFavorite. Org public binders send the accessed_time update; the
     * others clear the unread badge by naming the user-binder id as userboard_id in the data
     * rather than as the item id.
     */
    @Override
    public void markBinderAsRead(UserBinder binder, final Interactor.Callback<Void> callback) {
        JsonRequest req;

        if (binder.isOrgPublicBinder()) {
            req = buildMarkAccessedRequest(binder);
        } else {
            String requestId = UUID.randomUUID().toString();
            req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            req.setRequestId(requestId);
            req.setObjectId(binder.getObjectId());
            req.addDataItem("userboard_id", binder.getId());
        }

        Log.d(TAG, "markBinderAsRead(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Maps the flag to a notification level, 20 when muting and 0 when unmuting. Everything else,
     * including the null binder check, is left to setNotificationLevel.
     */
    @Override
    public void mute(UserBinder userBinder, boolean mute, Interactor.Callback<Void> callback) {
        Log.d(TAG, "mute(), userBinder={}, mute={}", userBinder, mute);
        int muteLevel = mute ? 20 : 0;
        setNotificationLevel(userBinder, muteLevel, callback);
    }

    /**
     * Sends ACCEPT_BOARD through sendBinderRequest, so the request carries the binder's binder id
     * rather than its user-binder id. The answer does not update the cache.
     */
    @Override
    public void acceptBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "acceptBinder()");
        sendBinderRequest(userBinder, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                Log.d(TAG, "acceptBinder(), response={}", res);
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Mirror of acceptBinder with DECLINE_BOARD; it shares the empty-type check and the id choice
     * of sendBinderRequest.
     */
    @Override
    public void declineBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "declineBinder()");
        sendBinderRequest(userBinder, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                Log.d(TAG, "declineBinder(), response={}", res);
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unlike most requests here, this one sets no object id; the binder's binder id travels as the
     * data item object_id. The cache is left alone, because in this class only a DELETE delta or
     * unsubscribe removes user binders from it.
     */
    @Override
    public void deleteBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", userBinder.getBinderId());

        Log.d(TAG, "deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                Log.d(TAG, "deleteBinder(), response={}", res);
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Shortcut that leaves organization public boards out of the timeline.
     */
    @Override
    public void subscribe(boolean exceptMeet, Interactor.Callback<Collection<UserBinder>> callback) {
        subscribe(exceptMeet, false, callback);
    }

    /**
     * Starts the timeline subscription once. It registers the listener first, then sends a long
     * RETRIEVE_TIMELINE_V1 request with the same id. The listener's onExecute routes the first
     * list to handleRetrieveListResponse with this call's callback, and onResponse routes later
     * deltas to handleSubscribeResponse. A null SDK throws IllegalStateException.
     */
    @Override
    public void subscribe(boolean exceptMeet, boolean includeOrgPublic, final Interactor.Callback<Collection<UserBinder>>callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        if (StringUtils.isEmpty(subscribeId)) {
            // register for subscribe result
            subscribeId = UUID.randomUUID().toString();
            // Registered before the request is sent, so the listener is in place for the first
            // answer. The callback is captured here and stays the one used for every later
            // onExecute of this subscription.
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse res, String respId) {
                    handleSubscribeResponse(res);
                }

                @Override
                public void onExecute(JsonResponse res, String respId) {
                    handleRetrieveListResponse(res, callback);
                }
            });

            // Reusing subscribeId as the request id is what pairs this request with the listener
            // registered above.
            String req_id = subscribeId;
            JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
            req.setRequestId(req_id);
            req.setObjectId(binderSdk.getUserId());
            req.setSubscribe(true);
            // Only the presence of the except_meet filter is sent; a false flag simply adds
            // nothing.
            if(exceptMeet) {
                req.addFilter("except_meet");
            }
            if(includeOrgPublic){
                req.addOptionItem("show_org_public_board",true);
            }
            // specify the properties those we want the server to return
            ArrayList<String> properties = new ArrayList<String>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if(includeOrgPublic){
                properties.add("is_org_public_board");
            }
            req.addDataItem("properties", properties);

            Log.d(TAG, "subscribe(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            // When a subscription is already running, exceptMeet and includeOrgPublic of this call
            // have no effect. This callback gets the current cache at once and is not attached to
            // the running subscription.
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                callback.onCompleted(this.userBinders.values());
            }
        }
    }

    /**
     * Always empties the user binder cache, even when no subscription is active. Only when one is
     * active does it unregister the listener, clear subscribeId so subscribe can run again, and
     * drop the delta callback.
     */
    @Override
    public void unsubscribe() {
        userBinders.clear();

        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
            userBinderCallback = null;
        }
    }

    /**
     * One-shot timeline fetch with a new request id and no subscription. Its answer goes through
     * handleRetrieveListResponse, so it merges into the same cache as the subscription and reports
     * the whole cache, including binders this request did not return.
     */
    @Override
    public void retrieveBinders(boolean exceptMeet, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());
        if(exceptMeet){
            req.addFilter("except_meet");
        }

        Log.d(TAG, "retrieveBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                handleRetrieveListResponse(res, callback);
            }
        });
    }

    /**
     * Asks for existing binders that match the invitees. Null invitees throw
     * IllegalArgumentException. Empty or null lists are omitted, so when all of them are empty the
     * request carries no invitee data. Team ids are sent here; unique ids and organization ids are
     * not.
     */
    @Override
    public void retrieveSimilarBinders(InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("<invitees> must not be null");
        }

        JsonRequest req = new JsonRequest("GET_SIMILAR_BOARD");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("email", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Log.d(TAG, "retrieveSimilarBinders(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                // Results are bare binders with only id and owner; they are neither added to nor
                // matched against userBinders.
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    JsonResponseData data = res.getDatas();
                    List<JsonResponseData> objBoards;
                    if ((objBoards = data.datasWithKey("boards")) != null) {
                        for (JsonResponseData obj : objBoards) {
                            String id = obj.stringValueWithKey("id");

                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                            binders.add(binder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Looks up the user binder for a binder id. An empty id only logs a warning and returns, so
     * the callback is never called. On success the callback gets null when the response has no
     * data or an empty id, and otherwise a bare binder with that id. Errors pass the response's
     * code and description.
     */
    @Override
    public void queryBinder(@NonNull String binderId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(binderId)) {
            Log.w(TAG, "queryBinder(), <binderId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("id", binderId);

        Log.d(TAG, "queryBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder binder = null;
                    JsonResponseData data = res.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        if (!StringUtils.isEmpty(id)) {
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same as queryBinder, but keyed by meet_key. Here any non-null data yields a binder, even one
     * whose id is empty or null; only absent data gives onCompleted(null).
     */
    @Override
    public void queryMeet(@NonNull String meetId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("meet_key", meetId);

        Log.d(TAG, "queryMeet(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder binder = null;
                    JsonResponseData data = res.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Shortcut for an unrestricted binder.
     */
    @Override
    public void createBinder(String name, final Interactor.Callback<UserBinder> callback) {
        createBinder(name, false, callback);
    }

    /**
     * Sends CREATE_BOARD without an object id. A null name is sent as an empty string.
     * is_restricted is added only when true, so false is never sent explicitly. The answer goes
     * through handleCreateBinderResponse.
     */
    @Override
    public void createBinder(String name, boolean isrestricted,
            final Interactor.Callback<UserBinder> callback) {

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("name", name != null ? name : "");
        if (isrestricted) {
            req.addDataItem("is_restricted", true);
        }

        Log.d(TAG, "createBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                handleCreateBinderResponse(res, callback);
            }
        });
    }

    /**
     * Always sends invite_directly as false.
     */
    @Override
    @Deprecated
    public void startConversation(InviteesVO invitees, final Interactor.Callback<UserBinder> callback) {
        startConversation(invitees, false, callback);
    }

    /**
     * Creates a conversation with the given invitees. Null invitees throw
     * IllegalArgumentException, and each non-empty list is added under its own key. The org map
     * becomes a list of objects, each holding org_id and that org's unique_ids. Example: {o1: [u1,
     * u2], o2: [u3]} becomes [{org_id: o1, unique_ids: [u1, u2]}, {org_id: o2, unique_ids: [u3]}],
     * in the map's key order. invite_directly is always sent as an option, and the answer goes
     * through handleCreateBinderResponse.
     */
    @Override
    public void startConversation(InviteesVO invitees, boolean inviteDirectly, final Interactor.Callback<UserBinder> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(requestId);

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Map<String, List<String>> orgUniqueMap = invitees.getOrgIds();
        if (orgUniqueMap != null && !orgUniqueMap.isEmpty()) {
            List<Map<String, Object>> objList = new ArrayList<Map<String, Object>>();

            Set<String> orgIds = orgUniqueMap.keySet();
            for (String orgId : orgIds) {
                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("org_id", orgId);
                obj.put("unique_ids", orgUniqueMap.get(orgId));
                objList.add(obj);
            }

            // From KitKat on, the list of maps itself is handed to addDataItem.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // below KitKat the list is sent as a JSON string
                String s = JsonHelper.stringify(objList);
                req.addDataItem("cross_org_unique_ids", s);
            } else {
                req.addDataItem("cross_org_unique_ids", objList);
            }
        }

        req.addOptionItem("invite_directly", inviteDirectly);

        Log.d(TAG, "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                handleCreateBinderResponse(res, callback);
            }
        });
    }

    /**
     * Finds conversations that match the invitees. Unlike startConversation, null invitees only
     * log a warning and return without calling the callback. It sends the same invitee keys as
     * startConversation, including cross_org_unique_ids. It returns bare binders that are not
     * cached, and absent data or boards give an empty list rather than null.
     */
    @Override
    public void retrieveConversations(InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (invitees == null) {
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_CONVERSATION");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Map<String, List<String>> orgUniqueMap = invitees.getOrgIds();
        if (orgUniqueMap != null && !orgUniqueMap.isEmpty()) {
            List<Map<String, Object>> objList = new ArrayList<Map<String, Object>>();

            Set<String> orgIds = orgUniqueMap.keySet();
            for (String orgId : orgIds) {
                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("org_id", orgId);
                obj.put("unique_ids", orgUniqueMap.get(orgId));
                objList.add(obj);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // below KitKat the list is sent as a JSON string
                String s = JsonHelper.stringify(objList);
                req.addDataItem("cross_org_unique_ids", s);
            } else {
                req.addDataItem("cross_org_unique_ids", objList);
            }
        }

        Log.d(TAG, "retrieveConversations(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    JsonResponseData data = res.getDatas();
                    List<JsonResponseData> objBoards;
                    if (data != null && (objBoards = data.datasWithKey("boards")) != null) {
                        for (JsonResponseData obj : objBoards) {
                            String id = obj.stringValueWithKey("id");

                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                            binders.add(binder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Ends both subscriptions, emptying both caches and dropping each callback whose subscription
     * was active. Either subscribe method can then be called again.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        unsubscribeOrgPublicBinders();
    }

    /**
     * Copies a binder under a new name. A null binder or an empty name logs a warning and returns
     * without calling the callback. The source is named by its binder id, not its user-binder id.
     * On success the callback gets a bare binder for the returned id, or null when the response
     * has no data; the copy is not added to the cache.
     */
    @Override
    public void duplicateBinder(UserBinder userBinder, String newName, final Interactor.Callback<UserBinder> callback) {
        if (userBinder == null) {
            Log.w(TAG, "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("name", newName);
        req.addDataItem("id", userBinder.getBinderId());

        Log.d(TAG, "duplicateBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder binder = null;
                    JsonResponseData data = res.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Invites members into a binder. Null binder or invitees log a warning and return without a
     * callback. The request's object is the binder's binder id rather than the user id, and it is
     * marked silent when the SDK reports notifications off for that binder. access_type is passed
     * through unchanged, message is added only when non-empty, and email_off and invite_directly
     * are always sent.
     */
    @Override
    public void inviteMembers(UserBinder binder, InviteesVO invitees, int accessType, String message,
            boolean emailOff, boolean inviteDirectly, final Interactor.Callback<Void> callback) {

        if (binder == null || invitees == null) {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binder.getBinderId());
        if (binderSdk.isSendNotificationOff(binder.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("access_type", accessType);

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        // Team ids are sent here as in retrieveSimilarBinders; startConversation and
        // retrieveConversations do not send them.
        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Map<String, List<String>> orgUniqueMap = invitees.getOrgIds();
        if (orgUniqueMap != null && !orgUniqueMap.isEmpty()) {
            List<Map<String, Object>> objList = new ArrayList<Map<String, Object>>();

            Set<String> orgIds = orgUniqueMap.keySet();
            for (String orgId : orgIds) {
                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("org_id", orgId);
                obj.put("unique_ids", orgUniqueMap.get(orgId));
                objList.add(obj);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // below KitKat the list is sent as a JSON string
                String s = JsonHelper.stringify(objList);
                req.addDataItem("cross_org_unique_ids", s);
            } else {
                req.addDataItem("cross_org_unique_ids", objList);
            }
        }

        if(!StringUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }
        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", inviteDirectly);

        Log.d(TAG, "inviteMembers(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the invitees to CONVERSATION_CHECK_USER_ISRESTRICT. Only emails, user ids and unique
     * ids are sent; the value object's team ids and org ids are not. A successful response reports
     * true with no invitees. Any other response reports false together with the emails, user ids
     * and unique ids found in its data, each set only when non-empty, so the InviteesVO may be
     * empty when data is missing.
     */
    @Override
    public void checkIfExistExternalMembers(final InviteesVO vo, final OnRestrictCallback callback) {
        if (vo == null) {
            Log.w(TAG, "checkIfExistExternalMembers(), <inviteesVO> cannot be null");
            return;
        }

        List<String> emails = vo.getEmails();
        List<String> userIds = vo.getUserIds();
        List<String> uniqueIds = vo.getUniqueIds();

        JsonRequest req = new JsonRequest("CONVERSATION_CHECK_USER_ISRESTRICT");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());

        boolean hasEmails = emails != null && emails.size() > 0;
        if (hasEmails) {
            req.addDataItem("emails", emails);
        }

        boolean hasUserId = userIds != null && userIds.size() > 0;
        if (hasUserId) {
            req.addDataItem("user_ids", userIds);
        }

        boolean hasUniqueId = uniqueIds != null && uniqueIds.size() > 0;
        if (hasUniqueId) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Log.d(TAG, "checkIfExistExternalMembers(), request={}", req);

        // With all three lists empty, the callback gets false and null here and nothing is sent.
        if (!hasEmails && !hasUserId && !hasUniqueId) {
            if (callback != null) {
                // call callback immediately if nothing is passed in
                callback.onCompleted(false, null);
            }
            return;
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                // Success is judged by isRequestSuccess here, not by comparing the code type as
                // the other handlers do.
                if (res.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(true, null);
                    }
                } else {
                    InviteesVO invitees = new InviteesVO();

                    JsonResponseData data = res.getDatas();
                    if(data != null) {
                        List<String> emails = data.stringArrayValueWithKey("emails");
                        List<String> userIds = data.stringArrayValueWithKey("user_ids");
                        List<String> uniqueIds = data.stringArrayValueWithKey("unique_ids");

                        if (emails != null && emails.size() > 0) {
                            invitees.setEmails(emails);
                        }
                        if (userIds != null && userIds.size() > 0) {
                            invitees.setUserIds(userIds);
                        }
                        if (uniqueIds != null && uniqueIds.size() > 0) {
                            invitees.setUniqueIds(uniqueIds);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(false, invitees);
                    }
                }
            }
        });
    }

    /**
     * Fetches a binder by id with GET_BOARD. An empty id returns silently, with no log and no
     * callback. On success only the first entry of boards is used, giving a bare binder for its
     * id, or null when the list is missing or empty. Nothing is cached.
     */
    @Override
    public void fetchUserBinder(@NonNull String binderId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(binderId)) {
            return;
        }

        JsonRequest req = new JsonRequest("GET_BOARD");
        String req_id = UUID.randomUUID().toString();
        req.setRequestId(req_id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("id", binderId);

        Log.d(TAG, "fetchUserBinder: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder binder = null;
                    JsonResponseData data = res.getDatas();
                    List<JsonResponseData> objBoards;
                    if ((objBoards = data.datasWithKey("boards")) != null && !objBoards.isEmpty()) {
                        String id = objBoards.get(0).stringValueWithKey("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the level unchanged as push_notification_level, with the user binder named as the
     * item. A null binder fails synchronously with onError(404, ...) and sends nothing; this is
     * the only place in this class that reports an error without a request.
     */
    @Override
    public void setNotificationLevel(UserBinder binder, int level, final Interactor.Callback<Void> callback) {
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_NOTIFICATION_LEVEL");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(binder.getId());
        req.addDataItem("push_notification_level", level);

        Log.d(TAG, "setNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String respId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. handleOrgPublicBindersUpdate reads the field at each delta,
     * so setting it after subscribing still works.
     */
    @Override
    public void setOnOrgPublicBinderCallback(OnOrgPublicBinderCallback callback) {
        this.orgPublicBinderCallback = callback;
    }

    /**
     * Starts the org public binder subscription for one org. Like subscribe, it registers the
     * listener under a new id, then sends a long RETRIEVE_LIST for property org_public_boards with
     * the org as object. onExecute handles the first list and onResponse the deltas. The orgId is
     * captured by the listener, so a second call while subscribed, even for another org, only logs
     * a warning, does not switch orgs and never calls its callback.
     */
    @Override
    public void subscribeOrgPublicBinders(@NonNull final String orgId, final Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        if (StringUtils.isEmpty(orgPublicSubscribeId)) {
            // register for subscribe result
            orgPublicSubscribeId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(orgPublicSubscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse res, String respId) {
                    handleOrgPublicBindersUpdate(orgId, res);
                }

                @Override
                public void onExecute(JsonResponse res, String respId) {
                    handleRetrieveOrgPublicBinderListResponse(orgId, res, callback);
                }
            });

            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(orgPublicSubscribeId);
            req.setObjectId(orgId);
            req.addDataItem("property", "org_public_boards");
            req.setSubscribe(true);

            Log.d(TAG, "subscribeOrgPublicBinders(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            Log.w(TAG, "subscribeOrgPublicBinders(), it is already subscribed, please call unsubscribe() first!");
        }
    }

    /**
     * Always empties the org public cache. Only when a subscription is active does it unregister
     * the listener, clear the id and drop the callback.
     */
    @Override
    public void unsubscribeOrgPublicBinders() {
        orgPublicBinders.clear();

        if (!StringUtils.isEmpty(orgPublicSubscribeId)) {
            binderSdk.unregisterSubscribeListener(orgPublicSubscribeId);
            orgPublicSubscribeId = null;
            orgPublicBinderCallback = null;
        }
    }

    /**
     * Follows an org public binder on behalf of the given user id, which is passed in rather than
     * taken from the SDK. The cache is not updated here; only success or failure is reported.
     */
    @Override
    public void followOrgPublicBinder(@NonNull String userId, @NonNull OrgPublicBinder orgPublicBinder, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("FOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);
        req.setItemId(orgPublicBinder.getId());

        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String requestId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unfollows using the org public binder's own object id as object, unlike
     * followOrgPublicBinder, which takes the user id as a parameter. The cache is not updated;
     * only success or failure is reported.
     */
    @Override
    public void unfollowOrgPublicBinder(@NonNull OrgPublicBinder orgPublicBinder, final Interactor.Callback<Void>callback) {
        JsonRequest req = new JsonRequest("UNFOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgPublicBinder.getObjectId());
        req.setItemId(orgPublicBinder.getId());

        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String requestId) {
                if (res.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }
}
