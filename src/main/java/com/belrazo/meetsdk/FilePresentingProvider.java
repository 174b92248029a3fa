package com.belrazo.meetsdk;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * <p>This is the interface for user to control the file presenting related things in current meeting session.
 * User can get the interface instance from method
 * {@link MxSession#joinFilePresenting(OnFilePresentingEventListener, ApiCallback)}.
 * <p>User should leave file sharing with method {@link #quitShare(ApiCallback)}
 * if want to quit but not end the session. User also can end the whole session for all participants with
 * method {@link #forceEndShare(ApiCallback)}
 */
public interface FilePresentingProvider {

    /**
     * Listener for the lifecycle events of file presenting session
     */
    public static interface OnFilePresentingEventListener {

        /**
         * Called when some one ends the file presenting session
         *
         * @param provider file presenting provider the callback relevant
         */
        public void onFilePresentingStopped(FilePresentingProvider provider);
    }

    /**
     * Add a blank whiteboard with the specified color and size
     *
     * @param color specify the background color of the new whiteboard
     * @param size specify the size for the new whiteboard
     * @param callback callback for current operation
     */
    public void addWhiteBoard(long color, long size, ApiCallback<Void> callback);

    /**
     * Add the file with the specified path
     *
     * @param filePath the path of the file to be added
     * @param callback callback for current operation
     */
    public void addFile(String filePath, ApiCallback<Void> callback);

    /**
     * Add the file with the specified uri
     *
     * @param fileUri the uri of the file to be added,
     *                it could belong to other app and is unaccessable
     *                for current app
     * @param callback callback for current operation
     */
    public void addFile(Uri fileUri, ApiCallback<Void> callback);

    /**
     * Quit current file presenting session
     *
     * @param callback callback for current operation
     */
    public void quitShare(ApiCallback<Void> callback);

    /**
     * End current session directly.
     * After this opearation is done, all the
     * participants will quit the session and
     * all resources will be destroyed.
     *
     * @param callback callback for current operation.
     */
    public void forceEndShare(ApiCallback<Void> callback);

    /**
     * Get the presenting fragment for current file.
     * This fragment could be added to current activity directly
     *
     * @return the fragment for presenting the current file.
     */
    public Fragment createFilePresentingFragment();

    /**
     * Get the tool provider if there is annotation available
     *
     * @return the provider for the annotation related functions
     */
    public AnnotationToolProvider getToolProvider();
}
