package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.meetsdk.MxSession;

import java.util.UUID;

/**
 * Given the meet binder, ends the meet if the ghost session was the host's, and leaves it
 * otherwise. When the binder is null or has no call flag, nothing is sent and the caller's callback
 * never fires. When the lookup fails, the error is passed on to the caller's callback.
 */
class GhostSessionLeaveCallback implements Interactor.Callback<UserBinder> {
    final MxSessionManager manager;
    final MxSession.GhostSession session;
    final Interactor.Callback callback;

    GhostSessionLeaveCallback(MxSessionManager manager, MxSession.GhostSession session, Interactor.Callback callback) {
        this.manager = manager;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder meetBinder) {
        if (meetBinder != null && meetBinder.hasCallFlag()) {
            final JsonRequest req = new JsonRequest(session.mIsHost ? "END_MEET" : "LEAVE_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("meet_key", session.mSessionId);
            manager.binderSdk.sendRequest(req, new GhostSessionLeaveResponseListener(this));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (callback != null) {
            callback.onError(errorCode, message);
        }
    }
}
