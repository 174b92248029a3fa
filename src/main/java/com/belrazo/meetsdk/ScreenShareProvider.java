package com.belrazo.meetsdk;

/**
 * The screen share component of a session, see {@link MxSession#startScreenShare} and
 * {@link MxSession#joinScreenShare}.
 * (Minimal shape: only what the session code uses; the screen share issue completes it.)
 */
public interface ScreenShareProvider {

    /**
     * Events of the screen share component.
     */
    interface OnScreenShareEventListener {
    }
}
