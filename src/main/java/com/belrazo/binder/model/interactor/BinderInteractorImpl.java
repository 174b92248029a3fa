/*
 * Wraps one binder on the server behind the BinderInteractor interface by building JsonRequest
 * objects and sending them through the MxBinderSdk taken from SdkFactory. Single-shot operations
 * use sendRequest with an anonymous listener that turns a successful reply into onCompleted and
 * any other reply into onError. Live views use sendLongRequest with the subscribe flag and a
 * listener registered under a random UUID request id: onExecute handles the first full list and
 * onResponse handles later ADD/UPDATE/DELETE pushes. Those handlers keep id-keyed caches of
 * members, tags, transactions and waiting users, and pass each batch's changes to the callbacks
 * set through init and the setters. Callers set callbacks, then call load (which subscribes to the
 * board), and call cleanup to unregister every listener and end the board subscription.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.TodoFactory;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is addressed by binderObject's object id, so that id must be set by load or by the
 * constructor's binder before any request method runs. The caches are per instance, while
 * subscribeCount is shared by all instances.
 */
public class BinderInteractorImpl implements BinderInteractor {
    private static final String logTag = "BinderInteractorImpl";

    /**
     * Fetched once in the constructor; every request, listener registration and local property
     * read in this class goes through this one SDK instance.
     */
    private MxBinderSdk binderSdk;

    // The binder object
    private BinderObject binderObject;
    // The current state of this binder
    private Constants.BinderState state;
    // The request ID of subscribe request
    private String subscribeRequestId;
    // The request ID of subscribe members
    private String membersRequestId;
    // The request ID of subscribe transactions
    private String transactionsRequestId;
    // The request ID of subscribe room users
    private String roomUsersRequestId;
    // The request ID of subscribe tags
    private String tagsRequestId;
    // The binder callback interface
    private OnBinderCallback binderCallback;
    // The tag callback interface
    private OnBinderTagCallback tagCallback;
    // The room user callback interface
    private OnRoomUserCallback roomUserCallback;
    // The transaction callback interface
    private OnTransactionCallback transactionCallback;

    /**
     * Static, so it counts board subscriptions across all instances. subscribe adds one on every
     * call, including repeat calls on the same instance, and unsubscribe subtracts one only while
     * a subscribe request id is held. Calling load twice and cleanup once leaves it one higher
     * than before. The value is only logged.
     */
    private static int subscribeCount = 0;

    // Current members in this binder
    private Map<String, BinderMember> members;

    // Current transactions in this binder
    private Map<String, BinderTransaction> transactions;

    // Current waiting room users in this binder
    private Map<String, SessionRoster> waitingUsers;

    /**
     * Tag cache keyed by tag id. It is filled from the first tags list and then kept in step by
     * handleTagsUpdate. Unlike the other three caches it is created here, not in the constructor,
     * and cleanup does not empty it, nor any other cache.
     */
    private Map<String, BinderTag> tags = new HashMap<String, BinderTag>();

    /**
     * Passes a fresh empty BinderObject, so the object id stays unset until load supplies one.
     */
    public BinderInteractorImpl() {
        this(new BinderObject());
    }

    /**
     * Construct with a binder object
     * 
     * @param binder
     *            The base binder object
     */
    public BinderInteractorImpl(BinderObject binder) {
        // The SDK is looked up here rather than per call, so every later request from this
        // interactor goes through the same instance.
        binderSdk = SdkFactory.getBinderSdk();
        binderObject = binder;
        // A null binder is replaced by an empty one. No other code assigns binderObject, so it is
        // never null after construction.
        if (binderObject == null) {
            binderObject = new BinderObject();
        }
        // The three caches start empty and fill only when a matching subscribe or retrieve call
        // gets its reply, or when board events name a member.
        members = new HashMap<String, BinderMember>();
        waitingUsers = new HashMap<String, SessionRoster>();
        transactions = new HashMap<String, BinderTransaction>();
    }

    @Override
    public void init(OnBinderCallback callback) {
        // Registers only the binder callback. The tag callback is set to null, so any tag callback
        // set earlier is dropped.
        init(callback, null);
    }

    @Override
    public void init(OnBinderCallback callback, OnBinderTagCallback tagCallback) {
        // Both references are replaced on every call. Passing null turns off that kind of
        // notification, because every dispatch site checks for null before calling.
        binderCallback = callback;
        this.tagCallback = tagCallback;
    }

    @Override
    public void setOnRoomUserCallback(OnRoomUserCallback callback) {
        // Read only by handleWaitingUsersUpdate, which passes it each push's added, updated and
        // deleted waiting users; cleanup resets it to null.
        roomUserCallback = callback;
    }

    @Override
    public void setOnTransactionCallback(OnTransactionCallback callback) {
        // Read only by handleTransUpdates. Unlike the binder and room-user callbacks, cleanup
        // leaves this reference in place.
        transactionCallback = callback;
    }

    @Override
    public BinderObject getBinder() {
        return binderObject;
    }

    @Override
    public UserBinder getUserBinder() {
        if (null == binderObject) {
            return null;
        }
        return binderObject.getUserBinder();
    }

    @Override
    public void load(@NonNull UserBinder binder, Interactor.Callback<Constants.BinderState> callback) {
        // @NonNull is not enforced, so null is handled at run time: the callback gets error 404
        // and no request is sent.
        if (null == binder) {
            if (null != callback) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        // Every request built after this point, for any feature of this instance, targets the new
        // id.
        binderObject.setObjectId(binder.getBinderId());
        subscribe(callback);
    }

    @Override
    public void load(@NonNull String binderId, Interactor.Callback<Constants.BinderState> callback) {
        // StringUtils.isEmpty rejects both null and empty ids. Error 404 goes to the callback so
        // the caller is not left waiting.
        if (StringUtils.isEmpty(binderId)) {
            if (null != callback) {
                callback.onError(404, "No binder id");
            }
            return;
        }
        binderObject.setObjectId(binderId);
        subscribe(callback);
    }

    @Override
    public void subscribeTags() {
        if (null == binderObject) {
            Log.w(logTag, "subscribeTags: <mBinder> cannot be null!");
            return;
        }
        // Any earlier tags listener is unregistered first, so each instance keeps at most one,
        // held under tagsRequestId.
        unsubscribeTags();

        // A fresh random id links the listener to the request sent below. The listener is
        // registered before the request goes out, so a handler already exists when the first reply
        // comes back for that id.
        tagsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(tagsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String forRequestId) {
                handleTagsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String forRequestId) {
                handleTagsResponse(response);
            }
        });

        // RETRIEVE_LIST with the subscribe flag and property tags asks for the tag list and keeps
        // the stream open. The subscriptions here use sendLongRequest, while single replies use
        // sendRequest.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setSubscribe(true);
        request.setRequestId(tagsRequestId);
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("property", "tags");
        Log.i(logTag, "subscribeTags: req={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void cleanup() {
        unsubscribe();
        unsubscribeMembers();
        unsubscribeTags();
        unsubscribeRoomUsers();
        unsubscribeTransactions();
        state = null;
        binderCallback = null;
        roomUserCallback = null;
    }

    @Override
    public boolean isLoadSuccess() {
        return (state == Constants.BinderState.READY) || (state == Constants.BinderState.UPTODATE);
    }

    @Override
    public boolean isSendNotificationOff() {
        return binderSdk.isSendNotificationOff(binderObject.getObjectId());
    }

    @Override
    public void setSendNotificationOff(boolean notificationOff) {
        binderSdk.setSendNotificationOff(binderObject.getObjectId(), notificationOff);
    }

