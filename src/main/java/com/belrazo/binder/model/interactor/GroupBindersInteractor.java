/*
 * Declares access to an org's group binders. init takes the org id and a change listener.
 * subscribe returns the binder list through a Callback. Subscribing to or unsubscribing from a
 * single binder reports success as Void.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.GroupBinder;

import java.util.List;

/**
 * The group binders of an org, and subscribing to one of them.
 */
public interface GroupBindersInteractor extends Interactor {

    interface OnGroupBinderCallback {
        void onGroupBindersCreated(List<GroupBinder> binders);

        void onGroupBindersUpdated(List<GroupBinder> binders);

        void onGroupBindersDeleted(List<GroupBinder> binders);

        /**
         * Unlike the batch methods above, this reports one binder, the one whose last feed
         * changed.
         */
        void onLastFeedUpdated(GroupBinder binder);
    }

    void init(String orgId, OnGroupBinderCallback callback);

    void subscribe(Callback<List<GroupBinder>> callback);

    void subscribeGroupBinder(@NonNull GroupBinder binder, Callback<Void> callback);

    void unsubscribeGroupBinder(@NonNull GroupBinder binder, Callback<Void> callback);

    void cleanup();
}
