/*
 * Wraps a group binder entry, reading its cover, times, subscription flags and integration
 * sequence as SDK properties. downloadCover issues at most one cover_path retrieval at a time,
 * guarded by coverDownloading. getLastFeed follows the inner board id to that board's last_feed
 * property. It keeps one BinderFeed instance for as long as the feed id stays the same.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GroupBinder extends EntityBase {
    private BinderFeed lastFeed;
    /**
     * True from the moment a cover request is sent until a response reports it done; calls made in
     * between are ignored.
     */
    private boolean coverDownloading = false;
    /**
     * The first string becomes the object id and the second the item id used for every property
     * read.
     */
    public GroupBinder(MxBinderSdk sdk, String id, String boardId) {
        super(sdk, id, boardId);
    }

    private String getInnerBoardId() {
        return super.getProperty("inner_board_id");
    }

    public void downloadCover(final OnDownloadListener downloadListener) {
        if(!coverDownloading) {
            coverDownloading = true;
            super.getPropertyValueAsync("cover_path", UUID.randomUUID().toString(),
                    new DownloadAdapter("cover_path", downloadListener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                coverDownloading = false;
                            }
                        }
                    });
        }
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public String getCoverPath() {
        return super.getProperty("cover_path");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getIntegrationSequence() {
        return super.getPropertyLongValue("group_board_sequence");
    }

    public BinderFeed getLastFeed() {
        String innerBoardId = getInnerBoardId();
        // Reads the inner board object directly with an empty item id, bypassing this entity's
        // cache.
        String feedId = mBinderSdk.getPropertyStringValue(innerBoardId, "", "last_feed");
        if(!StringUtils.isEmpty(feedId)) {
            // Reusing the existing feed when the id matches keeps the same instance across calls.
            // A new id replaces it, and an empty id clears it to null.
            if (lastFeed == null || !StringUtils.equals(lastFeed.getId(), feedId)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(feedId);
                lastFeed.setObjectId(innerBoardId);
            }
        } else {
            lastFeed = null;
        }
        return lastFeed;
    }

    public long getLastUpdatedTime() {
        return super.getPropertyLongValue("last_feed_timestamp");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    public boolean hasIntegration() {
        // A zero sequence counts as no integration, and zero is also what the getter returns
        // without an SDK.
        return getIntegrationSequence() != 0;
    }

    public boolean isFreeSubscription() {
        // Inverted: a true is_force_subscirbe flag means the subscription is not free.
        return !super.getPropertyBoolValue("is_force_subscirbe");
    }

    public boolean isSubscribed() {
        return super.getPropertyBoolValue("has_subscribe");
    }

    @Override
    public String toString() {
        // Name and board id come from the property getters, so the text reflects current SDK
        // values unless caching is on.
        final StringBuilder sb = new StringBuilder(GroupBinder.class.getSimpleName());
        sb.append("{");
        sb.append("name=").append("'");
        sb.append(this.getName()).append("',");
        sb.append("binderId=").append("'");
        sb.append(this.getBinderId()).append("',");
        sb.append("objectId=").append("'");
        sb.append(this.getId()).append("'");
        sb.append("}");
        return sb.toString();
    }
}
