package com.belrazo.meetsdk.internal;

/**
 * What every component of a session (chat, VoIP, video, screen share, file presenting) shares:
 * MxSessionCoreImpl passes the session's reconnect events on to each joined component.
 */
public interface MxComponent {

    void onSessionReconnecting();

    void onSessionReconnected();

    void onSessionReconnectingTimeout();

    boolean isComponentValid();

    void cleanup();

    void postLogToServer(String logString);
}
