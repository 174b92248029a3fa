/*
 * Final step of the anonymous join after a failed logout. It takes exactly the same steps as
 * AnonymousRejoinCallback: it cancels the timeout, marks the session valid and reports success, or
 * on failure logs, runs the full cleanup and reports the error. It then clears the pending join
 * callback so a new join may start.
 */
package com.belrazo.meetsdk.internal;

import static com.belrazo.meetsdk.internal.MxSessionManager.TAG;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AnonymousRejoinFailedCallback implements ApiCallback<MxSessionCoreImpl>{
    final AnonymousLogoutCallback logoutCallback;
    AnonymousRejoinFailedCallback(AnonymousLogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    @Override
    public void onCompleted(MxSessionCoreImpl sessionProvider) {
        logoutCallback.task.manager.handler.removeCallbacks(logoutCallback.task.timeout);
        sessionProvider.setSessionValid(true);
        Log.i(TAG, "Join session as anonymous user successfully");
        if (logoutCallback.task.manager.joinCallback != null) {
            logoutCallback.task.manager.joinCallback.onCompleted(sessionProvider);
            logoutCallback.task.manager.joinCallback = null;
        }
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e(TAG, "Join session as anonymous user failed and error code is " +  error.getErrorCode() + ", error message is " + error.getErrorMessage());
        logoutCallback.task.manager.handler.removeCallbacks(logoutCallback.task.timeout);
        logoutCallback.task.manager.cleanup();
        if (logoutCallback.task.manager.joinCallback != null) {
            logoutCallback.task.manager.joinCallback.onFailed(error);
            logoutCallback.task.manager.joinCallback = null;
        }
    }
}
