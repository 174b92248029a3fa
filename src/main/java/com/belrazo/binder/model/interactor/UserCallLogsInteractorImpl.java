/*
 * Keeps a user's call-log list in step with the server through the binder SDK, and passes changes
 * on to a listener. init must run first to set the user and that listener. subscribeCallLogs
 * registers a subscribe listener under a fresh random key and sends a long request: onExecute
 * replies go through handleCallLogsResponse to the caller's callback, and onResponse replies go
 * through handleCallLogsUpdate to the listener. Both handlers fill one map from call-log id to
 * UserCallLog while holding its lock, so a log seen in one reply is the same object in the next.
 * Create, update and delete send one-shot requests and report success or the server's error to a
 * per-call callback, and cleanup ends the subscription and empties the map.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCallLogsInteractorImpl implements UserCallLogsInteractor {

    private static final String TAG = "UserCallLogsInteractorImpl";

    /**
     * Taken from SdkFactory once at construction; every request, registration and unregistration
     * in this class goes through it.
     */
    private final MxBinderSdk binderSdk;

    /**
     * Set by init; its object id is the target of every request sent here, and methods that call
     * isUserValid return quietly while it is null.
     */
    private UserObject user;
    /**
     * Receives the created, updated and deleted batches from subscription pushes; cleanup sets it
     * to null, after which pushes reach no one.
     */
    private OnUserCallLogCallback callback;
    /**
     * Holds both the listener registration key and the request id of the live subscription; null
     * or empty means nothing is registered.
     */
    private String subscribeKey;
    /**
     * Cache of call logs by server id, shared by the list handler, the push handler and clearLogs;
     * those three hold its lock while they iterate or change it.
     */
    private final Map<String, UserCallLog> callLogs = new HashMap<>();

    public UserCallLogsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Must be called before the other methods, since most of them read user.getObjectId() and
     * pushes are delivered to the callback given here.
     */
    @Override
    public void init(UserObject user, OnUserCallLogCallback callback) {
        this.user = user;

        this.callback = callback;
    }

    @Override
    public void subscribeCallLogs(final Interactor.Callback<List<UserCallLog>> callback) {
        // Without a user nothing is sent and the given callback is never called.
        if (!isUserValid()) {
            return;
        }

        // Drops any earlier subscription first, so a second call does not leave the old key
        // registered alongside the new one.
        unsubscribeCallLogs();

        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        // The same key is set as the request id below, and the listener is registered before
        // sendLongRequest so it is in place when a reply comes.
        subscribeKey = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeKey, new MxBinderSdk.OnSubscribeListener() {

            // onExecute replies are read as a whole list and reported to this call's callback;
            // onResponse replies are read as per-item operations and reported to the listener from
            // init.
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCallLogsUpdate(response);
            }
        });

        request.setRequestId(subscribeKey);
        request.setObjectId(user.getObjectId());
        // Marked as a subscription and sent with sendLongRequest, where retrieveCallLogs sends the
        // same RETRIEVE_LIST once with sendRequest.
        request.setSubscribe(true);
        request.addDataItem("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", request);
        binderSdk.sendLongRequest(request);
    }

    /**
     * Fetches the list once without subscribing; the reply goes through the same handler as a
     * subscription's list reply, so it also caches any ids not seen before.
     */
    @Override
    public void retrieveCallLogs(final Interactor.Callback<List<UserCallLog>> callback) {
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(user.getObjectId());
        request.addDataItem("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    /**
     * A null param is only logged, and the callback is never called.
     */
    @Override
    public void createCallLog(CallLogParam param, final Interactor.Callback<UserCallLog> callback) {
        if (param == null) {
            Log.w(TAG, "createCallLog: <param> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("USER_CREATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(user.getObjectId());
        // The three numeric fields here and peerClientType are always sent, while each string
        // field is added only when non-empty, so null and empty strings both leave the key out.
        request.addDataItem("call_type", param.callType);
        request.addDataItem("call_status", param.callStatus);
        request.addDataItem("call_client_type", param.clientType);
        if (!StringUtils.isEmpty(param.meetBinderId)) {
            request.addDataItem("board_id", param.meetBinderId);
        }
        if (!StringUtils.isEmpty(param.meetId)) {
            request.addDataItem("session_key", param.meetId);
        }
        if (!StringUtils.isEmpty(param.peerUserId)) {
            request.addDataItem("peer_user_id", param.peerUserId);
        }
        request.addDataItem("peer_client_type", param.peerClientType);
        if (!StringUtils.isEmpty(param.peerSipAddress)) {
            request.addDataItem("peer_sip_address", param.peerSipAddress);
        }

        Log.i(TAG, "createCallLog: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response == null) {
                    Log.w(TAG, "onResponse: no response content!");
                    return;
                }

                // On success the new log carries only the server-assigned id and this user's
                // object id; it is not put into the cache here, and enters it only through a later
                // ADD push or list reply.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // If the reply has no data, the callback gets onCompleted(null) rather than an
                    // error.
                    UserCallLog log = null;
                    if (data != null) {
                        String id = data.stringValueWithKey("call_log_id");

                        log = new UserCallLog();
                        log.setObjectId(user.getObjectId());
                        log.setId(id);
                    }

                    if (callback != null) {
                        callback.onCompleted(log);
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
     * Sends only the new status for log.getId(); a null log or a missing user ends the call
     * without invoking the callback.
     */
    @Override
    public void updateCallLog(UserCallLog log, int status, final Interactor.Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        final JsonRequest request = new JsonRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        // The log id is sent as the request's item id, while deleteCallLog sends it as call_log_id
        // data.
        request.setItemId(log.getId());
        request.setObjectId(user.getObjectId());
        request.addDataItem("call_status", status);
        request.addDataItem("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "updateCallLog: response={}", response);
                // A missing reply is reported to the callback as error code 0.
                if (response == null) {
                    Log.w(TAG, "onResponse: no response content!");
                    if (callback != null) {
                        callback.onError(0, "no response content");
                    }
                    return;
                }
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

    /**
     * Works like the three-argument update, but can also attach a meet board id and session key,
     * each sent only when non-empty.
     */
    @Override
    public void updateCallLog(UserCallLog log, int status, String meetId, String meetBinderId,
            final Interactor.Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        final JsonRequest request = new JsonRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(log.getId());
        request.setObjectId(user.getObjectId());
        request.addDataItem("call_status", status);
        if (!StringUtils.isEmpty(meetBinderId)) {
            request.addDataItem("board_id", meetBinderId);
        }
        if (!StringUtils.isEmpty(meetId)) {
            request.addDataItem("session_key", meetId);
        }
        request.addDataItem("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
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

    /**
     * Asks the server to delete by call_log_id; the cache is not touched here, and the entry
     * leaves it when the DELETE push arrives.
     */
    @Override
    public void deleteCallLog(UserCallLog log, final Interactor.Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "deleteCallLog: <log> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("USER_DELETE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(user.getObjectId());
        request.addDataItem("call_log_id", log.getId());

        Log.i(TAG, "deleteCallLog: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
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

    /**
     * Sends one delete per cached log and reports to no one. Entries leave the map through the
     * DELETE pushes, which may arrive during this loop, so it runs over a copy.
     */
    @Override
    public void clearLogs() {
        synchronized (callLogs) {
            Set<Map.Entry<String, UserCallLog>> calLogsSet = new HashMap<>(callLogs).entrySet();
            if (calLogsSet != null) {
                for (Map.Entry<String, UserCallLog> en : calLogsSet) {
                    UserCallLog callLog = en.getValue();
                    deleteCallLog(callLog, null);
                }
            }
        }
    }

    /**
     * Unregisters the subscription before clearing the cache and the listener; user stays set, so
     * the interactor can subscribe again without another init.
     */
    @Override
    public void cleanup() {
        unsubscribeCallLogs();

        callLogs.clear();

        callback = null;
    }

    /**
     * Turns a list reply into UserCallLog objects in reply order, reusing cached objects by id and
     * caching new ones, then reports the list. Example: the cache holds id a and the reply lists a
     * then b, so the result is the cached a followed by a new b, which is now cached too. A null
     * reply is dropped without a callback, and a success without a call_logs array gives
     * onCompleted(null), not an empty list.
     */
    private void handleCallLogsResponse(JsonResponse response,
            Interactor.Callback<List<UserCallLog>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCallLog> userCallLogList = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> callDataList = data.datasWithKey("call_logs");
                if (callDataList != null) {
                    userCallLogList = new ArrayList<UserCallLog>();

                    synchronized (callLogs) {
                        // Duplicate ids in one reply resolve to the same cached object, which then
                        // appears twice in the returned list.
                        for (JsonResponseData json : callDataList) {
                            String id = json.stringValueWithKey("id");

                            UserCallLog callLog = callLogs.get(id);
                            if (callLog == null) {
                                callLog = new UserCallLog();
                                callLog.setId(id);
                                // save belong to user me
                                callLog.setObjectId(
                                        MyProfileInteractorImpl.getInstance().getCurrentUser()
                                                .getObjectId());

                                callLogs.put(id, callLog);
                            }

                            userCallLogList.add(callLog);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(userCallLogList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies one push to the cache and sorts its items into added, updated and deleted batches.
     * ADD reuses a cached object or caches a new one, UPDATE reports only ids already cached and
     * changes nothing in them, DELETE removes the entry and reports the removed object, and other
     * operations are ignored. Example: a push with ADD x, UPDATE y (not cached) and DELETE z
     * (cached) caches x, leaves out y and removes z, then calls onUserCallLogsCreated([x]) and
     * onUserCallLogsDeleted([z]).
     */
    private void handleCallLogsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsUpdate(), no response content!");
            return;
        }

        // New ADD entries take user's object id, so pushes are ignored while no user is set.
        if (!isUserValid()) {
            return;
        }

        // A failed push is dropped without telling the listener.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCallLog> addList = null;
            List<UserCallLog> updList = null;
            List<UserCallLog> delList = null;
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> callDataList = data.datasWithKey("call_logs");
                if (callDataList != null) {
                    synchronized (callLogs) {
                    for (JsonResponseData child : callDataList) {
                        String id = child.stringValueWithKey("id");
                        String operation = child.stringValueWithKey("operation");
                        UserCallLog cal;
                        if ("ADD".equals(operation)) {
                            cal = callLogs.get(id);
                            if (cal == null) {
                                cal = new UserCallLog();
                                cal.setId(id);
                                cal.setObjectId(user.getObjectId());

                                callLogs.put(id, cal);
                            }
                            if (addList == null) {
                                addList = new ArrayList<UserCallLog>();
                            }
                            addList.add(cal);
                        } else if ("UPDATE".equals(operation)) {
                            cal = callLogs.get(id);
                            if (cal != null) {
                                if (updList == null) {
                                    updList = new ArrayList<UserCallLog>();
                                }

                                updList.add(cal);
                            }
                        } else if ("DELETE".equals(operation)) {
                            cal = callLogs.remove(id);
                            if (cal != null) {
                                if (delList == null) {
                                    delList = new ArrayList<UserCallLog>();
                                }

                                delList.add(cal);
                            }
                        }
                    }
                    }
                }
            }

            // Batches go out in created, updated, deleted order, each only when non-empty, and
            // outside the lock on callLogs.
            if (callback != null) {
                if (addList != null && !addList.isEmpty()) {
                    callback.onUserCallLogsCreated(addList);
                }

                if (updList != null && !updList.isEmpty()) {
                    callback.onUserCallLogsUpdated(updList);
                }

                if (delList != null && !delList.isEmpty()) {
                    callback.onUserCallLogsDeleted(delList);
                }
            }
        }
    }

    /**
     * Only logs; callers return quietly without invoking their callbacks.
     */
    private boolean isUserValid() {
        if (user == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }

        return true;
    }

    /**
     * Does nothing when no key is held, and clearing the key makes a repeated call a no-op.
     */
    private void unsubscribeCallLogs() {
        if (!StringUtils.isEmpty(subscribeKey)) {
            binderSdk.unregisterSubscribeListener(subscribeKey);
            subscribeKey = null;
        }
    }
}
