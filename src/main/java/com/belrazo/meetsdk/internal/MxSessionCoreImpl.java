/*
 * Runs a live meeting session on top of a LiveSessionInteractorImpl. It starts or joins a meet,
 * creates and tracks one provider per feature (chat, VoIP audio, video, screen share, file
 * presenting), and forwards session and roster events from the interactor to the listeners the SDK
 * user registered. Many operations are gated on mSessionValid, which is set from outside through
 * setSessionValid, and on the calling thread: component join and start methods must run off the
 * main thread, while mute, recording and quit methods must run on it. Active providers are held
 * both in typed fields and in mComponents, which receives reconnect notifications; a provider is
 * reset when it reports leaving or its join fails. Mute and recording requests can go straight to
 * the binder SDK as JSON requests, and quitSession or forceEndSession set mIsEnding so the
 * interactor's own end event is not reported twice before cleanup releases everything.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProvider;
import com.belrazo.meetsdk.video.MxVideoProviderImp;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This is a bridge class between SDK User and SDK.
 */
public class MxSessionCoreImpl extends MxSession implements MxSessionProvider, LiveSessionInteractor.OnLiveSessionEventListener, LiveSessionInteractor.OnSessionRosterEventsListener, LiveSessionInteractor.ComponentStatusListener {
    /**
     * Package-visible so the recording callbacks in this package log under the same tag.
     */
    final static String  TAG = "MxSessionCoreImpl";
    private Context mContext;
    /**
     * Package-visible because StartRecordingCallback reads it to fetch the recording URL. It is
     * created in initSession and set to null by cleanup, which is why many methods check it for
     * null before use.
     */
    LiveSessionInteractor liveSessionInteractor;
    private MxBinderSdk mBinderSdk;
    private OnSessionEventListener mSessionEventListener;
    private OnLifeCycleEventListener mLifeCycleListener;
    /**
     * Gate for the join, mute, recording and query methods. It starts false and changes only
     * through setSessionValid, which this class does not call itself, and through cleanup, which
     * resets it.
     */
    private boolean mSessionValid = false;
    /**
     * Receives host and presenter changes; set through setOnRosterRoleChangedListener and may stay
     * null.
     */
    private OnRosterRoleChangedListener roleEvent;
    private MxSessionEventListener mMxSessionEventListener;
    private ChatProviderImpl mChatProvider;
    private AudioProviderImpl mVoipProvider;
    private MxVideoProviderImp mVideoProvider;
    private MxScreenShareProviderImpl mSShareProvider;
    private FilePresentingProviderImpl mFilePresentingProvider;
    /**
     * Providers currently active, kept alongside their typed fields so reconnect events can be
     * fanned out to each one. Each join or start method adds its provider before joining, and the
     * reset helpers remove it again.
     */
    private ArrayList<MxComponent> mComponents = new ArrayList<>();
    /**
     * Makes onSessionUpToDate fire once per session; it is reset only in initSession.
     */
    private boolean mIsMeetInfoUpdated;
    /**
     * Set by quitSession and endSession before the leave or end request and never cleared
     * afterwards, so a later onSessionEnded from the interactor is not reported a second time.
     */
    private boolean mIsEnding = false;

    /**
     * The join callback waiting for its result. A completed startMeet or joinMeet only stores it
     * here; onSessionReady later completes it with the session key and clears it.
     */
    private ApiCallback<String> onSessionStartCallback;

    /**
     * Builds the interactor and wires the listeners immediately, so joinSession can be called
     * right after construction; the context is kept for creating media providers.
     */
    public MxSessionCoreImpl(Context context, MxBinderSdk sdk, String token) {
        Log.i(TAG, "MxSessionCoreImpl context=" + context);
        mContext = context;
        initSession(sdk);
    }

    private void initSession(MxBinderSdk sdk) {
        Log.w(TAG, "init sdk=" + sdk);
        mBinderSdk = sdk;
        liveSessionInteractor = new LiveSessionInteractorImpl();
        // This instance serves as both the live-session and roster event listener, and on the next
        // line also as the component status listener.
        liveSessionInteractor.init(sdk, this, this);
        liveSessionInteractor.setOnComponentStatusListener(this);
        mIsMeetInfoUpdated = false;
        // MXTracer server logs are routed through the interactor. The listener reads the field at
        // call time, which is why cleanup unregisters it before setting liveSessionInteractor to
        // null.
        MXTracer.setServerLogListener(new OnServerLogListener() {
            @Override
            public void onOutputServerLog(String className, int level, String text) {
                liveSessionInteractor.postServerLog(className, text);
            }
        });
    }

