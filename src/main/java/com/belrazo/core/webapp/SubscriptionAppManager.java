package com.belrazo.core.webapp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the apps collection in step with group binders and reports changes to listeners; syncState
 * guards against starting twice.
 */
public class SubscriptionAppManager extends WebAppManager {
    private static final String logTag = "SubscriptionAppManager";

    /**
     * syncState moves 0 to 1 in start(), 1 to 2 when retrieval completes, and back to 0 on error
     * or reset().
     */
    private static final int SYNCSTATE_UNSYNCHRONIZED = 0;
    private static final int SYNCSTATE_SYNCHRONIZING = 1;
    private static final int SYNCSTATE_SYNCHRONIZED = 2;

    public interface SubscriptionActionListener {
        void onSuccess();
        void onFailure();
    }

    private final GroupBindersInteractor groupBindersInteractor;
    private final AtomicInteger syncState = new AtomicInteger(SYNCSTATE_UNSYNCHRONIZED);
    private final Collection<SubscriptionApp> apps;

    private final CopyOnWriteArrayList<SubscriptionAppListener> listeners = new CopyOnWriteArrayList<>();

    private final GroupBindersInteractor.OnGroupBinderCallback groupBinderCallback =
            new GroupBindersInteractor.OnGroupBinderCallback() {
        @Override
        public void onGroupBindersCreated(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersCreated, " + binders);
            List<SubscriptionApp> newApps = toSubscriptionApps(binders);
            // The collection's own ordering decides where new apps go; a TreeSet places them by
            // its comparator.
            apps.addAll(newApps);

            for (SubscriptionAppListener listener : listeners) {
                listener.onSubscriptionAppAdded(newApps);
            }
        }

        @Override
        public void onGroupBindersUpdated(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersUpdated, " + binders);
            // Updated binders are only wrapped and reported; the stored collection is left
            // unchanged.
            List<SubscriptionApp> newApps = toSubscriptionApps(binders);

            for (SubscriptionAppListener listener : listeners) {
                listener.onSubscriptionAppUpdated(newApps);
            }
        }

        @Override
        public void onGroupBindersDeleted(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersDeleted, " + binders);
            // The deleted binders arrive as new wrappers, so matching relies on equals() by binder
            // or id.
            List<SubscriptionApp> newApps = toSubscriptionApps(binders);

            // Remove the deleted apps from the local collection
            Iterator<SubscriptionApp> iterator = apps.iterator();
            while (iterator.hasNext()) {
                SubscriptionApp app = iterator.next();
                // Each stored app is removed at most once, even if the deleted list names it
                // twice.
                for (SubscriptionApp newApp : newApps) {
                    if (app.equals(newApp)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            for (SubscriptionAppListener listener : listeners) {
                listener.onSubscriptionAppRemoved(newApps);
            }
        }

        @Override
        public void onLastFeedUpdated(GroupBinder binder) {
            Log.d(logTag, "onLastFeedUpdated, " + binder);
        }
    };

    private final Interactor.Callback<List<GroupBinder>> retrieveCallback =
            new Interactor.Callback<List<GroupBinder>>() {
        @Override
        public void onCompleted(List<GroupBinder> list) {
            Log.d(logTag, "retrieve GroupBinders, " + list);

            // A completed retrieval replaces the whole collection instead of merging into it.
            apps.clear();
            List<SubscriptionApp> newApps = toSubscriptionApps(list);
            apps.addAll(newApps);

            // Set before notifying, so listeners already see the synchronized state.
            syncState.set(SYNCSTATE_SYNCHRONIZED);

            for (SubscriptionAppListener listener : listeners) {
                listener.onSubscriptionAppAdded(newApps);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Going back to unsynchronized lets a later start() retry.
            syncState.set(SYNCSTATE_UNSYNCHRONIZED);
            Log.w(logTag, "Failed to retrieve GroupBinders, code={}, message={}", errorCode, errorMsg);
        }
    };

    SubscriptionAppManager(MyProfileInteractor myProfileInteractor,
                           GroupBindersInteractor groupBindersInteractor,
                           @NonNull Collection<SubscriptionApp> apps) {
        super(myProfileInteractor);

        myProfileInteractor.addMyProfileCallback(new MyProfileInteractor.OnMyProfileCallback() {
            @Override
            public void onProfileUpdated() {
            }

            @Override
            public void onEmailVerified() {
            }

            @Override
            public void onUserOrgUpdated() {
                Log.d(logTag, "onUserOrgUpdated, reset...");
                reset();
                start();
            }

            @Override
            public void onTagUpdated(MxTag tag) {
            }

            @Override
            public void onMeetRoomUpdated(BinderObject object) {
            }

            @Override
            public void onUserUpgrading() {
            }

            @Override
            public void onUserUpgradeCompleted() {
            }

            @Override
            public void onOrgUpToDate() {
            }
        });

        this.groupBindersInteractor = groupBindersInteractor;
        this.apps = apps;
        // Whatever the given collection already holds is dropped; only retrieved binders are kept.
        this.apps.clear();

        // Syncing starts only when the current user has a subscription.
        if (isEnabled()) {
            start();
        }
    }

    private boolean isEnabled() {
        boolean enabled = profileInteractor.getCurrentUser().hasSubscription();
        Log.d(logTag, "isEnabled: " + enabled);
        return enabled;
    }

    private void start() {
        // Only an unsynchronized manager starts; a call while syncing or already synced does
        // nothing.
        // The state moves to synchronizing before subscribe(), so a retrieval that finishes or
        // fails inside subscribe() sets the final state and is not overwritten afterwards.
        if (syncState.compareAndSet(SYNCSTATE_UNSYNCHRONIZED, SYNCSTATE_SYNCHRONIZING)) {
            groupBindersInteractor.init(profileInteractor.getOrgId(), groupBinderCallback);
            groupBindersInteractor.subscribe(retrieveCallback);
        }
    }

    /**
     * Keeps the listeners, including a subclass that registered itself in its constructor.
     */
    private void reset() {
        syncState.set(SYNCSTATE_UNSYNCHRONIZED);
        groupBindersInteractor.cleanup();
    }

    private List<SubscriptionApp> toSubscriptionApps(List<GroupBinder> binders) {
        List<SubscriptionApp> list = new ArrayList<>(binders.size());
        for (GroupBinder binder : binders) {
            list.add(new SubscriptionApp(binder, profileInteractor));
        }
        return list;
    }

    /**
     * A null listener gives a null callback, so the interactor receives no result handler.
     */
    private static Interactor.Callback<Void> toCallback(final SubscriptionActionListener listener) {
        if (listener == null) {
            return null;
        }

        return new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                listener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listener.onFailure();
            }
        };
    }

    /**
     * Returns false while subscriptions are disabled, whatever apps are stored.
     */
    public boolean hasUnreadArticles() {
        if (!isEnabled()) {
            return false;
        }

        for (SubscriptionApp app : apps) {
            if (app.hasUnreadArticles()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy in the collection's iteration order; changing it does not touch the stored
     * apps.
     */
    public List<SubscriptionApp> getSubscriptionApps() {
        return new ArrayList<>(apps);
    }

    /**
     * Empty while subscriptions are disabled.
     */
    public List<SubscriptionApp> getSubscribedApps() {
        List<SubscriptionApp> list = new ArrayList<>(isEnabled() ? apps.size() : 0);
        if (isEnabled()) {
            for (SubscriptionApp app : apps) {
                if (app.isSubscribed()) {
                    list.add(app);
                }
            }
        }
        return list;
    }

    /**
     * Unlike getSubscribedApps(), this does not check isEnabled().
     */
    public List<SubscriptionApp> getFreeSubscribeApps() {
        List<SubscriptionApp> list = new ArrayList<>(apps.size());
        for (SubscriptionApp app : apps) {
            if (app.isFreeSubscription()) {
                list.add(app);
            }
        }
        return list;
    }

    /**
     * Only passes the request to the interactor; the result reaches the listener if one is given.
     */
    public void subscribe(@NonNull SubscriptionApp app, @Nullable SubscriptionActionListener listener) {
        groupBindersInteractor.subscribeGroupBinder(app.getBinder(), toCallback(listener));
    }

    public void unsubscribe(@NonNull SubscriptionApp app, @Nullable SubscriptionActionListener listener) {
        groupBindersInteractor.unsubscribeGroupBinder(app.getBinder(), toCallback(listener));
    }

    void addListener(SubscriptionAppListener listener) {
        listeners.add(listener);
    }

    void removeListener(SubscriptionAppListener listener) {
        listeners.remove(listener);
    }

    interface SubscriptionAppListener {
        void onSubscriptionAppAdded(List<SubscriptionApp> apps);
        void onSubscriptionAppUpdated(List<SubscriptionApp> apps);
        void onSubscriptionAppRemoved(List<SubscriptionApp> apps);
    }
}