    @Override
    public void mute(boolean muteFlag, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "mute()");
        String requestId = UUID.randomUUID().toString();
        String serviceType = muteFlag ? "MUTE_BOARD" : "UNMUTE_BOARD";
        JsonRequest request = new JsonRequest(serviceType);
        request.setRequestId(requestId);
        request.setObjectId(binderObject.getObjectId());
        request.setItemId(binderObject.getId());
        Log.i(logTag, "mute(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(logTag, "mute(), response={}", response);

                // Only the SUCCESS code type completes. Any other code sends the server's error
                // code and description to onError, and a null callback simply drops the result.
                // Most listeners below follow this same pattern.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Applies one pushed batch of tag changes to the cache and reports them as three lists. ADD
     * reuses a cached tag or creates and caches a new one, so a repeated ADD is reported again but
     * not stored twice. UPDATE is reported only for cached ids. DELETE removes the tag and is
     * reported only if it was cached. Example: ADD t1, UPDATE t9 (not cached), DELETE t2 (cached)
     * gives created [t1], updated [] and deleted [t2].
     */
    private void handleTagsUpdate(JsonResponse response) {
        if (null == response) {
            Log.w(logTag, "handleTagsUpdate: no response content!");
            return;
        }

        // A failed push is dropped without logging or any callback.
        if (response.isRequestSuccess()) {
            JsonResponseData responseData = response.getDatas();
            if (responseData == null) {
                return;
            }
            List<JsonResponseData> tagDatas;
            tagDatas = responseData.datasWithKey("tags");
            // A reply with no tags array ends here, so no callback fires.
            if (tagDatas == null)
                return;

            List<BinderTag> updatedTags = new ArrayList<BinderTag>();
            List<BinderTag> addedTags = new ArrayList<BinderTag>();
            List<BinderTag> deletedTags = new ArrayList<BinderTag>();
            for (JsonResponseData tagData : tagDatas) {
                String tagId = tagData.stringValueWithKey("id");
                String actionValue = tagData.stringValueWithKey("operation");

                BinderTag tag = null;
                // An operation other than ADD, UPDATE or DELETE, or a missing one, matches no
                // branch and is skipped.
                if ("ADD".equals(actionValue)) { // ADD
                    tag = tags.get(tagId);
                    if (null == tag) {
                        tag = new BinderTag();
                        tag.setId(tagId);
                        tag.setObjectId(binderObject.getObjectId());
                        tags.put(tagId, tag);
                    }
                    addedTags.add(tag);
                } else if ("UPDATE".equals(actionValue)) { // UPDATE
                    tag = tags.get(tagId);
                    if (null != tag) {
                        updatedTags.add(tag);
                    }
                } else if ("DELETE".equals(actionValue)) { // DELETE
                    tag = tags.remove(tagId);
                    if (null != tag) {
                        deletedTags.add(tag);
                    }
                }
            }
            // Callbacks run in the order created, updated, deleted, and an empty list is never
            // sent. With no tagCallback set, the cache is still updated.
            if (null != tagCallback) {
                if (!addedTags.isEmpty()) {
                    tagCallback.onBinderTagsCreated(addedTags);
                }
                if (!updatedTags.isEmpty()) {
                    tagCallback.onBinderTagsUpdated(updatedTags);
                }
                if (!deletedTags.isEmpty()) {
                    tagCallback.onBinderTagsDeleted(deletedTags);
                }
            }
        }
    }

    /**
     * Handles the first full tag list. Each entry becomes a new BinderTag stored under its id,
     * replacing any cached tag with the same id. tagCallback is not called, so it hears nothing
     * about the tags that already existed.
     */
    private void handleTagsResponse(JsonResponse response) {
        if (null == response) {
            Log.w(logTag, "handleTagsResponse: no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData responseData = response.getDatas();
            if (responseData == null) {
                return;
            }
            List<JsonResponseData> tagDatas;
            tagDatas = responseData.datasWithKey("tags");
            if (tagDatas == null)
                return;

            for (JsonResponseData tagData : tagDatas) {
                BinderTag tag = null;
                String id = tagData.stringValueWithKey("id");
                tag = new BinderTag();
                tag.setId(id);
                tag.setObjectId(binderObject.getObjectId());
                tags.put(id, tag);
            }
        }
    }

    @Override
    public boolean canWrite() {

        // Write access depends only on the numeric access type: any value of 200 or more counts as
        // writable, and anything below does not.
        return (binderObject.getAccessType() >= 200);
    }

    @Override
    public String getBinderEmail() {

        return binderObject.getEmailAddress();
    }

    @Override
    public void updateDescription(String desc, final Interactor.Callback<Void> callback) {
        if (desc == null)
            desc = "";
        final String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_BOARD");
        request.setObjectId(binderObject.getObjectId());
        request.setRequestId(requestId);
        request.addDataItem("description", desc);
        Log.i(logTag, "updateDescription(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (null != callback) {
                        Log.e(logTag, "Error when delete binder: {}", response.getErrorDescription());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteBinder(final Interactor.Callback<Void> callback) {
        final String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("DELETE_BOARD");
        request.setRequestId(requestId);
        request.addDataItem("object_id", binderObject.getObjectId());
        Log.i(logTag, "deleteBinder(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (null != callback) {
                        Log.e(logTag, "Error when delete binder: {}", response.getErrorDescription());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteMembers(final InviteesVO invitees, final int role, final String msg,
            final boolean emailOff, final Interactor.Callback<Void> callback) {
        inviteMembers(invitees, role, msg, emailOff, false, callback);
    }

    @Override
    public void inviteMembers(final InviteesVO invitees, final int role, final String msg,
            final boolean emailOff, final boolean inviteDirectly, final Interactor.Callback<Void> callback) {
        if (isRegularMember()) { // If we are a regular member, check CAP
            fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {

                @Override
                public void onCompleted(Map<String, Object> data) {
                    Log.i(logTag, "fetchOwnerCap: completed");
                    // When has_board_owner_delegate is missing, the combined invite is sent.
                    if (null != data && data.containsKey("has_board_owner_delegate")) {
                        // The unboxing cast relies on fetchOwnerCap, which stores a Boolean under
                        // this key whenever the reply holds group_cap.
                        boolean isDelegate = (Boolean) data.get("has_board_owner_delegate");
                        Log.i(logTag, "fetchOwnerCap: value={}", isDelegate);
                        if (isDelegate) {
                            sendSeparatedInvites(invitees, role, msg, emailOff, inviteDirectly,
                                    callback);
                        } else {
                            sendInvites(invitees, role, msg, emailOff, inviteDirectly, callback);
                        }
                    } else {
                        sendInvites(invitees, role, msg, emailOff, inviteDirectly, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "fetchOwnerCap: errorCode={}, message={}", errorCode, message);
                    sendInvites(invitees, role, msg, emailOff, inviteDirectly, callback);
                }
            });
        } else {
            sendInvites(invitees, role, msg, emailOff, inviteDirectly, callback);
        }
    }

    /**
     * A member counts as regular when it is neither owner nor delegate. If getMyselfInBinder
     * returns null, both flags stay false, so an unknown self is treated as regular and triggers
     * the capability lookup.
     */
    private boolean isRegularMember() {
        boolean isOwner = false;
        boolean isDelegate = false;
        if (binderObject != null) {
            BinderMember self = binderObject.getMyselfInBinder();
            if (null != self && self.isOwner()) { // Owner
                isOwner = true;
            }

            if (null != self && self.isDelegate()) { // Delegate
                isDelegate = true;
            }
        }

        return !isOwner && !isDelegate;
    }

    /**
     * Builds one BOARD_INVITE that holds every kind of invitee the InviteesVO carries, with role
     * sent as access_type for all of them. Each list is added only when non-null and non-empty, so
     * the request never holds an empty array.
     */
    private void sendInvites(final InviteesVO invitees, final int role, final String msg,
            final boolean emailOff, final boolean inviteDirectly, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendInvites()");
        JsonRequest request = new JsonRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());

        // When notifications are off for this binder, the invite is marked silent. The email_off
        // option further down is separate and comes from the caller.
        boolean isOff = binderSdk.isSendNotificationOff(binderObject.getObjectId());
        if (isOff) {
            request.setSilent(true);
        }

        request.addDataItem("access_type", role);
        List<String> emails = invitees.getEmails();
        if (null != emails && !emails.isEmpty()) {
            request.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (null != userIds && !userIds.isEmpty()) {
            request.addDataItem("user_ids", userIds);
        }
        List<String> uids = invitees.getUniqueIds();
        if (null != uids && !uids.isEmpty()) {
            request.addDataItem("unique_ids", uids);
        }
        List<String> teamIds = invitees.getTeamIds();
        if (null != teamIds && !teamIds.isEmpty()) {
            request.addDataItem("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(msg)) {
            request.addDataItem("message", msg);
        }

        // Cross-org ids arrive as a map from org id to unique ids and are reshaped into one
        // {org_id, unique_ids} object per org. Example: {o1:[u1,u2], o2:[u3]} becomes [{org_id:o1,
        // unique_ids:[u1,u2]}, {org_id:o2, unique_ids:[u3]}], in the map's key order.
        Map<String, List<String>> crossOrgUniqueIds = invitees.getOrgIds();

        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> value = new ArrayList<Map<String, Object>>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> entry = new HashMap<String, Object>();
                entry.put("org_id", orgId);
                entry.put("unique_ids", crossOrgUniqueIds.get(orgId));
                value.add(entry);
            }

            // Below API level 19 the list goes in as a JSON string built by JsonHelper.stringify;
            // at 19 and above the list object itself is added.
            if (Build.VERSION.SDK_INT < 19) {
                request.addDataItem("cross_org_unique_ids", JsonHelper.stringify(value));
            } else {
                request.addDataItem("cross_org_unique_ids", value);
            }
        }

        // email off
        request.addOptionItem("email_off", emailOff);
        // Both options are always sent, whether true or false, unlike the data items above, which
        // are left out when empty.
        request.addOptionItem("invite_directly", inviteDirectly);

        Log.i(logTag, "sendInvites(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    private void sendSeparatedInvites(final InviteesVO invitees, final int role, final String msg,
            final boolean emailOff, final boolean inviteDirectly, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendSeparatedInvites()");
        List<String> emails = invitees.getEmails();
        if (null != emails && !emails.isEmpty()) {
            for (String email : emails) {
                sendInvite(Arrays.asList(email), null, null, null, null, role, msg, emailOff,
                        inviteDirectly, callback);
            }
        }

        List<String> ids = invitees.getUserIds();
        if (null != ids && !ids.isEmpty()) {
            for (String id : ids) {
                sendInvite(null, Arrays.asList(id), null, null, null, role, msg, emailOff,
                        inviteDirectly, callback);
            }
        }

        ids = invitees.getUniqueIds();
        if (null != ids && !ids.isEmpty()) {
            for (String id : ids) {
                sendInvite(null, null, Arrays.asList(id), null, null, role, msg, emailOff,
                        inviteDirectly, callback);
            }
        }

        ids = invitees.getTeamIds();
        if (null != ids && !ids.isEmpty()) {
            for (String id : ids) {
                sendInvite(null, null, null, Arrays.asList(id), null, role, msg, emailOff,
                        inviteDirectly, callback);
            }
        }

        Map<String, List<String>> crossOrgUniqueIds = invitees.getOrgIds();
        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            for (String orgId : crossOrgUniqueIds.keySet()) {
                ids = crossOrgUniqueIds.get(orgId);
                if (null != ids && !ids.isEmpty()) {
                    for (String id : ids) {
                        // A new list and map for each id limit every request to one org and one
                        // unique id. Org o1 with [u1,u2] gives two requests: [{org_id:o1,
                        // unique_ids:[u1]}] and [{org_id:o1, unique_ids:[u2]}].
                        List<Map<String, Object>> orgUniqueIds = new ArrayList<Map<String, Object>>();
                        Map<String, Object> idObj = new HashMap<String, Object>();
                        idObj.put("org_id", orgId);
                        idObj.put("unique_ids", Arrays.asList(id));
                        orgUniqueIds.add(idObj);
                        sendInvite(null, null, null, null, orgUniqueIds, role, msg, emailOff,
                                inviteDirectly, callback);
                    }
                }
            }
        }
    }

    @Override
    public void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds,
            List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds, int role,
            String msg, boolean emailOff, boolean inviteDirectly, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendInvite()");
        JsonRequest request = new JsonRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());

        boolean isOff = binderSdk.isSendNotificationOff(binderObject.getObjectId());
        if (isOff) {
            request.setSilent(true);
        }

        request.addDataItem("access_type", role);
        if (null != emails && !emails.isEmpty()) {
            request.addDataItem("emails", emails);
        }

        if (null != userIds && !userIds.isEmpty()) {
            request.addDataItem("user_ids", userIds);
        }
        if (null != uniqueIds && !uniqueIds.isEmpty()) {
            request.addDataItem("unique_ids", uniqueIds);
        }
        if (null != teamIds && !teamIds.isEmpty()) {
            request.addDataItem("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(msg)) {
            request.addDataItem("message", msg);
        }

        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            // The same API level 19 split as in sendInvites: the list is sent as a JSON string
            // below 19 and as a list value at 19 and above.
            if (Build.VERSION.SDK_INT < 19) {
                request.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                request.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        // email off
        request.addOptionItem("email_off", emailOff);
        request.addOptionItem("invite_directly", inviteDirectly);

        Log.i(logTag, "sendInvite(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds,
            List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds, int role,
            String msg, boolean emailOff, boolean inviteDirectly, boolean isMeet,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendInvite()");
        JsonRequest request = new JsonRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());

        boolean isOff = binderSdk.isSendNotificationOff(binderObject.getObjectId());
        if (isOff) {
            request.setSilent(true);
        }

        request.addDataItem("access_type", role);
        if (null != emails && !emails.isEmpty()) {
            request.addDataItem("emails", emails);
        }

        if (null != userIds && !userIds.isEmpty()) {
            request.addDataItem("user_ids", userIds);
        }
        if (null != uniqueIds && !uniqueIds.isEmpty()) {
            request.addDataItem("unique_ids", uniqueIds);
        }
        if (null != teamIds && !teamIds.isEmpty()) {
            request.addDataItem("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(msg)) {
            request.addDataItem("message", msg);
        }

        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            if (Build.VERSION.SDK_INT < 19) {
                request.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                request.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        // email off
        request.addOptionItem("email_off", emailOff);
        request.addOptionItem("invite_directly", inviteDirectly);
        // is_meet is always sent, next to email_off and invite_directly.
        request.addOptionItem("is_meet", isMeet);

        Log.i(logTag, "sendInvite(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public boolean isMeetAutoRecordingEnabled() {
        // A synchronous read of a binder property through the SDK; no request is sent.
        return binderSdk.getPropertyBoolValue(binderObject.getObjectId(), "", "auto_recording");
    }

    @Override
    public void subscribeMembers(final Interactor.Callback<List<BinderMember>> callback) {
        subscribeMembers(false, callback);
    }

    @Override
    public void subscribeMembers(final boolean filterHidden, final Interactor.Callback<List<BinderMember>> callback) {
        // The earlier members listener is removed first, so changing filterHidden means calling
        // this again.
        unsubscribeMembers();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        membersRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(membersRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String forRequestId) {
                handleMembersUpdate(response, filterHidden);
            }

            @Override
            public void onExecute(JsonResponse response, String forRequestId) {
                handleMembersResponse(response, callback, filterHidden);
            }
        });
        request.setRequestId(membersRequestId);
        request.setObjectId(binderObject.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "users");
        Log.i(logTag, "subscribeMembers(), req={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void subscribeRoomUsers(final Interactor.Callback<List<SessionRoster>> callback) {
        unsubscribeRoomUsers();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        roomUsersRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(roomUsersRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String forRequestId) {
                handleWaitingUsersUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String forRequestId) {
                handleWaitingUsersResponse(response, callback);
            }
        });
        request.setRequestId(roomUsersRequestId);
        request.setObjectId(binderObject.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "waiting_users");
        Log.i(logTag, "subscribeRoomUsers(), req={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void subscribeTransactions(final Interactor.Callback<List<BinderTransaction>> callback) {
        unsubscribeTransactions();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        transactionsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(transactionsRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String forRequestId) {
                handleTransUpdates(response);
            }

            @Override
            public void onExecute(JsonResponse response, String forRequestId) {
                handleTransResponse(response, callback);
            }
        });
        request.setRequestId(transactionsRequestId);
        request.setObjectId(binderObject.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "transactions");
        Log.i(logTag, "subscribeTransactions(), req={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void createRoomUser(String name, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("CREATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        if (!StringUtils.isEmpty(name)) {
            request.addDataItem("name", name);
        }
        Log.i(logTag, "createRoomUser: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setRoomUserStatus(SessionRoster roster, Constants.WaitingStatus status,
            final Interactor.Callback<Void> callback) {
        // A null status returns without calling the callback, so the caller gets no reply.
        // Otherwise the status is sent by its enum constant name.
        if (null == status) {
            Log.w(logTag, "setRoomUserStatus: <status> cannot be null!");
            return;
        }
        JsonRequest request = new JsonRequest("UPDATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        // roster must be non-null, because it is dereferenced without a check; its id becomes the
        // item id of the update.
        request.setItemId(roster.getId());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("waiting_user_status", status.name());
        Log.i(logTag, "setRoomUserStatus: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void leaveWaitingRoom(SessionRoster roster, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("waiting_users", roster.getId());
        Log.i(logTag, "leaveWaitingRoom: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void retrieveMembers(final Interactor.Callback<List<BinderMember>> callback) {
        retrieveMembers(true, callback);
    }

    @Override
    public void retrieveMembers(final boolean filterHidden, final Interactor.Callback<List<BinderMember>> callback) {
        if (null == binderObject) {
            Log.w(logTag, "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("property", "users");
        Log.i(logTag, "retrieveMembers(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMembersResponse(response, callback, filterHidden);
            }
        });
    }

    @Override
    public void copyResource(BinderResource resource, UserBinder binder, BinderFolder folder,
            final Interactor.Callback<Void> callback) {
        if (null == resource || null == binder) {
            Log.w(logTag, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("resource_id", resource.getId());
        request.addDataItem("to_board_id", binder.getBinderId());
        if (null != folder) {
            request.addDataItem("to_folder_id", folder.getId());
        }
        Log.i(logTag, "copyResource(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyResource(BinderResource resource, String name, final Interactor.Callback<Void> callback) {
        if (null == resource || StringUtils.isEmpty(name)) {
            Log.w(logTag, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("resource_id", resource.getId());
        request.addDataItem("to_new_board_name", name);
        Log.i(logTag, "copyResource(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchPublicViewUrl(BinderResource resource, final OnRequestPublicViewUrlCallback callback) {
        if (null == resource) {
            Log.w(logTag, "fetchPublicViewUrl(), <resource> is null");
            return;
        }

        JsonRequest request = new JsonRequest("GET_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("resource_id", resource.getId());
        Log.i(logTag, "fetchPublicViewUrl(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData result = response.getDatas();
                    String url = null;
                    String thumbUrl = null;
                    String downloadUrl = null;
                    if (null != result) {
                        url = result.stringValueWithKey("url");
                        thumbUrl = result.stringValueWithKey("picture_url");
                        downloadUrl = result.stringValueWithKey("download_url");
                    }

                    if (null != callback) {
                        callback.onRequestPublicViewUrlSuccess(url, thumbUrl, downloadUrl);
                    }
                } else {
                    if (null != callback) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest request = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "fetchMeetRecordingPublicViewUrl(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData result = response.getDatas();
                    String url = null;
                    if (null != result) {
                        url = result.stringValueWithKey("url");
                    }

                    if (null != callback) {
                        callback.onRequestPublicViewUrlSuccess(url, null, null);
                    }
                } else {
                    if (null != callback) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void changeMemberRole(BinderMember member, final int role, final Interactor.Callback<Void> callback) {
        // A null member throws IllegalArgumentException, instead of logging and returning as most
        // methods here do. Otherwise the member id is the item id and role is sent as access_type.
        if (null != member) {
            JsonRequest request = new JsonRequest("BOARD_UPDATE_USER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setItemId(member.getId());
            request.setObjectId(binderObject.getObjectId());
            request.addDataItem("access_type", role);
            Log.i(logTag, "changeMemberRole(), req={}", request);

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("<member> must not be null!");
        }
    }

    @Override
    public void setMemberAsOwner(@NonNull BinderMember member, final Interactor.Callback<Void> callback) {
        // The @NonNull annotation is not enforced, so null is checked here and throws
        // IllegalArgumentException. Ownership moves to the member named in the boarduser_id data
        // item.
        if (null != member) {
            JsonRequest request = new JsonRequest("BOARD_SET_OWNER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(binderObject.getObjectId());
            request.addDataItem("boarduser_id", member.getId());
            Log.i(logTag, "setMemberAsOwner(), req={}", request);

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("<member> must not be null!");
        }
    }

    @Override
    public void setMemberAsDelegate(@NonNull BinderMember member, boolean status, final Interactor.Callback<Void> callback) {
        // Here a null member only logs and returns, with no callback. status true gives the member
        // delegate rights and false takes them away.
        if (null == member) {
            Log.w(logTag, "setMemberAsDelegate(), <member> must not be null!");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_SET_OWNER_DELEGATE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(member.getId());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("is_owner_delegate", status);
        Log.i(logTag, "setMemberAsDelegate(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removeMember(BinderMember member, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_EXPEL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("user_id", member.getId());
        Log.i(logTag, "removeMember(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void renameBinder(String newName, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("name", newName == null ? "" : newName);
        Log.i(logTag, "renameBinder(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateThumbnail(String path, String fileName, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPLOAD_BOARD_COVER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());

        boolean isOff = binderSdk.isSendNotificationOff(binderObject.getObjectId());
        if (isOff) {
            request.setSilent(true);
        }

        request.addDataItem("cover_path", path);
        if (!StringUtils.isEmpty(fileName)) {
            request.addDataItem("cover_name", fileName);
        }
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void duplicateBinder(@NonNull String newBinderName, final Interactor.Callback<UserBinder> callback) {
        if (null == binderObject) {
            Log.w(logTag, "duplicateBinder(), no binder object!");
            return;
        }
        if (StringUtils.isEmpty(newBinderName)) {
            Log.w(logTag, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        // The request is addressed to the current user's id, with this binder's id sent as the id
        // data item. The returned UserBinder takes the reply's id and the user id as object id. If
        // the reply has no data, onCompleted receives null.
        JsonRequest request = new JsonRequest("DUPLICATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("name", newBinderName);
        request.addDataItem("id", binderObject.getObjectId());
        Log.i(logTag, "duplicateBinder(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder binder = null;
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        String objectId = data.stringValueWithKey("id");
                        binder = new UserBinder();
                        binder.setId(objectId);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (null != callback) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void emailPublicViewUrl(List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if (null == emails || emails.isEmpty()) {
            Log.w(logTag, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("EMAIL_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            request.addDataItem("message", message);
        }
        Log.i(logTag, "emailPublicViewUrl(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void emailPublicViewUrl(BinderResource resource, List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if (null == resource) {
            Log.w(logTag, "emailPublicViewUrl(), no resource!");
            return;
        }

        if (null == emails || emails.isEmpty()) {
            Log.w(logTag, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("EMAIL_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("resource_id", resource.getId());
        request.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            request.addDataItem("message", message);
        }
        Log.i(logTag, "emailPublicViewUrl(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void sendTypingIndication(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_SEND_TYPING_INDICATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "sendTypingIndication(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createTags(Map<String, String> tagList, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_CREATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        if (null != tagList) {
            List<JSONObject> tags = new ArrayList<JSONObject>();
            Set<Map.Entry<String, String>> entries = tagList.entrySet();
            // A JSONException ends the loop but keeps the objects already built, and the request
            // is still sent with them.
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject param = new JSONObject();
                        param.put("key", key);
                        param.put("value", value);
                        tags.add(param);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!tags.isEmpty()) {
                request.addDataItem("tags", tags);
            }
        }
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "createTags(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Success is judged by isRequestSuccess here, not by the SUCCESS code type.
                if (response.isRequestSuccess()) {
                    // Response success.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createUniqueTags(Map<String, String> tagList, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_CREATE_OR_UPDATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        if (null != tagList) {
            List<JSONObject> tags = new ArrayList<JSONObject>();
            Set<Map.Entry<String, String>> entries = tagList.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject param = new JSONObject();
                        param.put("key", key);
                        param.put("value", value);
                        tags.add(param);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!tags.isEmpty()) {
                request.addDataItem("tags", tags);
            }
        }
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "createUniqueTags(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    // Response success.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public BinderResource getMeetRecordResource() {
        // Reads the recording resource id from local binder properties. An empty or missing id
        // returns null; otherwise the result is a BinderResource tied to this binder.
        String id = binderSdk.getPropertyStringValue(binderObject.getObjectId(), "", "board_meet_record_resource");
        BinderResource resource = null;
        if (!StringUtils.isEmpty(id)) {
            resource = new BinderResource();
            resource.setId(id);
            resource.setObjectId(binderObject.getObjectId());
        }

        return resource;
    }

    @Override
    public BinderResource getMeetRecordResource(long sequence) {
        List<String> ids = binderSdk.getPropertyStringArrayValue(binderObject.getObjectId(), "", "meet_record_all_resources");
        if (null != ids) {
            for (String id : ids) {
                if (StringUtils.isEmpty(id)) {
                    continue;
                }

                BinderResource resource = new BinderResource();
                resource.setId(id);
                resource.setObjectId(binderObject.getObjectId());
                if (resource.getSequence() == sequence) {
                    return resource;
                }
            }
        }

        return null;
    }

    @Override
    public @NonNull List<BinderResource> getAllMeetRecordResources() {
        List<BinderResource> results = new ArrayList<BinderResource>();
        List<String> ids = binderSdk.getPropertyStringArrayValue(binderObject.getObjectId(), "", "meet_record_all_resources");
        if (null != ids) {
            for (String id : ids) {
                if (StringUtils.isEmpty(id)) {
                    continue;
                }

                BinderResource resource = new BinderResource();
                resource.setId(id);
                resource.setObjectId(binderObject.getObjectId());
                results.add(resource);
            }
        }

        return results;
    }

    @Override
    public void createSignatureFile(@NonNull BinderFile originalFile, boolean copyOriginalFile, final Interactor.Callback<SignatureFile> callback) {
        if (null == originalFile) {
            Log.w(logTag, "createSignatureFile: no original file!");
            return;
        }
        JsonRequest request = new JsonRequest("CREATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("original_file", originalFile.getId());
        request.addDataItem("copy_annotations", copyOriginalFile);
        Log.i(logTag, "createSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    SignatureFile signatureFile = null;
                    JsonResponseData responseData = response.getDatas();
                    if (null != responseData) {
                        String signatureFileId = responseData.stringValueWithKey("signature_id");
                        signatureFile = new SignatureFile();
                        signatureFile.setId(signatureFileId);
                        signatureFile.setObjectId(binderObject.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(signatureFile);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateSignatureFile(@NonNull BinderFile signatureFile, String newName, String orderNumber, boolean signInOrderFlag, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.setItemId(signatureFile.getId());
        if (!StringUtils.isEmpty(newName)) {
            request.addDataItem("name", newName);
        }
        if (!StringUtils.isEmpty(orderNumber)) {
            request.addDataItem("order_number", orderNumber);
        }
        request.addDataItem("sign_by_order", signInOrderFlag);
        Log.i(logTag, "updateSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteSignatureFile(@NonNull BinderFile signatureFile, final Interactor.Callback<Void> callback) {
        if (null == signatureFile) {
            Log.w(logTag, "deleteSignatureFile: < file> cannot be null!");
            return;
        }
        JsonRequest request = new JsonRequest("DELETE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("signature_id", signatureFile.getId());
        Log.i(logTag, "deleteSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void declineSignatureFile(@NonNull BinderFile signatureFile, String reason, final Interactor.Callback<Void> callback) {
        if (null == signatureFile) {
            Log.w(logTag, "declineSignatureFile: < file> cannot be null!");
            return;
        }
        JsonRequest request = new JsonRequest("DECLINE_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signatureFile.getId());
        request.setObjectId(binderObject.getObjectId());
        if (!StringUtils.isEmpty(reason)) {
            request.addDataItem("message", reason);
        }
        Log.i(logTag, "declineSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void finalizeSignatureFile(@NonNull BinderFile signatureFile, final Interactor.Callback<Void> callback) {
        if (null == signatureFile) {
            Log.w(logTag, "finalizeSignatureFile: < file> cannot be null!");
            return;
        }
        JsonRequest request = new JsonRequest("START_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signatureFile.getId());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "finalizeSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void submitSignatureFile(@NonNull BinderFile signatureFile, final Interactor.Callback<Void> callback) {
        if (null == signatureFile) {
            Log.w(logTag, "submitSignatureFile: < file> cannot be null!");
            return;
        }

        JsonRequest request = new JsonRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signatureFile.getId());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "submitSignatureFile: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /***
     * Fetch CAP of owner
     *
     * @param callback
     */
    @Override
    public void fetchOwnerCap(final Interactor.Callback<Map<String, Object>> callback) {
        // When there is no binder, or the owner has no org id, the error is reported through the
        // callback rather than only logged, so inviteMembers can fall back to a combined invite.
        if (null == binderObject) {
            Log.w(logTag, "fetchOwnerCap: no binder object");
            if (null != callback) {
                callback.onError(404, "No binder object");
            }
            return;
        }

        // Get owner info
        BinderMember owner = binderObject.getOwner();
        if (null == owner || StringUtils.isEmpty(owner.getOrgId())) {
            Log.w(logTag, "fetchOwnerCap: no binder owner");
            if (null != callback) {
                callback.onError(404, "No binder owner");
            }
            return;
        }

        // The map is filled only from a group_cap object. A successful reply without one completes
        // with an empty map, which inviteMembers treats as having no delegate capability.
        final Map<String, Object> result = new HashMap<String, Object>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("GET_ORG_GROUP_CAP");
        request.setRequestId(requestId);
        // The request is addressed to the current user's id and asks for the owner's org through
        // group_id.
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("group_id", owner.getOrgId());
        Log.i(logTag, "fetchOrgCap: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(logTag, "onResponse: response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        JsonResponseData capData = data.dataWithKey("group_cap");
                        if (null != capData) {
                            // Branding
                            boolean hasBranding = capData.boolValueWithKey("has_branding");
                            result.put("has_branding", hasBranding);

                            boolean hasBoardOwnerDelegate = capData.boolValueWithKey("has_board_owner_delegate");
                            result.put("has_board_owner_delegate", hasBoardOwnerDelegate);

                            boolean isDelegateOptionEnabled = capData.boolValueWithKey("is_board_delegate_option_enabled");
                            result.put("is_board_delegate_option_enabled", isDelegateOptionEnabled);

                            boolean hideBelrazoLogo = capData.boolValueWithKey("hide_belrazo_logo");
                            result.put("hide_belrazo_logo", hideBelrazoLogo);

                            boolean hasSip = capData.boolValueWithKey("has_sip");
                            result.put("has_sip", hasSip);

                            // Privilege values are read as longs and wrapped in
                            // BinderMemberPrivileges, one per role.
                            BinderMemberPrivileges ownerPrivileges = new BinderMemberPrivileges(capData.longValueWithKey("board_owner_privileges"));
                            result.put("board_owner_privileges", ownerPrivileges);

                            BinderMemberPrivileges editorPrivileges = new BinderMemberPrivileges(capData.longValueWithKey("board_editor_privileges"));
                            result.put("board_editor_privileges", editorPrivileges);

                            BinderMemberPrivileges viewerPrivileges = new BinderMemberPrivileges(capData.longValueWithKey("board_viewer_privileges"));
                            result.put("board_viewer_privileges", viewerPrivileges);

                            //Custom tags
                            String tagsStr = capData.stringValueWithKey("tags");
                            if (!StringUtils.isEmpty(tagsStr)) {
                                try {
                                    Map<String, String> tags = new HashMap<String, String>();
                                    JSONObject obj = new JSONObject(tagsStr);
                                    Iterator<String> keys = obj.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        tags.put(key, obj.optString(key));
                                    }
                                    if (!tags.isEmpty()) {
                                        result.put("tags", tags);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchBots(final Interactor.Callback<List<Bot>> callback) {
        if (null == binderObject) {
            Log.w(logTag, "fetchBots: no binder object");
            if (null != callback) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("BOARD_GET_BOTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "fetchBots: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(logTag, "onResponse: response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<Bot> botList = new ArrayList<Bot>();
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        List<JsonResponseData> bots = data.datasWithKey("bots");
                        if (null != bots) {
                            for (JsonResponseData item : bots) {
                                Bot bot = new Bot();
                                bot.setName(item.stringValueWithKey("name"));
                                bot.setUrl(item.stringValueWithKey("url"));
                                botList.add(bot);
                            }
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(botList);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchFeedStatus(final BinderFeed feed, final Interactor.Callback<List<ReadStatus>> callback) {
        if (null == feed) {
            Log.w(logTag, "fetchFeedStatus: no feed object");
            if (null != callback) {
                callback.onError(404, "no feed object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("FEED_GET_READ_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.setItemId(feed.getId());
        Log.i(logTag, "fetchFeedStatus: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<ReadStatus> statuses = new ArrayList<ReadStatus>();
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        List<JsonResponseData> members = data.datasWithKey("members");
                        if (null != members && members.size() > 0) {
                            for (int i = 0; i < members.size(); i++) {
                                BinderMember member = new BinderMember();
                                member.setId(members.get(i).stringValueWithKey("boarduser_id"));
                                member.setObjectId(binderObject.getObjectId());
                                ReadStatus status = new ReadStatus();
                                status.member = member;
                                status.timestamp = Long.parseLong(members.get(i).stringValueWithKey("timestamp"));
                                status.exacttime = members.get(i).boolValueWithKey("is_exact_time");
                                statuses.add(status);
                            }

                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(statuses);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchEntityBySequence(final String type, long seq, final Interactor.Callback<EntityBase> callback) {
        JsonRequest request = new JsonRequest("QUERY_OBJECT_BY_SEQUENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("type", type);
        request.addDataItem("sequence", seq);
        Log.i(logTag, "fetchEntityBySequence: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    EntityBase e = null;
                    JsonResponseData data = response.getDatas();
                    if ((null != data)) {
                        String id = data.stringValueWithKey("item_id");
                        if (!TextUtils.isEmpty(id)) {
                            if ("feed".equals(type)) {
                                e = new BinderFeed();
                            } else if ("page".equals(type)) {
                                e = new BinderPage();
                            } else if ("todo".equals(type)) {
                                e = TodoFactory.newTodo(binderSdk.getPropertyStringValue(binderObject.getObjectId(), id, "todo_type"));
                            } else if ("flow".equals(type)) {
                                e = new BinderFlow();
                            }

                            if (null != e) {
                                e.setId(id);
                                e.setObjectId(binderObject.getObjectId());
                            }
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(e);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Create a To-Do in binder
     *
     * @param title
     * @param notes
     * @param assignees
     * @param callback
     */
    @Override
    public void createTodo(String title, String notes, List<String> assignees, final Interactor.Callback<BinderFlow> callback) {
        // An empty title throws IllegalArgumentException before anything is sent. Notes and
        // assignees are optional, and assignee ids go in mentioned_user_ids.
        if (!StringUtils.isEmpty(title)) {
            JsonRequest request = new JsonRequest("PURE_FLOW_REQUEST_CREATE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(binderObject.getObjectId());
            request.addDataItem("name", title);
            if (!StringUtils.isEmpty(notes)) {
                request.addDataItem("note", notes);
            }
            if (null != assignees && !assignees.isEmpty()) {
                request.addDataItem("mentioned_user_ids", assignees);
            }
            Log.i(logTag, "createTodo(), req={}", request);

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        BinderFlow flow = null;
                        // Get flow id.
                        JsonResponseData responseData = response.getDatas();
                        // The flow is built whenever the reply has data, even if flow_id is
                        // missing; fetchFlow, by contrast, also checks the id.
                        if (null != responseData) {
                            String flowId = responseData.stringValueWithKey("flow_id");
                            flow = new BinderFlow();
                            flow.setId(flowId);
                            flow.setObjectId(binderObject.getObjectId());
                        }

                        if (null != callback) {
                            callback.onCompleted(flow);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("<title> must not be empty");
        }
    }

    @Override
    public void copyTodo(BinderFlow flow, UserBinder destBinder, final Interactor.Callback<Void> callback) {
        if (null == destBinder) {
            Log.w(logTag, "copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_REQUEST_COPY_FLOW");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("flow_id", flow.getId());
        request.addDataItem("to_board_id", destBinder.getBinderId());
        Log.i(logTag, "copyTodo(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void decryptFile(BinderFile file, String password, final Interactor.Callback<Void> callback) {
        if (null == file) {
            Log.w(logTag, "decryptFile: no file!");
            if (null != callback) {
                callback.onError(404, "no file object.");
            }
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_REQUEST_UPDATE_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.setItemId(file.getId());
        // A null or empty password sends no hashed_password item. Otherwise the value is the
        // Base64 of the password's UTF-8 bytes, made with Android's DEFAULT flags, which add line
        // breaks.
        if (!StringUtils.isEmpty(password)) {
            try {
                request.addDataItem("hashed_password", new String(Base64.encode(password.getBytes("utf-8"), Base64.DEFAULT), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The request carries the password, so only the item is logged
        Log.i(logTag, "decryptFile(), itemId={}", file.getId());

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public boolean isOwnerDelegateEnabled() {
        return binderSdk.getPropertyBoolValue(binderObject.getObjectId(), "", "is_owner_delegate_enabled");
    }

    @Override
    public void setOwnerDelegateEnabled(boolean isDelegate, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_SET_OWNER_DELEGATE_OPTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("is_owner_delegate_enabled", isDelegate);
        request.setObjectId(binderObject.getObjectId());

        Log.i(logTag, "setOwnerDelegateEnabled(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteTodo(BinderFlow flow, final Interactor.Callback<Void> callback) {
        if (null == flow) {
            Log.w(logTag, "deleteTodo: cannot delete null to-do!");
            if (null != callback) {
                callback.onError(404, "no to-do object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("PURE_FLOW_REQUEST_DELETE");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("item_id", flow.getId());
        request.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "deleteTodo(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetch the flow object from an entity
     *
     * @param entity
     * @param callback
     */
    @Override
    public void fetchFlow(@NonNull EntityBase entity, final Interactor.Callback<BinderFlow> callback) {
        Log.i(logTag, "fetchFlow: entity={}", entity);
        // @NonNull is not enforced, so null is handled here: the callback gets 404 and nothing is
        // sent.
        if (null == entity) {
            Log.w(logTag, "fetchFlow: no entity!");
            if (null != callback) {
                callback.onError(404, "no item object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("GET_FLOW_FROM_ITEMOBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("item_id", entity.getId());

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(logTag, "fetchFlow: response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFlow flow = null;
                    JsonResponseData responseData = response.getDatas();
                    if (null != responseData) {
                        String flowId = responseData.stringValueWithKey("flow_id");
                        // Completes with null when the item has no flow, because a flow is built
                        // only from a non-empty flow_id.
                        if (!StringUtils.isEmpty(flowId)) {
                            flow = new BinderFlow();
                            flow.setId(flowId);
                            flow.setObjectId(binderObject.getObjectId());
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(flow);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void reorderSignees(@NonNull List<BinderSignee> orderedSignees, @NonNull BinderFile signatureFile, final Interactor.Callback<Void> callback) {
        if (null == orderedSignees || orderedSignees.isEmpty()) {
            Log.w(logTag, "reorderSignees: <signees> cannot be empty!");
            return;
        }
        if (null == signatureFile) {
            Log.w(logTag, "reorderSignees: < file> cannot be null!");
            return;
        }
        JsonRequest request = new JsonRequest("REORDER_SIGNATURE_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signatureFile.getId());
        request.setObjectId(binderObject.getObjectId());
        List<String> seeIds = new ArrayList<String>();
        for (BinderSignee signee : orderedSignees) {
            seeIds.add(signee.getId());
        }
        request.addDataItem("signees", seeIds);
        Log.i(logTag, "reorderSignees: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Applies a pushed batch of transaction changes to the cache under the same ADD, UPDATE and
     * DELETE rules as the tag handler. Non-empty lists go to transactionCallback in the order
     * created, updated, deleted.
     */
    private void handleTransUpdates(JsonResponse response) {
        if (null == response) {
            Log.w(logTag, "handleTransUpdates(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderTransaction> updatedTrans = new ArrayList<BinderTransaction>();
            List<BinderTransaction> addedTrans = new ArrayList<BinderTransaction>();
            List<BinderTransaction> deletedTrans = new ArrayList<BinderTransaction>();

            // Get transaction list
            List<JsonResponseData> transDatas = response.getDatas().datasWithKey("transactions");
            // getDatas() is dereferenced without a check, so a successful push must carry data. A
            // missing transactions array just leads to no callbacks.
            if (null != transDatas) {
                for (JsonResponseData item : transDatas) {
                    String id = item.stringValueWithKey("id");
                    String action = item.stringValueWithKey("operation");

                    BinderTransaction transaction = null;
                    if ("ADD".equals(action)) { // ADD
                        transaction = transactions.get(id);
                        if (null == transaction) {
                            transaction = new BinderTransaction();
                            transaction.setId(id);
                            transaction.setObjectId(binderObject.getObjectId());
                            transactions.put(id, transaction);
                        }
                        addedTrans.add(transaction);
                    } else if ("UPDATE".equals(action)) { // UPDATE
                        transaction = transactions.get(id);
                        if (null != transaction) {
                            updatedTrans.add(transaction);
                        }
                    } else if ("DELETE".equals(action)) { // DELETE
                        transaction = transactions.remove(id);
                        if (null != transaction) {
                            deletedTrans.add(transaction);
                        }
                    }
                }
            }

            if (null != transactionCallback) {
                if (!addedTrans.isEmpty()) {
                    transactionCallback.onBinderTransactionsCreated(addedTrans);
                }
                if (!updatedTrans.isEmpty()) {
                    transactionCallback.onBinderTransactionsUpdated(updatedTrans);
                }
                if (!deletedTrans.isEmpty()) {
                    transactionCallback.onBinderTransactionsDeleted(deletedTrans);
                }
            }
        }
    }

    /**
     * Caches every transaction in the first list, replacing entries with the same id, then returns
     * the whole cache. The cache is not cleared first, so ids cached earlier stay in the returned
     * list.
     */
    private void handleTransResponse(JsonResponse response, Interactor.Callback<List<BinderTransaction>> callback) {
        if (null == response) {
            Log.w(logTag, "handleTransResponse(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Get transaction list
            List<JsonResponseData> transDatas = response.getDatas().datasWithKey("transactions");
            if (null != transDatas) {
                for (JsonResponseData item : transDatas) {
                    String id = item.stringValueWithKey("id");
                    BinderTransaction trans = new BinderTransaction();
                    trans.setId(id);
                    trans.setObjectId(binderObject.getObjectId());
                    // cache this transaction
                    transactions.put(id, trans);
                }
            }

            // Return results
            if (null != callback) {
                // The caller gets a new ArrayList, so changing it does not touch the cache. Its
                // order follows HashMap iteration, not the reply.
                List<BinderTransaction> trans = new ArrayList<BinderTransaction>(transactions.values());
                callback.onCompleted(trans);
            }

        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Same change logic for waiting users. New entries are SessionRoster objects built from the
     * SDK, the binder id and the user id, and the three lists go to roomUserCallback.
     */
    private void handleWaitingUsersUpdate(JsonResponse response) {
        if (null == response) {
            Log.w(logTag, "handleWaitingUsersUpdate(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SessionRoster> updatedRoastors = new ArrayList<SessionRoster>();
            List<SessionRoster> addedRoastors = new ArrayList<SessionRoster>();
            List<SessionRoster> deletedRoastors = new ArrayList<SessionRoster>();

            // Get waiting user list
            List<JsonResponseData> mems = response.getDatas().datasWithKey("waiting_users");
            if (null != mems) {
                for (JsonResponseData item : mems) {
                    String id = item.stringValueWithKey("id");
                    String action = item.stringValueWithKey("operation");

                    SessionRoster member = null;
                    if ("ADD".equals(action)) { // ADD
                        member = waitingUsers.get(id);
                        if (null == member) {
                            member = new SessionRoster(binderSdk, binderObject.getObjectId(), id);
                            waitingUsers.put(id, member);
                        }
                        addedRoastors.add(member);
                    } else if ("UPDATE".equals(action)) { // UPDATE
                        member = waitingUsers.get(id);
                        if (null != member) {
                            updatedRoastors.add(member);
                        }
                    } else if ("DELETE".equals(action)) { // DELETE
                        member = waitingUsers.remove(id);
                        if (null != member) {
                            deletedRoastors.add(member);
                        }
                    }
                }
            }

            if (null != roomUserCallback) {
                if (!addedRoastors.isEmpty()) {
                    roomUserCallback.onRoomUsersCreated(addedRoastors);
                }
                if (!updatedRoastors.isEmpty()) {
                    roomUserCallback.onRoomUsersUpdated(updatedRoastors);
                }
                if (!deletedRoastors.isEmpty()) {
                    roomUserCallback.onRoomUsersDeleted(deletedRoastors);
                }
            }
        }
    }

    /**
     * Unlike handleTransResponse, SessionRoster objects already cached are kept and only missing
     * ids are added, so objects callers already hold stay the cached ones. The whole cache is
     * returned as a new list.
     */
    private void handleWaitingUsersResponse(JsonResponse response, Interactor.Callback<List<SessionRoster>> callback) {
        if (null == response) {
            Log.w(logTag, "handleWaitingUsersResponse(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Get waiting user list
            List<JsonResponseData> mems = response.getDatas().datasWithKey("waiting_users");
            if (null != mems) {
                for (JsonResponseData item : mems) {
                    String id = item.stringValueWithKey("id");
                    SessionRoster member = waitingUsers.get(id);
                    if (null == member) {
                        member = new SessionRoster(binderSdk, binderObject.getObjectId(), id);
                        waitingUsers.put(id, member);
                    }
                }
            }

            // Return results
            if (null != callback) {
                List<SessionRoster> roastors = new ArrayList<SessionRoster>(waitingUsers.values());
                callback.onCompleted(roastors);
            }

        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Turns each board-subscription reply into a state and callbacks. An ERROR reply whose data
     * says BOARD_STATE_READY still sets READY and reports load success, while an ERROR with no
     * data sets NONE. Every error also reaches the per-call callback through onError.
     */
    private void onSubscribeResponse(JsonResponse response, Interactor.Callback<Constants.BinderState> callback) {
        JsonResponse.ResponseCodeType respCode = response.getCodeType();
        Log.i(logTag, "onSubscribeResponse(), code={}", respCode);

        JsonResponseData jData = response.getDatas();
        if (respCode == JsonResponse.ResponseCodeType.ERROR) {
            if (null != jData) {
                String itemState = jData.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(itemState)) {
                    state = Constants.BinderState.READY;
                    if (null != binderCallback) {
                        binderCallback.onBinderLoadSuccess(false);
                    }
                }
            } else {
                state = Constants.BinderState.NONE;
            }

            // Error 1001 goes to onBinderLoadFailed and 1002 or 3000 to onBinderUpToDateFailed.
            // Other codes reach only the per-call callback.
            int errCode = response.getErrorCode();
            if (errCode == 1001) {
                if (null != binderCallback) {
                    binderCallback.onBinderLoadFailed(response.getErrorCode(),
                            response.getErrorDescription());
                }
            } else if (errCode == 1002 || errCode == 3000) {
                if (null != binderCallback) {
                    binderCallback.onBinderUpToDateFailed(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }

            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        } else {
            if (null != jData) {
                String itemState = jData.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(itemState)) {
                    state = Constants.BinderState.READY;
                    if (null != binderCallback) {
                        binderCallback.onBinderLoadSuccess(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(itemState)) {
                    Log.i(logTag, "onSubscribeResponse: mState={}", state);
                    if (null != binderCallback) {
                        // If UPTODATE arrives with no earlier READY, UPTODATE or MEET_UPTODATE
                        // (state null or NONE), this counts as a first load and
                        // onBinderLoadSuccess(true) is sent. Otherwise onBinderUpToDate is sent.
                        // Example: READY then UPTODATE gives onBinderLoadSuccess(false), then
                        // onBinderUpToDate(). state is set only after this check, so the check
                        // sees the previous state.
                        if (null != state && state != Constants.BinderState.NONE) {
                            binderCallback.onBinderUpToDate();
                        } else {
                            binderCallback.onBinderLoadSuccess(true);
                        }
                    }
                    state = Constants.BinderState.UPTODATE;
                    // The per-call callback completes only for UPTODATE and MEET_UPTODATE, not
                    // READY alone, and runs again for each repeated reply of those states.
                    if (null != callback) {
                        callback.onCompleted(state);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(itemState)) {
                    // Sets state without calling binderCallback, and isLoadSuccess is false for
                    // this state.
                    state = Constants.BinderState.MEET_UPTODATE;

                    if (null != callback) {
                        callback.onCompleted(state);
                    }
                }

                // Events are handled for every successful reply that has data, whatever its state
                // value.
                handleEvents(response);
            }
        }
    }

    /**
     * Rebuilds the members cache from a full users list. The map is cleared first, so members
     * cached from pushes or from typing and enter events are dropped. With filterHidden, a member
     * whose login type is 100 is kept out of both the cache and the result. The callback gets a
     * new list.
     */
    private void handleMembersResponse(JsonResponse response, Interactor.Callback<List<BinderMember>> callback, boolean filterHidden) {
        if (null == response) {
            Log.w(logTag, "handleMembersResponse(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Get member list
            List<JsonResponseData> mems = response.getDatas().datasWithKey("users");
            // The clear happens before the null check, so a successful reply with no users array
            // empties the cache and completes with an empty list.
            members.clear();
            if (null != mems) {
                for (JsonResponseData item : mems) {
                    String id = item.stringValueWithKey("id");
                    // After the clear, this lookup finds only ids repeated earlier in the same
                    // reply, so a duplicated id keeps its first member object.
                    BinderMember member = members.get(id);
                    if (null == member) {
                        member = new BinderMember();
                        member.setId(id);
                        member.setObjectId(binderObject.getObjectId());

                        if (filterHidden && 100 == member.getLoginType()) {
                            // Do nothing, don't add this hidden member
                        } else {
                            members.put(id, member);
                        }
                    }
                }
            }

            // Return results
            if (null != callback) {
                List<BinderMember> results = new ArrayList<BinderMember>(members.values());
                callback.onCompleted(results);
            }

        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed member changes. With filterHidden, a member whose login type is 100 is
     * neither cached nor reported on ADD and is not reported on UPDATE, but DELETE is reported for
     * any cached id. Lists go to binderCallback in the order created, updated, deleted.
     */
    private void handleMembersUpdate(JsonResponse response, boolean filterHidden) {
        if (null == response) {
            Log.w(logTag, "handleMembersUpdate(), no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderMember> updatedMems = new ArrayList<BinderMember>();
            List<BinderMember> addedMems = new ArrayList<BinderMember>();
            List<BinderMember> deletedMems = new ArrayList<BinderMember>();

            // Get member list
            List<JsonResponseData> update = response.getDatas().datasWithKey("users");
            if (null != update) {
                for (JsonResponseData item : update) {
                    String id = item.stringValueWithKey("id");
                    String action = item.stringValueWithKey("operation");

                    BinderMember member = null;
                    if ("ADD".equals(action)) { // ADD
                        member = members.get(id);
                        if (null == member) {
                            member = new BinderMember();
                            member.setId(id);
                            member.setObjectId(binderObject.getObjectId());

                            if (filterHidden && 100 == member.getLoginType()) {
                                // Do nothing, don't add this hidden member
                            } else {
                                members.put(id, member);
                            }
                        }
                        // The check runs again on the member object actually used, which may
                        // already have been cached, for example by a typing event, so a hidden
                        // member is never reported as added while filtering.
                        if (filterHidden && 100 == member.getLoginType()) {
                            // Do nothing, don't add this hidden member
                        } else {
                            addedMems.add(member);
                        }
                    } else if ("UPDATE".equals(action)) { // UPDATE
                        member = members.get(id);
                        if ((null != member) && (!filterHidden || 100 != member.getLoginType())) {
                            updatedMems.add(member);
                        }
                    } else if ("DELETE".equals(action)) { // DELETE
                        member = members.remove(id);
                        if (null != member) {
                            deletedMems.add(member);
                        }
                    }

                }
            }

            if (null != binderCallback) {
                if (!addedMems.isEmpty()) {
                    binderCallback.onBinderMembersCreated(addedMems);
                }
                if (!updatedMems.isEmpty()) {
                    binderCallback.onBinderMembersUpdated(updatedMems);
                }
                if (!deletedMems.isEmpty()) {
                    binderCallback.onBinderMembersDeleted(deletedMems);
                }
            }
        }
    }

    /**
     * Keeps one request id per instance for the board subscription. The first call creates it, and
     * later calls re-register under the same id with a listener that holds the new callback. Both
     * onResponse and onExecute go to onSubscribeResponse, so the first reply and later pushes are
     * handled the same way. A SUBSCRIBE_BOARD request is sent on every call.
     */
    private void subscribe(final Interactor.Callback<Constants.BinderState> callback) {
        // Register subscribe listener
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
        } else {
            // Replace the listener under the same id so replies reach the latest callback.
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
        }
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String forRequestId) {
                onSubscribeResponse(response, callback);
            }

            @Override
            public void onExecute(JsonResponse response, String forRequestId) {
                onSubscribeResponse(response, callback);
            }
        });

        // Send subscribe request
        JsonRequest request = new JsonRequest("SUBSCRIBE_BOARD");
        // Reads the object id that load has just set, which is why load assigns the id before
        // calling subscribe.
        request.setObjectId(binderObject.getObjectId());
        request.setRequestId(subscribeRequestId);
        request.setSubscribe(true);
        Log.i(logTag, "subscribe(), req={}", request);
        binderSdk.sendLongRequest(request);
        subscribeCount++;
        Log.i(logTag, "subscribe(), mSubscribeCount={}", subscribeCount);
    }

    /**
     * Does nothing unless subscribe has run since the last unsubscribe. It sends UNSUBSCRIBE_BOARD
     * under a new request id with no listener, so its reply goes unhandled, then removes the
     * subscription listener and clears the id so the next subscribe creates a new one.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(binderObject.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            binderSdk.sendRequest(req, null);

            Log.i(logTag, "cleanup(), mBinderSubscribeRequestId={}", subscribeRequestId);

            // Unregister listener
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;

            subscribeCount--;
            Log.i(logTag, "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
    }

    /**
     * Unlike the board subscription, list subscriptions end only locally: the listener is
     * unregistered and the id cleared, and no request is sent. The cached members remain.
     */
    private void unsubscribeMembers() {
        if (!StringUtils.isEmpty(membersRequestId)) {
            // Unregister listener
            binderSdk.unregisterSubscribeListener(membersRequestId);
            membersRequestId = null;
        }
    }

    /**
     * Local teardown only, like unsubscribeMembers; the tags cache keeps its entries.
     */
    private void unsubscribeTags() {
        if (!StringUtils.isEmpty(tagsRequestId)) {
            binderSdk.unregisterSubscribeListener(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Local teardown only; waitingUsers keeps its entries for a later subscription to build on.
     */
    private void unsubscribeRoomUsers() {
        if (!StringUtils.isEmpty(roomUsersRequestId)) {
            // Unregister listener
            binderSdk.unregisterSubscribeListener(roomUsersRequestId);
            roomUsersRequestId = null;
        }
    }

    /**
     * Local teardown only; the transactions cache and transactionCallback both stay in place.
     */
    private void unsubscribeTransactions() {
        if (!StringUtils.isEmpty(transactionsRequestId)) {
            // Unregister listener
            binderSdk.unregisterSubscribeListener(transactionsRequestId);
            transactionsRequestId = null;
        }
    }

    /**
     * Sends each entry of the reply's event array to binderCallback by name and skips unknown
     * names. Typing and enter events look up boarduser_id in the members cache and add a bare
     * member when it is missing, so later lookups reuse that object. With no binderCallback, no
     * event has any effect.
     */
    private void handleEvents(JsonResponse response) {
        if (null == response) {
            Log.w(logTag, "handleEvents(), no response content!");
            return;
        }

        // Get event data
        JsonResponseData data = response.getDatas();
        // A reply without an event key, or whose event array comes back null, returns here.
        if ((null != data) && data.hasKey("event")) {
            List<JsonResponseData> evArray = data.datasWithKey("event");
            if (null == evArray) {
                return;
            }

            // Dispatch each event to the binder callback
            for (JsonResponseData ev : evArray) {
                String evName = ev.stringValueWithKey("name");
                if ("BOARD_THUMBNAIL_UPDATED".equals(evName)) { // Board thumbnail updated
                    if (null != binderCallback) {
                        binderCallback.onBinderThumbnailUpdated();
                    }
                } else if ("BOARD_NAME_UPDATED".equals(evName) || "BOARD_UPDATED".equals(evName)) {
                    // Board name/description changed
                    if (null != binderCallback) {
                        binderCallback.onBinderUpdated();
                    }
                } else if ("BOARD_USER_IS_TYPING".equals(evName)) { // Some member is typing
                    if (null != binderCallback) {
                        String userId = ev.stringValueWithKey("boarduser_id");
                        // The timestamp is passed on exactly as longValueWithKey reads it, with no
                        // unit conversion here.
                        long timestamp = ev.longValueWithKey("timestamp");

                        BinderMember typingMem = null;
                        typingMem = members.get(userId);
                        if (null == typingMem) {
                            typingMem = new BinderMember();
                            typingMem.setId(userId);
                            typingMem.setObjectId(binderObject.getObjectId());
                            members.put(userId, typingMem);
                        }
                        binderCallback.onBinderMemberTyping(typingMem, timestamp);
                    }
                } else if ("BOARD_DELETED".equals(evName)) {
                    if (null != binderCallback) {
                        binderCallback.onBinderDeleted();
                    }
                } else if ("BOARD_USER_ENTER_BOARD".equals(evName)) {
                    if (null != binderCallback) {
                        String userId = ev.stringValueWithKey("boarduser_id");
                        BinderMember member = null;
                        member = members.get(userId);
                        if (null == member) {
                            member = new BinderMember();
                            member.setId(userId);
                            member.setObjectId(binderObject.getObjectId());
                            members.put(userId, member);
                        }
                        // Entering is reported as a ReadStatus holding the member and timestamp.
                        // exacttime is left unset here, unlike in fetchFeedStatus.
                        ReadStatus status = new ReadStatus();
                        status.member = member;
                        status.timestamp = ev.longValueWithKey("timestamp");
                        binderCallback.onUserEnterBinder(status);
                    }
                }
            }
        }
    }
}
