package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.ViewGroup;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;

import java.util.List;

/**
 * The ScreenShareProvider interface
 */

public interface MxScreenShareProvider extends ScreenShareProvider {
    /**
     * Status codes are spaced, not consecutive: Stopped 0, Started 10, Paused 20, Resumed 25. Any
     * code that is not in this list reads as Stopped.
     */
    public enum ScreenShareStatus {
        Stopped(0), Started(10), Paused(20), Resumed(25);

        private long value;

        private ScreenShareStatus(int v) {
            value = v;
        }

        public long getValue() {
            return value;
        }

        /**
         * Looks up a status by its numeric code, as opposed to the built-in valueOf(String), which
         * looks up by name. For example, valueOf(20) gives Paused, while valueOf(15) and
         * valueOf(-1) both give Stopped rather than null.
         */
        public static ScreenShareStatus valueOf(long l) {
            for (ScreenShareStatus r : values()) {
                if (r.getValue() == l) {
                    return r;
                }
            }
            return Stopped;
        }
    }
    /**
     * The screen share event listener.
     */
    interface MxOnScreenShareEventListener {
        /**
         * The screen sharing is connecting to other attendees.
         *
         * @param screenShareProvider The MxScreenShareProvider instance
         */
        void onScreenShareConnecting(ScreenShareProvider screenShareProvider);

        /**
         * The screen sharing has been connected to other attendees.
         *
         * @param screenShareProvider The MxScreenShareProvider instance
         */
        void onScreenShareConnected(ScreenShareProvider screenShareProvider);

        /**
         * The screen sharing has been paused
         *
         * @param screenShareProvider The MxScreenShareProvider instance
         */
        void onScreenSharePaused(ScreenShareProvider screenShareProvider);

        /**
         * The screen sharing has been resumed
         *
         * @param screenShareProvider The MxScreenShareProvider instance
         */
        void onScreenShareResumed(ScreenShareProvider screenShareProvider);
    }

    /**
     * Get the Bitmap of a screen shot of current screen.
     *
     * @return The screen bitmap
     */
    public Bitmap getMonitorBitmap();

    /**
     * Set the container that shows the attendee view of the screen share.
     *
     * @param container should be the ViewGroup in the view tree of current active activity or
     *                  the root view of the activity.
     */
    public void setAttendeeViewContainer(ViewGroup container);

    /**
     * Pause the screen sharing.
     *
     * @param pauseScreenShare true if pause the screen share, false otherwise
     * @param callback         the response callback
     */
    public void pauseShare(boolean pauseScreenShare, ApiCallback<Void> callback);

    /**
     * Resume the screen sharing.
     *
     * @param resumeScreenShare true if resume the screen share, false otherwise
     * @param callback          the response callback
     */
    public void resumeShare(boolean resumeScreenShare, ApiCallback<Void> callback);

    /**
     * Create Screen Share Views
     *
     * @param context
     * @return View
     */
    public ViewGroup createScreenShareView(Context context);

    /**
     * Register the screen share event listener.
     *
     * @param screenShareEventListener The screen share event listener
     */
    public void setScreenShareEventListener(MxOnScreenShareEventListener screenShareEventListener);

    /**
     * Set OnLifeCycleEventListener
     */
    interface OnLifeCycleEventListener {
        /**
         * Called when screen sharing stops; this is separate from the connect, pause and resume
         * events on MxOnScreenShareEventListener.
         */
        public void onScreenShareStopped();
    }

    public void setOnLifeCycleEventListener(OnLifeCycleEventListener onLifeCycleEventListener);

    /**
     * Init Screen Share
     */
    public void init();

    /**
     * CleanUp Screen Share
     */
    public void cleanup();

    /**
     * Refresh SharingInfo
     */
    public void refreshSharingInfo();

    /**
     * Notify user's interactive
     */
    public void annoUndo();

    public void annoRedo();

    public void annoClear();

    public void annoEraser(Point target);

    /**
     * evtType is a plain int here, not a DSAnnotationType.
     */
    public void annoIndicator(Point target, int evtType);

    /**
     * Codes 0 to 5 are single actions and 11 to 16 are shape elements; codes 6 to 10 are not used
     * by any constant. getValue is package-private, so code outside this package cannot read the
     * codes.
     */
    public enum DSAnnotationType {
        DS_ANNOTATIONEVENT_NONE(0), DS_ANNOTATIONEVENT_INDICATOR(1), DS_ANNOTATIONEVENT_ERASER(
                2), DS_ANNOTATIONEVENT_REDO(3), DS_ANNOTATIONEVENT_UNDO(
                4), DS_ANNOTATIONEVENT_CLEAR(5), DS_ANNOTATIONEVENT_STROKE_POINTS(
                11), DS_ANNOTATIONEVENT_FILL_POINTS(12), DS_ANNOTATIONEVENT_STROKE_RECTANGLE(
                13), DS_ANNOTATIONEVENT_FILL_RECTANGLE(
                14), DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15), DS_ANNOTATIONEVENT_FILL_ELLIPSE(16);

        private int value;

        private DSAnnotationType(int v) {
            value = v;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Takes the enum rather than a raw code; the points list carries the shape's coordinates.
     */
    public void annoElement(DSAnnotationType evtType, int width, int height, List<Point> points);

    public void setAnnotator(IMxScreenShareAnnotator mAnnotator);

    public IMxScreenShareAnnotator getAnnotator();

    public void setIgnoreViews(List<String> views);
}
