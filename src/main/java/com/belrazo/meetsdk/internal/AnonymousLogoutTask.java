/*
 * First step of joinSessionAsAnonymousUser, run on CONNECTED. It logs out through the login
 * module, and AnonymousLogoutCallback then starts the session with this task's ID.
 */
package com.belrazo.meetsdk.internal;

class AnonymousLogoutTask implements MxSessionManager.SessionStep {
    final Runnable timeout;
    final String sessionId;
    final MxSessionManager manager;

    AnonymousLogoutTask(MxSessionManager manager, String sessionId, Runnable timeout) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.timeout = timeout;
    }


    @Override
    public void execute() {
        this.manager.loginModule.logout(new AnonymousLogoutCallback(this));
    }
}
