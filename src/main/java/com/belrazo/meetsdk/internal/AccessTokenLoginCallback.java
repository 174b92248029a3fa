/*
 * Handles the result of the access-token login. On success it starts the session for the task's
 * session ID, with the manager as event listener and AccessTokenJoinCallback as the next step. On
 * failure it cancels the timeout, tears the manager down and fails the pending join.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider.SessionConfig;

class AccessTokenLoginCallback implements ApiCallback<Void> {
    final AccessTokenJoinTask task;

    AccessTokenLoginCallback(AccessTokenJoinTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(Void x) {
        SessionConfig config = new SessionConfig();
        config.sessionId = task.sessionId;
        task.manager.startSession(config, task.manager, new AccessTokenJoinCallback(this));
    }

    @Override
    public void onFailed(SessionError error) {
        task.manager.handler.removeCallbacks(task.timeout);
        task.manager.cleanup();
        if (task.manager.joinCallback != null) {
            task.manager.joinCallback.onFailed(error);
            task.manager.joinCallback = null;
        }
    }
}
