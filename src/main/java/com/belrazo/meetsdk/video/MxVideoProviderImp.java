/*
 * Runs one participant's video conference for a live session. initWith must come first: it stores
 * the binder core and interactor, creates the camera capture and subscribes to the binder's video
 * conference events. joinVideo reads the conference properties, gets the shared AVProvider on
 * first use and joins; if no server address is published yet, it waits for the conference-started
 * event. AV status callbacks mark the component valid and report the connection, and local video
 * start or stop sets or clears the camera's track. notifyVideoLeft runs on Left, on conference end
 * and after quitVideo, while cleanup releases the AVProvider instance and drops the session
 * references.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.screenshare.MxScreenShareProviderImpl;
import com.belrazo.mxtp.TPConfig;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

/**
 * Connects the shared AVProvider to a live session: joins and quits the meet's video conference
 * and runs the local camera through {@link CameraCaptureImp}. The component is valid from Joined
 * until Left or cleanup.
 */
public class MxVideoProviderImp implements MxVideoProvider, MxComponent {
    private static final String TAG = "MxVideoProviderImp";

    private Context context;
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor sessionInteractor;
    private boolean componentValid = false;

    /**
     * Built once and handed to every AVProvider.getInstance call.
     */
    private AVProvider.OnAVEventListener avEventListener;
    private VideoProvider.OnVideoEventListener videoEventListener;
    private OnVideoLeftListener onLeftListener;

    private AVProvider avProvider;
    private CameraCaptureImp cameraCapture;
    /**
     * At most one join waiting for server info; onVideoConfStarted runs it and clears it.
     */
    private ServerInfoCallback pendingServerInfoCallback;
    private LiveSessionEvents liveSessionEvents;

    public MxVideoProviderImp(Context context) {
        this.context = context;
    }

