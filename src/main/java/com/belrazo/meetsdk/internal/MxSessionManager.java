/*
 * Singleton that drives meet session joins. Each public join validates its input, stores the
 * caller's callback in joinCallback and arms a 30 s timeout. It then either starts the session at
 * once or queues a SessionStep that a connection listener runs on CONNECTED. Step and callback
 * classes chain login, logout and session start, then report through joinCallback and clear it.
 * Ended sessions are torn down with cleanup (own binder SDK) or cleanupForApp (caller's SDK).
 * Sessions whose end failed are queued as ghost sessions for checkGhostMeets to end or leave
 * later.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.MxBinderSdk.ConnectionErrorReason;
import com.belrazo.isdk.MxBinderSdk.ConnectionErrorType;
import com.belrazo.isdk.MxBinderSdk.ConnectionState;
import com.belrazo.isdk.MxBinderSdk.OnConnectionStateListener;
import com.belrazo.isdk.MxBinderSdk.OnUserStateListener;
import com.belrazo.isdk.MxBinderSdk.UserState;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.MxSession.ComponentType;
import com.belrazo.meetsdk.MxSession.GhostSession;
import com.belrazo.meetsdk.MxSession.OnSessionEventListener;
import com.belrazo.meetsdk.MxSession.RecordingStatus;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxSessionProvider.MxSessionConfig;
import com.belrazo.meetsdk.internal.MxSessionProvider.OnLifeCycleEventListener;
import com.belrazo.meetsdk.internal.MxSessionProvider.SessionConfig;
import com.belrazo.meetsdk.util.PreferenceSetting;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Joins and cleans up meet sessions and forwards session events to the registered listener.
 */
public class MxSessionManager implements OnSessionEventListener {
    /** A join step that runs once the binder SDK is connected. */
    interface SessionStep {
        /**
         * Runs from a connection listener; the manager sets pendingTask to null right after, so
         * later CONNECTED events do not run it again.
         */
        void execute();
    }
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static MxSessionManager instance = new MxSessionManager();

    /**
     * Shared log tag, statically imported by the step and callback classes.
     */
    static final String TAG = MxSessionManager.class.getSimpleName();

    public static MxSessionManager getInstance() {
        return instance;
    }

    /**
     * Throws when the caller is not on the main looper's thread, despite the name.
     */
    public static void assertNonMainThread() throws Exception {
        if (!isInMainThread())
            throw new Exception("The API must be called in Main Thread!");
    }

    /**
     * A thread with no looper gets null from myLooper, so it is treated as off the main thread.
     */
    public static boolean isInMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Set by initialize, or by the two ForApp joins; initBinderSdk and each new session read it.
     */
    private Application appContext;
    /**
     * Target of the forwarded session events; both cleanups clear it, after which events are
     * dropped.
     */
    private OnSessionEventListener eventListener;
    /**
     * Non-null from session creation until cleanup, so every join fails with 258 while a session
     * exists or is still joining.
     */
    private MxSessionCoreImpl coreSession;
    /**
     * Package-private so the join steps can call login, logout and connect on it.
     */
    MxLoginImpl loginModule;
    /**
     * Either built by initBinderSdk for the three own-SDK joins or passed in by the ForApp joins.
     */
    MxBinderSdk binderSdk;
    /**
     * Handler() binds to the looper of the thread that builds it, here the thread that first loads
     * this class; join timeouts run there.
     */
    Handler handler = new Handler();
    /**
     * The open join's result target; every completion and timeout path reports only if it is still
     * set and then clears it, so a result after a timeout is not reported twice.
     */
    ApiCallback<MxSession> joinCallback = null;
    /**
     * Step waiting for CONNECTED; cleared when run and by both cleanups.
     */
    private SessionStep pendingTask = null;
    private String domainUrl;
    /**
     * Only updated by the listener that joinSessionWithAccountForApp registers.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private UserState userState = UserState.NONE;
    /**
     * Bounded to 5, and offer returns false when full, so sessions past the fifth are not queued.
     */
    private BlockingQueue<GhostSession> ghostSessions;

    private MxSessionManager() {
        Log.w(TAG, "MxSessionManager");
        ghostSessions = new ArrayBlockingQueue<>(5);
    }

