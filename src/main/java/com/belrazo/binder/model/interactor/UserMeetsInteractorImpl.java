/*
 * Builds JSON requests about the current user's meetings, sends them through the binder SDK and
 * turns the replies into UserBinder objects for callers. subscribeMeets registers a listener under
 * a random id: the listener's onExecute path goes to handleMeetsRetrieved and the caller's
 * callback, and its onResponse path goes to handleMeetsUpdate, which reports ADD, UPDATE and
 * DELETE batches to the OnUserMeetCallback. Those two paths and retrieveMeetList all fill
 * meetCache, a map from meet id to UserBinder shared by every call on the instance. cleanup
 * unregisters every subscription recorded so far. Scheduling, updating, deleting, inviting,
 * accepting and declining are one-shot requests whose replies go to onCompleted on SUCCESS and to
 * onError otherwise.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Takes one SDK handle at construction, so every request from an instance goes through the same
 * MxBinderSdk and uses its current user id.
 */
public class UserMeetsInteractorImpl implements UserMeetsInteractor {
    private static final String TAG = "UserMeetsInteractorImpl";
    private MxBinderSdk binderSdk;

    /**
     * Keyed by meet id. retrieveMeetList, handleMeetsRetrieved and ADD pushes put entries here,
     * and only DELETE pushes remove them. UPDATE pushes never insert, and cleanup does not clear
     * it.
     */
    private Map<String, UserBinder> meetCache = new HashMap<>();

    /**
     * Holds one id per subscribeMeets call. Ids are never removed one by one;
     * unregisterSubscribeListeners unregisters and clears them all together.
     */
    private List<String> subscriptionIds = new ArrayList<>();

    /**
     * May stay null, in which case handleMeetsUpdate still changes meetCache but reports no
     * batches.
     */
    private OnUserMeetCallback onUserMeetCallback;

    public UserMeetsInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserMeetCallback(OnUserMeetCallback userMeetCallback) {
        this.onUserMeetCallback = userMeetCallback;
    }

    @Override
    public void subscribeMeets(Interactor.Callback<Collection<UserBinder>> completion) {
        // Zero for both bounds fails the both-positive test in the overload, so the request
        // carries no timestamp options and no time range.
        subscribeMeets(0, 0, completion);
    }

    @Override
    public void subscribeMeets(final long startTime, final long endTime,
                               final Interactor.Callback<Collection<UserBinder>> callback) {
        // Only an inverted range is rejected. Equal bounds pass, and so does (0, 500), but that
        // request then drops both timestamps because both must be positive.
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // One random id is both the listener key and the request id, tying the registered listener
        // to this request. It is recorded so cleanup can unregister it later.
        final String aSubscriptionId = UUID.randomUUID().toString();
        subscriptionIds.add(aSubscriptionId);
        // The listener is registered before sendLongRequest, so it is in place when the request
        // goes out. Replies reach it rather than a per-call listener.
        binderSdk.registerSubscribeListener(aSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMeetsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleMeetsRetrieved(response, callback);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(aSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "meets");
        // Both bounds must be positive: (1000, 2000) adds both options, (0, 2000) adds neither.
        // Here the range is sent as option items, whereas retrieveMeetList sends it as data items.
        if (startTime > 0 && endTime > 0) {
            request.addOptionItem("from_timestamp", startTime);
            request.addOptionItem("to_timestamp", endTime);
        }

        Log.d(TAG, "subscribeMeets(), request={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime,
                             Interactor.Callback<UserBinder> callback) {
        // Fills agenda with null and autoRecord with false. The chain continues through the next
        // overload, which adds a null boardId.
        scheduleMeet(topic, startTime, endTime, null, false, callback);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String agenda,
                             boolean autoRecord, Interactor.Callback<UserBinder> callback) {
        scheduleMeet(topic, startTime, endTime, null, agenda, autoRecord, callback);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime,
                             String boardId, String agenda, boolean autoRecord, Interactor.Callback<UserBinder> callback) {
        // Passes no recurrence rule, so sendScheduleMeetRequest leaves out the rrule field.
        sendScheduleMeetRequest(topic, startTime, endTime, boardId, agenda, autoRecord,
                null, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        handleScheduleMeetResponse(response, callback);
                    }
                });
    }

