/*
 * Final step of the access-token join, run when the session start started by
 * AccessTokenLoginCallback finishes. It cancels the join timeout and passes the result to the
 * manager's pending join callback. On success the session is marked valid. On failure the manager
 * is fully torn down before the callback hears of it.
 */
package com.belrazo.meetsdk.internal;

import static com.belrazo.meetsdk.internal.MxSessionManager.TAG;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AccessTokenJoinCallback implements ApiCallback<MxSessionCoreImpl>{
    final AccessTokenLoginCallback loginCallback;
    AccessTokenJoinCallback(AccessTokenLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onCompleted(MxSessionCoreImpl sessionProvider) {
        // The timeout is cancelled first so it cannot later tear down a session that did join.
        loginCallback.task.manager.handler.removeCallbacks(loginCallback.task.timeout);
        sessionProvider.setSessionValid(true);
        Log.i(TAG, "Join session with access token successfully");
        if (loginCallback.task.manager.joinCallback != null) {
            loginCallback.task.manager.joinCallback.onCompleted(sessionProvider);
            // Clearing the callback lets a new join start, because every join method refuses while
            // joinCallback is set.
            loginCallback.task.manager.joinCallback = null;
        }
    }

    @Override
    public void onFailed(SessionError error) {
        loginCallback.task.manager.handler.removeCallbacks(loginCallback.task.timeout);
        // cleanup, not cleanupForApp, because this flow created its own binder SDK and login
        // module, and both must be released.
        loginCallback.task.manager.cleanup();
        if (loginCallback.task.manager.joinCallback != null) {
            loginCallback.task.manager.joinCallback.onFailed(error);
            loginCallback.task.manager.joinCallback = null;
        }
    }
}
