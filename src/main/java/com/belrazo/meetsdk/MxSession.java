package com.belrazo.meetsdk;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.sdk.Logger;
import com.belrazo.util.Log;

import java.util.List;

/**
 * <p>This class is the base class for all MxMeet APIs, user can
 * use this class to join a new meeting session.
 * User should call the static method
 * {@link #joinSessionWithUniqueId(String, String, String, String, String, String, OnSessionEventListener, ApiCallback)}
 * or {@link #joinSessionAsAnonymousUser(String, String, OnSessionEventListener, ApiCallback)}
 * to create a new session. When user wants to quit current session,
 * just need to call instance method {@link #quitSession(ApiCallback)}.
 * <p>When user wants to end current session from any user's end,
 * just need to call instance method {@link #forceEndSession(ApiCallback)}.
 * The session could be ended for all other users' end after this operation
 * is done.
 *
 */
public abstract class MxSession {

    /**
     * Possible session component types: Chat, Video, Audio, ...
     */
    public static enum ComponentType {

        /** Indicate the chat component */
        Chat,

        /** Indicate the audio component */
        Audio,

        /** Indicate the video component */
        Video,

        /** Indicate the screen share component */
        ScreenShare,

        /** Indicate the file presenting component */
        FilePresenting
    }

    /**
     * Recording state returned by getRecordingStatus and passed to onRecordingStatusChanged. None
     * is the state before any recording has started.
     */
    public static enum RecordingStatus {

        /** Recording hasn't started */
        None,

        /** Recording is started */
        Started,

        /** Recording is paused */
        Paused
    }

    /**
     * <p>Interface for lifecycle events of current session
     * <p>The lifecycle of current session should be like this:
     * joining -> {@link OnSessionEventListener#onParticipantJoined(MxSession, Participant)} -> ...
     * -> {@link OnSessionEventListener#onSessionStartReconnecting(MxSession)} ->{@link OnSessionEventListener#onSessionReconnected(MxSession)}-> ...
     * -> {@link OnSessionEventListener#onSessionEnded(MxSession)}
     * <p>All callbacks are called on main thread
     */
    public static interface OnSessionEventListener {

        /**
         * Called when a connection with server is lost and reconnecting with server
         *
         * @param session current session instance the callback relevant
         */
        public void onSessionStartReconnecting(MxSession session);

        /**
         * Called when a connection with server is reconnected
         *
         * @param session current session instance the callback relevant
         */
        public void onSessionReconnected(MxSession session);

        /**
         * Called when connecting with server times out
         *
         * @param session current session instance the callback relevant
         */
        public void onSessionReconnectTimeout(MxSession session);

        /**
         * Called when recording status for current session is changed.
         *
         * @param session current session instance the callback relevant
         * @param status Current recording status
         */
        public void onRecordingStatusChanged(MxSession session, RecordingStatus status);

        /**
         * Called when some one starts a sub-component in current session, Chat, Video, Audio, etc.
         *
         * @param session current session instance the callback relevant
         * @param componentType Type for the specified component
         */
        public void onComponentStarted(MxSession session, ComponentType componentType);

        /**
         * Called when some one stops a sub-component in current session, Chat, Video, Audio, etc.
         *
         * @param session current session instance the callback relevant
         * @param componentType Type for the specified component
         */
        public void onComponentStopped(MxSession session, ComponentType componentType);

        /**
         * Called when a new participant joins current session.
         *
         * @param session current session instance the callback relevant
         * @param participant The new joined participant
         */
        public void onParticipantJoined(MxSession session, Participant participant);

        /**
         * Called when the property of a participant is changed.
         *
         * @param session current session instance the callback relevant
         * @param participant The updated participant
         */
        public void onParticipantUpdated(MxSession session, Participant participant);

        /**
         * Called when a participant quits current session.
         *
         * @param session current session instance the callback relevant
         * @param participant The exited participant
         */
        public void onParticipantLeft(MxSession session, Participant participant);

        /**
         * Called after the session is ended so that all the user
         * can quit this session now.
         *
         * @param session current session instance the callback relevant
         */
        public void onSessionEnded(MxSession session);

        /**
         *
         * @param locked Whether the session becomes locked or not, "true" means locked
         */
        public void onSessionLockStateChange(boolean locked);

    }

