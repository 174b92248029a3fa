package com.belrazo.mxvideo;

import android.content.Context;

import com.belrazo.isdk.impl.MediaRequests;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the maker's native video engine (com.belrazo.mxvideo): one process-wide engine
 * that joins the meet's video conference and runs the local camera. It connects to the stand-in
 * video server of {@link MediaRequests} (no picture is carried) and answers through the callbacks
 * the session code expects: a join reports Joining then Joined, a leave Left; the camera going on
 * or off is reported before the call succeeds. Callbacks run on the calling thread.
 */
public class AVProvider {

    public enum AVErrorCode {
        INVALID_PARAM, TIMEOUT_JOINSERVER, INTERNAL, NETWORK_PROXY_FAILED, NETWORK_PROXY_PASSWD,
        INTERNAL_SERVER, ERR_VIDEO_NO_DEVICE
    }

    public enum AVStatus {
        Joining, Joined, Left
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AVErrorCode error);
    }

    public interface OnAVEventListener {
        void onAVStatusNotification(AVProvider provider, AVStatus status);

        void onAVLocalVideoStarted(AVProvider provider);

        void onAVLocalVideoStopped(AVProvider provider);
    }

    /** The capture sources this device has: 0 back camera, 1 front camera. */
    private static final int CAMERAS = 2;

    private static AVProvider instance;

    private final OnAVEventListener listener;
    private String confId;
    private String rosterId;
    private boolean joined;
    private boolean cameraOn;

    private AVProvider(Context context, OnAVEventListener listener) {
        this.listener = listener;
    }

    public static synchronized AVProvider getInstance(Context context, OnAVEventListener listener) {
        if (instance == null) {
            instance = new AVProvider(context, listener);
        }
        return instance;
    }

    /** Drops the engine; a joined conference is left without further events. */
    public static synchronized void releaseInstance() {
        if (instance != null && instance.joined) {
            MediaRequests.videoLeave(instance.confId, instance.rosterId);
            instance.joined = false;
        }
        instance = null;
    }

    public void joinVideo(TPConfig config, NetworkProxy proxy, ApiCallback callback) {
        if (joined) {
            callback.onFailed(AVErrorCode.INVALID_PARAM);
            return;
        }
        listener.onAVStatusNotification(this, AVStatus.Joining);
        if (!MediaRequests.videoJoin(config.meetId, config.token, config.rosterId)) {
            callback.onFailed(AVErrorCode.INTERNAL_SERVER);
            return;
        }
        confId = config.meetId;
        rosterId = config.rosterId;
        joined = true;
        listener.onAVStatusNotification(this, AVStatus.Joined);
        callback.onSuccess();
    }

    public void leaveVideo(ApiCallback callback) {
        if (!joined) {
            callback.onFailed(AVErrorCode.INVALID_PARAM);
            return;
        }
        MediaRequests.videoLeave(confId, rosterId);
        joined = false;
        if (cameraOn) {
            cameraOn = false;
            listener.onAVLocalVideoStopped(this);
        }
        listener.onAVStatusNotification(this, AVStatus.Left);
        callback.onSuccess();
    }

    /** Switches the local camera on, from the given source (0 back, 1 front). */
    public void startMyVideo(int source, ApiCallback callback) {
        if (!joined) {
            fail(callback, AVErrorCode.INVALID_PARAM);
        } else if (source < 0 || source >= CAMERAS) {
            fail(callback, AVErrorCode.ERR_VIDEO_NO_DEVICE);
        } else {
            MediaRequests.videoCamera(confId, rosterId, true);
            if (!cameraOn) {
                cameraOn = true;
                listener.onAVLocalVideoStarted(this);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    public void stopMyVideo(ApiCallback callback) {
        if (!joined || !cameraOn) {
            fail(callback, AVErrorCode.INVALID_PARAM);
            return;
        }
        MediaRequests.videoCamera(confId, rosterId, false);
        cameraOn = false;
        listener.onAVLocalVideoStopped(this);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void fail(ApiCallback callback, AVErrorCode error) {
        if (callback != null) {
            callback.onFailed(error);
        }
    }
}
