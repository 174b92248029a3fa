package com.belrazo.meetsdk;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * <p>This is the interface for user to handle the screen sharing of current session. User could
 * get the instance of this interface from
 * {@link MxSession#startScreenShare(Object, OnScreenShareEventListener, ApiCallback)} (as the
 * presenter) or {@link MxSession#joinScreenShare(OnScreenShareEventListener, ApiCallback)} (as an
 * attendee).
 * <p>User should leave the screen sharing with {@link #quitShare(ApiCallback)}, or end it for all
 * participants with {@link #forceEndShare(ApiCallback)}.
 */
public interface ScreenShareProvider {

    /**
     * Listener for the lifecycle events of the screen sharing.
     */
    public static interface OnScreenShareEventListener {

        /**
         * Called when the screen sharing stops, for the presenter and the attendees.
         *
         * @param provider the screen share provider the callback relates to
         */
        public void onScreenShareStopped(ScreenShareProvider provider);

        /**
         * Called when the screen sharing broke up.
         *
         * @param provider the screen share provider the callback relates to
         * @param error    why it broke up
         */
        public void onScreenShareDisconnected(ScreenShareProvider provider, @Nullable SessionError error);
    }

    /**
     * Quit the screen sharing
     *
     * @param callback callback for current operation
     */
    public void quitShare(@Nullable ApiCallback<Void> callback);

    /**
     * End the screen sharing for all participants
     *
     * @param callback callback for current operation
     */
    public void forceEndShare(@Nullable ApiCallback<Void> callback);

    /**
     * End the screen sharing of the presenter, as the host
     *
     * @param callback callback for current operation
     */
    public void forceEndShareByHost(@Nullable ApiCallback<Void> callback);

    /**
     * Get a fragment showing the shared screen. This fragment could be added to current activity
     * directly.
     *
     * @return the fragment, null when no screen sharing is in progress
     */
    public Fragment createScreenShareFragment();
}