    /**
     * This method is used to initialize the SDK.
     * This method must be called firstly.
     * @param application Application information, pass in
     * @throws Exception throw exception if failed to init
     */
    public static void initialize(@Nullable Application application) throws Exception {
        // Throws when called on the main thread, so initialization has to run on a worker thread.
        // The join methods make the same check.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().initialize(application);
        // Set only after the manager has initialized without throwing. While this is false, every
        // join method throws.
        initialized = true;
    }

    /**
     * This method is used to set a logger to intercept all logs
     * @param loggerListener logger for all logs
     */
    public static void setLoggerListener(final LoggerListener loggerListener) {
        // Passing null removes the current logger instead of wrapping a null listener.
        if (loggerListener == null) {
            Log.setLogger(null);
            return;
        }
        // Adapts the listener to the SDK logger. Only the two-argument d, i, w and e calls reach
        // the listener. Verbose messages and every overload that carries a Throwable are dropped.
        Logger logger = new Logger() {
            @Override
            public void v(String s, String s1) {

            }

            @Override
            public void v(String s, String s1, Throwable throwable) {

            }

            @Override
            public void d(String s, String s1) {
                loggerListener.d(s, s1);
            }

            @Override
            public void d(String s, String s1, Throwable throwable) {

            }

            @Override
            public void i(String s, String s1) {
                loggerListener.i(s, s1);
            }

            @Override
            public void i(String s, String s1, Throwable throwable) {

            }

            @Override
            public void w(String s, String s1) {
                loggerListener.w(s, s1);
            }

            @Override
            public void w(String s, String s1, Throwable throwable) {

            }

            @Override
            public void e(String s, String s1) {
                loggerListener.e(s, s1);
            }

            @Override
            public void e(String s, String s1, Throwable throwable) {

            }
        };
        Log.setLogger(logger);
    }

    /**
     * This method is used to set a customized logger
     * @param logger logger for all logs
     */
    public static void setLogger(final com.belrazo.sdk.Logger logger) {
        // Unlike setLoggerListener, the logger is installed as given, so all of its overloads are
        // called.
        Log.setLogger(logger);
    }