    /**
     * Used by the ForApp flows: it creates a new core session on the current binder SDK and joins
     * it. When the session ends, or ending it fails, only cleanupForApp runs, which keeps the
     * caller's SDK alive. cb may be null.
     */
    void startAppSession(MxSessionProvider.MxSessionConfig config,
            OnSessionEventListener eventCb,
            final ApiCallback<MxSessionCoreImpl> cb) {
        Log.d(TAG, "joinSessionForApp config=" + config);

        // Assigned before the join finishes, so any new join is refused with 258 while this one is
        // in flight.
        coreSession = new MxSessionCoreImpl(appContext, binderSdk, domainUrl);
        coreSession.setOnLifeCycleEventListener(new OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanupForApp();
            }

            @Override
            public void onSessionEndFailed(GhostSession session, int code, String message) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", code, message);
                // The contains check keeps the same ghost session from being queued twice when end
                // failures repeat.
                if (!ghostSessions.contains(session)) {
                    Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", session);
                    ghostSessions.offer(session);
                }
                cleanupForApp();
            }
        });
        // The string result of joinSession is ignored; the caller gets the core session itself.
        coreSession.joinSession(config, new ApiCallback<String>() {

            @Override
            public void onCompleted(String result) {
                if (cb != null) {
                    cb.onCompleted(coreSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                if (cb != null) {
                    cb.onFailed(error);
                }
            }
        }, eventCb);
    }

    /**
     * Same as startAppSession, but a session end triggers full cleanup, which also disconnects and
     * releases the login module and binder SDK. cb is called without a null check, so callers must
     * pass one.
     */
    void startSession(SessionConfig config, OnSessionEventListener eventCb,
            final ApiCallback<MxSessionCoreImpl> cb) {
        Log.d(TAG, "joinSession config=" + config);

        coreSession = new MxSessionCoreImpl(appContext, binderSdk, domainUrl);
        coreSession.setOnLifeCycleEventListener(new OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanup();
            }

            @Override
            public void onSessionEndFailed(GhostSession session, int code, String message) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", code, message);
                if (!ghostSessions.contains(session)) {
                    Log.i(TAG, "onSessionEndFailed: ghost session found, session={}", session);
                    ghostSessions.offer(session);
                }
                cleanup();
            }
        });
        coreSession.joinSession(config, new ApiCallback<String>() {

            @Override
            public void onCompleted(String result) {
                cb.onCompleted(coreSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                cb.onFailed(error);
            }
        }, eventCb);
    }

    /**
     * Keeps an existing module; after cleanup it is null, so the next join builds one bound to the
     * freshly created binder SDK.
     */
    private void initLoginModule() {
        Log.d(TAG, "initLoginModule mLoginModule=" + loginModule);
        if (loginModule == null)
            loginModule = new MxLoginImpl(binderSdk);
    }

    /**
     * Builds a binder SDK for a bare domain: https and wss prefixes are added here, so the domain
     * must not carry a scheme. It reads appContext, so initialize must have run.
     */
    private void initBinderSdk(String domainUrl) {
        BinderSdkConfig sdkCfg = new BinderSdkConfig();
        sdkCfg.appName = appContext.getApplicationInfo().processName;
        sdkCfg.domainUrl = "https://" + domainUrl;
        sdkCfg.domainWss = "wss://" + domainUrl;
        sdkCfg.cachePath = getCachePath();
        // Prefers the directory that actually holds the mxisdkcore library, and falls back to the
        // app's default native library directory when the class loader cannot find it.
        sdkCfg.nativeLibraryDir = getNativeLibraryDir();
        if (sdkCfg.nativeLibraryDir == null)
            sdkCfg.nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
        binderSdk = SdkFactory.createBinderSdk(sdkCfg);
        Log.d(TAG, "initBinderSDK mBinderSdk=" + binderSdk);
    }

    /**
     * Creates the binder.data folder under the app's files directory on first use and returns its
     * absolute path.
     */
    private String getCachePath() {
        File cacheDir = new File(appContext.getFilesDir(), "binder.data");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        return cacheDir.getAbsolutePath();
    }

    /**
     * Releases the session, disconnects the login module and cleans up the binder SDK.
     */
    final void cleanup() {
        // Order matters: the session is released first, then the login module disconnects
        // asynchronously, then the fields are cleared.
        Log.d(TAG, "cleanup start");
        if (coreSession != null) {
            coreSession.cleanup();
            coreSession = null;
        }

        // Local copies are needed because the fields are set to null below, before the
        // asynchronous disconnect callback runs.
        final MxLoginImpl login = loginModule;
        final MxBinderSdk sdk = binderSdk;
        if (login != null) {
            // The login module and SDK are released on both outcomes, so a failed disconnect still
            // frees them.
            login.disconnect(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (login != null) {
                        login.cleanup();
                    }
                    if (sdk != null) {
                        sdk.cleanup();
                    }
                }

                @Override
                public void onFailed(SessionError error) {
                    if (login != null) {
                        login.cleanup();
                    }
                    if (sdk != null) {
                        sdk.cleanup();
                    }
                }
            });
        }
        // Cleared at once rather than after disconnect; the next own-SDK join creates a fresh
        // binder SDK and login module. joinCallback is not touched here, and callers clear it
        // after reporting.
        loginModule = null;
        binderSdk = null;
        eventListener = null;
        // Dropping the pending step keeps a later CONNECTED event from running a join after
        // teardown.
        pendingTask = null;
        Log.i(TAG, "cleanup end");
    }

    final void cleanupForApp() {
        // Lighter teardown for caller-supplied SDKs: it releases only the session, listener and
        // pending step, and keeps binderSdk and loginModule.
        Log.d(TAG, "cleanupForApp start");
        if (coreSession != null) {
            coreSession.cleanup();
            coreSession = null;
        }
        eventListener = null;
        pendingTask = null;
        Log.i(TAG, "cleanupForApp end");
    }

    private void leaveGhostSession(GhostSession session, final Interactor.Callback<Void> callback) {
        // A null session is ignored, and so is an empty session ID; in both cases the callback
        // never fires.
        if (session == null) {
            return;
        }

        Log.d(TAG, "leaveGhostSession: session={}", session);
        if (!StringUtils.isEmpty(session.mSessionId)) {
            retrieveMeetBinder(session.mSessionId,
                    new GhostSessionLeaveCallback(this, session, callback));
        }
    }

    private void retrieveMeetBinder(final String sessionKey,
            final Interactor.Callback<UserBinder> callback) {
        // An empty key stops the lookup with only a warning, and the callback is not called.
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        // With no binder SDK no request is sent, and the callback is never called.
        if (binderSdk != null) {
            // Captured now so the response handler can stamp it on the binder it builds.
            final String userId = binderSdk.getUserId();
            final JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("meet_key", sessionKey);
            Log.d(TAG, "retrieveMeetBinder(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String streamId) {
                    // Success with a data section yields a UserBinder holding the returned id and
                    // the user ID. Success without data yields null, which
                    // GhostSessionLeaveCallback treats as nothing to end. Any other code goes to
                    // onError.
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        UserBinder meetBinder = null;
                        JsonResponseData section = resp.getDatas();
                        if (section != null) {
                            meetBinder = new UserBinder();
                            meetBinder.setId(section.stringValueWithKey("id"));
                            meetBinder.setObjectId(userId);
                        }
                        if (callback != null) {
                            callback.onCompleted(meetBinder);
                        }
                    } else if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            });
        }
    }

    private String findNativeLibrary(String name) {
        ClassLoader cl = appContext.getClassLoader();
        // Only a BaseDexClassLoader can resolve library paths; other loaders give null, and
        // initBinderSdk then falls back.
        if (cl instanceof BaseDexClassLoader) {
            BaseDexClassLoader bcl = (BaseDexClassLoader) cl;
            return bcl.findLibrary(name);
        }
        return null;
    }

    private String getNativeLibraryDir() {
        String libPath = findNativeLibrary("mxisdkcore");
        if (libPath == null)
            return null;
        // findLibrary returns the full file path, so the parent is the directory the SDK config
        // needs.
        return new File(libPath).getParent();
    }

    /**
     * Initialize this session manager.
     */
    public void initialize(Application context) throws Exception {
        // Must run before joinWithUniqueId, joinSessionWithAccessToken or
        // joinSessionAsAnonymousUser, because they build the binder SDK from appContext.
        Log.d(TAG, "initialize appContext=" + context);
        appContext = context;
        MxActivityMonitor.getInstance().initialize(context);
        PreferenceSetting.getInstance().initWithContext(context);
    }

    /**
     * Get the current session.
     * 
     * @return the current session, or <code>null</code> when no session is joined
     */
    public MxSessionCoreImpl getSessionProvider() {
        // May return a session whose join is still in flight; setSessionValid is only called once
        // a join succeeds.
        return coreSession;
    }

    /**
     * Join a session with a client ID, client secret, org ID, and Unique ID
     * 
     * @param sessionId : Existed session ID
     * @param clientId : Client ID
     * @param clientSecret : Client Secret
     * @param orgId : Organization ID
     * @param uniqueId : Unique ID of this user
     * @param domain : Server domain
     * @param listener : Session event listener
     * @param callback : API callback. If joined session successfully, API
     *            {@link ApiCallback#onCompleted(Object)} will pass a {@link MxSession} object.
     *            Otherwise API {@link ApiCallback#onFailed(SessionError)} will be called with a
     *            {@link SessionError} object.
     */
    public void joinWithUniqueId(final String sessionId, String clientId, String clientSecret,
            String orgId, final String uniqueId, String domain,
            OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinWithUniqueId clientId=" + clientId + " orgId=" + orgId + " uniqueId="
                + uniqueId + "domainUrl=" + domain + " sessionId=" + sessionId);
        // Checks run in this order: an existing session gives 258, a missing required field gives
        // 2, and an open join gives 258. Of the fields, only orgId and sessionId are not checked
        // for emptiness.
        if (coreSession != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        if (TextUtils.isEmpty(clientId) ||
                TextUtils.isEmpty(clientSecret) ||
                TextUtils.isEmpty(uniqueId) ||
                TextUtils.isEmpty(domain)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        // State is set only after every check passes, so a rejected call leaves any earlier join
        // untouched.
        this.domainUrl = domain;
        initBinderSdk(domainUrl);
        initLoginModule();
        this.eventListener = listener;
        this.joinCallback = callback;
        // On expiry it tears everything down and reports error 4, unless a completion path already
        // cleared joinCallback.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    cleanup();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        this.pendingTask = new UniqueIdJoinTask(this, clientId, clientSecret, orgId, uniqueId,
                sessionId, timeout);
        // 30000 ms, so a join that has not finished within 30 s fails; each step callback removes
        // this runnable when it reports.
        handler.postDelayed(timeout, 30000);
        // The listener sits on the binder SDK just created, and it runs the queued
        // UniqueIdJoinTask once the SDK reports CONNECTED.
        binderSdk.addConnectionStateListener(new OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state,
                    ConnectionErrorReason reason, ConnectionErrorType errorType) {
                Log.i(TAG, "connectionState is " + state);
                if (state == ConnectionState.CONNECTED && pendingTask != null) {
                    pendingTask.execute();
                    pendingTask = null;
                }
            }
        });
    }

    /**
     * Join a session by access token
     * 
     * @param sessionId : Existed session ID
     * @param accessToken : Access token
     * @param domainUrl : Server's Domain URL
     * @param listener : Life cycle event listener
     * @param callback : API callback. If joined session successfully, API
     *            <code>ApiCallback.onCompleted</code> will pass a {@link MxSession} object.
     *            Otherwise API <code>ApiCallback.onFailed</code> will be called with a
     *            {@link SessionError} object.
     */
    public void joinSessionWithAccessToken(String sessionId, String accessToken, String domainUrl,
            OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.d(TAG,
                "joinSessionWithAccessToken sessionId=" + sessionId + " domainUrl=" + domainUrl);
        if (coreSession != null) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        // Unlike the unique-ID join, sessionId is not checked here; only the token and domain must
        // be non-empty.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        this.domainUrl = domainUrl;
        initBinderSdk(domainUrl);
        initLoginModule();
        this.eventListener = listener;
        this.joinCallback = callback;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    cleanup();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        // AccessTokenJoinTask logs in with the token on CONNECTED; AccessTokenLoginCallback then
        // starts the session.
        this.pendingTask = new AccessTokenJoinTask(this, accessToken, sessionId, timeout);
        handler.postDelayed(timeout, 30000);
        binderSdk.addConnectionStateListener(new OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state,
                    ConnectionErrorReason reason, ConnectionErrorType errorType) {
                Log.i(TAG, "connectionState is " + state);
                if (state == ConnectionState.CONNECTED && pendingTask != null) {
                    pendingTask.execute();
                    pendingTask = null;
                }
            }
        });
    }

    /**
     * Join a session as anonymous user by <code>sessionId</code>
     * 
     * @param sessionId : Existed session ID
     * @param domainUrl : Server's Domain URL
     * @param listener : Life cycle event listener
     * @param callback : API callback. If joined session successfully, API
     *            <code>ApiCallback.onCompleted</code> will pass a {@link MxSession} object.
     *            Otherwise API <code>ApiCallback.onFailed</code> will be called with a
     *            {@link SessionError} object.
     */
    public void joinSessionAsAnonymousUser(String sessionId, String domainUrl,
            OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinSessionAsAnonymousUser domainUrl=" + domainUrl + " sessionId=" + sessionId);
        if (coreSession != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        // An anonymous join needs a session ID and domain only; no credentials are involved.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        this.domainUrl = domainUrl;
        initBinderSdk(domainUrl);
        initLoginModule();
        this.eventListener = listener;
        this.joinCallback = callback;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    cleanup();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        // The queued step logs out first, so any earlier login on this SDK is dropped before the
        // anonymous session starts.
        this.pendingTask = new AnonymousLogoutTask(this, sessionId, timeout);
        handler.postDelayed(timeout, 30000);
        binderSdk.addConnectionStateListener(new OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state,
                    ConnectionErrorReason reason, ConnectionErrorType errorType) {
                Log.i(TAG, "connectionState is " + state);
                if (state == ConnectionState.CONNECTED && pendingTask != null) {
                    pendingTask.execute();
                    pendingTask = null;
                }
            }
        });
    }

    /**
     * Reflects only user-state updates from listeners that joinSessionWithAccountForApp
     * registered; otherwise it stays NONE.
     */
    public boolean isOnline() {
        return userState == UserState.ONLINE;
    }

    /**
     * Joins on a binder SDK the caller already logged in. There is no timeout and joinCallback is
     * not used, so this call does not block other joins except through coreSession.
     */
    public void joinSessionWithAccountForApp(final Application context, String domainUrl,
            MxBinderSdk binderSdk, final MxSessionConfig config,
            OnSessionEventListener eventCallback,
            final ApiCallback<MxSessionCoreImpl> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (coreSession != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        this.domainUrl = domainUrl;
        this.binderSdk = binderSdk;
        this.appContext = context;
        // Listeners are added on every call; they only record the latest connection and user
        // state.
        binderSdk.addConnectionStateListener(new OnConnectionStateListener() {

            @Override
            public void onConnectionStateChanged(ConnectionState state,
                    ConnectionErrorReason reason, ConnectionErrorType errorType) {
                connectionState = state;
                Log.w(TAG, "onConnectionStateChanged state=" + state);
            }
        });
        binderSdk.addUserStateListener(new OnUserStateListener() {

            @Override
            public void onUserStateChanged(UserState state, int reason) {
                Log.w(TAG, "onUserStateChanged state=" + state);
                if (state != null) {
                    userState = state;
                }
            }
        });
        // Reads the fields as last recorded; unless a listener has reported ONLINE, the join fails
        // with 272 when not connected and 273 when connected but not logged in.
        if (!isOnline()) {
            if (connectionState != ConnectionState.CONNECTED) {
                callback.onFailed(SessionErrorImp.getError(272,
                        "Client doesn't connect to Server!"));
            } else {
                callback.onFailed(SessionErrorImp.getError(273,
                        "Client doesn't login to Server"));
            }
            return;
        }
        this.eventListener = eventCallback;
        // The manager is passed as event listener, so session events reach eventCallback through
        // the forwarding methods below.
        startAppSession(config, this, new ApiCallback<MxSessionCoreImpl>() {

            @Override
            public void onCompleted(MxSessionCoreImpl result) {
                result.setSessionValid(true);
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                // A failed join drops the half-built session without touching the caller's SDK.
                cleanupForApp();
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });

    }

    /**
     * Host-app SDK variant: waits for CONNECTED with a 30 s timeout, and both failure and timeout
     * use cleanupForApp. A second call while one is pending fails, as in the other joins.
     */
    public void joinSessionAsAnonymousForApp(final Application context, String domainUrl,
            MxBinderSdk binderSdk, final MxSessionConfig config,
            OnSessionEventListener eventCallback,
            final ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (coreSession != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        this.domainUrl = domainUrl;
        this.binderSdk = binderSdk;
        this.appContext = context;
        // Unlike joinSessionWithAccountForApp, this one does not check online state; it waits for
        // CONNECTED through the queued step.
        this.eventListener = eventCallback;
        this.joinCallback = callback;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    // cleanupForApp is used here so that a timeout does not release the caller's
                    // binder SDK.
                    cleanupForApp();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        this.pendingTask = new AnonymousJoinTask(this, config, timeout);
        handler.postDelayed(timeout, 30000);
        // If the caller's SDK is already connected, the step only runs on a later CONNECTED event;
        // until then the 30 s timeout keeps running.
        binderSdk.addConnectionStateListener(new OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state,
                    ConnectionErrorReason reason, ConnectionErrorType errorType) {
                Log.i(TAG, "connectionState is " + state);
                // Listeners pile up on a reused SDK across calls, but only the one that finds
                // pendingTask set runs anything.
                if (state == ConnectionState.CONNECTED && pendingTask != null) {
                    pendingTask.execute();
                    pendingTask = null;
                }
            }
        });
    }

    /**
     * Each forwarding method here passes the event to eventListener when set, and drops it
     * otherwise, such as after either cleanup.
     */
    @Override
    public void onSessionStartReconnecting(MxSession session) {
        Log.w(TAG, "onSessionStartReconnecting");
        if (eventListener != null) {
            eventListener.onSessionStartReconnecting(session);
        }
    }

    @Override
    public void onSessionReconnected(MxSession session) {
        Log.w(TAG, "onSessionReconnected");
        if (eventListener != null) {
            eventListener.onSessionReconnected(session);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MxSession session) {
        Log.w(TAG, "onSessionReconnectTimeout");
        if (eventListener != null) {
            eventListener.onSessionReconnectTimeout(session);
        }
    }

    @Override
    public void onRecordingStatusChanged(MxSession session, RecordingStatus status) {
        Log.w(TAG, "onRecordingStatusChanged");
        if (eventListener != null) {
            eventListener.onRecordingStatusChanged(session, status);
        }
    }

    @Override
    public void onComponentStarted(MxSession session, ComponentType type) {
        Log.w(TAG, "onComponentStarted type=" + type);
        if (eventListener != null) {
            eventListener.onComponentStarted(session, type);
        }
    }

    @Override
    public void onComponentStopped(MxSession session, ComponentType type) {
        Log.w(TAG, "onComponentStopped type=" + type);
        if (eventListener != null) {
            eventListener.onComponentStopped(session, type);
        }
    }

    @Override
    public void onParticipantJoined(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterEnter participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantJoined(session, participant);
        }
    }

    @Override
    public void onParticipantUpdated(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterUpdate participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantUpdated(session, participant);
        }
    }

    @Override
    public void onParticipantLeft(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterLeft participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantLeft(session, participant);
        }
    }

    @Override
    public void onSessionEnded(MxSession session) {
        Log.w(TAG, "onSessionEnded ");
        // Clearing the callback on session end lets a new join proceed once the session itself has
        // been released.
        joinCallback = null;
        if (eventListener != null) {
            eventListener.onSessionEnded(session);
        }
    }

    @Override
    public void onSessionLockStateChange(boolean isLocked) {
        if (eventListener != null) {
            eventListener.onSessionLockStateChange(isLocked);
        }
    }

    public void clearGhostMeets() {
        // Discards queued ghost sessions without ending or leaving them on the server.
        ghostSessions.clear();
    }

    public void checkGhostMeets() {
        Log.d(TAG, "checkGhostMeets");
        // Does nothing unless the current binder SDK is connected, so queued sessions wait for a
        // later call.
        if (binderSdk != null
                && binderSdk.getConnectionState() == ConnectionState.CONNECTED) {
            // Handles at most one queued session per call; poll gives null on an empty queue,
            // which leaveGhostSession ignores. A polled session is not requeued if the leave
            // fails, and the outcome is only logged.
            GhostSession session = ghostSessions.poll();
            leaveGhostSession(session, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG,
                            "leaveOrEndGhostSession: errorCode={}, message={}",
                            errorCode, errorMessage);
                }
            });
        }
    }
}
