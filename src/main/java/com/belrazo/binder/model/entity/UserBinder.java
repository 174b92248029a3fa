/*
 * Wraps a user's binder record, reading each value on demand from the SDK property store through
 * the EntityBase getters, keyed by this entity's object id and id. Most meet-related getters share
 * one switchable cache. When meetCacheEnabled is set, each value is read once into its
 * AtomicReference and reused until clearCache runs. When it is off, every call reads the property
 * fresh. The binder id, inner board id and meet flag are cached whether or not the switch is on,
 * and clearCache leaves them alone. The inner board id links this record to an InnerBinder, the
 * meet record resource and the tag list, and markAsRead and getTags send requests through
 * mBinderSdk.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class UserBinder extends EntityBase {
    /**
     * Filled lazily from board_id by getBinderId or set directly by setBinderId, and never reset
     * by clearCache.
     */
    private AtomicReference<String> binderId = new AtomicReference<>();
    private AtomicReference<String> innerBinderId = new AtomicReference<>();
    private AtomicReference<Boolean> meet = new AtomicReference<>();
    /**
     * This and the following references up to meetMembers form the meet cache: null means not yet
     * read, and clearCache sets every one of them back to null.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> meetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> meetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> meetEnded = new AtomicReference<>();
    private AtomicReference<Long> meetStartTime = new AtomicReference<>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<>();
    private AtomicReference<BinderMember> owner = new AtomicReference<>();
    private AtomicReference<String> sessionKey = new AtomicReference<>();
    private AtomicReference<Integer> memberCount = new AtomicReference<>();
    private AtomicReference<List<BinderMember>> meetMembers = new AtomicReference<>();
    /**
     * Off by default, so the cached getters read straight through until setMeetCacheEnable(true)
     * is called.
     */
    private boolean meetCacheEnabled = false;
    /**
     * Reused by getMeetRecordResource while its id still matches the resource id stored on the
     * inner board.
     */
    private BinderResource meetRecordResource;
    private UserCategory category;
    /**
     * Non-null while a cover download is in flight; downloadThumbnailPath uses it to skip starting
     * a second download.
     */
    private String coverDownloadId;

    public UserBinder() {

    }

    public UserBinder(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Read once from inner_board_id and then kept; a null result is read again on the next call,
     * and setInnerBinderId replaces it outright.
     */
    private String getInnerBoardId() {
        if (innerBinderId.get() == null) {
            innerBinderId.set(super.getProperty("inner_board_id"));
        }
        return innerBinderId.get();
    }

    /**
     * Get binder id
     *
     * @return binder id
     */
    public String getBinderId() {
        // Only a null cache triggers a read, so an empty id stays cached while a null one is
        // fetched again on the next call.
        if (binderId.get() == null) {
            binderId.set(super.getProperty("board_id"));
        }
        return binderId.get();
    }

    public void setBinderId(String id) {
        binderId.set(id);
    }

    public String getOriginalBinderId() {
        return super.getProperty("meet_original_board_id");
    }

    /**
     * Get binder name
     *
     * @return binder name
     */
    public String getName() {
        // For meet binders a non-empty topic takes priority over the stored name; an empty or null
        // topic falls back to the name property.
        if (isMeet()) {
            String topic = getMeetTopic();
            if (!TextUtils.isEmpty(topic)) {
                return topic;
            }
        }
        return super.getProperty("name");
    }

    /**
     * Get the status of binder
     *
     * @return binder status
     */
    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getTotalTodoCount() {
        return (int) super.getPropertyLongValue("total_todos");
    }

    public int getOpenedTodoCount() {
        return (int) super.getPropertyLongValue("total_open_todos");
    }

    public int getAssignedToMeTodoCount() {
        // The count comes from the inner binder record, not from this user binder's own
        // properties.
        InnerBinder innerBinder = this.getInnerBinder();
        if (null != innerBinder) {
            return innerBinder.getAssignedToMeTodoCount();
        } else {
            return 0;
        }
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getLastFeedTimestamp() {
        // With the cache on, a first call stores the property, say 5000, and later calls keep
        // returning 5000 even if the property changes, until clearCache or
        // setLastFeedTimestamp(null) runs.
        if (meetCacheEnabled) {
            if (lastFeedTimestamp.get() == null) {
                lastFeedTimestamp.set(super.getPropertyLongValue("last_feed_timestamp"));
            }
            return lastFeedTimestamp.get();
        } else {
            return super.getPropertyLongValue("last_feed_timestamp");
        }
    }

    /**
     * The stored value is only returned while the cache is enabled, because with it off the getter
     * reads the property instead. Passing null makes the next cached read reload the property.
     */
    public void setLastFeedTimestamp(Long timestamp) {
        lastFeedTimestamp.set(timestamp);
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public int getUnreadFeedCount() {
        return (int) super.getPropertyLongValue("feed_unread_count");
    }

    public boolean isNotificationOff() {
        // Compares the push notification level with exactly 20; any other level counts as
        // notifications on.
        return getNotificationLevel() == 20;
    }

    public boolean isSendNotificationOff() {
        return super.getPropertyBoolValue("is_send_notification_off");
    }

    /**
     * Check if current binder is a Meet Binder
     *
     * @return true - the binder is a meet binder, else - false
     */
    public boolean isMeet() {
        // Cached regardless of meetCacheEnabled; setIsMeet overrides the cached value and
        // clearCache does not reset it.
        if (meet.get() == null) {
            meet.set(super.getPropertyBoolValue("is_meet"));
        }
        return meet.get();
    }

    public void setIsMeet(Boolean isMeet) {
        meet.set(isMeet);
    }

    public boolean isRecurringMeet() {
        return super.getPropertyBoolValue("is_recurring_meet");
    }

    public String getRRule() {
        return super.getProperty("rrule");
    }

    public boolean isMeetStarted() {
        if (meetCacheEnabled) {
            if (meetStarted.get() == null) {
                meetStarted.set(super.getPropertyBoolValue("is_meet_started"));
            }
            return meetStarted.get();
        } else {
            return super.getPropertyBoolValue("is_meet_started");
        }
    }

    public boolean isMeetEnded() {
        if (meetCacheEnabled) {
            if (meetEnded.get() == null) {
                meetEnded.set(super.getPropertyBoolValue("is_meet_ended"));
            }
            return meetEnded.get();
        } else {
            return super.getPropertyBoolValue("is_meet_ended");
        }
    }

    public long getMeetStartTime() {
        if (meetCacheEnabled) {
            if (meetStartTime.get() == null) {
                meetStartTime.set(super.getPropertyLongValue("meet_start_time"));
            }
            return meetStartTime.get();
        } else {
            return super.getPropertyLongValue("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (meetCacheEnabled) {
            if (meetEndTime.get() == null) {
                meetEndTime.set(super.getPropertyLongValue("meet_end_time"));
            }
            return meetEndTime.get();
        } else {
            return super.getPropertyLongValue("meet_end_time");
        }
    }

    public long getScheduledStartTime() {
        if (meetCacheEnabled) {
            if (scheduledStartTime.get() == null) {
                scheduledStartTime.set(super.getPropertyLongValue("scheduled_start_time"));
            }
            return scheduledStartTime.get();
        } else {
            return super.getPropertyLongValue("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (meetCacheEnabled) {
            if (scheduledEndTime.get() == null) {
                scheduledEndTime.set(super.getPropertyLongValue("scheduled_end_time"));
            }
            return scheduledEndTime.get();
        } else {
            return super.getPropertyLongValue("scheduled_end_time");
        }
    }

    public String getSessionKey() {
        if (meetCacheEnabled) {
            if (sessionKey.get() == null) {
                sessionKey.set(super.getProperty("meet_session_key"));
            }
            return sessionKey.get();
        } else {
            return super.getProperty("meet_session_key");
        }
    }

    public String getAgenda() {
        return super.getProperty("meet_agenda");
    }

    public String getMeetUrl() {
        return super.getProperty("meet_url");
    }

    public BinderResource getMeetRecordResource() {
        // The resource id is read from the inner board, not the user board, through the SDK with
        // an empty path.
        String boardId = getInnerBoardId();
        String cloudResourceId = mBinderSdk.getPropertyStringValue(boardId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(cloudResourceId)) {
            // Keeps the held BinderResource while its id matches and builds a new one bound to the
            // inner board only when the id changes. An empty id drops it, so callers get null when
            // there is no recording.
            if (meetRecordResource == null || !StringUtils.equals(meetRecordResource.getId(), cloudResourceId)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(cloudResourceId);
                meetRecordResource.setObjectId(boardId);
            }
        } else {
            meetRecordResource = null;
        }
        return meetRecordResource;
    }

    /**
     * Check if self is a owner of this binder
     *
     * @return true - the login user is owner of this binder
     */
    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    /**
     * Get binder owner
     */
    public BinderMember getOwner() {
        // With the cache on, the owner is looked up once through the inner binder and kept;
        // clearCache or setMeetCacheEnable forces a fresh lookup.
        if (meetCacheEnabled) {
            if (owner.get() == null) {
                owner.set(getInnerBinder().getOwner());
            }
            return owner.get();
        } else {
            return getInnerBinder().getOwner();
        }
    }

    /**
     * Check if current binder is a business library.
     */
    public boolean isBusinessLibrary() {
        return super.getPropertyBoolValue("is_business_library");
    }

    /**
     * Check if current binder is a conversation.
     */
    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public boolean isDirectChat() {
        // For example, a conversation with total_members 2 is direct. A conversation with 3
        // members is not, and neither is a non-conversation with 2.
        return isConversation() && getMemberCount() == 2;
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    public void downloadThumbnailPath(final EntityBase.OnDownloadListener listener) {
        // Only one download runs at a time. While coverDownloadId is set, further calls return
        // without registering their listener, so that listener is never notified.
        if (StringUtils.isEmpty(coverDownloadId)) {
            coverDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", coverDownloadId, new DownloadAdapter("cover_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // The response reaches the DownloadAdapter first, so the listener is notified
                    // before the guard id is cleared and a new download becomes possible.
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        coverDownloadId = null;
                    }
                }
            });
        }
    }

    public long getLastAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    public int getMemberCount() {
        if (meetCacheEnabled) {
            if (memberCount.get() == null) {
                memberCount.set((int) super.getPropertyLongValue("total_members"));
            }
            return memberCount.get();
        } else {
            return (int) super.getPropertyLongValue("total_members");
        }
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("total_pages");
    }

    public boolean isJBHEnabled() {
        return super.getPropertyBoolValue("is_jbh_meet");
    }

    public String getMeetTopic() {
        if (meetCacheEnabled) {
            if (meetTopic.get() == null) {
                meetTopic.set(super.getProperty("meet_topic"));
            }
            return meetTopic.get();
        } else {
            return super.getProperty("meet_topic");
        }
    }

    private InnerBinder innerBinder;

    public InnerBinder getInnerBinder() {
        String binderId = getInnerBoardId();
        // With a non-empty inner board id, the held InnerBinder is reused while its object id
        // matches and rebuilt otherwise. With an empty id, a new unbound InnerBinder replaces it
        // on every call, so the result is never null.
        if (StringUtils.isNotEmpty(binderId)) {
            if (innerBinder == null || !StringUtils.equals(innerBinder.getObjectId(), binderId)) {
                innerBinder = new InnerBinder();
                innerBinder.setObjectId(binderId);
            }
        }
        else {
            innerBinder = new InnerBinder();
        }
        return innerBinder;
    }

    public boolean canWrite() {
        // For example, access_type 200 or higher allows writing, and 100 does not.
        return getAccessType() >= 200;
    }

    public UserCategory getCategory() {
        String categoryId = super.getProperty("category");
        // Same reuse rule as the meet record resource: rebuilt only when the category id changes,
        // bound to this entity's object id, and null when the property is empty.
        if (!StringUtils.isEmpty(categoryId)) {
            if (category == null || !StringUtils.equals(category.getId(), categoryId)) {
                category = new UserCategory();
                category.setId(categoryId);
                category.setObjectId(mObjectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    public void markAsRead(final Interactor.Callback<Void> callback) {
        // Org public binders are cleared through OrgPublicBinder. Other binders send a clear-badge
        // request naming this user board by mId under the same object id.
        if (isOrgPublicBinder()) {
            OrgPublicBinder.fromUserBinder(this).markAsRead(callback);
        } else {
            JsonRequest request = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(mObjectId);
            request.addDataItem("userboard_id", mId);

            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // Only SUCCESS completes. Any other code goes to onError with the server's
                    // code and description, and a null callback silently drops the result.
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
    }

    public boolean isUCMeet() {
        // True only when some tag is named API_MXCallFlag and its value equals "true" exactly,
        // case included; hasCallFlag below checks the name alone.
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getName())
                        && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasCallFlag() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<BinderTag> getTags() {
        // The response listener appends to this same list, which is then handed back to the
        // caller.
        final List<BinderTag> tags = new ArrayList<>();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        final String biderId = getInnerBoardId();
        jsonRequest.setObjectId(biderId);
        jsonRequest.addDataItem("property", "tags");

        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {

                // A failed response, missing data or a missing tags key leaves the list empty.
                if (response.isRequestSuccess()) {
                    JsonResponseData responseData = response.getDatas();
                    if (responseData != null) {
                        List<JsonResponseData> tagDatas = responseData.datasWithKey("tags");
                        if (tagDatas != null) {
                            for (JsonResponseData tagData : tagDatas) {
                                // Each entry becomes a BinderTag holding only its id, with the
                                // inner board id as its object id.
                                BinderTag tag = new BinderTag();
                                tag.setId(tagData.stringValueWithKey("id"));
                                tag.setObjectId(biderId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    public boolean isRestricted() {
        return super.getPropertyBoolValue("is_restricted");
    }

    public boolean isExternal() {
        // Users who are not org members always get false, whatever is_external holds.
        if (MyProfileInteractorImpl.getInstance().isOrgMember()) {
            return super.getPropertyBoolValue("is_external");
        } else {
            return false;
        }
    }

    public long getTotalSignaturesCount() {
        return super.getPropertyLongValue("board_total_signatures");
    }

    public long getWaitingSignaturesCount() {
        return super.getPropertyLongValue("user_board_waiting_signatures");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    public void setInnerBinderId(String id) {
        innerBinderId.set(id);
    }

    public UserBinder getOriginalRecurringMeet() {
        // Builds a fresh UserBinder that shares this object id and takes its id from
        // original_recurrent_meet_userboard, without checking that the property is set.
        UserBinder originalRecurringMeet = new UserBinder();
        originalRecurringMeet.setObjectId(getObjectId());
        originalRecurringMeet.setId(super.getProperty("original_recurrent_meet_userboard"));
        return originalRecurringMeet;
    }

    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    public List<BinderMember> getMeetMembers() {
        if (meetCacheEnabled) {
            if (meetMembers.get() == null) {
                // Like getOwner, members are fetched once through the inner binder while caching
                // is on and reused until the cache is cleared.
                meetMembers.set(getInnerBinder().getMembers());
            }
            return meetMembers.get();
        } else {
            return getInnerBinder().getMembers();
        }
    }

    /**
     * Toggling in either direction clears the cache, so switching it on starts from fresh reads.
     */
    public void setMeetCacheEnable(boolean enable) {
        meetCacheEnabled = enable;
        clearCache();
    }

    public boolean isOrgPublicBinder() {
        return super.getPropertyBoolValue("is_org_public_board");
    }

    /**
     * Resets only the switchable meet cache; binderId, innerBinderId and meet keep their values.
     */
    public void clearCache() {
        lastFeedTimestamp.set(null);
        meetTopic.set(null);
        meetStarted.set(null);
        meetEnded.set(null);
        meetStartTime.set(null);
        meetEndTime.set(null);
        scheduledStartTime.set(null);
        scheduledEndTime.set(null);
        owner.set(null);
        sessionKey.set(null);
        memberCount.set(null);
        meetMembers.set(null);
    }
}
