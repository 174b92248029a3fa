package com.belrazo.meetsdk.screenshare;

/**
 * Draws a screen share's annotations, see MxScreenShareProvider.setAnnotator.
 * (Minimal shape: only what the session code uses; the screen share issue completes it.)
 */
public interface IMxScreenShareAnnotator {
}
