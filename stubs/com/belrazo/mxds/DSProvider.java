package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.isdk.impl.MediaRequests;
import com.belrazo.mxtp.NetworkProxy;

import java.util.List;

/**
 * Stand-in for the maker's native screen-share engine (com.belrazo.mxds): one process-wide engine
 * that either presents (starts a desktop share conference and captures a view or the screen) or
 * attends (joins the share in progress and shows it in an {@link MXDSAttendeeView}). It connects to
 * the stand-in screen-share server of {@link MediaRequests} (no picture is carried: the captured
 * view gives only the shared size) and answers through the callbacks the session code expects:
 * NetworkConnecting, NetworkConnected, then PresenterStarted or AttendeeJoined; an attendee hears
 * PresenterOrAttendeeStopped when the presenter stops, and the shared size through
 * OnDSAttendeeSize once it has a container. Annotations go to the server as points. Callbacks run
 * on the calling thread.
 */
public class DSProvider {

    public enum DSErrorCode {
        INVALID_PARAM, TIMEOUT_JOINSERVER, START_DS_DENIED, STOP_DS_DENIED, INVALID_DSID,
        INTERNAL_SERVER, NETWORK_PROXY_PASSWD, NETWORK_PROXY_FAILED
    }

    public enum DSStatus {
        NetworkConnecting, NetworkConnected, PresenterStarted, AttendeeJoined, PresenterOrAttendeeStopped
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(DSErrorCode errorCode);
    }

    public interface OnDSEventListener {
        void onDSStatusNotification(DSProvider dsProvider, DSStatus state);

        void onDSErrorNotification(DSProvider dsProvider, DSErrorCode errorCode);

        void OnDSAttendeeSize(DSProvider provider, int width, int height);
    }

    private static DSProvider instance;

    private final Context context;
    private final OnDSEventListener listener;
    private String confId;
    private boolean presenting;
    private boolean attending;
    private int width;
    private int height;
    private ViewGroup container;
    private MXDSAttendeeView attendeeView;
    private List<String> ignoredViews;

    private final MediaRequests.DSWatcher watcher = new MediaRequests.DSWatcher() {
        @Override
        public void onDSSize(int w, int h) {
            width = w;
            height = h;
            showAttendeeView();
        }

        @Override
        public void onDSStopped() {
            attending = false;
            removeAttendeeView();
            listener.onDSStatusNotification(DSProvider.this, DSStatus.PresenterOrAttendeeStopped);
        }
    };

    private DSProvider(Context context, OnDSEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static synchronized DSProvider getInstance(Context context, OnDSEventListener listener) {
        if (instance == null) {
            instance = new DSProvider(context, listener);
        }
        return instance;
    }

    /** Drops the engine; a share it still presents or attends is ended or left. */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.leave();
        }
        instance = null;
    }

    private void leave() {
        if (presenting) {
            MediaRequests.dsStop(confId);
        } else if (attending) {
            MediaRequests.dsLeave(confId, watcher);
        }
        presenting = false;
        attending = false;
        removeAttendeeView();
    }

    public void startDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        listener.onDSStatusNotification(this, DSStatus.NetworkConnecting);
        if (presenting || attending || !MediaRequests.dsStart(config.tpConfig.meetId, config.tpConfig.token,
                config.tpConfig.rosterId, 0, 0)) {
            callback.onFailed(DSErrorCode.START_DS_DENIED);
            return;
        }
        confId = config.tpConfig.meetId;
        presenting = true;
        listener.onDSStatusNotification(this, DSStatus.NetworkConnected);
        listener.onDSStatusNotification(this, DSStatus.PresenterStarted);
        callback.onSuccess();
    }

    public void joinDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        listener.onDSStatusNotification(this, DSStatus.NetworkConnecting);
        int[] size = presenting || attending ? null
                : MediaRequests.dsJoin(config.tpConfig.meetId, config.tpConfig.token, watcher);
        if (size == null) {
            callback.onFailed(DSErrorCode.INVALID_DSID);
            return;
        }
        confId = config.tpConfig.meetId;
        attending = true;
        width = size[0];
        height = size[1];
        listener.onDSStatusNotification(this, DSStatus.NetworkConnected);
        listener.onDSStatusNotification(this, DSStatus.AttendeeJoined);
        callback.onSuccess();
    }

    /** Ends the share (presenter) or leaves it (attendee). */
    public void stopDSConference(ApiCallback callback) {
        if (!presenting && !attending) {
            if (callback != null) {
                callback.onFailed(DSErrorCode.INVALID_DSID);
            }
            return;
        }
        leave();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** The host ends the presenter's share. */
    public void requestStopPresenter(ApiCallback callback) {
        if (confId == null) {
            callback.onFailed(DSErrorCode.INVALID_DSID);
            return;
        }
        MediaRequests.dsStop(confId);
        callback.onSuccess();
    }

    /** Captures a view of this app: the share takes the view's size. */
    public void startCaptureView(View view) {
        if (presenting) {
            MediaRequests.dsSize(confId, view.getWidth(), view.getHeight());
        }
    }

    /** Captures the whole screen through a projection the app was granted. */
    public boolean startMediaProjection(MediaProjection projection) {
        if (!presenting || projection == null) {
            return false;
        }
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        MediaRequests.dsSize(confId, dm.widthPixels, dm.heightPixels);
        return true;
    }

    public void setIgnoredViews(List<String> views) {
        ignoredViews = views;
    }

    public void pauseCapture(boolean pause) {
        if (presenting) {
            MediaRequests.dsPause(confId, pause);
        }
    }

    /** Draws an annotation into the share: the event type, ABGR colour, line width and points. */
    public void sendAnnotationCommand(int type, int color, int lineWidth, List<Point> points) {
        if (presenting || attending) {
            MediaRequests.dsAnnotate(confId, type, color, lineWidth, points);
        }
    }

    /** Where an attendee shows the shared screen. */
    public void setViewContainer(ViewGroup viewGroup) {
        removeAttendeeView();
        container = viewGroup;
        showAttendeeView();
    }

    /** Reports the shared size again to an attendee with a container. */
    public void refreshSharing() {
        if (attending && container != null) {
            listener.OnDSAttendeeSize(this, width, height);
        }
    }

    /** A snapshot of the shared screen as an attendee sees it; null when not attending. */
    public Bitmap getAttendeeBitmap() {
        if (!attending || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private void showAttendeeView() {
        if (!attending || container == null) {
            return;
        }
        if (attendeeView == null) {
            attendeeView = new MXDSAttendeeView(container.getContext());
            container.addView(attendeeView, new FrameLayout.LayoutParams(width, height));
        } else {
            attendeeView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
        listener.OnDSAttendeeSize(this, width, height);
    }

    private void removeAttendeeView() {
        if (attendeeView != null && container != null) {
            container.removeView(attendeeView);
        }
        attendeeView = null;
    }
}