    @Override
    public void scheduleMeet(final String topic, final long startTime, final long endTime,
                             final String boardId, final String agenda, final boolean autoRecord,
                             String rule, final Interactor.Callback<UserBinder> callback) {
        // Same path as the overload above, but the rule is passed through. A null or empty rule
        // still leaves rrule out.
        sendScheduleMeetRequest(topic, startTime, endTime, boardId, agenda, autoRecord,
                rule, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        handleScheduleMeetResponse(response, callback);
                    }
                });
    }

    //topic, agenda, scheduledStartTime, scheduledEndTime, autoRecording are optional
    @Override
    public void updateMeet(UserBinder meet, String topic, long startTime, long endTime, String agenda,
                           boolean autoRecording, String rrule, Interactor.Callback<UserBinder> callback) {
        // A null boardId reaches sendUpdateMeetRequest, which sends it as an empty
        // original_board_id.
        updateMeet(meet, null, topic, startTime, endTime, agenda, autoRecording, rrule, callback);
    }

    @Override
    public void updateMeet(final UserBinder meet, String boardId, final String topic,
                           final long startTime, final long endTime, String agenda, final boolean autoRecord,
                           final String rrule, final Interactor.Callback<UserBinder> callback) {
        // On success the callback gets the same meet object that was passed in. The new topic,
        // times and rule are not copied onto it, so it keeps its old values.
        sendUpdateMeetRequest(meet, boardId, topic, startTime, endTime, agenda, autoRecord,
                rrule, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        Log.d(TAG, "updateMeet(), response={}", response);
                        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                            if (callback != null) {
                                callback.onCompleted(meet);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(response.getErrorCode(), response.getErrorDescription());
                            }
                        }
                    }
                });
    }

    @Override
    public void deleteMeet(final UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        // Targets the meet's objectId and names the meet by its id. meetCache is not touched here;
        // the entry goes only when a DELETE push arrives through a subscription.
        JsonRequest request = new JsonRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getObjectId());
        request.addDataItem("userboard_id", meet.getId());

        Log.d(TAG, "deleteMeet(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteToMeet(UserBinder meet, String message, InviteesVO invitees,
                             final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        // Unlike deleteMeet, the invite targets the meet's binder id. The silent flag depends on
        // that binder's notification setting.
        request.setObjectId(meet.getBinderId());
        if (binderSdk.isSendNotificationOff(meet.getBinderId())) {
            request.setSilent(true);
        }

        List<String> emails = invitees.getEmails();
        List<String> uids = invitees.getUserIds();
        List<String> tids = invitees.getTeamIds();
        // All three invitee lists are added as returned by InviteesVO, whether or not they hold
        // anything.
        request.addDataItem("emails", emails);
        request.addDataItem("user_ids", uids);
        request.addDataItem("team_ids", tids);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // The callback is typed Void, so completion carries null.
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


    @Override
    public void acceptMeet(UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "acceptMeet()");
        // Delegates to sendTypedRequest, which uses the binder id as both the object id and the id
        // data item.
        sendTypedRequest(meet, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "acceptBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completes with null, not the meet, although the callback is typed
                        // UserBinder. The same holds for declineMeet.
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

    @Override
    public void declineMeet(UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "declineMeet()");
        sendTypedRequest(meet, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "declineBinder(), response={}", response);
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

    @Override
    public void cleanup() {
        // Only subscriptions are released. meetCache and onUserMeetCallback stay, so a later
        // subscribeMeets reports cached meets again.
        unregisterSubscribeListeners();
    }

    @Override
    public void retrieveMeetList(final long startTime, final long endTime,
                                 final Interactor.Callback<Collection<UserBinder>> callback) {
        // A one-shot load with no subscription. Its reply goes only to the listener passed below.
        JsonRequest request = new JsonRequest("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        // Uses the same both-positive rule as subscribeMeets, but places the bounds in data items.
        if (startTime > 0 && endTime > 0) {
            request.addDataItem("from_timestamp", startTime);
            request.addDataItem("to_timestamp", endTime);
        }

        Log.d(TAG, "retrieveMeetList(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Holds only the meets in this reply, unlike handleMeetsRetrieved, which hands
                    // back the whole cache.
                    List<UserBinder> results = new ArrayList<>();

                    // With no "meets" key the loop is skipped, and the callback completes with an
                    // empty list.
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("meets");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            String binderId = data.stringValueWithKey("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());

                            // Each id gets a fresh UserBinder that replaces any cached instance,
                            // so earlier holders of that id keep a different object.
                            results.add(binder);
                            //cache it
                            meetCache.put(binderId, binder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(results);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }

            }
        });
    }

    private void unregisterSubscribeListeners() {
        // Unregisters every recorded id and then clears the list, so calling cleanup twice
        // unregisters nothing the second time.
        if (subscriptionIds != null) {
            for (String aId : subscriptionIds) {
                binderSdk.unregisterSubscribeListener(aId);
            }
            subscriptionIds.clear();
        }
    }

    /**
     * Each listed id is cached as a fresh UserBinder, replacing any earlier instance. The callback
     * then gets meetCache.values(), a live view backed by the map. It includes meets cached by
     * earlier calls or other ranges, and it reflects later changes.
     */
    private void handleMeetsRetrieved(JsonResponse response, Interactor.Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> datas = response.getDatas().datasWithKey("meets");
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(binderSdk.getUserId());
                    meetCache.put(id, meet);
                }
            }
            if (callback != null) {
                callback.onCompleted(meetCache.values());
            }
        } else {
            if (callback != null) {
                // Unlike the other error paths, this reports code 0 and the response's text, not
                // its error code and description.
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Collects the pushed items into up to three batches and reports them only after the whole
     * list is read. For ADD a, UPDATE b with b uncached, and DELETE c, the callback gets
     * onMeetsCreated([a]), then onMeetsUpdated([b]), then onMeetsDeleted([c]). Failed responses
     * and other operation values are ignored.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        Log.d(TAG, "handleMeetsUpdate response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> datas = response.getDatas().datasWithKey("meets");
            if (datas != null) {
                // The lists are created lazily, so a push with no item of a given kind leaves that
                // list null and skips its callback.
                List<UserBinder> added = null;
                List<UserBinder> updated = null;
                List<UserBinder> removed = null;
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        // Reuses the cached instance when one exists, so listeners see the same
                        // object they saw earlier.
                        UserBinder meet = meetCache.get(id);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(binderSdk.getUserId());
                            meetCache.put(id, meet);
                        }
                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(meet);
                    } else if ("UPDATE".equals(operation)) {
                        // An uncached id gets a new object that is reported but not put into
                        // meetCache.
                        UserBinder meet = meetCache.get(id);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(binderSdk.getUserId());
                        }

                        if (updated == null) {
                            updated = new ArrayList<>();
                        }
                        // clearCache is called on every updated meet, cached or new, before it is
                        // reported.
                        meet.clearCache();
                        updated.add(meet);
                    } else if ("DELETE".equals(operation)) {
                        // remove returns the cached instance. For an unknown id, a placeholder
                        // with the id and user object id is built so the deletion is still
                        // reported.
                        UserBinder meet = meetCache.remove(id);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(binderSdk.getUserId());
                        }

                        if (removed == null) {
                            removed = new ArrayList<>();
                        }
                        removed.add(meet);
                    }

                }
                // Batches are reported in a fixed order: created, then updated, then deleted.
                if (onUserMeetCallback != null) {
                    if (added != null && !added.isEmpty()) {
                        onUserMeetCallback.onMeetsCreated(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        onUserMeetCallback.onMeetsUpdated(updated);
                    }
                    if (removed != null && !removed.isEmpty()) {
                        onUserMeetCallback.onMeetsDeleted(removed);
                    }
                }

            }
        }
    }

    /**
     * Rejects an empty type before building anything. Neither accept nor decline passes one, so
     * neither hits this.
     */
    private <T> void sendTypedRequest(UserBinder binder, String type, final MxBinderSdk.OnResponseListener listener) {
        Log.d(TAG, "sendRequest(), type={}", type);
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(requestId);
        request.setObjectId(binder.getBinderId());
        request.addDataItem("id", binder.getBinderId());
        Log.d(TAG, "sendRequest(), request={}", request);
        //send request
        binderSdk.sendRequest(request, listener);
    }

    /**
     * The new meet is built from the reply's id and the current user id. It is not added to
     * meetCache; it gets there only through a later push or list load.
     */
    private void handleScheduleMeetResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String objectId = response.getDatas().stringValueWithKey("id");
            UserBinder binder = new UserBinder();
            binder.setId(objectId);
            binder.setObjectId(binderSdk.getUserId());
            if (callback != null) {
                callback.onCompleted(binder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime,
                                          String boardId, String agenda, boolean autoRecord,
                                          String rrule, MxBinderSdk.OnResponseListener listener) {
        // Only zero times are rejected. A negative time passes here, but the positive checks below
        // then leave its field out: a start of -1 sends no scheduled_start_time.
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        final JsonRequest request = new JsonRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());

        request.addDataItem("topic", topic);
        // A null or empty boardId or agenda is sent as an empty string rather than left out.
        request.addDataItem("original_board_id", StringUtils.isEmpty(boardId) ? "" : boardId);
        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        // Every scheduled meet is marked flexible; no caller can change this.
        request.addDataItem("is_flexible", true);
        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }
        // The flag is sent as the string "1" or "0", not as a boolean.
        request.addDataItem("auto_recording", autoRecord ? "1" : "0");
        if (!StringUtils.isEmpty(rrule)) {
            request.addDataItem("rrule", rrule);
        }
        // Sends the default time zone's ID, such as "UTC", so the server receives the device's
        // zone with the times.
        if (Calendar.getInstance().getTimeZone() != null) {
            request.addDataItem("timezone", Calendar.getInstance().getTimeZone().getID());
        }
        Log.d(TAG, "sendScheduleMeetRequest(), request={}", request);
        binderSdk.sendRequest(request, listener);
    }

    private void sendUpdateMeetRequest(UserBinder meet, String boardId, String topic, long startTime, long endTime,
                                        String agenda, boolean autoRecord, String rrule,
                                        MxBinderSdk.OnResponseListener listener) {
        // No fields are checked here. The request targets the meet's binder id and is silent when
        // notifications are off for that binder.
        JsonRequest request = new JsonRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBinderId());
        if (binderSdk.isSendNotificationOff(meet.getBinderId())) {
            request.setSilent(true);
        }
        request.addDataItem("original_board_id", StringUtils.isEmpty(boardId) ? "" : boardId);
        // An empty topic is left out, while agenda is always sent, so a null agenda goes out as an
        // empty string.
        if (!StringUtils.isEmpty(topic)) {
            request.addDataItem("topic", topic);
        }
        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        // Zero or negative times are left out, the same rule as for scheduling.
        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }
        // The rule is sent only when it differs from the meet's current one. StringUtils.equals
        // treats two nulls as equal, so clearing a set rule sends rrule as null.
        if (!StringUtils.equals(meet.getRRule(), rrule)) {
            request.addDataItem("rrule", rrule);
        }
        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }
        // auto_recording is sent on every update, so an update always carries the caller's flag.
        request.addDataItem("auto_recording", autoRecord ? "1" : "0");

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", request);
        binderSdk.sendRequest(request, listener);
    }
}
