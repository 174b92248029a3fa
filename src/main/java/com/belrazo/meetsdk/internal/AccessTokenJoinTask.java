/*
 * Join step that joinSessionWithAccessToken queues and runs once the binder SDK reports CONNECTED.
 * It logs in with the token, and AccessTokenLoginCallback carries on through this task's session
 * ID, timeout and manager.
 */
package com.belrazo.meetsdk.internal;

class AccessTokenJoinTask implements MxSessionManager.SessionStep {
    final String token;
    final String sessionId;
    final Runnable timeout;
    final MxSessionManager manager;

    AccessTokenJoinTask(MxSessionManager manager, String token, String sessionId, Runnable timeout) {
        this.manager = manager;
        this.token = token;
        this.sessionId = sessionId;
        this.timeout = timeout;
    }


    @Override
    public void execute() {
        this.manager.loginModule.connectWithAccessToken(this.token, new AccessTokenLoginCallback(this));
    }
}
