/*
 * Shared base for mention interactors that read the mentionmes property of the entity set by init.
 * subscribe keeps one live subscription: onExecute replies go to handleMentionsResponse with the
 * caller's callback, and onResponse replies go to handleMentionsUpdate. retrieveMentionFeeds does
 * a single read through the same response hook. removeMention sends USER_REMOVE_MENTIONME for one
 * feed and reports either success or the error code and description. cleanup clears the subclass
 * maps and unregisters the subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class of MentionsInteractor
 */
public abstract class AbsMentionsInteractor implements MentionsInteractor {
    private static final String logTag = "AbsMentionsInteractor";
    protected MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();
    protected EntityBase mEntity;
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    protected Map<String, String> mInnerBinderMap = new HashMap<>();
    protected OnMentionFeedCallback mOnMentionMeFeedCallback;
    private String subscribeId;

    public AbsMentionsInteractor() {
    }

    protected abstract void handleMentionsUpdate(JsonResponse jsonResponse);

    @Override
    public <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback) {
        mEntity = entity;
        mOnMentionMeFeedCallback = callback;
    }

    protected abstract void handleMentionsResponse(JsonResponse jsonResponse, Interactor.Callback<List<BinderFeed>> callback);

    @Override
    public void subscribe(Interactor.Callback<List<BinderFeed>> callback) {
        // Asks for all mentions up front by passing true for getAll.
        subscribe(callback, true);
    }

    @Override
    public void subscribe(Interactor.Callback<List<BinderFeed>> callback, boolean getAll) {
        if (mEntity == null) {
            Log.w(logTag, "subscribe(), no entity!");
            return;
        }

        // The earlier listener is dropped first, which keeps one registration even when subscribe
        // is called again with a different getAll.
        unsubscribeListener();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        final Interactor.Callback<List<BinderFeed>> cb = callback;
        // Registering before sendLongRequest ensures a handler exists for the first reply under
        // subscribeId.
        mBinderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String s) {
                handleMentionsResponse(jsonResponse, cb);
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleMentionsUpdate(jsonResponse);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "mentionmes");
        // getAll is sent as the is_initall_mentiones option of the subscribe request;
        // retrieveMentionFeeds sends no such option.
        req.addOptionItem("is_initall_mentiones", getAll);

        Log.i(logTag, "retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Does nothing when no subscription is active, so both cleanup and subscribe can call it at
     * any time.
     */
    private void unsubscribeListener() {
        if (!StringUtils.isEmpty(subscribeId)) {
            mBinderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void retrieveMentionFeeds(Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(logTag, "retrieveMentionFeeds(), no entity!");
            return;
        }

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "mentionmes");

        Log.i(logTag, "retrieveMentionFeeds(), req={}", req);

        final Interactor.Callback<List<BinderFeed>> cb = callback;
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleMentionsResponse(jsonResponse, cb);
            }
        });
    }

    @Override
    public void removeAllMentions(Interactor.Callback<Void> callback) {

    }

    @Override
    public void removeMention(BinderFeed entity, final Interactor.Callback<Void> callback) {
        // A null feed is rejected with IllegalArgumentException before any request is built.
        // mEntity must already be set by init, because its object id addresses the request.
        if (entity != null) {
            final JsonRequest req = new JsonRequest("USER_REMOVE_MENTIONME");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(mEntity.getObjectId());
            // The feed's object id tells which mention board to remove from the entity's list.
            req.addDataItem("mention_board_id", entity.getObjectId());

            Log.i(logTag, "removeMention(), req={}", req);
            mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        // The callback is optional; with null the outcome is dropped. On success
                        // onCompleted gets null, and on failure onError gets the response error
                        // code and description.
                        if (callback != null) callback.onCompleted(null);
                    } else {
                        if (callback != null)
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
    }

    @Override
    public void cleanup() {
        if (mFeeds != null) {
            mFeeds.clear();
        }

        if (mInnerBinderMap != null) {
            mInnerBinderMap.clear();
        }

        unsubscribeListener();
    }
}