    /**
     * Exceptions are only printed, so avProvider can still be null after this call.
     */
    private void initAVProvider() {
        try {
            createAvEventListener();
            // The AVProvider instance is process-wide; cleanup gives it back through
            // AVProvider.releaseInstance.
            avProvider = AVProvider.getInstance(context, avEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the video conference properties of the current binder.
     */
    private TPConfig buildVideoConfig() {
        String binderId = sessionInteractor.getBinderId();
        TPConfig tpConfig = new TPConfig();
        tpConfig.meetId = binderSdk.getPropertyStringValue(binderId, "", "video_conf_id");
        tpConfig.token = binderSdk.getPropertyStringValue(binderId, "", "video_conf_token");
        tpConfig.serverAddr = binderSdk.getPropertyStringValue(binderId, "", "video_conf_address");
        tpConfig.serverUrl = binderSdk.getPropertyStringValue(binderId, "", "video_conf_server_url");
        // The roster id is the participant id of the local roster, so getMyRoster must return a
        // participant here.
        tpConfig.rosterId = sessionInteractor.getMyRoster().getParticipantId();
        postLogToServer("queryVideoConfInfo meetId=" + tpConfig.meetId + ", serverAddr=" + tpConfig.serverAddr
                + ", rosterId=" + tpConfig.rosterId);
        return tpConfig;
    }

    /**
     * Not ready only when both the address and the url are empty, as for audio.
     */
    private boolean isServerInfoNotReady() {
        String binderId = sessionInteractor.getBinderId();
        // With the address empty but a server url set, the info counts as ready and the join goes
        // ahead.
        return TextUtils.isEmpty(binderSdk.getPropertyStringValue(binderId, "", "video_conf_address"))
                && TextUtils.isEmpty(binderSdk.getPropertyStringValue(binderId, "", "video_conf_server_url"));
    }

    private void createAvEventListener() {
        // Later calls keep the first listener, so the one already handed to AVProvider stays the
        // one in use.
        if (avEventListener != null) {
            return;
        }

        avEventListener = new AVProvider.OnAVEventListener() {
            @Override
            public void onAVStatusNotification(AVProvider provider, AVProvider.AVStatus status) {
                switch (status) {
                    case Joined:
                        postLogToServer("onAVStatusNotification Joined");
                        // Validity begins at this status, not when the join call succeeds, so a
                        // quitVideo before Joined is refused.
                        componentValid = true;
                        if (videoEventListener != null) {
                            videoEventListener.onVideoConnected(MxVideoProviderImp.this);
                        }
                        break;
                    case Left:
                        postLogToServer("onAVStatusNotification Left");
                        notifyVideoLeft();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAVLocalVideoStarted(AVProvider provider) {
                postLogToServer("onAVLocalVideoStarted");
                // After cleanup sessionInteractor is null, and a late start leaves the local track
                // unset.
                if (cameraCapture != null && sessionInteractor != null) {
                    final Participant myself = sessionInteractor.getMyRoster();
                    // The track's participant is captured when local video starts, not looked up
                    // later.
                    cameraCapture.setLocalVideoTrack(new VideoTrack() {
                        @Override
                        public Participant getParticipant() {
                            return myself;
                        }
                    });
                }
            }

            @Override
            public void onAVLocalVideoStopped(AVProvider provider) {
                postLogToServer("onAVLocalVideoStopped");
                if (cameraCapture != null) {
                    cameraCapture.setLocalVideoTrack(null);
                }
            }
        };
    }

    /**
     * Fires once per setOnLeftListener, as for audio.
     */
    private void notifyVideoLeft() {
        // Validity is cleared even when no left listener is set.
        componentValid = false;
        if (onLeftListener != null) {
            onLeftListener.onVideoLeft(this);
            // Clearing the listener means a Left status followed by conference end reports only
            // one leave.
            onLeftListener = null;
        }
    }

    public AVProvider getAvProvider() {
        return avProvider;
    }

    @Override
    public CameraCapture getCameraCapture() {
        return cameraCapture;
    }

    @Override
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
        Log.i(TAG, "initWith sessionInteractor=" + sessionInteractor);
        this.binderSdk = binderSdk;
        this.sessionInteractor = sessionInteractor;
        // Each initWith creates a new camera capture, replacing any earlier one.
        this.cameraCapture = new CameraCaptureImp(this);

        // Events are tied to the binder id current at initWith.
        liveSessionEvents = new LiveSessionEvents(this.binderSdk, this.sessionInteractor.getBinderId());
        liveSessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {
            @Override
            public void onVideoConfStarted() {
                postLogToServer("onVideoConfStarted");
                // A join that was waiting for server info resumes here, once.
                if (pendingServerInfoCallback != null) {
                    pendingServerInfoCallback.onServerInfoReady();
                    pendingServerInfoCallback = null;
                }
            }

            @Override
            public void onVideoConfUpdated() {
                postLogToServer("onVideoConfUpdated");
            }

            @Override
            public void onVideoConfEnded() {
                postLogToServer("onVideoConfEnded");
                // A conference ended by the server reports the leave first, then a disconnect with
                // a null error.
                notifyVideoLeft();
                if (videoEventListener != null) {
                    videoEventListener.onVideoDisconnected(MxVideoProviderImp.this, null);
                }
            }
        });
        liveSessionEvents.subscribeEvents();
    }

    @Override
    public void setOnLeftListener(OnVideoLeftListener onLeftListener) {
        this.onLeftListener = onLeftListener;
    }

    @Override
    public void joinVideo(final VideoProvider.OnVideoEventListener listener, final ApiCallback<Void> callback) {
        postLogToServer("joinVideo");
        // When server info is missing, the join waits for onVideoConfStarted; a 15 second timer
        // fails it with error 1281 if it is still pending.
        if (isServerInfoNotReady()) {
            postLogToServer("joinVideo Server Information isn't ready, set a timer!");
            // A join is kept only when no other join is already waiting.
            final boolean kept = pendingServerInfoCallback == null;
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the kept join is retried when the server info comes, so a join that was
                    // not kept always fails.
                    if (!kept || pendingServerInfoCallback != null) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(1281));
                        }
                        if (kept) {
                            pendingServerInfoCallback = null;
                        }
                    }
                }
            }, 15 * 1000);

            // A later join made while one waits does not replace it, so only the first listener
            // and callback are retried.
            if (pendingServerInfoCallback == null) {
                pendingServerInfoCallback = new ServerInfoCallback() {
                    @Override
                    public void onServerInfoReady() {
                        // The retry goes through joinVideo again and re-checks the server info;
                        // with it now present, it joins directly.
                        joinVideo(listener, callback);
                    }
                };
            }
            return;
        }

        TPConfig tpConfig = buildVideoConfig();
        // Each join replaces the listener that receives connect and disconnect events.
        this.videoEventListener = listener;

        if (avProvider == null) {
            initAVProvider();
        }
        // Checked again because initAVProvider only prints its exceptions.
        if (avProvider == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
            return;
        }

        avProvider.joinVideo(tpConfig, MxScreenShareProviderImpl.copyProxy(), new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                postLogToServer("joinVideo failed with errorCode=" + errorCode);
                if (callback != null) {
                    // Engine errors go through SessionErrorImp.fromAVErrorCode, the same table
                    // ErrorConverter uses.
                    callback.onFailed(SessionErrorImp.fromAVErrorCode(errorCode));
                }
            }
        });
    }

    @Override
    public void quitVideo(final ApiCallback<Void> callback) {
        postLogToServer("quitVideo avProvider=" + avProvider);
        // This covers a quit before Joined or after Left or cleanup. With a callback the quit
        // fails with 1296; without one the provider cleans up.
        if (avProvider == null || !componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1296));
            } else {
                cleanup();
            }
            return;
        }

        avProvider.leaveVideo(new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("quitVideo successfully");
                // The leave is reported whether the engine's leave succeeds or fails, so the
                // session always sees video end.
                notifyVideoLeft();
                // With no callback, the provider runs a full cleanup instead, as for audio.
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    cleanup();
                }
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                postLogToServer("quitVideo failed with errorCode=" + errorCode);
                // Same as on success: the leave is reported before the failure is passed on.
                notifyVideoLeft();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromAVErrorCode(errorCode));
                } else {
                    cleanup();
                }
            }
        });
    }

    /* MxComponent Interface */
    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
        // Reconnect events are only logged; validity and the AV join are left unchanged.
        postLogToServer("onSessionReconnecting");
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected");
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout");
    }

    @Override
    public void cleanup() {
        postLogToServer("cleanup Video Provider");
        // Validity is cleared before the AV instance is released, so isComponentValid reads false
        // from here on.
        componentValid = false;
        if (avProvider != null) {
            AVProvider.releaseInstance();
            avProvider = null;
        }
        if (cameraCapture != null) {
            cameraCapture.setLocalVideoTrack(null);
        }
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }
        // A join still waiting for server info is dropped, so a later conference start no longer
        // resumes it.
        pendingServerInfoCallback = null;
        // Once these are null, initWith must run again before another join.
        sessionInteractor = null;
        binderSdk = null;
    }

    @Override
    public void postLogToServer(String logMessage) {
        // While bound to a session, logs go to the server through the interactor; otherwise they
        // fall back to a local warning.
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog(TAG, logMessage);
        } else {
            Log.w(TAG, logMessage);
        }
    }

    /**
     * The deferred continuation of a join that is waiting for the conference server info.
     */
    private interface ServerInfoCallback {
        void onServerInfoReady();
    }
}
