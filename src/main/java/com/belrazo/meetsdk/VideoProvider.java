package com.belrazo.meetsdk;

/**
 * The video component of a session, see {@link MxSession#joinVideo}.
 * (Minimal shape: only what the session code uses; the video issue completes it.)
 */
public interface VideoProvider {

    /**
     * Events of the video component.
     */
    interface OnVideoEventListener {
    }
}
