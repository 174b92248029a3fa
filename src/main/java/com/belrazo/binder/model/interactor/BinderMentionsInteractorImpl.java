/*
 * Turns mention responses from the SDK into BinderFeed objects for one binder entity, and keeps
 * them in the inherited mFeeds cache keyed by feed id. handleMentionsResponse serves a one-off
 * retrieval: it reports every listed mention through the caller's Callback, creating any feed not
 * yet cached. handleMentionsUpdate applies pushed ADD, UPDATE and DELETE entries to the same cache
 * and reports them to mOnMentionMeFeedCallback in up to three batches. Both methods read entries
 * under the "mentionmes" key, and both return without any callback when the response is null.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder mention management interactor.
 */
public class BinderMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final String logTag = "BinderMentionsInteractorImpl";

    @Override
    protected void handleMentionsResponse(JsonResponse resp,
                                          Interactor.Callback<List<BinderFeed>> resultCallback) {
        // A null response ends the call after a warning, so resultCallback gets neither
        // onCompleted nor onError in that case.
        if (resp == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // The list is built before the data is checked, so a success with absent or empty
            // "mentionmes" data yields onCompleted with an empty list rather than null.
            List<BinderFeed> newFeeds = new ArrayList<>();
            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> mentions = datas.datasWithKey("mentionmes");
                if (mentions != null && !mentions.isEmpty()) {
                    for (JsonResponseData json : mentions) {
                        String id = json.stringValueWithKey("id");
                        // Reusing the cached feed keeps one BinderFeed instance per id across
                        // calls, so later UPDATE and DELETE events refer to the same object
                        // earlier callers received.
                        BinderFeed feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            // New feeds take their object id from mEntity, not from the response
                            // entry.
                            feed.setObjectId(mEntity.getObjectId());
                            feed.setId(id);
                            mFeeds.put(id, feed);
                        }
                        newFeeds.add(feed);
                    }
                }
            }
            if (resultCallback != null) {
                resultCallback.onCompleted(newFeeds);
            }
        } else {
            // Error
            if (resultCallback != null) {
                // Non-success responses pass the server's error code and description through
                // unchanged.
                resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(logTag, "no response");
            return;
        }

        // A non-success update is dropped without notifying anyone and without touching the cache.
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list stays null until an entry of its kind appears; with the isEmpty checks
            // below, a listener method fires only for a non-empty batch.
            List<BinderFeed> newFeeds = null;
            List<BinderFeed> updatedFeeds = null;
            List<BinderFeed> deletedFeeds = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> notes = datas.datasWithKey("mentionmes");
                if (notes != null && !notes.isEmpty()) {
                    for (JsonResponseData json : notes) {
                        String id = json.stringValueWithKey("id");
                        String operation = json.stringValueWithKey("operation");
                        // Operations are matched exactly and case-sensitively; any other value,
                        // including null, skips the entry.
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(mEntity.getObjectId());
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            }

                            if (newFeeds == null) {
                                newFeeds = new ArrayList<>();
                            }
                            newFeeds.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE only reports feeds already cached and leaves the feed object
                            // itself unchanged; an unknown id is ignored.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedFeeds == null) {
                                    updatedFeeds = new ArrayList<>();
                                }
                                updatedFeeds.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both drops the feed from the cache and returns it; an id not
                            // in the cache returns null and is not reported.
                            BinderFeed feed = mFeeds.remove(id);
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

            // Batches go out in the order created, updated, deleted; for example, entries ADD a,
            // DELETE b (cached) and UPDATE c (not cached) produce onMentionFeedsCreated([a]) then
            // onMentionFeedsDeleted([b]).
            if (mOnMentionMeFeedCallback != null) {
                if (newFeeds != null && !newFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(newFeeds);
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
}
