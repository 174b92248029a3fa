package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

/**
 * Wraps one GroupBinder; identity comes from the binder id, and read state is kept per binder id.
 */
public class SubscriptionApp {
    private static final String logTag = "SubscriptionApp";

    public interface DownloadCallback {
        void onSuccess();
        void onFailure(int errorCode);
        void onProgress(long pos, long total);
    }

    private final GroupBinder binder;
    private final LastReadTracker lastReadTracker;
    private String cachedId = null;

    SubscriptionApp(GroupBinder binder, MyProfileInteractor myProfileInteractor) {
        this.binder = binder;
        // The tracker's tag key is fixed from the binder id at construction.
        this.lastReadTracker = new LastReadTracker(myProfileInteractor, binder.getBinderId());
    }

    public void downloadCover(final DownloadCallback callback) {
        Log.d(logTag, "downloadCover({})...", getId());

        EntityBase.OnDownloadListener listener = null;
        // With no callback, a null listener is passed and the download runs without reporting.
        if (callback != null) {
            listener = new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String path, long pos, long total) {
                    callback.onProgress(pos, total);
                }

                @Override
                public void onComplete(String path1, String path2) {
                    Log.d(logTag, "downloadCover({}) complete, path={}, getCover()={}", getId(), path2, getCoverPath());
                    callback.onSuccess();
                }

                @Override
                public void onError(String path, int errorCode, String errorMsg) {
                    Log.d(logTag, "downloadCover({}) failed", getId());
                    callback.onFailure(errorCode);
                }
            };
        }
        binder.downloadCover(listener);
    }

    public String getCoverPath() {
        return binder.getCoverPath();
    }

    public long getCreatedTime() {
        return binder.getCreatedTime();
    }

    /**
     * The id is read once and cached; later reads do not go back to the binder.
     */
    public String getId() {
        if (cachedId == null) {
            cachedId = binder.getBinderId();
        }
        return cachedId;
    }

    /**
     * Returns a new wrapper on each call, or null when the binder has no feed.
     */
    public SubscriptionArticle getLastArticle() {
        BinderFeed lastFeed = binder.getLastFeed();
        if (lastFeed == null) {
            return null;
        } else {
            return new SubscriptionArticle(lastFeed);
        }
    }

    public long getLastUpdateTime() {
        return binder.getLastUpdatedTime();
    }

    public String getName() {
        return binder.getName();
    }

    public boolean hasCover() {
        return binder.hasCover();
    }

    /**
     * Having no stored read time counts as 0, so any feed with a positive updated time reads as
     * unread.
     */
    public boolean hasUnreadArticles() {
        BinderFeed lastFeed = binder.getLastFeed();
        return lastFeed != null && lastFeed.getUpdatedTime() > lastReadTracker.getLastReadTime();
    }

    public boolean isFreeSubscription() {
        return binder.isFreeSubscription();
    }

    public boolean isSubscribed() {
        return binder.isSubscribed();
    }

    public long getUpdatedTime() {
        return binder.getUpdatedTime();
    }

    /**
     * With no feed, nothing is stored and the unread state stays as it was.
     */
    public void markAsRead() {
        BinderFeed lastFeed = binder.getLastFeed();
        if (lastFeed == null) {
            Log.d(logTag, "Unable to mark as read: no feed found");
            return;
        }
        lastReadTracker.setLastReadTime(lastFeed.getUpdatedTime());
    }

    @Override
    public int hashCode() {
        return binder.hashCode();
    }

    /**
     * Two apps are equal when they wrap the same binder object or binders with equal ids.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof SubscriptionApp) {
            SubscriptionApp other = (SubscriptionApp)o;
            if (binder == other.binder) {
                return true;
            } else {
                return getId().equals(other.getId());
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return SubscriptionApp.class.getSimpleName() + "{id=" + getId() + "}";
    }

    GroupBinder getBinder() {
        return binder;
    }


    // Stores the last read time of an app as a user tag
    private static class LastReadTracker {
        private final MyProfileInteractor interactor;
        private final String tagKey;

        LastReadTracker(MyProfileInteractor interactor, String binderId) {
            this.interactor = interactor;
            this.tagKey = buildKey(binderId);
        }

        /**
         * For example, binder id "b1" gives the key "subscription_b1".
         */
        private static String buildKey(String binderId) {
            return "subscription_" + binderId;
        }

        /**
         * Returns the first user tag whose key matches, or null when none does.
         */
        private MxTag findTag() {
            MxTag tag = null;
            for (MxTag t : interactor.getTags()) {
                if (tagKey.equals(t.getKey())) {
                    tag = t;
                    break;
                }
            }
            return tag;
        }

        long getLastReadTime() {
            long t = 0;
            MxTag tag = findTag();
            if (tag != null) {
                try {
                    // The value must be a decimal long; anything unparsable is logged and treated
                    // as 0.
                    t = Long.valueOf(tag.getValue());
                } catch (Exception e) {
                    Log.w(logTag, "Illegal last read time: " + tag.getKey());
                    e.printStackTrace();
                }
            }
            return t;
        }

        /**
         * Creates the tag on the first write and updates it afterwards; neither call passes a
         * result callback.
         */
        void setLastReadTime(long t) {
            MxTag tag = findTag();
            if (tag == null) {
                interactor.createUserTag(tagKey, String.valueOf(t), null);
            } else {
                interactor.updateUserTag(tag, String.valueOf(t), null);
            }
        }
    }
}
