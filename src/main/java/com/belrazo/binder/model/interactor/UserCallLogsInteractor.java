/*
 * Declares access to one user's call logs, bound by init together with a listener for created,
 * updated and deleted batches. subscribeCallLogs and retrieveCallLogs both return the list through
 * a Callback. createCallLog takes a CallLogParam value object and hands back the new log.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

/**
 * The call logs of one user: follow them, create, update, delete and clear.
 */
public interface UserCallLogsInteractor extends Interactor {

    interface OnUserCallLogCallback {
        void onUserCallLogsCreated(List<UserCallLog> logs);

        void onUserCallLogsUpdated(List<UserCallLog> logs);

        void onUserCallLogsDeleted(List<UserCallLog> logs);
    }

    /**
     * What a new call log records. Empty strings are left out of the request.
     */
    class CallLogParam {
        /**
         * callType, callStatus, clientType and peerClientType are plain ints with no defaults set
         * here, so an unset field stays 0.
         */
        public int callType;
        public int callStatus;
        public int clientType;
        /**
         * The String fields start as null. Per the class comment, empty strings are left out of
         * the request.
         */
        public String meetBinderId;
        public String meetId;
        public String peerUserId;
        public int peerClientType;
        public String peerSipAddress;
    }

    void init(UserObject user, OnUserCallLogCallback callback);

    void subscribeCallLogs(Callback<List<UserCallLog>> callback);

    void retrieveCallLogs(Callback<List<UserCallLog>> callback);

    void createCallLog(CallLogParam param, Callback<UserCallLog> callback);

    /**
     * Changes only the status. The overload below also carries meetId and meetBinderId.
     */
    void updateCallLog(UserCallLog log, int status, Callback<Void> callback);

    void updateCallLog(UserCallLog log, int status, String meetId, String meetBinderId, Callback<Void> callback);

    void deleteCallLog(UserCallLog log, Callback<Void> callback);

    /**
     * Takes no callback, unlike the other writes, so its outcome is never reported through
     * Interactor.Callback.
     */
    void clearLogs();

    void cleanup();
}
