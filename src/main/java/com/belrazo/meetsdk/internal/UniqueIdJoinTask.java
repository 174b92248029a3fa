/*
 * First step of joinWithUniqueId, queued until the binder SDK reports CONNECTED. It connects the
 * login module with the client ID, secret, org ID and unique ID. UniqueIdLoginCallback then
 * reaches the session ID, timeout and manager through this task to start the session.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.internal.MxSessionManager.SessionStep;

class UniqueIdJoinTask implements SessionStep {
    final String clientId;
    final String secret;
    final String orgId;
    final String uniqueId;
    final String sessionId;
    final Runnable timeout;
    final MxSessionManager manager;

    UniqueIdJoinTask(MxSessionManager manager,String clientId, String secret, String orgId,
            String uniqueId, String sessionId, Runnable timeout) {
        this.manager = manager;
        this.clientId = clientId;
        this.secret = secret;
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.sessionId = sessionId;
        this.timeout = timeout;
    }

    @Override
    public void execute() {
        // loginModule was created by joinWithUniqueId before this step was queued, and it is only
        // cleared by cleanup, which also drops the step.
        manager.loginModule.connectWithUniqueId(clientId, this.secret, this.orgId, this.uniqueId,
                new UniqueIdLoginCallback(this));
    }
}
