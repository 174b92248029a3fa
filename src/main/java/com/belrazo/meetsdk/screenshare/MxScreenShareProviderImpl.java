/*
 * Connects a live session to a desktop-share engine (DSProvider) so the local user can either
 * present a screen or watch one. startScreenShare (presenter) and joinScreenShare (attendee)
 * lazily obtain the engine through initDSProvider and build its connection settings from binder
 * properties in buildConfConfig. Two listeners, live-session events subscribed in init and DS
 * notifications registered with the engine, drive the shared status field, and most stop paths end
 * in resetShareState or onDSError. Those two set status to Stopped, notify listeners, then stop
 * and release the engine. isComponentValid, which is true whenever status is not Stopped, gates
 * the public share operations; cleanup drops every reference.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxds.MXDSConfConfig;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MxScreenShareProviderImpl implements MxScreenShareProvider, MxComponent {
    public static final boolean NEWDS_MODE = true;
    private static final String TAG = "MxScreenShareProviderImpl";
    private Activity activity;
    private MxBinderSdk binderSdk;
    /**
     * Only used as the context handed to DSProvider.getInstance when the engine is first obtained.
     */
    Context context;
    /**
     * Null until initDSProvider succeeds. resetShareState, onDSError and cleanup set it back to
     * null and release the engine, so most methods null-check it before use.
     */
    private DSProvider dsProvider;
    private MxScreenShareProvider.MxOnScreenShareEventListener mxShareListener;
    private MxDSPageContainerView pageContainerView;
    private ScreenShareProvider.OnScreenShareEventListener shareListener;
    private MxScreenShareProvider.OnLifeCycleEventListener lifeCycleListener;
    /**
     * Kept so that views registered through setIgnoreViews before the engine exists can still be
     * applied when view capture starts in startScreenShare.
     */
    private List<String> ignoredViews;
    private IMxScreenShareAnnotator annotator = null;
    private LiveSessionInteractor interactor;
    private LiveSessionEvents liveSessionEvents;
    /**
     * Starts as Stopped. It becomes Started on a successful start or join, or on the
     * PresenterStarted or AttendeeJoined notification. It becomes Paused or Resumed only through
     * pause or resume with collaboration set, and Stopped through resetShareState, onDSError or
     * cleanup.
     */
    private MxScreenShareProvider.ScreenShareStatus status = MxScreenShareProvider.ScreenShareStatus.Stopped;
    /**
     * Registered on LiveSessionEvents in init. Conference end and attendee-side share stop reset
     * state here, and pause and resume are forwarded to mxShareListener.
     */
    private final LiveSessionEvents.OnScreenShareEventListener liveSessionShareListener = new LiveSessionEvents.OnScreenShareEventListener() {
        @Override
        public void onScreenShareConfStarted() {
            MxScreenShareProviderImpl.this.postLogToServer("ScreenShareProvider");
        }

        @Override
        public void onScreenShareConfUpdated() {
            MxScreenShareProviderImpl.this.postLogToServer("onScreenShareConfUpdated");
        }

        @Override
        public void onScreenShareConfEnded() {
            MxScreenShareProviderImpl.this.postLogToServer("onScreenShareConfEnded");
            // An ended conference always resets, whatever the local role, and resetShareState
            // notifies listeners only when status was not already Stopped.
            MxScreenShareProviderImpl.this.resetShareState();
        }

        // Nothing is done on start here; status becomes Started through the join or start
        // callbacks or the DS status notification.
        @Override
        public void onScreenShareStarted(String shareId) {
        }

        @Override
        public void onScreenSharePaused() {
            MxScreenShareProviderImpl.this.postLogToServer("onScreenSharePaused");
            if (MxScreenShareProviderImpl.this.mxShareListener != null) {
                MxScreenShareProviderImpl.this.mxShareListener.onScreenSharePaused(MxScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onScreenShareResumed() {
            MxScreenShareProviderImpl.this.postLogToServer("onScreenShareResumed");
            if (MxScreenShareProviderImpl.this.mxShareListener != null) {
                MxScreenShareProviderImpl.this.mxShareListener.onScreenShareResumed(MxScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onScreenShareStopped(String shareId) {
            // A presenter, or a provider without an interactor, leaves the reset to the DS
            // PresenterOrAttendeeStopped notification. Only an attendee resets immediately on the
            // session event.
            if (MxScreenShareProviderImpl.this.interactor == null || MxScreenShareProviderImpl.this.interactor.isPresenter()) {
                Log.d(MxScreenShareProviderImpl.TAG, "onScreenShareStopped, ignore and wait DS notification");
            } else {
                Log.d(MxScreenShareProviderImpl.TAG, "onScreenShareStopped");
                MxScreenShareProviderImpl.this.resetShareState();
            }
            MxScreenShareProviderImpl.this.postLogToServer("onScreenShareStopped pageItemId=" + shareId);
        }
    };
    /**
     * Passed to DSProvider.getInstance in initDSProvider, so engine status, errors and remote page
     * sizes arrive here for as long as that engine instance lives.
     */
    private final DSProvider.OnDSEventListener dsEventListener = new DSProvider.OnDSEventListener() {
        @Override
        public void onDSStatusNotification(DSProvider dsProvider, DSProvider.DSStatus state) {
            Log.d(MxScreenShareProviderImpl.TAG, "onDSStatusNotification, state={}", state);
            // Connecting and connected only inform mxShareListener. Start and join change status,
            // and stop tears down; other states are only logged.
            switch (state) {
                case NetworkConnecting:
                    if (MxScreenShareProviderImpl.this.mxShareListener != null) {
                        MxScreenShareProviderImpl.this.mxShareListener.onScreenShareConnecting(MxScreenShareProviderImpl.this);
                    }
                    break;
                case NetworkConnected:
                    if (MxScreenShareProviderImpl.this.mxShareListener != null) {
                        MxScreenShareProviderImpl.this.mxShareListener.onScreenShareConnected(MxScreenShareProviderImpl.this);
                    }
                    break;
                // Both roles mark Started, so isComponentValid turns true for a presenter and an
                // attendee alike.
                case PresenterStarted:
                case AttendeeJoined:
                    MxScreenShareProviderImpl.this.status = MxScreenShareProvider.ScreenShareStatus.Started;
                    break;
                // Because resetShareState compares against Stopped, a stop that has already been
                // handled by a session event does not notify listeners a second time.
                case PresenterOrAttendeeStopped:
                    MxScreenShareProviderImpl.this.resetShareState();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDSErrorNotification(DSProvider dsProvider, DSProvider.DSErrorCode errorCode) {
            Log.i(MxScreenShareProviderImpl.TAG, "onDSErrorNotification, errorCode={}", errorCode);
            MxScreenShareProviderImpl.this.onDSError(errorCode);
        }

        @Override
        public void OnDSAttendeeSize(DSProvider provider, int width, int height) {
            Log.e(MxScreenShareProviderImpl.TAG, "OnDSAttendeeSize: width:" + width + " height:" + height);
            if (MxScreenShareProviderImpl.this.pageContainerView != null) {
                MxScreenShareProviderImpl.this.pageContainerView.OnPageSize(new Size(width, height));
            }
        }
    };

    /**
     * Only stores its collaborators. No engine is created and no events are subscribed until init
     * and a start or join call.
     */
    public MxScreenShareProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
        this.context = context;
        this.binderSdk = binderSdk;
        this.interactor = interactor;
    }

    /**
     * Attendee join. The caller must already have obtained the engine; joinScreenShare does this
     * through initDSProvider before calling here. Error 513 is reported when there is no
     * interactor, and status becomes Started only in the engine's success callback.
     */
    private void joinShare(final ApiCallback<Void> callback) {
        Log.w(TAG, "joinShare");
        if (!isInteractorAvailable()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(513, "There isn't sharing page!"));
            }
            Log.e(TAG, "joinShare fail to init attendee View");
            return;
        }
        DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(MxScreenShareProviderImpl.TAG, "joinShare, JoinDSConference successfully!");
                MxScreenShareProviderImpl.this.status = MxScreenShareProvider.ScreenShareStatus.Started;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.d(MxScreenShareProviderImpl.TAG, "joinShare, JoinDSConference failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromDSErrorCode(errorCode));
                }
            }
        };
        // The conference settings and proxy are read at call time, so they reflect the binder
        // properties and proxy configuration of that moment.
        this.dsProvider.joinDSConference(buildConfConfig(), copyProxy(), dsCallback);
    }

    /**
     * Reads the binder flag that a desktop share is running. Without an SDK or interactor it
     * returns false, which makes joinScreenShare fail with 515.
     */
    private boolean isDesktopShareInProgress() {
        MxBinderSdk mxBinderSdk = this.binderSdk;
        if (mxBinderSdk == null || this.interactor == null) {
            return false;
        }
        return mxBinderSdk.getPropertyBoolValue(this.interactor.getBinderId(), "", "desktop_share_is_in_progress");
    }

    private boolean isInteractorAvailable() {
        return this.interactor != null;
    }

    /**
     * Idempotent: an existing engine is reused. An exception from DSProvider.getInstance is
     * printed and turned into false, which callers report as error 261.
     */
    private boolean initDSProvider() {
        if (this.dsProvider != null) {
            return true;
        }
        try {
            this.dsProvider = DSProvider.getInstance(this.context, this.dsEventListener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private MXDSConfConfig buildConfConfig() {
        String rawIp = this.binderSdk.getPropertyStringValue(this.interactor.getBinderId(), "", "desktop_share_conf_address");
        String confId = this.binderSdk.getPropertyStringValue(this.interactor.getBinderId(), "", "desktop_share_conf_url");
        // The stored long is narrowed to int by the cast.
        int port = (int) this.binderSdk.getPropertyLongValue(this.interactor.getBinderId(), "", "desktop_share_conf_port");
        String token = this.binderSdk.getPropertyStringValue(this.interactor.getBinderId(), "", "desktop_share_conf_token");
        MXDSConfConfig cfg = new MXDSConfConfig();
        cfg.dsId = this.binderSdk.getPropertyStringValue(this.interactor.getBinderId(), "", "desktop_share_id");
        cfg.tpConfig.meetId = this.binderSdk.getPropertyStringValue(this.interactor.getBinderId(), "", "desktop_share_conf_id");
        cfg.tpConfig.rosterId = this.interactor.getMyRoster().getParticipantId();
        cfg.tpConfig.serverAddr = String.format("wss://%s/ds", rawIp);
        cfg.tpConfig.serverUrl = confId;
        cfg.tpConfig.token = "MDS " + cfg.tpConfig.meetId + ":" + token;
        cfg.tpConfig.tcpPort = port;
        return cfg;
    }

    /**
     * Returns null when no proxy is configured or its host is empty, and the DS calls receive that
     * null as-is. Otherwise the DS gets its own object with every field copied. The video
     * provider hands the AV engine its proxy the same way.
     */
    public static NetworkProxy copyProxy() {
        NetworkProxy src = MXProxyInfoUtil.getInstance().getProxy();
        NetworkProxy dst = null;
        if (src != null && !TextUtils.isEmpty(src.proxy)) {
            dst = new NetworkProxy();
            dst.proxy = src.proxy;
            dst.port = src.port;
            dst.authorization = src.authorization;
            dst.name = src.name;
            dst.pass = src.pass;
            dst.httpEnabled = src.httpEnabled;
            dst.httpsEnabled = src.httpsEnabled;
            dst.socket5Enabled = src.socket5Enabled;
        }
        return dst;
    }

    /**
     * Listeners are notified only on the change from a non-Stopped status, so repeated calls from
     * several stop paths notify once. Status is set before the callbacks so that listeners already
     * see isComponentValid as false. The engine teardown below runs even if status was already
     * Stopped.
     */
    private void resetShareState() {
        MxScreenShareProvider.ScreenShareStatus screenShareStatus = this.status;
        if (screenShareStatus != MxScreenShareProvider.ScreenShareStatus.Stopped) {
            this.status = MxScreenShareProvider.ScreenShareStatus.Stopped;
            ScreenShareProvider.OnScreenShareEventListener onScreenShareEventListener = this.shareListener;
            if (onScreenShareEventListener != null) {
                onScreenShareEventListener.onScreenShareStopped(this);
            }
            MxScreenShareProvider.OnLifeCycleEventListener onLifeCycleEventListener = this.lifeCycleListener;
            if (onLifeCycleEventListener != null) {
                onLifeCycleEventListener.onScreenShareStopped();
            }
        }
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null) {
            // Only an attendee stops the conference here; a presenter only releases the engine.
            // Both outcomes of the stop are just logged.
            if (!this.interactor.isPresenter()) {
                DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(MxScreenShareProviderImpl.TAG, "onStopped, stopDSConference successfully.");
                    }

                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode) {
                        Log.d(MxScreenShareProviderImpl.TAG, "onStopped, stopDSConference fail, errorCode={}", errorCode);
                    }
                };
                dSProvider.stopDSConference(dsCallback);
            }
            // The field is cleared before the release so that later calls see no engine; the next
            // start or join obtains a fresh one through initDSProvider.
            this.dsProvider = null;
            DSProvider.releaseInstance();
        }
    }

    /**
     * Unlike resetShareState, this notifies both listeners on every error, even when status was
     * already Stopped. It reports the mapped error through onScreenShareDisconnected and then
     * tears down the engine the same way.
     */
    private void onDSError(DSProvider.DSErrorCode errorCode) {
        MxScreenShareProvider.ScreenShareStatus screenShareStatus = this.status;
        if (screenShareStatus != MxScreenShareProvider.ScreenShareStatus.Stopped) {
            this.status = MxScreenShareProvider.ScreenShareStatus.Stopped;
        }
        ScreenShareProvider.OnScreenShareEventListener onScreenShareEventListener = this.shareListener;
        if (onScreenShareEventListener != null) {
            onScreenShareEventListener.onScreenShareDisconnected(this, SessionErrorImp.fromDSErrorCode(errorCode));
        }
        MxScreenShareProvider.OnLifeCycleEventListener onLifeCycleEventListener = this.lifeCycleListener;
        if (onLifeCycleEventListener != null) {
            onLifeCycleEventListener.onScreenShareStopped();
        }
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null) {
            if (!this.interactor.isPresenter()) {
                DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(MxScreenShareProviderImpl.TAG, "onError, stopDSConference successfully.");
                    }

                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode2) {
                        Log.d(MxScreenShareProviderImpl.TAG, "onError, stopDSConference fail, errorCode={}", errorCode2);
                    }
                };
                dSProvider.stopDSConference(dsCallback);
            }
            this.dsProvider = null;
            DSProvider.releaseInstance();
        }
    }

    /**
     * Started, Paused and Resumed all count as valid; only Stopped does not.
     */
    @Override
    public boolean isComponentValid() {
        return this.status != MxScreenShareProvider.ScreenShareStatus.Stopped;
    }

    /**
     * The conference is stopped, with no callback, only while a share is active. Status is then
     * forced to Stopped directly, so no listener hears of this teardown, and all references
     * including the interactor and SDK are dropped.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        postLogToServer("cleanup");
        LiveSessionEvents liveSessionEvents = this.liveSessionEvents;
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            this.liveSessionEvents = null;
        }
        if (this.dsProvider != null) {
            if (isComponentValid()) {
                this.dsProvider.stopDSConference(null);
            }
            this.dsProvider = null;
            DSProvider.releaseInstance();
        }
        this.status = MxScreenShareProvider.ScreenShareStatus.Stopped;
        this.activity = null;
        this.ignoredViews = null;
        this.pageContainerView = null;
        this.shareListener = null;
        this.mxShareListener = null;
        this.lifeCycleListener = null;
        this.interactor = null;
        this.binderSdk = null;
    }

    /**
     * Once the interactor is gone, for example after cleanup, messages only reach the local log.
     */
    @Override
    public void postLogToServer(String msg) {
        LiveSessionInteractor liveSessionInteractor = this.interactor;
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog("ScreenShareProviderImpl", msg);
        } else {
            Log.w("ScreenShareProviderImpl", msg);
        }
    }

    @Override
    public void init() {
        if (MxActivityMonitor.getInstance() != null) {
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onAppStateChanged(boolean isBackground, Activity activity) {
                }

                @Override
                public void onActivityChanged(boolean isBackground, Activity activity) {
                    Log.w(MxScreenShareProviderImpl.TAG, "onActivityChanged isAppBackground=" + isBackground + " topActivity=" + activity);
                    MxScreenShareProviderImpl.this.postLogToServer("onActivityChanged isAppBackground=" + isBackground + " topActivity=" + activity);
                    MxScreenShareProviderImpl.this.activity = activity;
                }
            });
            // Seeds the activity before any change is reported, since the listener only fires on
            // later changes.
            this.activity = MxActivityMonitor.getInstance().getTopActivity();
        }
        if (this.liveSessionEvents == null) {
            LiveSessionEvents liveSessionEvents = new LiveSessionEvents(this.binderSdk, this.interactor.getBinderId());
            this.liveSessionEvents = liveSessionEvents;
            liveSessionEvents.setOnScreenShareEventCallback(this.liveSessionShareListener);
            this.liveSessionEvents.subscribeEvents();
        }
    }

    /**
     * Presenter start. A null projection captures the current activity's window view and applies
     * the stored ignored views. A non-null one is cast to MediaProjection for full-screen capture.
     * The callback completes only after the conference has started and capture has begun.
     */
    public void startScreenShare(final Object projection, ScreenShareProvider.OnScreenShareEventListener listener, final ApiCallback<Void> callback) {
        postLogToServer("startScreenShare listener=" + listener);
        this.shareListener = listener;
        // The listener is stored before this check, so it stays set even when the engine cannot be
        // obtained.
        if (!initDSProvider()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
                return;
            }
            return;
        }
        DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(MxScreenShareProviderImpl.TAG, "startScreenShare, StartDSConference successfully.");
                if (projection == null) {
                    // Needs the activity that init recorded; the capture starts only after the
                    // conference start has succeeded.
                    MxScreenShareProviderImpl.this.dsProvider.startCaptureView(MxScreenShareProviderImpl.this.activity.getWindow().getDecorView());
                    MxScreenShareProviderImpl.this.dsProvider.setIgnoredViews(MxScreenShareProviderImpl.this.ignoredViews);
                    MxScreenShareProviderImpl.this.status = MxScreenShareProvider.ScreenShareStatus.Started;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (MxScreenShareProviderImpl.this.dsProvider.startMediaProjection((MediaProjection) projection)) {
                        Log.d(MxScreenShareProviderImpl.TAG, "startScreenShare, fullscreen sharing successfully.");
                        MxScreenShareProviderImpl.this.status = MxScreenShareProvider.ScreenShareStatus.Started;
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        Log.d(MxScreenShareProviderImpl.TAG, "startScreenShare, fullscreen sharing failed.");
                        if (callback != null) {
                            // A refused projection reports error 1 and leaves status unchanged.
                            callback.onFailed(SessionErrorImp.getError(1));
                        }
                    }
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.d(MxScreenShareProviderImpl.TAG, "startScreenShare, StartDSConference failed, code={}", errorCode);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromDSErrorCode(errorCode));
                }
            }
        };
        this.dsProvider.startDSConference(buildConfConfig(), copyProxy(), dsCallback);
    }

    /**
     * Attendee join, checked in this order: a desktop share must be in progress (515), the engine
     * must be obtainable (261), and only then does joinShare connect. The listener is stored
     * before any of these checks.
     */
    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, final ApiCallback<Void> callback) {
        postLogToServer("joinScreenShare listener=" + listener);
        this.shareListener = listener;
        if (!isDesktopShareInProgress()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(515));
            }
            Log.e(TAG, "Join screen share failed because of no screen share in progress!");
            postLogToServer("Join screen share failed because of no screen share in progress!");
        } else if (!initDSProvider()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
        } else {
            joinShare(callback);
        }
    }

    /**
     * The stop request gets the caller's callback, but local state is reset right away without
     * waiting for it. For an attendee, resetShareState issues one more stop of its own before
     * releasing the engine.
     */
    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        postLogToServer("quitShare");
        if (!isComponentValid()) {
            Log.i(TAG, "quitShare failed: invalid component!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
                return;
            }
            return;
        }
        Log.w(TAG, "quitShare, callback=" + callback);
        DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(MxScreenShareProviderImpl.TAG, "quitShare, StopDSConference successfully");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.i(MxScreenShareProviderImpl.TAG, "quitShare, StopDSConference failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromDSErrorCode(errorCode));
                }
            }
        };
        this.dsProvider.stopDSConference(dsCallback);
        resetShareState();
    }

    /**
     * A presenter completes immediately and resets locally. Anyone else asks the interactor to
     * clear their presenter role and resets only when that request completes. With a null callback
     * no interactor callback is passed, so this method then resets nothing itself.
     */
    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        postLogToServer("forceEndShare");
        if (!isComponentValid()) {
            Log.w(TAG, "forceEndShare failed: invalid component!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
                return;
            }
            return;
        }
        Log.w(TAG, "forceEndShare, callback=" + callback);
        LiveSessionInteractor liveSessionInteractor = this.interactor;
        // Checked after the status gate because cleanup clears the interactor.
        if (liveSessionInteractor == null) {
            Log.w(TAG, "forceEndShare failed: invalid interactor!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
                return;
            }
            return;
        }
        Interactor.Callback apiCallback = null;
        if (callback != null) {
            apiCallback = new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    callback.onCompleted(null);
                    MxScreenShareProviderImpl.this.resetShareState();
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    // Every interactor error, whatever its code or text, is reported as 516.
                    callback.onFailed(SessionErrorImp.getError(516));
                }
            };
        }
        if (liveSessionInteractor.isPresenter()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            resetShareState();
            return;
        }
        this.interactor.setPresenterToSelf(false, apiCallback);
    }

    /**
     * Asks the engine to stop the current presenter. On success, state is reset before the
     * caller's callback runs, which is the reverse of the presenter path in forceEndShare.
     */
    @Override
    public void forceEndShareByHost(final ApiCallback<Void> callback) {
        postLogToServer("forceEndShareByHost");
        if (!isComponentValid()) {
            Log.i(TAG, "forceEndShareByHost failed: invalid component!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
                return;
            }
            return;
        }
        Log.w(TAG, "forceEndShareByHost, callback=" + callback);
        DSProvider.ApiCallback dsCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(MxScreenShareProviderImpl.TAG, "forceEndShareByHost, requestStopPresenter successfully");
                MxScreenShareProviderImpl.this.resetShareState();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.i(MxScreenShareProviderImpl.TAG, "forceEndShareByHost, requestStopPresenter failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromDSErrorCode(errorCode));
                }
            }
        };
        this.dsProvider.requestStopPresenter(dsCallback);
    }

    /**
     * Returns null unless a share is active. When the sharing page is missing, the fragment is
     * still returned, just without object and page ids.
     */
    @Override
    public Fragment createScreenShareFragment() {
        postLogToServer("createScreenShareFragment mComponentValid = " + isComponentValid());
        if (!isComponentValid()) {
            Log.e(TAG, "Component invalid return null fragment!");
            return null;
        }
        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(false);
        EntityBase sharingPage = this.interactor.getSharingPage();
        if (sharingPage != null) {
            fragment.setObjectId(sharingPage.getObjectId());
            fragment.setSharingPageId(sharingPage.getId());
        } else {
            Log.e(TAG, "createScreenShareFragment sharing Page is null!");
            postLogToServer("createScreenShareFragment sharing Page is null!");
        }
        return fragment;
    }

    /**
     * Creates the view and registers it through setAttendeeViewContainer, so the engine renders
     * into it and later page sizes reach it.
     */
    @Override
    public ViewGroup createScreenShareView(Context context) {
        if (!isComponentValid()) {
            return null;
        }
        MxDSPageContainerView mxDSPageContainerView = new MxDSPageContainerView(context);
        setAttendeeViewContainer(mxDSPageContainerView);
        return mxDSPageContainerView;
    }

    /**
     * Stored for a later view-capture start and applied at once when an engine already exists.
     */
    @Override
    public void setIgnoreViews(List<String> views) {
        postLogToServer("setIgnoreViews views = " + views);
        this.ignoredViews = views;
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null) {
            dSProvider.setIgnoredViews(views);
        }
    }

    /**
     * Only a presenter with an active share and an engine can pause; the checks report 260, 516
     * and 261 in that order. Capture is always paused on success, but status moves to Paused only
     * when collaboration is set and status was Started or Resumed.
     */
    @Override
    public void pauseShare(boolean collaboration, final ApiCallback<Void> callback) {
        Log.w(TAG, "pauseShare callback=" + callback);
        postLogToServer("pauseShare mComponentValid=" + isComponentValid());
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
        } else if (!this.interactor.isPresenter()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
        } else if (this.dsProvider != null) {
            this.dsProvider.pauseCapture(true);
            if (callback != null) {
                callback.onCompleted(null);
            }
            if (collaboration) {
                MxScreenShareProvider.ScreenShareStatus screenShareStatus = this.status;
                if (MxScreenShareProvider.ScreenShareStatus.Started == screenShareStatus || MxScreenShareProvider.ScreenShareStatus.Resumed == screenShareStatus) {
                    this.status = MxScreenShareProvider.ScreenShareStatus.Paused;
                }
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    /**
     * Mirrors pauseShare with the same error order. Capture is always resumed on success, while
     * status moves from Paused to Resumed only when collaboration is set.
     */
    @Override
    public void resumeShare(boolean collaboration, final ApiCallback<Void> callback) {
        Log.w(TAG, "resumeShare callback=" + callback);
        postLogToServer("resumeShare mComponentValid=" + isComponentValid());
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
        } else if (!this.interactor.isPresenter()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
        } else if (this.dsProvider != null) {
            this.dsProvider.pauseCapture(false);
            if (callback != null) {
                callback.onCompleted(null);
            }
            if (collaboration && MxScreenShareProvider.ScreenShareStatus.Paused == this.status) {
                this.status = MxScreenShareProvider.ScreenShareStatus.Resumed;
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    /**
     * Plain accessor; the status it returns is also what isComponentValid tests.
     */
    public MxScreenShareProvider.ScreenShareStatus getScreenShareStatus() {
        return this.status;
    }

    @Override
    public void setScreenShareEventListener(MxScreenShareProvider.MxOnScreenShareEventListener listener) {
        this.mxShareListener = listener;
    }

    @Override
    public void annoUndo() {
        // Undo, redo and clear carry no colour, width or points, so they send zeros and an empty
        // point list.
        annoElement(MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_UNDO, 0, 0, new ArrayList());
    }

    @Override
    public void annoRedo() {
        annoElement(MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_REDO, 0, 0, new ArrayList());
    }

    @Override
    public void annoClear() {
        annoElement(MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_CLEAR, 0, 0, new ArrayList());
    }

    @Override
    public void annoEraser(Point point) {
        // The eraser sends a single point with zero colour and width.
        List<Point> pointSet = new ArrayList<>();
        pointSet.add(point);
        annoElement(MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_ERASER, 0, 0, pointSet);
    }

    @Override
    public void annoIndicator(Point point, int color) {
        // The indicator sends a single point with its colour; the width stays zero.
        List<Point> pointSet = new ArrayList<>();
        pointSet.add(point);
        annoElement(MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_INDICATOR, color, 0, pointSet);
    }

    @Override
    public void annoElement(MxScreenShareProvider.DSAnnotationType type, int color, int lineWidth, List<Point> pointSet) {
        Log.d(TAG, "annoElement: " + type + ", argb=" + Integer.toHexString(color) + ", weight=" + lineWidth + ", " + pointSet);
        // For example, 0xFF112233 is sent as 0xFF332211: the mask keeps alpha and green
        // (0xFF002200), blue 0x33 moves up to 0x330000, and red 0x11 moves down to the low byte.
        if (this.dsProvider != null && this.pageContainerView != null) {
            // swap the red and blue channels (ARGB -> ABGR)
            this.dsProvider.sendAnnotationCommand(type.getValue(), ((color & (-16711936)) + ((color & 255) << 16)) + ((color & 16711680) >> 16), lineWidth, pointSet);
        }
    }

    /**
     * The cast throws ClassCastException for any ViewGroup that is not an MxDSPageContainerView,
     * while null simply clears the field. The engine is pointed at the new container and refreshed
     * so the current share is drawn into it; both steps are skipped when there is no engine yet.
     */
    @Override
    public void setAttendeeViewContainer(ViewGroup attendeeView) {
        this.pageContainerView = (MxDSPageContainerView) attendeeView;
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null && attendeeView != null) {
            dSProvider.setViewContainer(this.pageContainerView);
            this.dsProvider.refreshSharing();
        }
    }

    /**
     * True only when a sharing page exists and reports itself as a screen share; false once the
     * interactor is gone.
     */
    public boolean isScreenSharePageCreated() {
        if (this.interactor == null) {
            return false;
        }
        return this.interactor.getSharingPage() != null && this.interactor.getSharingPage().isScreenShare();
    }

    /**
     * Asks the engine to redraw the current share; does nothing when there is no engine.
     */
    @Override
    public void refreshSharingInfo() {
        postLogToServer("refreshSharingInfo mDSModel= " + this.dsProvider);
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null) {
            dSProvider.refreshSharing();
        }
    }

    /**
     * Returns the attendee-side bitmap from the engine, or null when no engine exists.
     */
    @Override
    public Bitmap getMonitorBitmap() {
        DSProvider dSProvider = this.dsProvider;
        if (dSProvider != null) {
            return dSProvider.getAttendeeBitmap();
        }
        return null;
    }

    @Override
    public void setOnLifeCycleEventListener(MxScreenShareProvider.OnLifeCycleEventListener listener) {
        // Receives onScreenShareStopped from both resetShareState and onDSError.
        this.lifeCycleListener = listener;
    }

    @Override
    public void setAnnotator(IMxScreenShareAnnotator annotator) {
        // Only stored and returned by getAnnotator; annotation commands go through annoElement
        // instead.
        this.annotator = annotator;
    }

    @Override
    public IMxScreenShareAnnotator getAnnotator() {
        return this.annotator;
    }

    /**
     * Reconnection events are only logged and change no share state; none of the three handlers
     * below touches status or the engine.
     */
    @Override
    public void onSessionReconnecting() {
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
}
