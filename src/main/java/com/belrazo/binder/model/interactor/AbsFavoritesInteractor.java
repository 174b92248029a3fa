/*
 * Shared base for favorites interactors: it holds the entity whose favorites are read, sends
 * RETRIEVE_LIST requests for the favorites property through the binder SDK, and passes replies to
 * two abstract hooks. init must run before subscribe or retrieveFavoriteFeeds, since both log a
 * warning and return early while no entity is set. subscribe keeps at most one live subscription.
 * cleanup clears the subclass maps and drops that subscription.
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
 * Abstract class of FavoritesInteractor
 */
public abstract class AbsFavoritesInteractor implements FavoritesInteractor {
    private static final String logTag = "AbsFavoritesInteractor";
    protected MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();
    protected EntityBase mEntity;
    /**
     * Maps left for subclasses to fill; this class only clears them in cleanup.
     */
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    protected Map<String, String> mInnerBinderMap = new HashMap<>();
    protected OnFavoriteFeedCallback mOnFavoriteFeedCallback;
    /**
     * Id of the current subscription request and its listener; null when none is registered.
     */
    private String subscribeId;

    public AbsFavoritesInteractor() {
    }

    protected abstract void handleFavoritesUpdate(JsonResponse jsonResponse);

    @Override
    public <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback) {
        mEntity = entity;
        mOnFavoriteFeedCallback = callback;
    }

    protected abstract void handleFavoritesResponse(JsonResponse jsonResponse, Interactor.Callback<List<BinderFeed>> callback);

    @Override
    public void subscribe(Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(logTag, "subscribe(), no entity!");
            return;
        }

        // The previous listener is removed first, so repeated subscribe calls leave a single
        // registration and replies under the old id are no longer handled here.
        unsubscribeListener();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        final Interactor.Callback<List<BinderFeed>> cb = callback;
        // The listener is registered under the same id before the request is sent, so the first
        // reply already has a handler. onExecute replies go to handleFavoritesResponse with the
        // caller's callback, and onResponse replies go to handleFavoritesUpdate.
        mBinderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String s) {
                handleFavoritesResponse(jsonResponse, cb);
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleFavoritesUpdate(jsonResponse);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "favorites");

        Log.i(logTag, "retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    private void unsubscribeListener() {
        if (!StringUtils.isEmpty(subscribeId)) {
            mBinderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void retrieveFavoriteFeeds(Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(logTag, "retrieveFavoriteFeeds(), no entity!");
            return;
        }

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "favorites");

        Log.i(logTag, "retrieveFavoriteFeeds(), req={}", req);

        final Interactor.Callback<List<BinderFeed>> cb = callback;
        // A one-time read: the reply goes to handleFavoritesResponse with the callback, and no
        // listener stays registered.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleFavoritesResponse(jsonResponse, cb);
            }
        });
    }

    @Override
    public void removeAllFavorites(Interactor.Callback<Void> callback) {

    }

    @Override
    public void unfavoriteFeed(BinderFeed entity, Interactor.Callback<Void> callback) {
        Log.i(logTag, "unfavoriteFeed()");
        // Unfavoriting is handed to a new BinderFeedsInteractorImpl, which sets the feed's
        // favorite flag to false and reports through the same callback.
        BinderFeedsInteractorImpl interactor = new BinderFeedsInteractorImpl();
        interactor.setFavorite(entity, false, callback);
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
