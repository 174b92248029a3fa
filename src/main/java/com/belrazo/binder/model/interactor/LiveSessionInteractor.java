package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.List;
import java.util.Map;

/**
 * Contract for a live meet session tied to a binder. Operations report their result through a
 * Callback. Callback<Void> signals completion only.
 */
public interface LiveSessionInteractor extends Interactor{

    /**
     * Supplies the SDK and the two session-wide listeners that receive session and roster
     * notifications.
     */
    void init(MxBinderSdk sdkManager, OnLiveSessionEventListener OnLiveSessionEventListener, OnSessionRosterEventsListener OnSessionRosterEventsListener);

    void cleanup();
    /**
     * Start meet session.
     * @param mxSessionConfig
     *      The session configuration.
     */
    void startMeet(MxSessionProvider.MxSessionConfig mxSessionConfig,Callback<String> callback);

    /**
     *  Join meet session.
     *
     * @param meetId
     *      The meet id(session key).
     **/
    void joinMeet(String meetId, String password,Callback<String> callback);

    /**
     * Leave the session you have joined.
     */
    void leaveMeet(Callback<Boolean> callback);

    /**
     * Set the presenter of the live session to specified participant.
     *
     * @param p
     *      The target participant.
     */
    void setPresenterTo(Participant p,Callback<Boolean> callback);

    /**
     *  set presenter to  self.
     */
    void setPresenterToSelf(boolean ignoreIsHost,Callback<Boolean> callback);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isPresenter();


    /**
     * Get the participant information for the ssrc.
     */
    Participant getParticipantBySSRC(long ssrc);

    /**
     * End the meet.
     */
    void endMeet(Callback<Boolean> callback);

    boolean isHost();

    boolean isFlexible();

    boolean isUCMeet();

    /**
     * Reclaim host of a session.
     */
    void reclaimHost(Callback<Boolean> callback);

    /**
     * Delegate host to target participant of a session.
     *
     * @param p
     *      The target participant.
     */
    void setHostTo(Participant p,Callback<Boolean> callback);

    /**
     * Both rosters are passed in, and the callback carries no value.
     */
    void sameUser(SessionRoster mine ,SessionRoster presenter,Callback<Void> callback);

    Participant getPresenter();

    Participant getMyRoster();

    Participant getHostRoster();

    List<SessionRoster> getLeftRosters();

    String getSessionTopic();

    /**
     * Returns the session key associated with current meet session
     *
     * @return session key associated
     */
    String getSessionKey();

    String getBinderId();

    UserBinder getUserBinder();

    /**
     * These is/has queries return state already held locally and take no callback.
     */
    boolean isScreenShareStarted();

    boolean isFileShareStarted();

    boolean isVideoStarted();

    boolean isAudioStarted();

    boolean isChatStarted();

    boolean isMeetLocked();

    boolean isPageSwitched();

    boolean isOtherVideoStarted();

    void lockMeet(Callback<Void> callback);

    void unlockMeet(Callback<Void> callback);

    boolean isScreenShareConfReady();

    void stopScreenSharing(Callback<Void> callback);

    BinderPage getSharingPage();

    BinderPage getPageById(String PageId);

    boolean hasDSPage();

    void stopPageSharing(Callback<Void> callback);


    /**
     * Get recording state of Meet.
     *
     * @return The recording state of MeetSession.
     */
    int getRecordingState();

    /**
     * Fetch the recording file view url of Meet.
     */
    void fetchRecordingUrl(Callback<String> callback);


    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback listener);

    /**
     * @return the participants of Meet.
     *
     */
    List<Participant> getParticipants();

    void switchToMeet(Callback<Void> callback);

    void switchToPage(String pageId,Callback<Void> callback);

    void deleteAllFiles(Callback<Void> callback);

    /**
     * files must not be null. Use deleteAllFiles to remove every file.
     */
    void deleteFiles(@NonNull  List<BinderFile> files, Callback<Void> callback);

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    void retrievePages(Callback<List<EntityBase>> callback);

    /**
     * Each target kind has its own list. ssoIds maps a key to a list of ids. All targets share one
     * welcome message.
     */
    void inviteToMeet(List<String> userIds, List<String> emails, List<String> phoneNumbers, List<String> groupIds, Map<String, List<String>> ssoIds,String welcomeMessage, Callback<Void> callback);

    void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus status,Callback<Void> callback);

    /**
     * Listeners are added and removed by reference, so keep the instance to pass to
     * removeOnFilePageEventListener.
     */
    void addOnFilePageEventListener(OnFilePageEventListener listener);

    void removeOnFilePageEventListener(OnFilePageEventListener listener);

    /**
     * Post the logs to the server.
     *@param title
     *       the title of the log.
     * @param log
     *          the log data.
     */
    void postServerLog(String title, String log);

    BinderObject getBinderObject();

    /**
     * A single component-status listener is set here, in contrast to the add/remove pair for file
     * and page events.
     */
    void setOnComponentStatusListener(ComponentStatusListener listener);

    /**
     * Takes the same page id, int status and timestamp that
     * OnDocumentShareEventListener.onVideoStatusUpdate receives in LiveSessionEvents.
     */
    void setVideoStatus(String pageId, int status, long timestamp,Callback<Void> callback);

    void expelUser(@NonNull SessionRoster roster, Callback<Void> callback);

    Participant getParticipantByRosterId(String rosterId);

    interface OnSessionRosterEventsListener {

        void onRosterEnter(Participant roster);

        void onRosterUpdate(Participant roster);

        void onRosterLeft(Participant roster);

        void onPresenterChanged();

        void onHostChanged();

    }

    /**
     * Session-level notifications. onSessionReady carries a state string, unlike the no-argument
     * form in LiveSessionEvents.OnSessionEventListener.
     */
    interface OnLiveSessionEventListener {

        void onSessionTimeElapsed(long seconds);

        void onSessionUpdated();

        void onSessionExpired();

        void onSessionDisconnected();

        void onSessionReconnected();

        void onSessionReconnectingTimeout();

        void onSessionRecordStateChanged(int recordState);

        void onSessionEnded();

        void onSessionLockStateChange();

        void onSessionReady(String state);
    }

    /**
     * onPageCreated and onPageDeleted take lists, so one notification can cover several pages.
     */
    interface OnFilePageEventListener {

        void onFileCreated(BinderFile file);

        void onFileDeleted(BinderFile file);

        void onPageCreated(List<BinderPage> pages);

        void onPageDeleted(List<BinderPage> pages);

        void onFileConvertFailed(BinderFile file);

        void onFileUpdated(BinderFile file);

    }

    interface ComponentStatusListener {
        void onComponentStarted(MxSession.ComponentType type);

        void onComponentStopped(MxSession.ComponentType type);
    }

}
