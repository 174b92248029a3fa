/*
 * Declares what a live meeting session implementation provides: joining with a config while
 * reporting the join result and session events, querying role, conference readiness and sharing
 * state, changing host or presenter, inviting people, and reading the session's pages, files and
 * binder. Lifecycle, roster-role and session-timing listeners are attached through their own
 * setters. It also defines integer-coded recording states and two public-field config classes,
 * where MxSessionConfig extends SessionConfig with binder ids, username, call flags and a personal
 * room.
 */
package com.belrazo.meetsdk.internal;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;
import java.util.Map;

public interface MxSessionProvider {

    void joinSession(MxSessionConfig config, @NonNull ApiCallback<String> result, @NonNull MxSession.OnSessionEventListener listener);

    /**
     * Accepts the plain base config, while the overload above takes the binder-aware
     * MxSessionConfig.
     */
    void joinSession(SessionConfig config, @NonNull ApiCallback<String> result, @NonNull MxSession.OnSessionEventListener listener);

    void setSessionValid(boolean valid);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    void cleanup();

    boolean isHost();

    boolean isPresenter();

    boolean isAttendee();

    boolean isFlexible();

    SessionRoster getPresenter();

    boolean isOtherVideoStarted();

    boolean isScreenSharing();

    boolean isFilePresenting();

    MxRecordingStatus getMxRecordingStatus();

    void setHostTo(Participant participant);

    void setPresenterTo(Participant participant);

    void reclaimHost(ApiCallback<Void> callback);

    void IsSameUser(SessionRoster participant, SessionRoster participant1, Interactor.Callback<Void> callback);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    BinderPage getSharingPage();

    void inviteToMeet(List<String> userId, List<String> emails, List<String> phoneNumbers, List<String> groups,
                      Map<String, List<String>> extraData, String message, ApiCallback<Void> callback);


    LiveSessionInteractor getLiveSessionInteractor();

    void postServerLog(String errorMessage, String priority);

    boolean hasFilesToSave();

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    BinderObject getBinderObject();

    UserBinder getUserBinder();

    String getSessionTopic();

    /**
     * Each state carries a fixed integer code in steps of ten, exposed by value() and mapped back
     * by valueOf(int).
     */
    enum MxRecordingStatus{
        STOPPED(0), STARTED(10), PAUSED(20), RESUMED(30);


        final int code;

        MxRecordingStatus(int value){
            this.code = value;
        }

        public int value(){
            return code;
        }

        // Unknown values fall back to STOPPED.
        public static MxRecordingStatus valueOf(int value) {

            // valueOf(int) overloads the enum's built-in valueOf(String) and scans the constants
            // in declaration order. For example, 20 skips STOPPED and STARTED and returns PAUSED.
            for (MxRecordingStatus rs : MxRecordingStatus.values()) {
                if (rs.value() == value)
                    return rs;
            }
            return STOPPED;
        }
    }

    /**
     * Reports a normal end, or a failed end attempt with its error code and message.
     */
    public interface OnLifeCycleEventListener{
        void onSessionEnded();
        void onSessionEndFailed(MxSession.GhostSession session, int errorCode, String errorMessage);
    }
    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);

    /**
     * Both callbacks take no arguments, so a listener must query getPresenter or isHost for the
     * new holder.
     */
    public interface OnRosterRoleChangedListener{
        void onPresenterChanged();
        void onHostChanged();
    }
    void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener);

    public interface MxSessionEventListener {

        /**
         * @param session the current session
         */

        void onSessionUpToDate(MxSession session);

        /**
         * @param session the current session
         * @param elapsed return the amount time since the session is started.
         */

        void onSessionTimeElapsed(MxSession session, long elapsed);

        /**
         * @param session the current session
         */

        void onSessionExpired(MxSession session);

    }
    void setMxSessionEventListener(MxSessionEventListener listener);

    Bitmap getMonitorBitmap();

    /**
     * Join settings for a binder-backed meeting. Callers set the public fields directly.
     */
    public class MxSessionConfig extends SessionConfig {
        public String originalBinderId;
        public String meetBinderId;
        public String username;
        public boolean isAudioCall;
        public boolean isUCCall;
        public UserBinder personalRoom;

        public MxSessionConfig() {
        }

        /**
         * Copies only topic, session id and the auto-record flag, and sets both binder ids to
         * empty strings instead of null. username, personalRoom and both call flags keep their
         * defaults of null and false.
         */
        public MxSessionConfig(SessionConfig config) {
            autoRecordEnabled = config.autoRecordEnabled;
            sessionId = config.sessionId;
            topic = config.topic;
            originalBinderId = "";
            meetBinderId = "";
        }

        @Override
        public String toString() {
            // Appends to the bracketed base form, for example "[topic=T sessionId=S
            // autoRecordEnabled=false] meetBinderId=B".
            return super.toString() + " meetBinderId=" + meetBinderId;
        }
    }

    public class SessionConfig {
        public String topic;
        public boolean autoRecordEnabled;
        public String sessionId;
        @Override
        public String toString() {
            // Prints fields in a fixed order. A null topic or session id appears as the text
            // "null".
            return "[" + "topic=" + topic + " sessionId=" + sessionId + " autoRecordEnabled=" + autoRecordEnabled  + "]";
        }
    }

}
