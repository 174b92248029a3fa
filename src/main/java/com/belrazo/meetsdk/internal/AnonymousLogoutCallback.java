/*
 * Handles the logout that comes before an anonymous join. Either outcome starts the session for
 * the task's session ID, so an earlier login never blocks the anonymous join. Only the follow-up
 * callback differs, and the two callbacks take the same steps.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider.SessionConfig;

class AnonymousLogoutCallback implements ApiCallback<Boolean>{
    final AnonymousLogoutTask task;
    AnonymousLogoutCallback(AnonymousLogoutTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(Boolean b) {
        SessionConfig config = new SessionConfig();
        config.sessionId = this.task.sessionId;
        task.manager.startSession(config, this.task.manager, new AnonymousRejoinCallback(this));
    }

    @Override
    public void onFailed(SessionError error) {
        SessionConfig config = new SessionConfig();
        config.sessionId = this.task.sessionId;
        task.manager.startSession(config, this.task.manager, new AnonymousRejoinFailedCallback(this));
    }
}
