/*
 * Treats a user binder as an organization public board: it reports itself as one, reads its owner
 * and follow flags from stored properties, and uses its object id as the organization id.
 * markAsRead sends an UPDATE_ORG_PUBLIC_BOARD request for the signed-in user and reports the
 * outcome through the optional callback. hasUnreadFeeds compares the access and feed timestamps
 * and then checks who sent the inner binder's last feed.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

/**
 * A wrapper entity of UserBinder as the OrgPublicBinder
 */
public class OrgPublicBinder extends UserBinder {

    public OrgPublicBinder(String objectId, String binderId) {
        super(objectId, binderId);
    }

    /**
     * Passes only the source binder's object id and id to the new instance.
     */
    public static OrgPublicBinder fromUserBinder(@NonNull UserBinder userBinder) {
        return new OrgPublicBinder(userBinder.getObjectId(), userBinder.getId());
    }

    @Override
    public boolean isOrgPublicBinder() {
        return true;
    }

    @Override
    public boolean isOwner() {
        return getPropertyBoolValue("is_board_owner");
    }

    @Override
    public void markAsRead(final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(requestId);
        // The request targets the signed-in user's object, with this board's id as the item; a
        // null callback means the result is dropped.
        request.setObjectId(mBinderSdk.getUserId());
        request.setItemId(getId());
        request.addDataItem("accessed_time", 0L);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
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

    public boolean isFollowed() {
        return getPropertyBoolValue("is_follow");
    }

    public String getOrgId() {
        return mObjectId;
    }

    /**
     * Unread only when the last access time is older than the last feed, and the inner binder's
     * last feed exists and was not sent by this user; e.g. accessed 100, feed 200, sent by someone
     * else gives true.
     */
    public boolean hasUnreadFeeds() {
        if (getLastAccessedTime() < getLastFeedTimestamp()) {
            BinderObject binderObject = getInnerBinder();
            if (binderObject != null) {
                BinderFeed feed = binderObject.getLastFeed();
                return feed != null && !feed.isSentFromMyself();
            }
        }
        return false;
    }
}
