/*
 * Turns the signed-in user's favorite binders into BinderFeed entities, one per binder. Each
 * entity is identified by the binder id and by that binder's last_feed property, read from the
 * SDK. Entities are cached in mFeeds under the key binderId + feedId, and mInnerBinderMap records
 * which feed id each binder is stored under, so the two maps must change together.
 * handleFavoritesResponse builds the list for a request reply, and handleFavoritesUpdate applies
 * pushed ADD, UPDATE and DELETE operations and reports them through mOnFavoriteFeedCallback.
 * removeAllFavorites asks the server to clear every favorite.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserFavoritesInteractorImpl extends AbsFavoritesInteractor {
    /**
     * Log lines are tagged with the base class name, so this class shares its tag with
     * AbsFavoritesInteractor.
     */
    private static final String LOG_TAG = AbsFavoritesInteractor.class.getSimpleName();

    @Override
    protected void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> entityList = new ArrayList<BinderFeed>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> favorites = datas.datasWithKey("favorites");

                if (favorites != null && !favorites.isEmpty()) {
                    BinderFeed feedEntity;
                    for (JsonResponseData favorite : favorites) {
                        String binderId = favorite.stringValueWithKey("id");
                        // The feed id is not part of the favorite entry. It is read from the
                        // binder's last_feed property, so the cache key depends on what the SDK
                        // holds at this moment.
                        String feedId = mBinderSdk.getPropertyStringValue(binderId, "", "last_feed");

                        // Example: binder b1 whose last feed is f9 is cached under the key b1f9.
                        feedEntity = mFeeds.get(binderId + feedId);
                        if (feedEntity == null) {
                            feedEntity = new BinderFeed();
                            feedEntity.setObjectId(binderId);
                            feedEntity.setId(feedId);
                            mFeeds.put(binderId + feedId, feedEntity);
                            mInnerBinderMap.put(binderId, feedId);
                        }

                        entityList.add(feedEntity);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(entityList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleFavoritesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> favorites;
            List<BinderFeed> created = null, updated = null, deleted = null ;
            if (datas != null) {
                favorites = datas.datasWithKey("favorites");

                if (favorites != null && !favorites.isEmpty()) {
                    BinderFeed feedEntity;
                    String binderId, feedId;
                    for (JsonResponseData item : favorites) {
                        binderId = item.stringValueWithKey("id");
                        feedId = mBinderSdk.getPropertyStringValue(binderId, "", "last_feed");

                        String itemKey = item.stringValueWithKey("operation");
                        if ("ADD".equals(itemKey)) {
                            feedEntity = mFeeds.get(binderId + feedId);
                            if (feedEntity == null) {
                                feedEntity = new BinderFeed();
                                feedEntity.setObjectId(binderId);
                                feedEntity.setId(feedId);
                                mFeeds.put(binderId + feedId, feedEntity);
                                mInnerBinderMap.put(binderId, feedId);
                            }

                            if (created == null) {
                                created = new ArrayList<BinderFeed>();
                            }

                            created.add(feedEntity);
                        } else if ("UPDATE".equals(itemKey)) {
                            String oldFeedId = mInnerBinderMap.get(binderId);
                            feedEntity = mFeeds.get(binderId + oldFeedId);
                            if (feedEntity != null) {
                                // The old key is removed before the new put so that it does not
                                // keep a second reference to the same entity.
                                if (!StringUtils.equals(oldFeedId, feedId)) {
                                    mFeeds.remove(binderId + oldFeedId);
                                    feedEntity.setId(feedId);
                                    mFeeds.put(binderId + feedId, feedEntity);
                                    mInnerBinderMap.put(binderId, feedId);
                                }

                                if (updated == null) {
                                    updated = new ArrayList<BinderFeed>();
                                }

                                updated.add(feedEntity);
                            }
                        } else if ("DELETE".equals(itemKey)) {
                            // The entity is found by the stored feed id rather than the freshly
                            // read one, because the binder's last_feed may already have moved on.
                            feedId = mInnerBinderMap.remove(binderId);
                            if (!StringUtils.isEmpty(feedId)) {
                                feedEntity = mFeeds.remove(binderId + feedId);
                                if (feedEntity != null) {
                                    if (deleted == null) {
                                        deleted = new ArrayList<BinderFeed>();
                                    }

                                    deleted.add(feedEntity);
                                }
                            }
                        }
                    }
                }
            }

            if (mOnFavoriteFeedCallback != null) {
                if (created != null && !created.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsCreated(created);
                }

                if (updated != null && !updated.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsUpdated(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsDeleted(deleted);
                }
            }
        }
    }

    @Override
    public void removeAllFavorites(final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("USER_REMOVE_FAVORITES");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(mEntity.getObjectId());
        jsonRequest.addDataItem("favorites_remove_all", true);

        Log.i(LOG_TAG, "removeAllFavorites(), req={}", jsonRequest);
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }
}
