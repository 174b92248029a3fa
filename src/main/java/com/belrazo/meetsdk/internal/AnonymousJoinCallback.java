/*
 * Final step of joinSessionAsAnonymousForApp, run when startAppSession finishes. It cancels the
 * join timeout and reports to the manager's pending join callback, marking the session valid on
 * success. On failure it logs the error and calls cleanupForApp first.
 */
package com.belrazo.meetsdk.internal;

import static com.belrazo.meetsdk.internal.MxSessionManager.TAG;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AnonymousJoinCallback implements ApiCallback<MxSessionCoreImpl>{
    final AnonymousJoinTask joinTask;
    AnonymousJoinCallback(AnonymousJoinTask task) {
        this.joinTask = task;
    }

    @Override
    public void onCompleted(MxSessionCoreImpl sessionProvider) {
        joinTask.manager.handler.removeCallbacks(joinTask.timeout);
        sessionProvider.setSessionValid(true);
        Log.i(TAG, "Join session as anonymous user successfully");
        if (joinTask.manager.joinCallback != null) {
            joinTask.manager.joinCallback.onCompleted(sessionProvider);
            joinTask.manager.joinCallback = null;
        }
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e(TAG, "Join session as anonymous user failed and error code is " +  error.getErrorCode() + ", error message is " + error.getErrorMessage());
        joinTask.manager.handler.removeCallbacks(joinTask.timeout);
        // cleanupForApp leaves the caller-supplied binder SDK and login module untouched and only
        // drops the session, listener and pending step.
        joinTask.manager.cleanupForApp();
        if (joinTask.manager.joinCallback != null) {
            joinTask.manager.joinCallback.onFailed(error);
            joinTask.manager.joinCallback = null;
        }
    }
}