    /**
     * Sends SET_RECORDING_STATE for the session's binder with the state's numeric value and a
     * fresh request id; start, pause, resume and stop recording all end here. Only final responses
     * reach the callback: success completes it with null, a done but failed response fails it, and
     * any other response is ignored.
     */
    private void setRecordingState(MxRecordingStatus state, final ApiCallback<Void> callback) {
        JsonRequest request = new JsonRequest("SET_RECORDING_STATE");
        request.setObjectId(liveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("state", state.value());
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    postServerLog(TAG, "setRecordingState failed with response=" + response);
                    Log.e(TAG, "Failed to set recording status and error code is " + response.getErrorCode()
                            + ", error message is " + response.getErrorDescription());
                    if (callback != null) {
                        // This failure always uses error 1795 with the server's description; the
                        // server's own error code is only written to the log.
                        callback.onFailed(SessionErrorImp.getError(1795, response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "setRecordingState failed. response=" + response);
                    }
                }
            }
        });
    }

    /**
     * quit all components, will  not leave session
     */
    private void quitComponents() {
        // Asks each active provider to quit without a callback and drops its reference, then
        // empties mComponents. Unlike the reset helpers it does not call cleanup() on the
        // providers; quitSession runs this before leaving the meet.
        postServerLog(TAG, "quitComponents");
        if (null != mChatProvider) {
            mChatProvider.quitChat(null);
            mChatProvider = null;
        }

        if (null != mVoipProvider) {
            mVoipProvider.quitVoip(null);
            mVoipProvider = null;
        }

        if (null != mVideoProvider) {
            mVideoProvider.quitVideo(null);
            mVideoProvider = null;
        }

        if (null != mSShareProvider) {
            mSShareProvider.quitShare(null);
            mSShareProvider = null;
        }

        if (null != mFilePresentingProvider) {
            mFilePresentingProvider.quitShare(null);
            mFilePresentingProvider = null;
        }
        mComponents.clear();
        mChatProvider = null;
        mVoipProvider = null;
        mVideoProvider = null;
        mFilePresentingProvider = null;
    }

    /**
     * Reports a finished end or leave: the lifecycle listener first, then the caller's callback,
     * either of which may be null.
     */
    private void notifySessionEnded(ApiCallback<Void> callback) {
        if (null != mLifeCycleListener) {
            mLifeCycleListener.onSessionEnded();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * True only while an endMeet or leaveMeet request is outstanding; isEnding() exposes it and
     * cleanup clears it.
     */
    private boolean mIsEndInProgress;
    /**
     * Ends the meet through the interactor. Without an interactor the session is reported as ended
     * at once. On failure the lifecycle listener gets a GhostSession built from the current time
     * and the session key, and the caller's callback fails with the interactor's code and message.
     */
    private void endSession(final ApiCallback<Void> callback) {
        if (null != liveSessionInteractor) {
            postServerLog(TAG, "endSession callback=" + callback);
            // Set before the request, so any onSessionEnded from the interactor from now on is not
            // forwarded; the end is reported once through notifySessionEnded instead.
            mIsEnding = true;
            mIsEndInProgress = true;
            Log.i(TAG, "endSession: mIsEnding={}", mIsEnding);
            liveSessionInteractor.endMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "endMeet: completed");
                    mIsEndInProgress = false;
                    notifySessionEnded(callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + errorMsg);
                    mIsEndInProgress = false;
                    if (mLifeCycleListener != null) {
                        // The first GhostSession argument is true here, while the failure path of
                        // quitSession passes false.
                        GhostSession ghostSession = new GhostSession(true, System.currentTimeMillis(), liveSessionInteractor.getSessionKey());
                        mLifeCycleListener.onSessionEndFailed(ghostSession, errorCode, errorMsg);
                    }
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                    }
                }
            });
        } else {
            notifySessionEnded(callback);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    /**
     * Collapses the detailed recording state into the public three-value status: STOPPED to None,
     * STARTED and RESUMED to Started, PAUSED to Paused, and any other value to None. For example,
     * a raw value that maps to RESUMED is reported as Started, the same as a fresh start.
     */
    private RecordingStatus convertRecordingState(int status) {
        if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.STOPPED) {
            return RecordingStatus.None;
        } else if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.RESUMED
                || MxRecordingStatus.valueOf(status) == MxRecordingStatus.STARTED) {
            return RecordingStatus.Started;
        } else if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.PAUSED) {
            return RecordingStatus.Paused;
        }
        return RecordingStatus.None;
    }

    /**
     * clean up all components
     */
    private void clearComponentsBeforeFinish() {
        // Each reset helper does nothing when its provider is already null, so this can run after
        // quitComponents or twice without effect. Used by cleanup.
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG, "clearComponentsBeforeFinish ");
        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFileShareProvider();
    }

    /**
     * Recomputes a roster's audio status from the VoIP provider: with a provider the status is
     * looked up by the roster's SSRC, and without one it is set to null. onRosterEnter and
     * onRosterUpdate call this before notifying, so listeners see audio state that matches the
     * current provider.
     */
    private void updateVoipStatusFromComponent(SessionRoster roster) {
        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider="+mVoipProvider);
        if (mVoipProvider != null) {
            Participant.VoipStatus voipStatus = mVoipProvider.getAudioStatusBySSRC(roster.getSsrc());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus="+voipStatus);
            roster.updateAudioComponentStatus(voipStatus);
        } else {
            roster.updateAudioComponentStatus(null);
        }
    }

    /**
     * Removes the provider from mComponents, lets it clean up and drops the reference. Called when
     * VoIP is left, when its join fails, or when the whole session is cleaned up; the other reset
     * methods below follow the same steps for their provider.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider="+mVoipProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider="+mVoipProvider);
        if (mVoipProvider != null) {
            mComponents.remove(mVoipProvider);
            mVoipProvider.cleanup();
            mVoipProvider = null;
        }
    }

    private void resetChatProvider() {
        if (mChatProvider != null) {
            mComponents.remove(mChatProvider);
            mChatProvider.cleanup();
            mChatProvider = null;
        }
    }

    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider="+mVideoProvider);
        if (mVideoProvider != null) {
            mComponents.remove(mVideoProvider);
            mVideoProvider.cleanup();
            mVideoProvider = null;
        }
    }

    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider="+mSShareProvider);
        if (mSShareProvider != null) {
            mComponents.remove(mSShareProvider);
            mSShareProvider.cleanup();
            mSShareProvider = null;
        }
    }

    private void resetFileShareProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider="+ mFilePresentingProvider);
        if (mFilePresentingProvider != null) {
            mComponents.remove(mFilePresentingProvider);
            mFilePresentingProvider.cleanup();
            mFilePresentingProvider = null;
        }
    }

    /**
     * Posts one [UserInfo] line to the server log with time zone, binder id, flexible flag, the
     * name labelled as host or attendee, email and presenter flag. Called after a meet is started
     * or joined; it does nothing if the interactor or the own roster is missing.
     */
    private void logUserInfo() {
        if (liveSessionInteractor == null)
            return;

        SessionRoster roster = (SessionRoster)liveSessionInteractor.getMyRoster();
        if (roster == null)
            return;

        String timeZone = roster.getTimeZone();
        boolean isPresenter = roster.isPresenter();
        boolean isHost = roster.isHost();
        boolean isFlexible = liveSessionInteractor.isFlexible();
        String boardId = liveSessionInteractor.getBinderId();
        String info = "TimeZone:" + timeZone + " boardId=" + boardId +" isFlexible:" + isFlexible;
        if(isHost) {
            info += "HostName:" + roster.getFirstName() + " " + roster.getLastName();
        }else {
            info += "AttendeeName:" + roster.getFirstName() + " " + roster.getLastName();
        }
        info += "Email:" + roster.getEmail();
        postServerLog("[UserInfo]", info + "isPresenter:" + isPresenter);
    }

    /**
     * Main-thread guard for the user-facing control methods. Off the main thread it fails the
     * callback, if there is one, with error 5, logs msg and returns true so the caller returns at
     * once. The component join and start methods use the opposite rule and assert they are not on
     * the main thread.
     */
    private boolean rejectIfNotMainThread(String msg, ApiCallback<Void> callback) {
        if (!MxSessionManager.isInMainThread()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, msg);
            return true;
        }
        return false;
    }

    /**
     * Log util with level
     *
     * @param level level of Log: 200 error, 300 warn, 400 info, 500 debug
     * @param content content of Log
     */
    private void logByLevel(int level, String content) {
        // Every message goes to the server log. Only the four documented levels also reach the
        // local log, so any other level is posted to the server only.
        postServerLog(TAG, content);
        switch (level) {
            case 200:
                Log.e(TAG, content);
                break;
            case 300:
                Log.w(TAG, content);
                break;
            case 400:
                Log.i(TAG, content);
                break;
            case 500:
                Log.d(TAG, content);
                break;
        }
    }

    @Override
    public void cleanup() {
        // Tears down in order: the tracer listener is removed first because it calls through
        // liveSessionInteractor, then the interactor is cleaned up and dropped, then every
        // provider is reset. Afterwards calls that check for the interactor return their empty
        // value or do nothing.
        logByLevel(500, "cleanup");
        mIsEndInProgress = false;
        mSessionValid = false;
        MXTracer.setServerLogListener(null);
        if (liveSessionInteractor != null) {
            liveSessionInteractor.cleanup();
            liveSessionInteractor = null;
        }
        // With the interactor already gone, the server-log calls inside the reset helpers fall
        // back to a local error log.
        clearComponentsBeforeFinish();
        mComponents.clear();
        mSessionEventListener = null;
        mLifeCycleListener = null;
        mBinderSdk = null;
    }

    /**
     * DTMF tones go only through the VoIP provider. Without an active provider the code is dropped
     * with a warning, and the outcome is only logged, never passed back to the caller.
     */
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        if(mVoipProvider != null) {
            mVoipProvider.sendDTMF(code, new ApiCallback<Boolean>(){
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    @Override
    public void joinSession(SessionConfig config, @NonNull final ApiCallback<String> callback,
                            @NonNull OnSessionEventListener sessionEventListener) {
        Log.w(TAG, "joinSession with SessionConfig");
        // Converts the public SessionConfig into MxSessionConfig and delegates to the overload
        // below.
        joinSession(new MxSessionProvider.MxSessionConfig(config), callback,sessionEventListener);
    }

    @Override
    public void setSessionValid(boolean valid) {
        // Called from outside this class to open or close the gate checked by the join, mute,
        // recording and query methods.
        mSessionValid = valid;
    }

    @Override
    public void joinSession(MxSessionConfig config, final ApiCallback<String> callback,
                            OnSessionEventListener sessionEventListener) {
        // An empty sessionId starts a new meet; otherwise the existing meet with that id is joined
        // under config.username. Failures reach the callback at once with the interactor's code,
        // but success is deferred: the callback is only stored and is completed by onSessionReady.
        // The event listener is stored before either request.
        logByLevel(500, "joinSession config=" + config + " callback=" + callback);
        mSessionEventListener = sessionEventListener;
        if (TextUtils.isEmpty(config.sessionId)) {
            Log.i(TAG, "joinSession(), start Meet");
            postServerLog(TAG, "Try to Start Meet");
            liveSessionInteractor.startMeet(config, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String topic) {
                    postServerLog(TAG, "Meet is started.");
                    logUserInfo();
                    // Stored rather than completed, because onSessionReady completes it with the
                    // session key; the topic argument is only logged.
                    onSessionStartCallback = callback;
                    logByLevel(500, "Session is started sessionKey=" + topic);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                    } else {
                        Log.e(TAG, "Session failed to start code" + errorCode + " message=" + errorMsg);
                    }
                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + config.sessionId);
            postServerLog(TAG, "Try to Join Meet");
            liveSessionInteractor.joinMeet(config.sessionId, config.username, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String topic) {
                    postServerLog(TAG, "Meet is joined.");
                    logUserInfo();
                    onSessionStartCallback = callback;
                    logByLevel(500, "Session is joined sessionKey=" + topic);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + errorCode + " message=" + errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Starts the chat component. A null callback or listener throws before anything else; an
     * invalid session fails with 259 and an existing chat provider with 1537, both without
     * creating anything. The new provider is registered in mComponents before joining and is reset
     * again if the join fails or the chat is later left.
     */
    @Override
    public void joinChat(final ChatProvider.OnChatEventListener listener, final ApiCallback<ChatProvider> callback)
            throws Exception {
        postServerLog(TAG, "joinChat mSessionValid=" + mSessionValid);
        MxSessionManager.assertNonMainThread();
        if (callback == null || listener == null) {
            postServerLog(TAG, "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }

        if (null != mChatProvider) {
            callback.onFailed(SessionErrorImp.getError(1537));
            logByLevel(200, "joinChat chat_already_in_progress");
            return;
        }

        logByLevel(500, "joinChat start");
        mChatProvider = new ChatProviderImpl(mBinderSdk, liveSessionInteractor);
        // Added before joinChat, so reconnect events reach the provider while the join is still in
        // progress.
        mComponents.add(mChatProvider);
        mChatProvider.setChatLeftListener(new ChatProviderImpl.OnChatLeftListener() {
            @Override
            public void onChatLeft() {
                resetChatProvider();
            }
        });

        mChatProvider.joinChat(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(mChatProvider);
                logByLevel(500, "joinChat completed");
            }

            @Override
            public void onFailed(SessionError error) {
                resetChatProvider();
                callback.onFailed(error);
                logByLevel(200, "joinChat failed");
            }

        });
    }

    /**
     * Starts VoIP audio with the same checks as joinChat, using 1026 when audio is already active.
     * Besides joining, it wires two listeners that keep the session's rosters in step with the
     * audio server: one resets the provider when VoIP is left, and one updates rosters per SSRC.
     */
    @Override
    public void joinAudioWithVoip(final boolean isMuted, final VoipProvider.OnVoipEventListener listener, final ApiCallback<VoipProvider> callback)
            throws Exception {
        postServerLog(TAG, "joinAudioWithVoip isMuted=" + isMuted);
        MxSessionManager.assertNonMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }

        if (null != mVoipProvider) {
            callback.onFailed(SessionErrorImp.getError(1026));
            return;
        }

        logByLevel(500, "joinAudioWithVoip start");
        mVoipProvider = new AudioProviderImpl(mContext);
        mComponents.add(mVoipProvider);
        mVoipProvider.initWith(mBinderSdk, liveSessionInteractor);
        mVoipProvider.setOnLeftListener(new MxVoipProvider.OnVoipLeftListener() {
            @Override
            public void onVoipLeft(VoipProvider voipProvider) {
                postServerLog(TAG, "onVoipLeft");
                // Resets first, then refreshes the own roster: with the provider gone,
                // updateVoipStatusFromComponent sets the own audio status to null before listeners
                // are told. If the session is no longer valid, getMyself returns null and
                // listeners receive a null participant.
                resetVoipProvider();
                onRosterUpdate(getMyself());
            }
        });

        mVoipProvider.setOnRosterEventListener(new MxVoipProvider.OnVoipRosterEventListener() {
            @Override
            public void onVoipRostersUpdated(List<AudioRoster> rosters) {
                // Nothing to update once cleanup has dropped the interactor.
                if (liveSessionInteractor == null) {
                    return;
                }
                // Each entry is matched by SSRC: the own entry updates the own roster directly,
                // and any other entry is looked up among the participants. A matched roster then
                // goes through onRosterUpdate, which recomputes its audio status from the provider
                // and notifies the listener; unknown SSRCs are only logged.
                for (AudioRoster roster : rosters) {
                    Participant.VoipStatus voipStatus = roster.isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute;
                    // If the provider has been reset, the remaining entries are skipped, because
                    // the self-SSRC comparison needs it.
                    if (mVoipProvider == null) {
                        break;
                    }
                    SessionRoster sessionRoster = null;
                    if (mVoipProvider.getSelfSSRC() == roster.ssrc) {
                        sessionRoster = (SessionRoster) liveSessionInteractor.getMyRoster();
                        sessionRoster.updateAudioComponentStatus(voipStatus);
                    } else {
                        sessionRoster = (SessionRoster) liveSessionInteractor.getParticipantBySSRC(roster.ssrc);
                    }
                    if (sessionRoster != null) {
                        onRosterUpdate(sessionRoster);
                        postServerLog(TAG, "onVoipRostersUpdated roster=" + sessionRoster);
                    } else {
                        postServerLog(TAG, "onVoipRostersUpdated: cannot find the user by " + roster.ssrc);
                    }

                }
            }

            @Override
            public void onVoipRostersLeft(List<AudioRoster> rosters) {
                // Uses the same matching as onVoipRostersUpdated, but the own roster's audio
                // status is cleared to null, and rosters that are not found are skipped without a
                // log.
                postServerLog(TAG, "onVoipRostersLeft roster=");
                if (liveSessionInteractor == null) {
                    return;
                }
                for (AudioRoster roster : rosters) {
                    Log.d(TAG, "mAudioProvider=="+mVoipProvider);
                    if (mVoipProvider == null) {
                        break;
                    }
                    SessionRoster sessionRoster = null;
                    if (mVoipProvider.getSelfSSRC() == roster.ssrc) {
                        sessionRoster = (SessionRoster) liveSessionInteractor.getMyRoster();
                        sessionRoster.updateAudioComponentStatus(null);
                    } else {
                        sessionRoster = (SessionRoster) liveSessionInteractor.getParticipantBySSRC(roster.ssrc);
                    }
                    if (sessionRoster != null) {
                        onRosterUpdate(sessionRoster);
                        postServerLog(TAG, "onVoipRostersLeft roster=" + sessionRoster);
                    }
                }
            }
        });

        // Only the initial mute state is set; the other VoipConfig fields keep their defaults.
        final MxVoipProvider.VoipConfig voipConfig = new MxVoipProvider.VoipConfig();

        voipConfig.isMuted = isMuted;
        mVoipProvider.joinVoip(voipConfig, listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // After joining, the own roster is pushed through onRosterUpdate, so its audio
                // status is re-read from the now active provider before the caller is told.
                if (liveSessionInteractor != null) {
                    SessionRoster sessionRoster = (SessionRoster) liveSessionInteractor.getMyRoster();
                    Participant.VoipStatus voipStatus = isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute;
                    onRosterUpdate(sessionRoster);
                }
                callback.onCompleted(mVoipProvider);
                logByLevel(500, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetVoipProvider();
                callback.onFailed(error);
                logByLevel(200, "Join audio failed and error code is "
                        + error.getErrorCode() + ", error message is " + error.getErrorMessage());
            }

        });
    }

    /**
     * Starts video with the same checks as joinChat, using 1282 when video is already active. The
     * provider is reset when video is left or the join fails. Unlike VoIP, no roster state is
     * updated here.
     */
    @Override
    public void joinVideo(VideoProvider.OnVideoEventListener listener, final ApiCallback<VideoProvider> callback) throws Exception {
        postServerLog(TAG, "joinAudioWithVoip mSessionValid=" + mSessionValid);
        MxSessionManager.assertNonMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        if (null != mVideoProvider) {
            callback.onFailed(SessionErrorImp.getError(1282));
            return;
        }

        logByLevel(500, "joinVideo start");
        mVideoProvider = new MxVideoProviderImp(mContext);
        mComponents.add(mVideoProvider);
        mVideoProvider.initWith(mBinderSdk, liveSessionInteractor);
        mVideoProvider.setOnLeftListener(new MxVideoProvider.OnVideoLeftListener() {
            @Override
            public void onVideoLeft(@NonNull VideoProvider videoProvider) {
                postServerLog(TAG, "onVideoLeft");
                resetVideoProvider();
            }
        });
        mVideoProvider.joinVideo(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(mVideoProvider);
                logByLevel(500, "joinVideo successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetVideoProvider();
                callback.onFailed(error);
                logByLevel(200, "Failed to joinVideo and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }

        });
    }

    /**
     * Starts sharing this device's screen, passing param to the provider unchanged. The checks
     * match joinChat, with 514 when a screen-share provider already exists. The provider is
     * created, registered and given a stop listener that resets it, and init() runs before the
     * share starts.
     */
    @Override
    public void startScreenShare(Object param, final ScreenShareProvider.OnScreenShareEventListener listener,
                                 final ApiCallback<ScreenShareProvider> callback) throws Exception {
        postServerLog(TAG, "startScreenShare mSessionValid=" + mSessionValid);
        MxSessionManager.assertNonMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while start component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }
        // startScreenShare and joinScreenShare share mSShareProvider, so only one of them can be
        // active at a time.
        if (null != mSShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }
        postServerLog(TAG, "startScreenShare create Provider");
        mSShareProvider = new MxScreenShareProviderImpl(mContext, mBinderSdk, liveSessionInteractor);
        mComponents.add(mSShareProvider);
        mSShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });

        mSShareProvider.init();
        mSShareProvider.startScreenShare(param, listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(mSShareProvider);
                postServerLog(TAG, "Start screen share successfully");
                Log.i(TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to start screen share and error code is "
                        + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                Log.e(TAG, "Failed to start screen share and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }

        });
    }

    /**
     * Joins a screen share already running in the meet. It takes the same steps as
     * startScreenShare except for the final joinScreenShare call, and gives the same 514 refusal
     * while a provider exists.
     */
    @Override
    public void joinScreenShare(final ScreenShareProvider.OnScreenShareEventListener listener,
                                final ApiCallback<ScreenShareProvider> callback) throws Exception {
        postServerLog(TAG, "joinScreenShare mSessionValid=" + mSessionValid);
        MxSessionManager.assertNonMainThread();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }
        if (null != mSShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }

        postServerLog(TAG, "joinScreenShare create Provider");
        mSShareProvider = new MxScreenShareProviderImpl(mContext, mBinderSdk, liveSessionInteractor);
        mComponents.add(mSShareProvider);
        mSShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });

        mSShareProvider.init();
        mSShareProvider.joinScreenShare(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(mSShareProvider);
                postServerLog(TAG, "Join screen share successfully");
                Log.i(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join screen share and error code is "
                        + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                Log.e(TAG, "Failed to join screen share and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }

        });
    }

    /**
     * Joins file presenting with the same checks as the other components, using 769 when it is
     * already active. The provider is reset when it reports that presenting stopped or when the
     * join fails; onPresenterChanged also forwards presenter changes to it.
     */
    @Override
    public void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener,
                                   final ApiCallback<FilePresentingProvider> callback) throws Exception {
        postServerLog(TAG, "joinFilePresenting mSessionValid=" + mSessionValid);
        MxSessionManager.assertNonMainThread();
        Log.i(TAG, "joinFilePresenting listener="+ listener);
        if(callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!mSessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }
        if (null != mFilePresentingProvider) {
            callback.onFailed(SessionErrorImp.getError(769));
            return;
        }

        mFilePresentingProvider = new FilePresentingProviderImpl(mContext, mBinderSdk, liveSessionInteractor);
        mComponents.add(mFilePresentingProvider);
        mFilePresentingProvider.setLifecycleListener(new MxFilePresentingProvider.OnLifecycleEventListener() {
            @Override
            public void onFilePresentingStopped() {
                Log.w(TAG, "onFilePresentingStopped");
                resetFileShareProvider();
            }
        });

        mFilePresentingProvider.init();
        mFilePresentingProvider.joinShare(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(mFilePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetFileShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join File presenting and error code is "
                        + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                Log.e(TAG, "Failed to join File presenting and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }

        });
    }

    /**
     * mute
     *
     * @param participants mute peers
     * @param callback     callback
     */
    @Override
    public void mutePeers(List<Participant> participants, final ApiCallback<Void> callback) {
        // Mutes the given participants. It must run on the main thread, with a valid session and a
        // non-empty list (error 2 otherwise). With an active VoIP provider, one mute request per
        // participant goes to the audio server; without one, a single MUTE_V2 request with all
        // roster ids goes through the binder SDK.
        if (rejectIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute peers failed because of invalid session");
            return;
        }

        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (mVoipProvider != null) {
            Log.d(TAG, "mutePeers going through Audio Server");
            // Replies still to come; -1 once one has failed. The callback answers once: completed
            // after the last reply, or failed at the first failure.
            final int[] pending = {participants.size()};
            for (Participant p : participants) {
                postServerLog(TAG, "mutePeers going through Audio Server p="+p);
                mVoipProvider.mutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        // Example with three participants: pending goes 3, 2, 1, 0, and the third
                        // success completes the callback. If the second reply fails instead, the
                        // callback fails and pending becomes -1, so the third reply is ignored
                        // whether it succeeds or fails.
                        if (pending[0] > 0 && --pending[0] == 0 && callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (pending[0] > 0 && callback != null) {
                            callback.onFailed(error);
                        }
                        pending[0] = -1;
                    }
                });
            }
            return;
        }
        Log.i(TAG, "mutePeers: send mute request to biz.");
        // create the mute request
        JsonRequest jRequest = new JsonRequest("MUTE_V2");
        jRequest.setObjectId(liveSessionInteractor.getBinderId());
        jRequest.setRequestId(UUID.randomUUID().toString());

        List<String> idList = new ArrayList<String>();
        for (Participant participant : participants
                ) {
            // Each participant is cast to SessionRoster, so a Participant of another type would
            // throw ClassCastException here.
            idList.add(((SessionRoster) participant).getId());
        }

        jRequest.addDataItem("roster_ids", idList);
        mBinderSdk.sendRequest(jRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                // Only final responses answer the caller: success completes it, a done but failed
                // response fails it with the server's code and description, and anything else is
                // ignored.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "Mute peers successfully");
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to mute peers and error code is" + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * unmute
     *
     * @param participants participant list
     * @param callback     callback
     */
    @Override
    public void unmutePeers(List<Participant> participants, final ApiCallback<Void> callback) {
        // Mirrors mutePeers: the same checks, a per-participant unmute through the VoIP provider
        // when one is active, and otherwise one UNMUTE_V2 request with all roster ids.
        if (rejectIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "unmute peers failed because of invalid session");
            return;
        }
        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (mVoipProvider != null) {
            Log.i(TAG, "unmutePeers: send unmute request to mms.");
            // As in mutePeers: one answer, after the last reply or at the first failure.
            final int[] pending = {participants.size()};
            for (Participant p : participants) {
                postServerLog(TAG, "unmutePeer going through Audio Server p="+p);
                mVoipProvider.unmutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i(TAG, "unmutePeers onCompleted");
                        if (pending[0] > 0 && --pending[0] == 0 && callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (pending[0] > 0 && callback != null) {
                            callback.onFailed(error);
                        }
                        pending[0] = -1;
                    }
                });
            }
            return;
        }

        Log.i(TAG, "unmutePeers: send unmute request to biz.");
        // create the unmute request
        JsonRequest jRequest = new JsonRequest("UNMUTE_V2");
        jRequest.setObjectId(liveSessionInteractor.getBinderId());
        jRequest.setRequestId(UUID.randomUUID().toString());
        List<String> idList = new ArrayList<String>();
        for (Participant participant : participants
                ) {
            idList.add(((SessionRoster) participant).getId());
        }
        jRequest.addDataItem("roster_ids", idList);
        mBinderSdk.sendRequest(jRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "unmutePeers successfully");
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to unmute peers and error code is " + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void muteAllPeers(final ApiCallback<Void> callback) {
        // Mutes everyone in one call: through the VoIP provider's muteAll when audio is active,
        // otherwise through a MUTE_ALL_V2 request on the session's binder. Unlike mutePeers there
        // is no participant list to check.
        if (rejectIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            return;
        }

        Log.i(TAG, "muteOthers()");
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute all failed because of invalid session");
            return;
        }
        if (mVoipProvider != null) {
            postServerLog(TAG, "muteAllPeers going through Audio Server " );
            mVoipProvider.muteAll(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "muteAllPeers successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + error );
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            return;
        }
        postServerLog(TAG, "muteAllPeers going through BIZ Server " );
        // create the mute-all request
        JsonRequest jRequest = new JsonRequest("MUTE_ALL_V2");
        jRequest.setObjectId(liveSessionInteractor.getBinderId());
        jRequest.setRequestId(UUID.randomUUID().toString());
        mBinderSdk.sendRequest(jRequest, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "muteAllPeers successfully");
                    }
                    postServerLog(TAG, "muteAllPeers successfully going through BIZ Server " );
                } else if (response.isRequestDone()) {
                    Log.e(TAG, "onResponse, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode() );
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to mute all peers and error code is " + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Checks thread, session and participant before sending; each early exit fails the callback if
     * one is given.
     */
    @Override
    public void setParticipantTag(Participant participant,
                                  int tag,
                                  final ApiCallback<Void> callback) {
        if (rejectIfNotMainThread("setParticipantTag failed because of not in main thread", callback)) {
            return;
        }

        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "set participant tag failed because of invalid session");
            return;
        }

        if (participant == null) {
            Log.e(TAG, "set participant tag failed because of null participant");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        // Builds ROSTER_SET_TAG addressed by the roster's object id and roster id, with the tag as
        // a decimal string; for example, tag 7 is sent as "7". The participant must be a
        // SessionRoster.
        JsonRequest request = new JsonRequest("ROSTER_SET_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        SessionRoster roster = (SessionRoster) participant;
        request.setObjectId(roster.getObjectId());
        request.setItemId(roster.getId());
        request.addDataItem("tag", String.valueOf(tag));
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {

            }
        });
    }

    @Override
    public void startRecording(ApiCallback<String> callback) {
        postServerLog(TAG, "startRecording mSessionValid=" + mSessionValid);
        // This inline check mirrors rejectIfNotMainThread, which accepts only ApiCallback<Void>
        // and so cannot take this String callback.
        if (!MxSessionManager.isInMainThread()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, "startRecording failed not in main thread");
            return;
        }
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "startRecording callback=" + callback);
        MxRecordingStatus status = MxRecordingStatus.valueOf(liveSessionInteractor.getRecordingState());
        // A new recording can only start from STOPPED. While started, paused or resumed, the
        // callback fails with 1793 and no request is sent.
        if (status != MxRecordingStatus.STOPPED) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1793));
            }
            return;
        }
        // The caller's result is not the state change itself: StartRecordingCallback then fetches
        // the recording URL, and RecordingUrlCallback completes the caller with that URL.
        setRecordingState(MxRecordingStatus.STARTED, new StartRecordingCallback(this, callback));
    }

    @Override
    public void pauseRecording(ApiCallback<Void> callback) {
        postServerLog(TAG, "pauseRecording mSessionValid=" + mSessionValid);
        if (rejectIfNotMainThread("pauseRecording failed because of not in main thread", callback)) {
            return;
        }
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "pauseRecording callback=" + callback);
        // Unlike startRecording, pause, resume and stop check no current state locally; the
        // server's answer comes back through setRecordingState.
        setRecordingState(MxRecordingStatus.PAUSED, callback);
    }

    @Override
    public void resumeRecording(ApiCallback<Void> callback) {
        postServerLog(TAG, "resumeRecording mSessionValid=" + mSessionValid);
        if (rejectIfNotMainThread("resumeRecording failed because of not in main thread", callback)) {
            return;
        }
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "resumeRecording callback=" + callback);
        setRecordingState(MxRecordingStatus.RESUMED, callback);
    }

    public void stopRecording(ApiCallback<Void> callback) {
        postServerLog(TAG, "stopRecording mSessionValid=" + mSessionValid);
        if (rejectIfNotMainThread("stopRecording failed because of not in main thread", callback)) {
            return;
        }
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "stopRecording callback=" + callback);
        setRecordingState(MxRecordingStatus.STOPPED, callback);
    }

    @Override
    public void quitSession(final ApiCallback<Void> callback) {
        // Leaves the meet: components are quit first, then leaveMeet is sent. The caller's
        // callback completes even when leaving fails; only the lifecycle listener hears about the
        // failure.
        if (rejectIfNotMainThread("quitSession failed because of not in main thread", callback)) {
            return;
        }
        postServerLog(TAG, "quitSession mSessionValid=" + mSessionValid);
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }
        Log.w(TAG, "quitSession callback=" + callback);
        // Components are quit before leaving, while the interactor they were created with still
        // exists.
        quitComponents();
        if (null != liveSessionInteractor) {
            postServerLog(TAG, "quitSession callback=" + callback);
            mIsEnding = true;
            mIsEndInProgress = true;
            Log.i(TAG, "quitSession: mIsEnding={}", mIsEnding);
            liveSessionInteractor.leaveMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "leaveMeet: completed");
                    mIsEndInProgress = false;
                    notifySessionEnded(callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + errorMsg);
                    mIsEndInProgress = false;
                    if (mLifeCycleListener != null) {
                        // Error 3000 with a live interactor is reported as a failed end carrying a
                        // GhostSession whose first argument is false. Any other error is reported
                        // to the lifecycle listener as a normal end.
                        if (liveSessionInteractor != null && errorCode == 3000) {
                            GhostSession ghostSession = new GhostSession(false, System.currentTimeMillis(), liveSessionInteractor.getSessionKey());
                            mLifeCycleListener.onSessionEndFailed(ghostSession, errorCode, errorMsg);
                        } else {
                            mLifeCycleListener.onSessionEnded();
                        }
                    }
                    // Unlike endSession, a failed leave still completes the callback rather than
                    // failing it.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            notifySessionEnded(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * Ends the meet through endSession after the main-thread and session checks. Unlike
     * quitSession, it does not quit the active components first.
     */
    @Override
    public void forceEndSession(@NonNull final ApiCallback<Void> callback) {
        if (rejectIfNotMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }
        postServerLog(TAG, "forceEndSession mSessionValid=" + mSessionValid);
        if (!mSessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }
        Log.i(TAG, "forceEndSession start");
        endSession(callback);
    }

    /**
     * get Version of SDK
     *
     * @return version
     */
    @Override
    public String getVersion() {
        return String.format("%d.%d.%d", 3, 0, 3);
    }

    /**
     * Returns an empty string, not null, when there is no interactor.
     */
    @Override
    public String getSessionTopic() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getSessionTopic();
        }
        return "";
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        mLifeCycleListener = listener;
    }

    @Override
    public void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener) {
        roleEvent = listener;
    }

    @Override
    public void setMxSessionEventListener(
            MxSessionEventListener listener) {
        mMxSessionEventListener = listener;
    }


    /**
     * Two different empty results: an empty string for an invalid session, and null when the
     * session is valid but the interactor is gone.
     */
    @Override
    public String getSessionId() {
        if (!mSessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getSessionKey();
        }

        return null;
    }

    /**
     * Three empty results: null off the main thread, an empty list for an invalid session, and
     * null without an interactor.
     */
    @Override
    public List<Participant> getParticipants() {
        if (rejectIfNotMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        }
        if (!mSessionValid) {
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getParticipants();
        }
        return null;
    }

    /**
     * This and the two readiness checks below answer false before the interactor exists or after
     * cleanup, and otherwise ask the interactor.
     */
    @Override
    public boolean isAudioConfReady() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isAudioConfReady();
        }
        return false;
    }

    @Override
    public boolean isVideoConfReady() {
        if (liveSessionInteractor == null)
            return false;

        return liveSessionInteractor.isVideoConfReady();
    }

    @Override
    public boolean isScreenShareConfReady() {
        if (liveSessionInteractor == null)
            return false;

        return liveSessionInteractor.isScreenShareConfReady();
    }

    /**
     * Null for an invalid session or after cleanup; otherwise the interactor's own roster.
     */
    @Override
    public Participant getMyself() {
        if (!mSessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (liveSessionInteractor == null) {
            return null;
        }
        return liveSessionInteractor.getMyRoster();
    }

    /**
     * Same gating as getMyself, for the host's roster.
     */
    public Participant getHostRoster() {
        if (!mSessionValid) {
            Log.e(TAG, "Get host roster failed because of invalid session");
            return null;
        }
        if (liveSessionInteractor == null) {
            return null;
        }
        return liveSessionInteractor.getHostRoster();
    }

    /**
     * Reports the interactor's view of whether each component has started in the meet, not whether
     * this session holds a provider for it; compare onComponentStarted. Any type not listed in the
     * switch reports false.
     */
    @Override
    public boolean isComponentStarted(ComponentType type) {
        if (!mSessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }

        if (liveSessionInteractor == null) {
            return false;
        }

        boolean started = false;
        switch (type) {
            case Audio:
                started = liveSessionInteractor.isAudioStarted();
                break;
            case Video:
                started = liveSessionInteractor.isVideoStarted();
                break;
            case ScreenShare:
                started = liveSessionInteractor.isScreenShareStarted();
                break;
            case FilePresenting:
                started = liveSessionInteractor.isFileShareStarted();
                break;
            case Chat:
                started = liveSessionInteractor.isChatStarted();
                break;
        }

        postServerLog(TAG, "isComponentStarted type=" + type + "\uff0c isStarted=" + started);

        return started;
    }

    /**
     * Public three-value status through convertRecordingState; None for an invalid session or
     * without an interactor.
     */
    @Override
    public RecordingStatus getRecordingStatus() {
        if (!mSessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return RecordingStatus.None;
        }
        if (liveSessionInteractor == null) {
            return RecordingStatus.None;
        }
        return convertRecordingState(liveSessionInteractor.getRecordingState());
    }

    /**
     * Full recording state without collapsing it; STOPPED is returned when the session is invalid
     * or the interactor is gone.
     */
    @Override
    public MxRecordingStatus getMxRecordingStatus() {
        if (!mSessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MxRecordingStatus.STOPPED;
        }
        if (liveSessionInteractor == null) {
            return MxRecordingStatus.STOPPED;
        }
        return MxRecordingStatus.valueOf(liveSessionInteractor.getRecordingState());
    }

    /**
     * Reads the binder's telephone_numbers property, expected as a JSON array whose first element
     * lists numbers and whose second lists matching locations, and pairs them by index. Example:
     * [["n1","n2"],["l1","l2"]] gives two entries, n1 with l1 and n2 with l2.
     */
    @Override
    public List<PhoneNumberInfo> getTelephonyCallinNumbers() {
        postServerLog(TAG, "getTelephonyCallinNumbers mSessionValid=" + mSessionValid);
        if (!mSessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }
        List<PhoneNumberInfo> phoneNumberInfoList = new ArrayList<>();
        if (liveSessionInteractor == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return phoneNumberInfoList;
        }

        String jsonStringPhoneNumbers = mBinderSdk.getPropertyStringValue(
                liveSessionInteractor.getBinderId(), null,
                "telephone_numbers");

        Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog(TAG, "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        if (jsonStringPhoneNumbers.length() > 0)
            try {
                JSONArray jsonArray = new JSONArray(jsonStringPhoneNumbers);
                if (jsonArray.length() > 1) {
                    JSONArray numbers = (JSONArray) jsonArray.get(0);
                    JSONArray locations = (JSONArray) jsonArray.get(1);
                    // Fewer than two elements, or number and location arrays of different lengths,
                    // give an empty list.
                    if (numbers.length() == locations.length()) {
                        for (int i = 0; i < numbers.length(); i++) {
                            PhoneNumberInfo pInfo = new PhoneNumberInfo();
                            pInfo.number = numbers.getString(i);
                            pInfo.location = locations.getString(i);
                            phoneNumberInfoList.add(pInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the entries already added are still returned.
                e.printStackTrace();
                Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }

        return phoneNumberInfoList;
    }

    /**
     * Returns the live provider, or null when no screen share is active; getFilePresentingProvider
     * below works the same way.
     */
    public MxScreenShareProviderImpl getScreenShareProvider() {
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + mSShareProvider);
        return mSShareProvider;
    }

    public FilePresentingProviderImpl getFilePresentingProvider() {
        return mFilePresentingProvider;
    }

    @Override
    public boolean isFilePresenting() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isFileShareStarted();
        }
        return false;
    }

    @Override
    public boolean isScreenSharing() {
        if(liveSessionInteractor != null) {
            return liveSessionInteractor.isScreenShareStarted();
        }
        return false;
    }

    /**
     * True when the meet has any page that is not just a screen-share page. Examples: no pages
     * gives false, a single screen-share page gives false, a single normal page gives true, and
     * two or more pages give true whatever their type.
     */
    @Override
    public boolean hasFilesToSave() {
        if (liveSessionInteractor == null)
            return false;

        List<EntityBase> pageList = liveSessionInteractor.getAllPages();
        if (pageList.size() == 1) {
            BinderPage binderPage = (BinderPage) liveSessionInteractor.getAllPages().get(0);
            return !binderPage.isScreenShare();
        } else {
            return (!(liveSessionInteractor.getAllPages().size() <= 0));
        }
    }

    /**
     * This and the getters below return null rather than empty values once the interactor is gone.
     */
    @Override
    public List<EntityBase> getAllPages() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getAllPages();
        }
        return null;
    }

    @Override
    public List<BinderFile> getAllFiles() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getAllFiles();
        }
        return null;
    }

    @Override
    public BinderObject getBinderObject() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getBinderObject();
        }
        return null;
    }

    @Override
    public UserBinder getUserBinder() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getUserBinder();
        }
        return null;
    }

    /**
     * Interactor events start here: each is logged and forwarded to whichever listener is
     * registered, if any.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        postServerLog(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (mMxSessionEventListener != null) {
            mMxSessionEventListener.onSessionTimeElapsed(this, timeInSeconds);
        }
    }

    @Override
    public void onSessionUpdated() {
        // onSessionUpToDate is sent on the first update only, because mIsMeetInfoUpdated then
        // stays true. If no listener is registered yet, the flag stays false and a later update is
        // delivered instead.
        postServerLog(TAG, "onSessionUpdated mIsMeetInfoUpdated=" + mIsMeetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        if (mMxSessionEventListener != null && !mIsMeetInfoUpdated) {
            mMxSessionEventListener.onSessionUpToDate(this);
            mIsMeetInfoUpdated = true;
        }
    }

    /**
     * Forwarded only when the end did not come from quitSession or forceEndSession, which set
     * mIsEnding and report the end through notifySessionEnded themselves.
     */
    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");
        if (!mIsEnding) {
            if (mSessionEventListener != null) {
                mSessionEventListener.onSessionEnded(this);
            }
            if (mLifeCycleListener != null) {
                mLifeCycleListener.onSessionEnded();
            }
        }
    }

    /**
     * Passes the locked state read from the interactor when the event arrives.
     */
    @Override
    public void onSessionLockStateChange() {
        if (mSessionEventListener != null) {
            mSessionEventListener.onSessionLockStateChange(liveSessionInteractor.isMeetLocked());
        }
    }

    /**
     * Completes a pending joinSession callback with the session key exactly once, by clearing the
     * field after use. If no join is pending, the event is ignored.
     */
    @Override
    public void onSessionReady(String sessionKey) {
        if (onSessionStartCallback != null) {
            onSessionStartCallback.onCompleted(sessionKey);
            onSessionStartCallback = null;
        }
    }

    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");

        if (mMxSessionEventListener != null) {
            mMxSessionEventListener.onSessionExpired(this);
        }
    }

    /**
     * The session listener is told first, then every registered component, so each provider can
     * react to the lost connection.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");
        if (mSessionEventListener != null) {
            mSessionEventListener.onSessionStartReconnecting(this);
        }

        for (MxComponent mxObj : mComponents) {
            mxObj.onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");
        if (mSessionEventListener != null) {
            mSessionEventListener.onSessionReconnected(this);
        }

        for (MxComponent mxObj : mComponents) {
            mxObj.onSessionReconnected();
        }
    }

    /**
     * After the timeout the lifecycle listener is also told the session ended, once the session
     * listener and every component have been notified.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");
        if (mSessionEventListener != null) {
            mSessionEventListener.onSessionReconnectTimeout(this);
        }

        for (MxComponent mxObj : mComponents) {
            mxObj.onSessionReconnectingTimeout();
        }

        if (mLifeCycleListener != null) {
            mLifeCycleListener.onSessionEnded();
        }
    }

    /**
     * The raw state is converted with convertRecordingState, so listeners only see None, Started
     * or Paused.
     */
    @Override
    public void onSessionRecordStateChanged(int recordState) {
        postServerLog(TAG, "onSessionRecordStateChanged state=" + recordState);
        if (null != mSessionEventListener) {
            mSessionEventListener.onRecordingStatusChanged(this,
                    convertRecordingState(recordState));
        }
    }

    /**
     * Besides the role listener, an active file-presenting provider is told about the new
     * presenter.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (roleEvent != null) {
            roleEvent.onPresenterChanged();
        }
        if(mFilePresentingProvider != null) {
            mFilePresentingProvider.onPresenterChanged();
        }
    }

    @Override
    public void onHostChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (roleEvent != null) {
            roleEvent.onHostChanged();
        }
    }

    @Override
    public void onRosterEnter(Participant roster) {
        // The audio status is refreshed from the VoIP provider before listeners see the new
        // participant; a null roster is passed on to the listener unchanged.
        logByLevel(500, "onRosterEnter participant="+roster);
        Log.d(TAG, "onRosterEnter participant="+roster);
        if(roster != null) {
            updateVoipStatusFromComponent((SessionRoster) roster);
        }
        if (null != mSessionEventListener) {
            mSessionEventListener.onParticipantJoined(this, roster);
        }
    }

    @Override
    public void onRosterUpdate(Participant roster) {
        // Also called from the VoIP callbacks to push audio status changes to listeners.
        logByLevel(500, "onRosterUpdate participant="+roster);
        Log.d(TAG, "onRosterUpdate participant="+roster);
        if(roster != null) {
            updateVoipStatusFromComponent((SessionRoster) roster);
        }
        if (null != mSessionEventListener) {
            mSessionEventListener.onParticipantUpdated(this, roster);
        }
    }

    @Override
    public void onRosterLeft(Participant roster) {
        // No audio status refresh on leave; the listener gets the participant as it is.
        postServerLog(TAG, "onRosterLeft participant="+roster);
        if (null != mSessionEventListener) {
            mSessionEventListener.onParticipantLeft(this, roster);
        }
    }

    @Override
    public boolean isHost() {
        if (liveSessionInteractor == null)
            return false;
        return liveSessionInteractor.isHost();
    }

    @Override
    public boolean isPresenter() {
        if (liveSessionInteractor == null)
            return false;
        return liveSessionInteractor.isPresenter();
    }

    @Override
    public boolean isAttendee() {
        // Anyone who is not host counts as an attendee, including when the interactor is gone,
        // because isHost then returns false.
        return !isHost();
    }

    @Override
    public boolean isFlexible() {
        if (liveSessionInteractor == null)
            return false;
        return liveSessionInteractor.isFlexible();
    }

    @Override
    public SessionRoster getPresenter() {
        if (liveSessionInteractor != null) {
            // The interactor's presenter is cast to SessionRoster.
            return (SessionRoster) liveSessionInteractor.getPresenter();
        } else {
            return null;
        }
    }

    @Override
    public boolean isOtherVideoStarted() {
        if (liveSessionInteractor == null)
            return false;
        return liveSessionInteractor.isOtherVideoStarted();
    }

    @Override
    public LiveSessionInteractor getLiveSessionInteractor() {
        return liveSessionInteractor;
    }

    @Override
    public void postServerLog(String className, String content) {
        // Without an interactor the message is not sent to the server; only a local error is
        // logged.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog(className, content);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    @Override
    public void setHostTo(Participant roster) {
        postServerLog(TAG, "setHostTo participant="+roster);
        liveSessionInteractor.setHostTo(roster, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errorCode, String errorString) {

            }
        });
    }

    @Override
    public void setPresenterTo(Participant roster) {
        postServerLog(TAG, "setPresenterTo participant="+roster);
        liveSessionInteractor.setPresenterTo(roster, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errorCode, String errorString) {

            }
        });
    }

    /**
     * Reclaims host through the interactor; its error code and text become a SessionError, or are
     * logged when no callback is given.
     */
    @Override
    public void reclaimHost(final ApiCallback<Void> callback) {
        postServerLog(TAG, "reclaimHost ");
        liveSessionInteractor.reclaimHost(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorString));
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + errorCode + " message=" + errorString);
                }
            }
        });
    }

    @Override
    public void IsSameUser(SessionRoster roster1, SessionRoster roster2, Interactor.Callback<Void> callback) {
        // Without an interactor the callback is not called; the same holds for
        // fetchMeetRecordingPublicViewUrl below.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.sameUser(roster1, roster2, callback);
        }
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback) {
        if (liveSessionInteractor != null) {
            liveSessionInteractor.fetchMeetRecordingPublicViewUrl(callback);
        }
    }

    @Override
    public BinderPage getSharingPage() {
        if (liveSessionInteractor == null)
            return null;

        return liveSessionInteractor.getSharingPage();
    }

    @Override
    public void inviteToMeet(List<String> sendToUsers,
                             List<String> sendToEMails,
                             List<String> sendToPhones,
                             List<String> sendToGroups,
                             Map<String, List<String>> sendToConnects,
                             String welcomeMessage, final ApiCallback<Void> callback) {
        // Passes every recipient list through unchanged. With no interactor nothing is sent and
        // the callback is not called.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.inviteToMeet(sendToUsers, sendToEMails, sendToPhones, sendToGroups, sendToConnects, welcomeMessage, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorString));
                    }
                }
            });
        }
    }

    /**
     * lock the meet
     * @param callback
     */
    public void lockMeet(final Interactor.Callback<Void> callback) {
        // Like unlockMeet and expelUser below, this does nothing without an interactor, and the
        // callback is then not called.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.lockMeet(callback);
        }
    }

    /**
     * unlock the meet
     * @param callback
     */
    public void unlockMeet(final Interactor.Callback<Void> callback) {
        if (liveSessionInteractor != null) {
            liveSessionInteractor.unlockMeet(callback);
        }
    }

    /**
     * is the meeting locked
     * @return true ---locked   false --- unlocked
     */
    public boolean isMeetLocked() {
        // Reports unlocked when there is no interactor.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isMeetLocked();
        }
        return false;
    }

    /**
     * expel a participant from the meet
     * @param participant the participant to be expelled
     */
    public void expelUser(final SessionRoster participant, final Interactor.Callback<Void> callback){
        if (liveSessionInteractor != null) {
            liveSessionInteractor.expelUser(participant, callback);
        }
    }

    /**
     * get all the participants that have left
     * @return participants that have left
     */
    public List<SessionRoster> getLeftRosters() {
        // Null rather than an empty list without an interactor.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getLeftRosters();
        }
        return null;
    }

    @Override
    public Bitmap getMonitorBitmap() {
        // The monitor bitmap comes only from the screen-share provider; null when none is active.
        if (mSShareProvider != null) {
            return mSShareProvider.getMonitorBitmap();
        }
        return null;
    }

    /**
     * Reflects mIsEndInProgress, not mIsEnding: true only while an endMeet or leaveMeet request is
     * outstanding, and false again once it answers either way.
     */
    public boolean isEnding() {
        return mIsEndInProgress;
    }

    @Override
    public void onComponentStarted(ComponentType type) {
        // notify only when the component was not started through this session
        boolean started = false;
        // started is true only when this session holds no provider of that type. Example: the
        // meet's video starts while mVideoProvider is null, so the listener is told; if joinVideo
        // created the provider, the event is not forwarded.
        switch (type) {
            case Audio:
                started = mVoipProvider == null;
                break;
            case Video:
                started = mVideoProvider == null;
                break;
            case ScreenShare:
                started = mSShareProvider == null;
                break;
            case FilePresenting:
                started = mFilePresentingProvider == null;
                break;
            case Chat:
                started = mChatProvider == null;
                break;
        }
        if (mSessionEventListener != null) {
            if(started)
                mSessionEventListener.onComponentStarted(this, type);
        }
    }

    @Override
    public void onComponentStopped(ComponentType type) {
        // Forwarded for every type without checking local providers; mSessionEventListener must
        // already have been set by joinSession.
        mSessionEventListener.onComponentStopped(this, type);
    }
}
