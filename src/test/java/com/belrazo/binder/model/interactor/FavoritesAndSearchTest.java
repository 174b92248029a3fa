/*
 * Runs two flows for a fresh user from CoreFixture. The first marks a sent message as a favorite
 * and checks it in the user's favorites. It then checks that the favorites callback hears the
 * creation and, after removeAll, the deletion. The second creates two binders and checks that a
 * global binder search by a lowercase fragment matches only one of them.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndSearchTest {

    private UserBindersInteractor binders;

    @Before
    public void setUp() {
        // Resetting the server and the profile singleton keeps favorites and binders from earlier
        // tests out of these results.
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
        binders = new UserBindersInteractorImpl();
    }

    @Test
    public void favoriteAFeedSeeItInMyFavoritesThenRemoveAll() {
        Results<UserBinder> plans = new Results<>();
        binders.createBinder("Plans", plans);
        BinderObject binder = new BinderObject();
        binder.setObjectId(plans.assertCompleted().getBinderId());
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, null);
        feeds.sendTextMessage("Ship it", null, null, new Results<Void>());
        Results<Collection<BinderFeed>> all = new Results<>();
        feeds.subscribeAllFeeds(all);
        // The loop leaves message set to the last feed in iteration order, which the text
        // assertion below expects to be the sent message.
        BinderFeed message = null;
        for (BinderFeed f : all.assertCompleted()) {
            message = f;
        }

        FavoritesInteractor favorites = new UserFavoritesInteractorImpl();
        final List<String> heard = new ArrayList<>();
        // The current user comes from the profile singleton, which freshUser released and then
        // filled again by signing in.
        favorites.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), new FavoritesInteractor.OnFavoriteFeedCallback() {
            @Override
            public void onFavoriteFeedsCreated(List<BinderFeed> list) {
                // Entries are prefixed with + or - and carry the feed id, so the final assertion
                // checks both the order and which feed was meant.
                heard.add("+" + list.get(0).getId());
            }

            @Override
            public void onFavoriteFeedsUpdated(List<BinderFeed> list) {
            }

            @Override
            public void onFavoriteFeedsDeleted(List<BinderFeed> list) {
                heard.add("-" + list.get(0).getId());
            }
        });
        // Subscribing before setFavorite registers the callback in time for the creation event;
        // the "+" entry in heard depends on it.
        favorites.subscribe(new Results<List<BinderFeed>>());
        Results<Void> set = new Results<>();
        feeds.setFavorite(message, true, set);
        set.assertCompleted();
        Results<List<BinderFeed>> mine = new Results<>();
        favorites.retrieveFavoriteFeeds(mine);
        assertEquals(message.getId(), mine.assertCompleted().get(0).getId());
        assertEquals("Ship it", mine.assertCompleted().get(0).getBinderComment().getText());

        Results<Void> removed = new Results<>();
        favorites.removeAllFavorites(removed);
        removed.assertCompleted();
        // For a feed id F1 the expected record is "[+F1, -F1]": created once, then deleted once.
        assertEquals("[+" + message.getId() + ", -" + message.getId() + "]", heard.toString());
        // Removing all favorites updates the same BinderFeed object the test still holds.
        assertFalse(message.isFavorite());
        favorites.cleanup();
        feeds.cleanup();
    }

    @Test
    public void globalSearchFindsABinderByName() {
        binders.createBinder("Roadmap 2027", new Results<UserBinder>());
        binders.createBinder("Budget", new Results<UserBinder>());
        Results<List<UserBinder>> found = new Results<>();
        // The lowercase "road" matches "Roadmap 2027" but not "Budget", so exactly one binder
        // comes back.
        new GlobalSearchInteractorImpl().searchBinders("road", false, found);
        assertEquals(1, found.assertCompleted().size());
        assertEquals("Roadmap 2027", found.assertCompleted().get(0).getName());
    }
}