    /**
     * <p>Create a new session for the user with the specified parameters, register the
     * callbacks for current session and join the session finally
     * <p>The session id should be different for all times of session creation
     *
     * @param userId The unique id for the user, could be any value the caller set
     *               user's account id/email/accId, etc
     * @param displayName The display name for the user,
     *                    including display name and last name
     * @param sessionId The unique session id for the new session, should be different every time
     * @param meetPageUrl The url address for current session
     * @param accountToken
     *
     * @param sessionEventListener The listener for lifecycle events of current session
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to create the session
     * @return if failed, there will be an error in the callback parameters
     */
    public static void joinSessionWithUniqueId(@NonNull String userId,
                                               @NonNull String displayName,
                                               @NonNull String sessionId,
                                               @Nullable String meetPageUrl,
                                               @Nullable String accountToken,
                                               @Nullable String thirdTransitKey,
                                               @NonNull OnSessionEventListener sessionEventListener,
                                               @NonNull ApiCallback<MxSession> callback
                                               ) throws Exception {
        // A missing initialize is reported before a missing listener or callback. With both
        // missing, the message names initialize. The string arguments are not checked here.
        if (sessionEventListener == null || !initialized || callback == null) {
            if (!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");

            throw new Exception("listener/callback is required!");
        }
        // Runs only after the argument checks, so a bad call fails with the argument message even
        // on the main thread.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinWithUniqueId(sessionId, thirdTransitKey, accountToken, null, userId, meetPageUrl, sessionEventListener, callback);
    }

    /**
     * <p>Join into an existed session with org id and account token
     *
     * @param sessionId The session id for the session The user trying to join.
     * @param accountToken
     * @param orgId The org id for the account token
     * @param sessionEventListener The listener for all lifecycle events
     * @param callback callback for current operation
     * @throws Exception throw exception if some required component is missed
     * @return if failed, there will be an error in the callback parameters
     */
    public static void joinSessionWithAccessToken(@NonNull String sessionId,
                                                  @NonNull String accountToken,
                                                  @NonNull String orgId,
                                                  @NonNull OnSessionEventListener sessionEventListener,
                                                  @NonNull ApiCallback<MxSession> callback ) throws Exception {
        // Same checks, in the same order, as joinSessionWithUniqueId.
        if (!initialized || sessionEventListener == null ||
                callback == null) {
            if(!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");

            throw new Exception("listener/callback is required!");
        }
        // Throws when called on the main thread.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinSessionWithAccessToken(sessionId, accountToken, DEFAULT_DOMAIN, sessionEventListener, callback);
    }

    /**
     * <p>Login user as anonymous user and join this session
     *
     * @param displayName The display name for the user,
     *                    including display name and last name
     * @param sessionId The session id for the session the user trying to join
     * @param sessionEventListener The listener for lifecycle events of current session
     * @param callback callback for current operation
     * @throws Exception throw exception if some required component is missed
     * @return if failed, there will be an error in the callback parameters
     */
    public static void joinSessionAsAnonymousUser(@NonNull String displayName,
                                                  @NonNull String sessionId,
                                                  @NonNull OnSessionEventListener sessionEventListener,
                                                  @NonNull ApiCallback<MxSession> callback) throws Exception {
        // Same checks, in the same order, as joinSessionWithUniqueId. Display name and session id
        // are not checked here.
        if (!initialized || sessionEventListener == null || callback == null) {
            if(!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");

            throw new Exception("listener/callback is required!");
        }

        // Throws when called on the main thread.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinSessionAsAnonymousUser(sessionId, DEFAULT_DOMAIN, sessionEventListener, callback);
    }


    /**
     * Holds a session id, a host flag and an enqueue time. The fields are public and can be
     * changed after construction.
     */
    public static class GhostSession
    {
        public GhostSession(boolean isHost, long enqueueTime, String sessionId)
        {
            this.mIsHost = isHost;
            this.mEnqueueTime = enqueueTime;
            this.mSessionId = sessionId;
        }

        /**
         * Equality uses only the host flag and the session id. Two entries with different enqueue
         * times still compare equal. A null session id equals only another null id.
         */
        @Override
        public boolean equals(Object other){
            if(this == other)
                return true;

            if(other == null || GhostSession.class != other.getClass())
                return false;

            GhostSession gs = (GhostSession)other;
            if(this.mIsHost != gs.mIsHost)
                return false;

            return this.mSessionId != null ? this.mSessionId.equals(gs.mSessionId):gs.mSessionId == null;
        }

        @Override
        public int hashCode(){
            int result = this.mIsHost ? 1 : 0;
            result = 31 * result + (this.mSessionId != null ? this.mSessionId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString(){
            return  "GhostSession{" +
                    "mIsHost=" + this.mIsHost +
                    ", mEnqueueTime=" + this.mEnqueueTime +
                    ", mSessionId='" + this.mSessionId + '\'' +
                    '}';

        }

        public boolean mIsHost;
        public long mEnqueueTime;
        public String mSessionId;
    }

    /**
     * Chat module sub api:
     */

    /**
     * <p>Call out the chat module of current session
     *
     * @param chatListener Called when caller join chat success
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to join chat
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void  joinChat(@NonNull ChatProvider.OnChatEventListener chatListener,
                                   @Nullable ApiCallback<ChatProvider> callback) throws Exception;

    /**
     * Audio/VoIP moudule sub api:
     */

    /**
     * <p>Call out the VoIP module of current session
     *
     * @param appBgMode indicate if the SDK will be running in background
     * @param listener Event listener for lifecycle of VoIP components
     * @param callback callback for final result of current operation
     * @throws Exception throw exception if failed to join VoIP
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void joinAudioWithVoip(boolean appBgMode,
                                           @NonNull VoipProvider.OnVoipEventListener listener,
                                           @Nullable ApiCallback<VoipProvider> callback) throws Exception;

    /**
     * join video
     *
     * @param listener Called when caller join Video success
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to join video
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void joinVideo(@NonNull VideoProvider.OnVideoEventListener listener,
                                   @Nullable ApiCallback<VideoProvider> callback) throws Exception;

    /**
     * <p>Start the screen sharing, could start the billing countdown
     *
     * @param mediaProjection mediaProjection is used create vitual screen
     * @param listener Called when join screen sharing done
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to join screen sharing
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void startScreenShare(@NonNull Object mediaProjection,
                                          @NonNull ScreenShareProvider.OnScreenShareEventListener listener,
                                          @Nullable ApiCallback<ScreenShareProvider> callback) throws Exception;

    /**
     * <p>Join the screen sharing, could not start the billing countdown
     *
     * @param listener Called when join screen sharing done
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to join screen sharing
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void joinScreenShare(@NonNull ScreenShareProvider.OnScreenShareEventListener listener,
                                         @Nullable ApiCallback<ScreenShareProvider> callback) throws Exception;

    /**
     * File Presenting module sub api:
     */

    /**
     * <p>Join the file if exists and start the file sharing, could start a countdown
     * for billing. If no direct file, a new blank whiteboard will be added.
     *
     * @param listener Called when join screen sharing done
     * @param callback callback for current operation
     * @throws Exception throw exception if failed to join screen sharing
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void joinFilePresenting(@NonNull FilePresentingProvider.OnFilePresentingEventListener listener,
                                            @Nullable ApiCallback<FilePresentingProvider> callback) throws Exception;

    /**
     * <p>Mute the microphone for specified participants. The caller could not mute
     * himself by this method.
     * <p> 对指定与会人关闭麦克风（不包括自己）
     *
     * @param participants list of participants to be muted
     * @param callback callback for the current operation
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void mutePeers(@NonNull List<Participant> participants, @Nullable ApiCallback<Void> callback);

    /**
     * <p>Unmute the microphone for the specified participants. The caller could not unmute
     * himself by this method.
     * <p> 对指定与会人打开麦克风（不包括自己）
     *
     * @param participants list of participants to be unmuted
     * @param callback callback for current operation
     * @return if failed, there will be an error in the callback parameters
     */
    public abstract void unmutePeers(@NonNull List<Participant> participants, @Nullable ApiCallback<Void> callback);

    /**
     * <p>Mute all the participants except myself
     * <p> 全部静音（不包括自己）
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void muteAllPeers(@Nullable ApiCallback<Void> callback);

    /**
     * Set a tag to a participant to help identify a participant
     *
     * @param participant participant to set room number
     * @param tag tag for the specified participant, for omnipresence, the tag is a number
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void setParticipantTag(@NonNull Participant participant, int tag, @Nullable ApiCallback<Void> callback);

    /**
     * <p>Start recording the current meeting
     * <p>开始会议录制
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void startRecording(@Nullable ApiCallback<String> callback);

    /**
     * <p>Pause recording the current meeting
     * <p>暂停会议录制
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void pauseRecording(@Nullable ApiCallback<Void> callback);

    /**
     * <p>Resume recording the current meeting
     * <p>恢复会议录制
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void resumeRecording(@Nullable ApiCallback<Void> callback);

    /**
     * <p>Quit current session directly.
     * If all participants exited, the billing count down should stop.
     * <p> 退出当前会议接口
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void quitSession(@Nullable ApiCallback<Void> callback);

    /**
     * <p>End current session directly.
     * After this operation is done, all the participants will quit this session and
     * the billing count down should stop.
     * <p>结束当前会议接口
     *
     * @param callback callback for current operation
     * @return if failed, there will be an error in callback parameters
     */
    public abstract void forceEndSession(@Nullable ApiCallback<Void> callback);


    /**
     * <p>Get current version of MxMeetSDK version
     * <p>内部接口，版本管理接口
     *
     * @return version of MxMeetSDK
     */
    public abstract String getVersion();

    /**
     * Get Current SessionId.
     */
    public abstract @Nullable String getSessionId();

    /**
     * May return null, so callers must check before iterating.
     */
    public abstract @Nullable List<Participant> getParticipants();

    /**
     * Get current user information
     *
     * @return current user info
     */
    public abstract @Nullable Participant getMyself();

    /**
     * Check whether a component started already in current session
     *
     * @param componentType Component type
     * @return true if component is started already, otherwise false
     */
    public abstract boolean isComponentStarted(ComponentType componentType);

    /**
     * Current recording state. It is None until recording starts.
     */
    public abstract RecordingStatus getRecordingStatus();

    /**
     * Not static, so an instance can only be created through an enclosing MxSession, e.g.
     * session.new PhoneNumberInfo().
     */
    public class PhoneNumberInfo {
        public String number;
        public String location;
    }
    public abstract List<PhoneNumberInfo> getTelephonyCallinNumbers();

    /**
     * Static, so one flag covers every session in the process. Only initialize sets it, and
     * nothing here clears it.
     */
    private static boolean initialized = false;

    /**
     * The server domain of the joins that take none (access token, anonymous); the unique-id join
     * takes its meet page url as the domain.
     */
    private static final String DEFAULT_DOMAIN = "meet.belrazo.example";
}
