/*
 * Exposes the signed-in user's profile, org membership, tags, signature, initials and personal
 * meeting room on top of the binder SDK, through a single lazily built instance. On creation, and
 * again on each getInstance() call, it opens two long-lived subscriptions, one on the user object
 * and one on its tag list, once the SDK has a user id. User events go through handleUserUpdated()
 * to the registered OnMyProfileCallback listeners. Tag responses keep a local id-keyed tag map
 * current. Most other methods send a one-shot JsonRequest under a random UUID request id and turn
 * the response into onCompleted or onError on the caller's callback, while the plain getters read
 * a cached Me object or SDK properties. release() drops listeners, cancels the tracked
 * subscriptions and clears the singleton, so the next getInstance() builds and subscribes a new
 * object.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-user subscription state and listener lists for one SDK user, and is reached only
 * through getInstance(), since the constructor is private.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {
    private static final String TAG = "MyProfileInteractorImpl";
    /**
     * volatile lets the unlocked first read in getInstance() see a fully built object that was
     * published under the class lock. release() sets it back to null.
     */
    private static volatile MyProfileInteractor instance = null;
    /**
     * Taken once in the constructor. Every request, subscribe-listener registration and property
     * read in this class goes through this one SDK object.
     */
    private MxBinderSdk binderSdk;
    /**
     * Guarded by this object's monitor. add/removeMyProfileCallback are synchronized methods and
     * each notify loop iterates inside synchronized(this), so a listener added or removed during a
     * dispatch waits until the loop ends.
     */
    private List<OnMyProfileCallback> callbacks;
    /**
     * Request ids of the user and tag subscriptions. unsubscribeAll() sends a cancel for each id
     * and then clears the list. Meet-room subscriptions are tracked separately in
     * meetRoomRequestIds.
     */
    private List<String> subscribedRequestIds;
    /**
     * Keyed by tag id. A LinkedHashMap keeps insertion order, which decides the order of getTags()
     * and which match getUCDeviceIdentifier() finds first. Entries made here get only their id and
     * the owner's user id set.
     */
    private HashMap<String, MxTag> tags;
    /**
     * Org callbacks waiting for an org id. They are filled from response listeners and drained in
     * handleUserUpdated().
     */
    private List<Interactor.Callback<Void>> pendingOrgCallbacks = new ArrayList<>();

    /**
     * Stops subscribe() from opening duplicate subscriptions when getInstance() is called
     * repeatedly. Only unsubscribeAll() clears it.
     */
    private boolean subscribed;
    /**
     * Cached Me, rebuilt by getCurrentUser() when it is null or belongs to another user id.
     * downloadUserSignature/downloadUserInitials read this field directly, so they do nothing
     * until getCurrentUser() has run at least once.
     */
    private Me currentUser;

    /**
     * Starts at NONE. It moves to UPGRADING or UPGRADE_COMPLETED only when those events arrive in
     * handleUserUpdated(), and nothing in this class resets it. A new instance after release()
     * starts at NONE again.
     */
    @NonNull
    private DataUpgradeStatus dataUpgradeStatus = DataUpgradeStatus.NONE;

    /**
     * Maps meet key to request id, so that unsubscribeMeetRoom() can cancel with the same id that
     * subscribeMeetRoom() used for that key.
     */
    private Map<String, String> meetRoomRequestIds;

    /**
     * The SDK must already be available here, because the constructor logs its user id and
     * subscribe() reads it. With an empty user id, subscribe() returns without sending anything.
     */
    private MyProfileInteractorImpl() {
        // get SDK instance
        binderSdk = SdkFactory.getBinderSdk();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", binderSdk.getUserId());

        // init fields
        callbacks = new ArrayList<>();
        // Both lists and the map are created empty before subscribe(), which adds request ids to
        // subscribedRequestIds.
        subscribedRequestIds = new ArrayList<>();
        tags = new LinkedHashMap<>();
        meetRoomRequestIds = new HashMap<>();

        // subscribe user changes and tags
        subscribe();
    }

    /**
     * Double-checked locking. The local copy means the volatile field is read once on the fast
     * path. The lock is taken only while no instance exists.
     */
    public static MyProfileInteractor getInstance() {
        MyProfileInteractor result = instance;
        if (result == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
                result = instance;
            }
        }
        // Runs on every call, not only on creation. An instance built while the SDK had no user
        // id, or whose subscriptions were cancelled, subscribes once a user id exists. Otherwise
        // the subscribed flag makes this a no-op.
        result.subscribe();
        return result;
    }

    /**
     * Receives every pushed response of the user subscription. Null responses are logged, while
     * non-success responses and missing data are dropped silently. Each entry of the "event" list
     * is dispatched by its "name" in list order, so one response can fire several notifications,
     * and unknown names are ignored.
     */
    private void handleUserUpdated(JsonResponse jsonResponse) {
        if (jsonResponse == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (jsonResponse.isRequestSuccess()) {
            JsonResponseData response = jsonResponse.getDatas();
            if (response == null) {
                return;
            }

            List<JsonResponseData> event = response.datasWithKey("event");
            if (event != null) {
                for (JsonResponseData data : event) {
                    String name = data.stringValueWithKey("name");
                    // Only a change to verified notifies listeners. An event with is_verified
                    // false is consumed without any call.
                    if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                        if (data.boolValueWithKey("is_verified")) {
                            notifyEmailVerified();
                        }
                    } else if ("USER_LOCAL_UPDATED".equals(name)) {
                        notifyProfileUpdated();
                    } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                        // Listeners hear onUserOrgUpdated only when is_successed is true. The
                        // pending org callbacks below are completed whatever the flag says, so a
                        // waiting createOrg or acceptOrgInvitation caller gets onCompleted even on
                        // a false flag.
                        if (data.boolValueWithKey("is_successed")) {
                            synchronized (this) {
                                for (OnMyProfileCallback callback : callbacks) {
                                    callback.onUserOrgUpdated();
                                }
                            }
                        }

                        // Each parked callback completes once with null, and the list is then
                        // cleared. Null entries are skipped because createOrg() can park a null
                        // callback.
                        if (pendingOrgCallbacks.size() > 0) {
                            for (Interactor.Callback<Void> callback : pendingOrgCallbacks) {
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            pendingOrgCallbacks.clear();
                        }
                    } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                        // The room is read synchronously from the user's personal_room property,
                        // and with no room the event is ignored. unsubscribeMeetRoom() runs first
                        // and removes the key from meetRoomRequestIds, so the resubscribe below
                        // gets a new request id instead of reusing the old one.
                        UserBinder binder = getPersonalRoom();
                        if (binder != null) {
                            unsubscribeMeetRoom(binder.getSessionKey());
                            subscribeMeetRoom(binder.getSessionKey(), new Interactor.Callback<BinderObject>() {
                                @Override
                                public void onCompleted(BinderObject binder) {
                                    // The new room is broadcast to every listener, while a failed
                                    // resubscribe is only logged.
                                    notifyMeetRoomUpdated(binder);
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, message);
                                }
                            });
                        }
                    } else if ("USER_UPGRADING".equals(name)) {
                        notifyUserUpgrading();
                    } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                        notifyUserUpgradeCompleted();
                    } else if ("ORG_UPTODATE".equals(name)) {
                        notifyOrgUpToDate();
                    }
                }
            }
        }
    }

    /**
     * Fans the ORG_UPTODATE event out to each registered listener under the listener lock. No
     * state changes here.
     */
    private void notifyOrgUpToDate() {
        Log.d(TAG, "203.0.113.22");
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onOrgUpToDate();
            }
        }
    }

    /**
     * The status is stored before listeners run, so a listener that calls getDataUpgradeStatus()
     * from onUserUpgradeCompleted already sees UPGRADE_COMPLETED.
     */
    private void notifyUserUpgradeCompleted() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADE_COMPLETED;
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onUserUpgradeCompleted();
            }
        }
    }

    /**
     * Called only for a verified email. Each listener receives onEmailVerified under the listener
     * lock.
     */
    private void notifyEmailVerified() {
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onEmailVerified();
            }
        }
    }

    /**
     * Fans the USER_LOCAL_UPDATED event out as onProfileUpdated to each listener. No data is
     * passed, so listeners re-read through the getters.
     */
    private void notifyProfileUpdated() {
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onProfileUpdated();
            }
        }
    }

    /**
     * As with the completion event, the status is set before the listeners are told, so
     * getDataUpgradeStatus() returns UPGRADING inside onUserUpgrading.
     */
    private void notifyUserUpgrading() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADING;
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onUserUpgrading();
            }
        }
    }

    /**
     * The listener is registered under the request id before the request is sent, so no pushed
     * response can arrive unheard. onExecute is empty, and all content is handled in onResponse
     * through handleUserUpdated().
     */
    private void subscribeUser() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER");
        String reqId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(reqId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse content, String requestId) {
            }

            @Override
            public void onResponse(JsonResponse content, String requestId) {
                handleUserUpdated(content);
            }
        });

        req.setRequestId(reqId);
        req.setSubscribe(true);
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "subscribe(), req={}", req);
        // sendLongRequest keeps the request open with the subscribe flag set. The id is recorded
        // afterwards for unsubscribeAll().
        binderSdk.sendLongRequest(req);

        // add request to subscribed request list
        subscribedRequestIds.add(reqId);
    }

    /**
     * Subscribes to the user's "tags" list. The initial list comes through onExecute into
     * loadTags(), and later deltas come through onResponse into applyTagChanges(). Failed
     * responses in either path are ignored, and the map keeps its current contents.
     */
    private void subscribeTags() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "tags");

        binderSdk.registerSubscribeListener(reqId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                if (resp.isRequestSuccess()) {
                    loadTags(resp.getDatas());
                }
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.isRequestSuccess()) {
                    applyTagChanges(resp.getDatas());
                }
            }
        });

        // Unlike subscribeUser(), the id is recorded before sending. Either order leaves it in the
        // list that unsubscribeAll() walks.
        subscribedRequestIds.add(reqId);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Adds one MxTag per entry that has a non-empty id, and replaces any entry with the same id.
     * Tags already in the map but absent from this list are kept. A null response or a missing
     * list leaves the map unchanged.
     */
    private void loadTags(JsonResponseData response) {
        if (response == null)
            return;

        List<JsonResponseData> list = response.datasWithKey("tags");
        if (list == null)
            return;
        for (JsonResponseData data : list) {
            String id = data.stringValueWithKey("id");
            if (!TextUtils.isEmpty(id)) {
                MxTag tag = new MxTag();
                tag.setId(id);
                tag.setObjectId(binderSdk.getUserId());
                tags.put(id, tag);
            }
        }
    }

    /**
     * Each entry carries an id and an operation. DELETE removes, ADD inserts only when the id is
     * new so an existing object is kept, and UPDATE leaves the map alone and notifies listeners.
     * For example, [{id:"t1",operation:"ADD"},{id:"t1",operation:"UPDATE"}] first stores t1 and
     * then sends that same object to onTagUpdated.
     */
    private void applyTagChanges(JsonResponseData response) {
        if (response == null)
            return;

        List<JsonResponseData> list = response.datasWithKey("tags");
        if (list == null)
            return;
        for (JsonResponseData data : list) {
            String id = data.stringValueWithKey("id");
            String operation = data.stringValueWithKey("operation");
            if (!TextUtils.isEmpty(id)) {
                // Deleting an unknown id does nothing, and a deletion does not notify listeners.
                if ("DELETE".equals(operation)) {
                    MxTag tag = tags.get(id);
                    if (tag != null) {
                        tags.remove(id);
                    }
                } else if ("ADD".equals(operation)) {
                    MxTag tag = tags.get(id);
                    if (tag == null) {
                        tag = new MxTag();
                        tag.setObjectId(binderSdk.getUserId());
                        tag.setId(id);
                        tags.put(id, tag);
                    }
                } else if ("UPDATE".equals(operation)) {
                    // An UPDATE for an id not in the map is dropped without a listener call.
                    // Listeners get the stored object, whose key and value are whatever MxTag
                    // reports.
                    final MxTag tag = tags.get(id);
                    if (tag != null) {
                        Log.d(TAG, "Tag update and current decice tag key is " + tag.getKey() + "tag value is " +
                                tag.getValue());
                        synchronized (this) {
                            for (OnMyProfileCallback callback : callbacks) {
                                callback.onTagUpdated(tag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is cleared first, so a later subscribe() can open new subscriptions. Each tracked
     * id, including the tags subscription opened with RETRIEVE_LIST, gets an UNSUBSCRIBE_USER
     * request with no response listener, and its subscribe listener is unregistered. Empty ids are
     * skipped.
     */
    private void unsubscribeAll() {
        Log.d(TAG, "unsubscribe");

        subscribed = false;

        JsonRequest req;
        for (String reqId : subscribedRequestIds) {
            if (StringUtils.isNotEmpty(reqId)) {
                req = new JsonRequest("UNSUBSCRIBE_USER");
                req.setRequestId(reqId);
                binderSdk.sendRequest(req, null);
                binderSdk.unregisterSubscribeListener(reqId);
            }
        }

        subscribedRequestIds.clear();
    }

    /**
     * Synchronized on this, the same lock as the notify loops. A callback already present by
     * equals() is not added twice, so it is notified once per event.
     */
    @Override
    public synchronized void addMyProfileCallback(OnMyProfileCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Removing a callback that is not registered does nothing. It waits for any dispatch in
     * progress to finish.
     */
    @Override
    public synchronized void removeMyProfileCallback(OnMyProfileCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Reuses the request id stored for meetKey, or creates and stores a new one, so calling this
     * twice for a key without unsubscribing sends the same id. The response goes to a one-shot
     * listener. On success with data, the callback gets a BinderObject whose object id is
     * board_id. A success without data calls neither onCompleted nor onError.
     */
    @Override
    public void subscribeMeetRoom(String meetKey, final Interactor.Callback<BinderObject> callback) {
        String reqId = meetRoomRequestIds.get(meetKey);
        if (StringUtils.isEmpty(reqId)) {
            reqId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(meetKey, reqId);
        }

        JsonRequest req = new JsonRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(reqId);
        req.addDataItem("meet_key", meetKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = arg0.getDatas();
                    BinderObject binder = null;
                    if (data != null) {
                        String boardId = data.stringValueWithKey("board_id");
                        binder = new BinderObject();
                        binder.setObjectId(boardId);
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Does nothing for a key that was never subscribed or was already removed. Otherwise it sends
     * the cancel with the stored id and meet key, without a response listener, and forgets the key
     * so the next subscribe uses a new id.
     */
    @Override
    public void unsubscribeMeetRoom(String meetKey) {
        String reqId = meetRoomRequestIds.get(meetKey);
        if (!StringUtils.isEmpty(reqId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(reqId);
            req.addDataItem("meet_key", meetKey);
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(reqId);
            meetRoomRequestIds.remove(meetKey);
        }
    }

    /**
     * Listeners are cleared first, so events handled after this point reach no one. Subscriptions
     * and the personal room are then cancelled, and the singleton is dropped. Callers holding the
     * old reference keep a torn-down object, while getInstance() builds a new one.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        callbacks.clear();

        unsubscribeAll();

        UserBinder binder = getPersonalRoom();
        if (binder != null) {
            unsubscribeMeetRoom(binder.getSessionKey());
        }

        instance = null;
    }

    /**
     * Sends all three fields together in one UPDATE_ME against the current user id.
     */
    @Override
    public void updateUserInfo(String firstName, String lastName,
                               String phoneNumber, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("first_name", firstName);
        request.addDataItem("last_name", lastName);
        request.addDataItem("phone_number", phoneNumber);

        Log.d(TAG, "updateUserInfo(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                // Same contract as the other one-shot requests in this class. Only
                // ResponseCodeType.SUCCESS counts as success, and it completes with null. Any
                // other code type goes to onError with the server's code and description. A null
                // callback makes the request fire-and-forget.
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only initials_text through UPDATE_ME. The two-argument overload instead uses
     * UPDATE_ME_UPDATE_INITIALS and can also send the initials image.
     */
    @Override
    public void updateUserInitials(String initialsText, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("initials_text", initialsText);

        Log.d(TAG, "updateUserInitials(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The job title is sent under the "title" key of an UPDATE_ME request. Other profile fields
     * are not included.
     */
    @Override
    public void updateJobTitle(String jobTitle, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("title", jobTitle);

        Log.d(TAG, "updateJobTitle(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null or empty email throws IllegalArgumentException synchronously, before any request is
     * sent and without calling the callback.
     */
    @Override
    public void updateUserEmail(String newEmail, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(newEmail)) {
            throw new IllegalArgumentException("<email> must not be null!");
        }

        JsonRequest request = new JsonRequest("UPDATE_ME_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("email", newEmail);

        Log.d(TAG, "updateUserEmail(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends three thumbnail paths, one per size, as given. None of them is checked for emptiness
     * here.
     */
    @Override
    public void updateUserProfilePicture(String file, String file2x, String file4x, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("thumbnail_path", file);
        request.addDataItem("thumbnail2x_path", file2x);
        request.addDataItem("thumbnail4x_path", file4x);

        Log.d(TAG, "updateUserProfilePicture(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Carries only the user id. The result comes back through the callback in the same way as the
     * profile updates.
     */
    @Override
    public void clearUserProfilePicture(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME_CLEAR_THUMBNAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserProfilePicture(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only asks the server to resend the mail. The callback reports whether that request
     * succeeded, not whether the address was verified.
     */
    @Override
    public void resendEmailConfirmation(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("RESEND_VERIFY_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "resendEmailConfirmation(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty group id only logs and returns, and the callback is never called. The org id is set
     * as object id only when the user already has one, and the invitation's group id always goes
     * in the "id" data item.
     */
    @Override
    public void acceptOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "acceptOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("GROUP_ACCEPT");
        request.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            request.setObjectId(getOrgId());
        }
        request.addDataItem("id", groupId);

        Log.d(TAG, "acceptOrgInvitation(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Completes at once if the user already has an org id. Otherwise the callback
                    // is parked in pendingOrgCallbacks, and the next SUBCRIBE_ORG_CHANGED event in
                    // handleUserUpdated() completes it.
                    if (StringUtils.isNotEmpty(getOrgId())) {
                        // if orgId is ready, invoke callback directly
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        // hold the callback until org id is received
                        pendingOrgCallbacks.add(callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unlike acceptOrgInvitation(), a successful decline completes at once and never waits for an
     * org id.
     */
    @Override
    public void declineOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "declineOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("GROUP_DECLINE");
        request.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            request.setObjectId(getOrgId());
        }
        request.addDataItem("id", groupId);

        Log.d(TAG, "declineOrgInvitation(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Null invitees only log and return, with no callback. Emails and user ids are each added only
     * when non-null, so a request can go out with neither.
     */
    @Override
    public void inviteOrgMembers(InviteesVO invitees,
                                 final Interactor.Callback<Void> callback) {
        if (invitees == null) {
            Log.w(TAG, "inviteOrgMembers(), <invitees> cannot be null!");
            return;
        }

        JsonRequest request = new JsonRequest("GROUP_ADD_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            request.setObjectId(getOrgId());
        }
        if (invitees.getEmails() != null) {
            request.addDataItem("emails", invitees.getEmails());
        }
        if (invitees.getUserIds() != null) {
            request.addDataItem("user_ids", invitees.getUserIds());
        }

        Log.d(TAG, "inviteOrgMembers(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * No object id is set, since the org does not exist yet. Success completes at once only if the
     * user already has an org id. Otherwise the callback is parked and completed by the next
     * SUBCRIBE_ORG_CHANGED event. For example, a user with no org creates one, getOrgId() is
     * empty, and the callback waits.
     */
    @Override
    public void createOrg(@NonNull String orgName, @NonNull String planPackCode, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("CREATE_GROUP");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("name", orgName);
        request.addDataItem("plan_code", planPackCode);

        Log.d(TAG, "createOrg(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // getOrgId() is read when the response arrives, not when the request was sent,
                    // so an org id that arrived in between completes the callback directly.
                    if (StringUtils.isEmpty(getOrgId())) {
                        // hold the callback until org id is received
                        pendingOrgCallbacks.add(callback);
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Always returns 0 right away, and the outcome reaches the caller only through the callback.
     * Subscriptions, listeners and the singleton are not touched, so teardown needs release().
     */
    @Override
    public int logout(final Interactor.Callback<Void> callback) {
        String reqId = UUID.randomUUID().toString();

        JsonRequest request = new JsonRequest("LOGOUT");
        request.setRequestId(reqId);

        Log.d(TAG, "logout(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                Log.d(TAG, "logout(), response={}", arg0);
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Same contract as logout() with a different request type. The log lines reuse the "logout()"
     * label.
     */
    @Override
    public int logoutWithNotification(final Interactor.Callback<Void> callback) {
        String reqId = UUID.randomUUID().toString();

        JsonRequest request = new JsonRequest("LOGOUT_WITH_NOFITICATION");
        request.setRequestId(reqId);

        Log.d(TAG, "logout(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                Log.d(TAG, "logout(), response={}", arg0);
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Compares the cached Me's user id with the SDK's on every call. A mismatch, or no cache,
     * builds a new Me with only its object id set here, so callers should not keep a Me across a
     * change of SDK user.
     */
    @Override
    public Me getCurrentUser() {
        if (currentUser == null || !StringUtils.equals(currentUser.getUserId(), binderSdk.getUserId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new Me();
            currentUser.setObjectId(binderSdk.getUserId());
        }
        return currentUser;
    }

    /**
     * This getter and the similar ones below go through getCurrentUser(), so they read from a Me
     * that matches the current SDK user id.
     */
    @Override
    public int getUserLevelType() {
        return getCurrentUser().getLevelType();
    }

    @Override
    public boolean isOrgMember() {
        return getCurrentUser().isOrgMember();
    }

    @Override
    public boolean isOrgInvited() {
        return getCurrentUser().isOrgInvited();
    }

    @Override
    public String getOrgName() {
        return getCurrentUser().getOrgName();
    }

    /**
     * Returns null for a user without an org id. Otherwise it reads the org object's "alias"
     * property from the SDK with an empty item id, and no request is sent.
     */
    @Override
    public String getOrgAlias() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        return binderSdk.getPropertyStringValue(orgId, "", "alias");
    }

    /**
     * Reads "org_member_alias" from the user object. Unlike getOrgAlias(), it is not gated on an
     * org id.
     */
    @Override
    public String getOrgUserAlias() {
        return binderSdk.getPropertyStringValue(binderSdk.getUserId(),
                "", "org_member_alias");
    }

    /**
     * For a user without an org, it only logs and returns, without calling the callback. The
     * request targets the user id, not the org id.
     */
    @Override
    public void setOrgUserAlias(String orgUserAlias, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(getOrgId())) {
            Log.w(TAG, "setOrgUserAlias: not an org user!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_GROUP_MEMBER_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("alias", orgUserAlias);

        Log.d(TAG, "setOrgUserAlias: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Many methods here gate on this value. An empty result means the user has no org, and the
     * org-property reads are then skipped.
     */
    @Override
    public String getOrgId() {
        return getCurrentUser().getOrgId();
    }

    @Override
    public boolean isSipRegistered() {
        return getCurrentUser().isSipRegistered();
    }

    @Override
    public String getSipRegistrationMessage() {
        return getCurrentUser().getSipRegistrationMessage();
    }

    @Override
    public int getUnreadVoiceMailCount() {
        return getCurrentUser().getUnreadVoiceMailCount();
    }

    @Override
    public boolean hasUnreadVoiceMail() {
        return getCurrentUser().hasUnreadVoiceMail();
    }

    /**
     * Returns false without an org. Otherwise it returns the org's org_has_sip property as read
     * synchronously from the SDK.
     */
    @Override
    public boolean hasSIPCall() {
        String orgId = getOrgId();
        if (StringUtils.isNotEmpty(orgId)) {
            return binderSdk.getPropertyBoolValue(orgId, "", "org_has_sip");
        }
        return false;
    }

    @Override
    public boolean isSIPConfigured() {
        // Needs both a non-empty SIP configuration string and the org-level flag. The string is
        // checked first, so hasSIPCall() is not reached when it is empty.
        return !StringUtils.isEmpty(getSIPConfiguration()) && hasSIPCall();
    }

    /**
     * Parses the configuration as a JSON object and requires a non-empty "SipVoicemail" value.
     * optString gives "" for a missing key, so {"SipVoicemail":""} and {} both yield false, as
     * does malformed JSON.
     */
    @Override
    public boolean isSIPVoiceMailConfigured() {
        if (!isSIPConfigured()) {
            return false;
        }

        try {
            JSONObject sipObj = new JSONObject(getSIPConfiguration());
            return !StringUtils.isEmpty(sipObj.optString("SipVoicemail"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like hasSIPCall(), it is false without an org and otherwise reads the org property
     * org_has_board_owner_delegate.
     */
    @Override
    public boolean hasDelegate() {
        String orgId = getOrgId();
        if (StringUtils.isNotEmpty(orgId)) {
            return binderSdk.getPropertyBoolValue(orgId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    @Override
    public String getSIPConfiguration() {
        return getCurrentUser().getSIPConfiguration();
    }

    @Override
    public String getOrgType() {
        return getCurrentUser().getOrgType();
    }

    @Override
    public boolean isOrgOwner() {
        return getCurrentUser().isOrgOwner();
    }

    /**
     * The server returns plan_pack_info as a JSON string, which is parsed here. A success with no
     * data, or a string that fails to parse, completes with null rather than going to onError.
     */
    @Override
    public void fetchPlanPackage(final Interactor.Callback<JSONObject> callback) {
        JsonRequest request = new JsonRequest("GET_PLAN_PACK_INFO");
        request.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "fetchPlanPackage(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    JSONObject packages = null;
                    if (datas != null) {
                        String strPackInfo = datas.stringValueWithKey("plan_pack_info");
                        Log.d(TAG, "fetchPlanPackage(), strPackInfo={}", strPackInfo);
                        try {
                            packages = new JSONObject(strPackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(packages);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only the user id. The server does the rest, and the callback sees only success or
     * failure.
     */
    @Override
    public void sendBusinessProInfo(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "sendBusinessProInfo(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public boolean hasSignature() {
        return getCurrentUser().hasSignature();
    }

    @Override
    public boolean hasInitials() {
        return getCurrentUser().hasInitials();
    }

    @Override
    public boolean hasInitialsText() {
        return getCurrentUser().hasInitialsText();
    }

    /**
     * The addresses, board id, times and status are passed through unchanged. The times and status
     * go in as numbers, and their units and meaning are not defined in this class. Unlike most
     * requests, this one is not logged.
     */
    @Override
    public void sendUCCallFeed(String fromAddress, String toAddress, String boardId,
                               long startTime, long endTime, int status, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("USER_CREATE_BOARD_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("from_user_id", fromAddress);
        request.addDataItem("to_user_id", toAddress);
        request.addDataItem("board_id", boardId);
        request.addDataItem("start_time", startTime);
        request.addDataItem("end_time", endTime);
        request.addDataItem("status", status);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public String getSignature() {
        return getCurrentUser().getSignature();
    }

    @Override
    public String getInitials() {
        return getCurrentUser().getInitials();
    }

    @Override
    public String getInitialsText() {
        return getCurrentUser().getInitialsText();
    }

    @Override
    public void createSignature(@NonNull String data, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(data)) {
            throw new IllegalArgumentException("createSignature(), <data> must not be empty!");
        }

        JsonRequest request = new JsonRequest("USER_CREATE_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("content", data);

        Log.d(TAG, "createSignature(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Bad input is reported through onError(400, "Invalid request") synchronously rather than
     * thrown. The tag goes out as a one-element list of {key, value}. The local tag map is not
     * touched here and changes only when the tags subscription delivers entries.
     */
    @Override
    public void createUserTag(String key, String tagValue, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tagValue)) {
            if (callback != null) {
                callback.onError(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest request = new JsonRequest("USER_CREATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        List<JSONObject> tagsList = new ArrayList<>();
        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("value", tagValue);
            tagsList.add(object);
            request.addDataItem("tags", tagsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The tag's id becomes the item id and its key is resent unchanged, so only the value changes.
     * A null tag or empty value gets the same synchronous 400 error as createUserTag().
     */
    @Override
    public void updateUserTag(MxTag tag, String tagValue, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(tagValue) || tag == null) {
            if (callback != null) {
                callback.onError(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest request = new JsonRequest("USER_UPDATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.setItemId(tag.getId());
        request.addDataItem("key", tag.getKey());
        request.addDataItem("value", tagValue);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Identifies the tag by id in the "usertag_id" data item. The local map entry stays until the
     * tags subscription reports a DELETE.
     */
    @Override
    public void deleteUserTag(MxTag tag, final Interactor.Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest request = new JsonRequest("USER_DELETE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("usertag_id", tag.getId());

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns a new list, so callers can reorder or trim it without affecting the map. The MxTag
     * objects in it are the ones the map holds.
     */
    @Override
    public List<MxTag> getTags() {
        return new ArrayList<>(tags.values());
    }

    /**
     * An empty url completes with null instead of an error, so callers must handle a null path on
     * both routes. On success, the path comes from properties.file_path, and it is null when
     * either level is missing.
     */
    @Override
    public void readAppResource(String url, final Interactor.Callback<String> callback) {
        if (StringUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        JsonRequest request = new JsonRequest("READ_APP_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("url", url);

        Log.d(TAG, "readAppResource: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    String filePath = null;
                    JsonResponseData response = arg0.getDatas();
                    if (response != null) {
                        JsonResponseData properties = response.dataWithKey("properties");
                        if (properties != null) {
                            filePath = properties.stringValueWithKey("file_path");
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(filePath);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The org id is read when the request is built and again for each member in the response. A
     * successful response without the list yields an empty list, never null. Each member gets only
     * its id, which may be null, and the org id.
     */
    @Override
    public void fetchAllBots(final Interactor.Callback<List<BizGroupMember>> callback) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(reqId);
        request.setObjectId(getOrgId());
        request.addDataItem("property", "group_bot_users");
        Log.d(TAG, "fetchAllBots(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<BizGroupMember> members = new ArrayList<>();
                    List<JsonResponseData> datas = arg0.getDatas() == null ? null : arg0.getDatas().datasWithKey("group_bot_users");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            String id = data.stringValueWithKey("id");

                            BizGroupMember member = new BizGroupMember();
                            member.setId(id);
                            member.setObjectId(getOrgId());
                            members.add(member);
                        }
                    }

                    // notify
                    if (callback != null) {
                        callback.onCompleted(members);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The callback is the first parameter here, unlike in the other methods. On success, it
     * receives the room's meet_session_key, or null when the response has no data.
     */
    @Override
    public void createPersonalRoom(final Interactor.Callback<String> callback, final String name) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("CREATE_PERSONAL_ROOM");
        request.setRequestId(reqId);
        request.addDataItem("topic", name);
        request.addDataItem("is_flexible", true);
        Log.d(TAG, "createPersonalRoom(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData response = arg0.getDatas();
                    String meetKey = response == null ? null : response.stringValueWithKey("meet_session_key");

                    // notify
                    if (callback != null) {
                        callback.onCompleted(meetKey);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Synchronous and request-free. It reads the user's personal_room property and returns null
     * when that is empty, so the UserBinder carries only the board id and owner id set here.
     */
    @Override
    public UserBinder getPersonalRoom() {
        UserBinder binder = null;
        String boardId = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "personal_room");
        if (!StringUtils.isEmpty(boardId)) {
            binder = new UserBinder();
            binder.setId(boardId);
            binder.setObjectId(binderSdk.getUserId());
        }
        return binder;
    }

    @Override
    public String getPersonalUrl() {
        UserBinder binder = getPersonalRoom();
        String meetUrl = null;
        if (binder != null) {
            meetUrl = binder.getMeetUrl();
        }

        String domain = null;
        String roomPath = null;
        if (meetUrl != null) {
            if (meetUrl.indexOf("www") != -1) {
                // find the host
                domain = meetUrl.substring(meetUrl.indexOf("www") + 4, meetUrl.lastIndexOf("/"));
                // room url without the "www." prefix
                roomPath = meetUrl.substring(meetUrl.indexOf("www") + 4);
            } else if (meetUrl.indexOf("://") != -1) {
                // find the host
                domain = meetUrl.substring(meetUrl.indexOf("://") + 3, meetUrl.lastIndexOf("/"));
                // room url without the scheme
                roomPath = meetUrl.substring(meetUrl.indexOf("://") + 3);
            }
        }
        // Returns an empty string when there is no room or no recognised prefix, whereas
        // getOriginalPersonalUrl() returns null when there is no room.
        if (StringUtils.isEmpty(domain)) {
            return "";
        }
        String orgAlias = getOrgAlias();
        String orgUserAlias = getOrgUserAlias();
        Log.d(TAG, "getPersonalUrl: domain={}, roomUrl={}, orgAlias={}, orgUserAlias={}",
                domain, roomPath, orgAlias, orgUserAlias);
        if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(orgUserAlias)) {
            roomPath = String.format("%s/room/%s/%s", domain, orgAlias, orgUserAlias);
        }
        return roomPath;
    }

    @Override
    public String getOriginalPersonalUrl() {
        UserBinder binder = getPersonalRoom();
        String meetUrl = null;
        if (binder != null) {
            meetUrl = binder.getMeetUrl();
        }

        if (!TextUtils.isEmpty(meetUrl)) {
            String orgAlias = getOrgAlias();
            String orgUserAlias = getOrgUserAlias();

            String host = meetUrl.substring(0, meetUrl.lastIndexOf("/"));

            if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(orgUserAlias)) {
                meetUrl = String.format("%s/room/%s/%s", host, orgAlias, orgUserAlias);
            }
        }
        return meetUrl;
    }

    /**
     * A missing alias goes to onError(404) synchronously without a request. On success, the board
     * id and meet session key from the response are copied into a new PersonalRoomData.
     */
    @Override
    public void fetchPersonalRoom(String orgAlias, String orgUserAlias, final Interactor.Callback<PersonalRoomData> callback) {
        if (StringUtils.isEmpty(orgAlias) || StringUtils.isEmpty(orgUserAlias)) {
            if (callback != null) {
                callback.onError(404, "No org/user alias");
            }
            return;
        }

        JsonRequest req = new JsonRequest("GET_PERSONAL_ROOM_BY_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("org_alias", orgAlias);
        req.addDataItem("org_member_alias", orgUserAlias);
        Log.d(TAG, "fetchPersonalRoom: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = arg0.getDatas();
                    String binderId = data.stringValueWithKey("board_id");
                    String meetKey = data.stringValueWithKey("meet_session_key");
                    PersonalRoomData pData = new PersonalRoomData();
                    pData.binderId = binderId;
                    pData.meetKey = meetKey;
                    if (callback != null) {
                        callback.onCompleted(pData);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Passes the level through unchanged as board_notification_level in an UPDATE_ME. The allowed
     * values are not checked here.
     */
    @Override
    public void setBinderNotificationLevel(int level, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("board_notification_level", level);

        Log.d(TAG, "setBinderNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same shape as setBinderNotificationLevel(), but under session_notification_level. The level
     * is not checked here.
     */
    @Override
    public void setMeetNotificationLevel(int level, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("session_notification_level", level);

        Log.d(TAG, "setMeetNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the flag as enable_notification_emails in an UPDATE_ME against the current user.
     */
    @Override
    public void setEmailNotificationEnabled(boolean enabled, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("enable_notification_emails", enabled);

        Log.d(TAG, "setEmailNotificationEnabled: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reports the last upgrade event seen by this instance. It is NONE until USER_UPGRADING or
     * USER_UPGRADE_COMPLETED arrives.
     */
    @NonNull
    @Override
    public DataUpgradeStatus getDataUpgradeStatus() {
        return dataUpgradeStatus;
    }

    /**
     * Both passwords go into the request as given. Whether the old one matched is known only from
     * the server's response code.
     */
    @Override
    public void changePassword(@NonNull String oldPassword, @NonNull String newPassword, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("CHANGE_PASSWORD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("old_password", oldPassword);
        request.addDataItem("new_password", newPassword);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Scans the local tag map in insertion order and returns the value of the first tag whose key
     * is "MXSoftPhoneRegisteredDeviceIdentifier". It returns null when no such tag exists, or
     * before the tags subscription has filled the map.
     */
    @Override
    public String getUCDeviceIdentifier() {
        for (MxTag tag : tags.values()) {
            if ("MXSoftPhoneRegisteredDeviceIdentifier".equals(tag.getKey())) {
                Log.w(TAG, "Current device tag is " + tag.getValue());
                return tag.getValue();
            }
        }

        return null;
    }

    /**
     * Same rule as createSignature(): empty data throws synchronously. It sends the new content
     * under "content" with a different request type.
     */
    @Override
    public void updateSignature(@NonNull String data, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(data)) {
            throw new IllegalArgumentException("updateSignature(), <newData> must not be empty!");
        }

        JsonRequest request = new JsonRequest("USER_UPDATE_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("content", data);

        Log.d(TAG, "updateSignature(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Carries only the user id. clearUserSignature() also calls it, with a null callback.
     */
    @Override
    public void deleteSignature(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("USER_DELETE_SINGATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "deleteSignature(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unlike createSignature() and updateSignature(), an empty value here only logs and returns,
     * without calling the callback. The value goes under "signature" in an
     * UPDATE_ME_UPDATE_SIGNATURE request.
     */
    @Override
    public void updateUserSignature(@NonNull String signature, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(signature)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_ME_UPDATE_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("signature", signature);

        Log.d(TAG, "updateUserSignature(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void clearUserSignature(final Interactor.Callback<Void> callback) {
        // Fired with a null callback, and the clear request below does not wait for it. The
        // caller's callback reflects only UPDATE_ME_CLEAR_SIGNATURE.
        this.deleteSignature(null);

        JsonRequest request = new JsonRequest("UPDATE_ME_CLEAR_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserSignature(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Each item is added only when non-empty, so either may be sent alone. Two empty arguments
     * still send a request carrying no data items.
     */
    @Override
    public void updateUserInitials(String initials,
                                   String initialsText, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME_UPDATE_INITIALS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        if (!StringUtils.isEmpty(initials)) {
            request.addDataItem("initials", initials);
        }
        if (!StringUtils.isEmpty(initialsText)) {
            request.addDataItem("initials_text", initialsText);
        }

        Log.d(TAG, "updateUserInitials(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Request-only counterpart of clearUserSignature(). No separate delete request is sent first.
     */
    @Override
    public void clearUserInitials(final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ME_CLEAR_INITIALS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserInitials(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Needs currentUser to be set, which happens only through getCurrentUser(). Otherwise it logs
     * and returns without telling the listener. The property is fetched with progress reporting,
     * and DownloadAdapter delivers it to the listener.
     */
    @Override
    public void downloadUserSignature(EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }

        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(currentUser.getObjectId());
        request.setItemId(currentUser.getId());
        request.addDataItem("properties", Arrays.asList("signature"));
        request.setReportProgress(true);

        binderSdk.sendRequest(request, new DownloadAdapter("signature", listener) {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // The adapter runs first, so the listener is served before the completion log
                // line.
                super.onResponse(resp, reqId);

                if (resp.isRequestDone()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Same flow as downloadUserSignature(), for the "initials" property. It also needs
     * getCurrentUser() to have run.
     */
    @Override
    public void downloadUserInitials(EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(currentUser.getObjectId());
        request.setItemId(currentUser.getId());
        request.addDataItem("properties", Arrays.asList("initials"));
        request.setReportProgress(true);

        binderSdk.sendRequest(request, new DownloadAdapter("initials", listener) {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                super.onResponse(resp, reqId);

                if (resp.isRequestDone()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * An empty subject or message only logs and returns, and the callback is never called.
     */
    @Override
    public void sendFeedback(@NonNull String subject, @NonNull String message, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(subject) || StringUtils.isEmpty(message)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("USER_SEND_FEEDBACK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("subject", subject);
        request.addDataItem("message", message);

        Log.d(TAG, "sendFeedback(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribe() {
        Log.d(TAG, "subscribe: mIsSubscribed={}", subscribed);
        // Returns early both when there is no user id and when a subscription is already open,
        // which makes repeated calls from getInstance() harmless.
        if (StringUtils.isEmpty(binderSdk.getUserId()) || subscribed) {
            Log.w(TAG, "subscribe: user id is empty!");
            return;
        }

        // Set before the requests go out. unsubscribeAll() is the only place that clears it again.
        subscribed = true;

        // The user subscription is opened before the tag subscription. Both record their request
        // ids for unsubscribeAll().
        subscribeUser();
        subscribeTags();
    }

    /**
     * Public, and also called from handleUserUpdated() after a resubscribe. It passes the same
     * room object to every listener under the listener lock.
     */
    @Override
    public void notifyMeetRoomUpdated(BinderObject room) {
        synchronized (this) {
            for (OnMyProfileCallback callback : callbacks) {
                callback.onMeetRoomUpdated(room);
            }
        }
    }

    /**
     * One-shot check that opens no subscription. On success with data, the callback gets a
     * BinderObject whose object id is board_id. A success without data calls neither onCompleted
     * nor onError.
     */
    @Override
    public void checkIsMeetRoom(@NonNull String meetKey, final Interactor.Callback<BinderObject> callback) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("CHECK_PERSONAL_ROOM");
        request.setRequestId(reqId);
        request.addDataItem("meet_key", meetKey);

        Log.d(TAG, "checkIsMeetRoom: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse arg0, String arg1) {
                Log.d(TAG, "checkIsMeetRoom: response={}", arg0);
                if (arg0.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData response = arg0.getDatas();
                    if (response != null) {
                        String boardId = response.stringValueWithKey("board_id");

                        BinderObject binder = new BinderObject();
                        binder.setObjectId(boardId);
                        // notify
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(arg0.getErrorCode(), arg0.getErrorDescription());
                    }
                }
            }
        });
    }
}
