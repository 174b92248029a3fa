/*
 * Contract for tracking feeds that mention the user. init takes an entity and a listener for
 * created, updated and deleted mention feeds, and the other methods subscribe (optionally
 * refreshing), fetch the current list, and remove one or all mentions.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface MentionsInteractor extends Interactor {

    interface OnMentionFeedCallback {
        void onMentionFeedsCreated(List<BinderFeed> feeds);

        void onMentionFeedsUpdated(List<BinderFeed> feeds);

        void onMentionFeedsDeleted(List<BinderFeed> feeds);
    }

    /**
     * Init with the binder object.
     *
     */
    <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback);

    void cleanup();

    void subscribe(Callback<List<BinderFeed>> callback);

    void subscribe(Callback<List<BinderFeed>> callback, boolean refresh);

    void retrieveMentionFeeds(Callback<List<BinderFeed>> callback);

    void removeMention(BinderFeed feed, Callback<Void> callback);

    void removeAllMentions(Callback<Void> callback);
}
