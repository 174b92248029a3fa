package com.belrazo.meetsdk;

import android.support.annotation.Nullable;

/**
 * <p>This is the interface for user to handle video in current session. User could get the
 * instance of this interface from {@link MxSession#joinVideo(OnVideoEventListener, ApiCallback)}.
 * <p>The camera is switched on and off through {@link #getCameraCapture()}; call
 * {@link #quitVideo(ApiCallback)} to leave video.
 */
public interface VideoProvider {

    /**
     * Listener for the lifecycle events of the video component.
     */
    public static interface OnVideoEventListener {

        /**
         * Called when the participant has joined video.
         *
         * @param video associated video instance
         */
        public void onVideoConnected(VideoProvider video);

        /**
         * Called when the participant is out of video.
         *
         * @param video associated video instance
         * @param error null if I quit, the error if video broke up
         */
        public void onVideoDisconnected(VideoProvider video, @Nullable SessionError error);
    }

    /**
     * Get the camera of this participant's video
     *
     * @return the camera capture, to switch the camera on and off
     */
    public CameraCapture getCameraCapture();

    /**
     * Quit the video of current session
     *
     * @param callback callback for this operation
     */
    public void quitVideo(@Nullable ApiCallback<Void> callback);
}
