/*
 * Join step that joinSessionAsAnonymousForApp queues until the caller's binder SDK reports
 * CONNECTED. It starts the app session from the stored config, with AnonymousJoinCallback handling
 * the outcome.
 */
package com.belrazo.meetsdk.internal;

class AnonymousJoinTask implements MxSessionManager.SessionStep {
    final MxSessionProvider.MxSessionConfig config;
    final Runnable timeout;
    final MxSessionManager manager;
    AnonymousJoinTask(MxSessionManager manager, MxSessionProvider.MxSessionConfig config,Runnable timeout) {
        this.manager = manager;
        this.config = config;
        this.timeout = timeout;
    }

    @Override
    public void execute() {
        manager.startAppSession(config, this.manager, new AnonymousJoinCallback(this));
    }

}
