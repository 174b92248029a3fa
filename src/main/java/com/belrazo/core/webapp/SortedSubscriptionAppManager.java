package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays every add, update and remove from the base manager to its own listeners as a single
 * no-argument update.
 */
public class SortedSubscriptionAppManager extends SubscriptionAppManager implements SubscriptionAppManager.SubscriptionAppListener {

    private static final String logTag = "SortedSubscriptionAppManager";

    private final CopyOnWriteArrayList<OnSubscriptionAppUpdatedListener> updatedListeners = new CopyOnWriteArrayList<>();

    // Newest first; never reports two distinct apps as equal so the TreeSet keeps both
    private static final Comparator<SubscriptionApp> lastTimeComparator = new Comparator<SubscriptionApp>() {
        @Override
        public int compare(SubscriptionApp lhs, SubscriptionApp rhs) {
            if (lhs.equals(rhs)) {
                return 0;
            }

            long t1 = getLastTimeStamp(lhs);
            long t2 = getLastTimeStamp(rhs);
            if (t1 != t2) {
                return t1 > t2 ? -1 : 1;
            }
            // Equal timestamps are ordered by hash code, so two different apps with the same time are
            // both kept in the TreeSet instead of being merged as duplicates.
            int byHash = Integer.compare(lhs.hashCode(), rhs.hashCode());
            return byHash != 0 ? byHash
                    : Integer.compare(System.identityHashCode(lhs), System.identityHashCode(rhs));
        }
    };

    SortedSubscriptionAppManager(MyProfileInteractor myProfileInteractor,
                                 GroupBindersInteractor groupBindersInteractor) {
        this(myProfileInteractor, groupBindersInteractor, lastTimeComparator);
    }

    private SortedSubscriptionAppManager(MyProfileInteractor myProfileInteractor,
                                         GroupBindersInteractor groupBindersInteractor,
                                         Comparator<SubscriptionApp> comparator) {
        super(myProfileInteractor, groupBindersInteractor, new TreeSet<SubscriptionApp>(comparator));

        // Registering itself is what routes base-class events to updatedListeners; cleanup() undoes it.
        addListener(this);
    }

    public static long getLastTimeStamp(SubscriptionApp app) {
        SubscriptionArticle lastArticle = app.getLastArticle();
        // An app with no last feed sorts by its binder's updated time instead.
        return lastArticle != null ? lastArticle.getTimestamp() : app.getUpdatedTime();
    }

    @Override
    public void onSubscriptionAppAdded(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppAdded");
        for (OnSubscriptionAppUpdatedListener listener : updatedListeners) {
            listener.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppUpdated(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppUpdated");

        for (OnSubscriptionAppUpdatedListener listener : updatedListeners) {
            listener.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppRemoved(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppRemoved");

        for (OnSubscriptionAppUpdatedListener listener : updatedListeners) {
            listener.onSubscriptionAppUpdated();
        }
    }

    public boolean hasSubscribedApps() {
        // getSubscribedApps() is empty while subscriptions are disabled, so this is false then
        // too.
        return !getSubscribedApps().isEmpty();
    }

    /**
     * After this, this manager forwards no further events, and earlier listeners must be added
     * again.
     */
    public void cleanup() {
        removeListener(this);
        updatedListeners.clear();
    }

    public void addOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        updatedListeners.add(listener);
    }

    public void removeOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        updatedListeners.remove(listener);
    }

    public interface OnSubscriptionAppUpdatedListener {
        void onSubscriptionAppUpdated();
    }
}
