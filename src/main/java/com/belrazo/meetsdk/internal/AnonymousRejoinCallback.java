/*
 * Final step of the anonymous join after a successful logout. It cancels the 30 s join timeout and
 * reports the started session, marked valid, to the manager's pending join callback. On failure it
 * logs the error code and message and fully tears the manager down before reporting.
 */
package com.belrazo.meetsdk.internal;

import static com.belrazo.meetsdk.internal.MxSessionManager.TAG;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AnonymousRejoinCallback implements ApiCallback<MxSessionCoreImpl>{
    final AnonymousLogoutCallback logoutCallback;
    AnonymousRejoinCallback(AnonymousLogoutCallback logoutCallback) {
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
        // Full cleanup, because joinSessionAsAnonymousUser built its own binder SDK and login
        // module.
        logoutCallback.task.manager.cleanup();
        if (logoutCallback.task.manager.joinCallback != null) {
            logoutCallback.task.manager.joinCallback.onFailed(error);
            logoutCallback.task.manager.joinCallback = null;
        }
    }
}
