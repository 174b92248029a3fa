package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface FavoritesInteractor extends Interactor {

    /**
     * Changes to favorite feeds arrive in batches, one list per kind of change.
     */
    interface OnFavoriteFeedCallback {
        void onFavoriteFeedsCreated(List<BinderFeed> feeds);

        void onFavoriteFeedsUpdated(List<BinderFeed> feeds);

        void onFavoriteFeedsDeleted(List<BinderFeed> feeds);
    }

    /**
     * Init with the entity whose object holds the favorites (the user).
     */
    <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback);

    void cleanup();

    void subscribe(Callback<List<BinderFeed>> callback);

    void retrieveFavoriteFeeds(Callback<List<BinderFeed>> callback);

    void unfavoriteFeed(BinderFeed feed, Callback<Void> callback);

    void removeAllFavorites(Callback<Void> callback);
}
