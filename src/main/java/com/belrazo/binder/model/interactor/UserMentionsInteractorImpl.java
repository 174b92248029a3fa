/*
 * Turns mention lists from SDK responses into BinderFeed objects and caches them in two inherited
 * maps: mFeeds, keyed by binder id joined with that binder's last feed id, and mInnerBinderMap,
 * from binder id to that feed id, which lets a later delete rebuild the cached key. A full
 * response goes to a one-shot callback as one list. Pushed changes are sorted into added, updated
 * and deleted lists and handed to the mention listener. removeAllMentions asks the server to clear
 * every mention on the entity's object and reports only success or error.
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

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final String TAG = "UserMentionsInteractorImpl";

    /**
     * Builds the full mention list. A null response only logs a warning and the callback is never
     * called, while a success with no mentionmes entries completes with an empty list.
     */
    @Override
    protected void handleMentionsResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> result = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> jsonMentions = datas.datasWithKey("mentionmes");
                if (jsonMentions != null && !jsonMentions.isEmpty()) {
                    for (JsonResponseData jsonMention : jsonMentions) {
                        String binderId = jsonMention.stringValueWithKey("id");
                        // The response carries only the binder id; the feed id is read from the
                        // SDK's last_feed property of that binder, so the key reflects SDK state
                        // at this moment, e.g. binder b1 with last feed f9 gives key b1f9.
                        String feedId = mBinderSdk.getPropertyStringValue(binderId, "", "last_feed");
                        // Reusing a cached feed keeps one object per key, so repeated responses
                        // hand out the same instance.
                        BinderFeed feed = mFeeds.get(binderId + feedId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(binderId);
                            feed.setId(feedId);
                            mFeeds.put(binderId + feedId, feed);
                            // Recording the feed id per binder is what lets a DELETE, which has
                            // only the binder id, rebuild the mFeeds key.
                            mInnerBinderMap.put(binderId, feedId);
                        }
                        result.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list stays null until its first entry, and a null or empty list suppresses the
            // matching listener call.
            List<BinderFeed> addedFeeds = null, updatedFeeds = null, deletedFeeds = null;
            JsonResponseData responseDatas = response.getDatas();
            if (responseDatas != null) {
                List<JsonResponseData> jsonMentions = responseDatas.datasWithKey("mentionmes");
                if (jsonMentions != null && !jsonMentions.isEmpty()) {
                    for (JsonResponseData jsonMention : jsonMentions) {
                        String binderId = jsonMention.stringValueWithKey("id");
                        String feedObjectId = mBinderSdk.getPropertyStringValue(binderId, "", "last_feed");
                        String operation = jsonMention.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(binderId + feedObjectId);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(binderId);
                                feed.setId(feedObjectId);
                                mFeeds.put(binderId + feedObjectId, feed);
                                mInnerBinderMap.put(binderId, feedObjectId);
                            }

                            if (addedFeeds == null) {
                                addedFeeds = new ArrayList<>();
                            }

                            addedFeeds.add(feed);

                        } else if ("UPDATE".equals(operation)) {
                            // When the binder's last feed is unchanged the cached feed is found
                            // and reported as updated without being replaced.
                            BinderFeed feed = mFeeds.get(binderId + feedObjectId);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(binderId);
                                feed.setId(feedObjectId);
                                mFeeds.put(binderId + feedObjectId, feed);
                                // A new last feed replaces the binder's entry: with b1 mapped to
                                // f9 and last_feed now f10, b1f10 is added, put returns f9, and
                                // b1f9 is dropped, leaving one cached feed for that binder.
                                String oldFeedId = mInnerBinderMap.put(binderId, feedObjectId);
                                if (!StringUtils.isEmpty(oldFeedId) && !oldFeedId.equals(feedObjectId)) {
                                    mFeeds.remove(binderId + oldFeedId);
                                }
                            }

                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList<>();
                            }

                            updatedFeeds.add(feed);

                        } else if ("DELETE".equals(operation)) {
                            // Deletion uses the feed id stored earlier rather than the SDK
                            // property, because the key must match what was put in mFeeds; binders
                            // never cached produce nothing.
                            String binderFeedId = mInnerBinderMap.remove(binderId);
                            if (!StringUtils.isEmpty(binderFeedId)) {
                                BinderFeed feed = mFeeds.remove(binderId + binderFeedId);
                                if (feed != null) {
                                    if (deletedFeeds == null) {
                                        deletedFeeds = new ArrayList<>();
                                    }

                                    deletedFeeds.add(feed);
                                }
                            }
                        }
                    }
                }
            }

            // Listener calls come in a fixed order, created then updated then deleted, and a
            // non-success update is dropped with no callback.
            if (mOnMentionMeFeedCallback != null) {
                if (addedFeeds != null && !addedFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(addedFeeds);
                }
                if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsUpdated(updatedFeeds);
                }
                if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsDeleted(deletedFeeds);
                }
            }
        }
    }

    @Override
    public void removeAllMentions(final Interactor.Callback<Void> callback) {
        // Each call gets a fresh random request id; the mentionmes_remove_all flag targets every
        // mention on mEntity's object, and the local caches are not touched here.
        JsonRequest request = new JsonRequest("USER_REMOVE_MENTIONMES");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mEntity.getObjectId());
        request.addDataItem("mentionmes_remove_all", true);

        Log.i(TAG, "removeAllMentions(), req={}", request);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Success carries no data, so the callback receives null.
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
}
