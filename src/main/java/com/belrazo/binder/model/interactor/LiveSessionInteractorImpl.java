/*
 * Runs one live meeting session on top of the SDK's JSON request channel. startMeet or joinMeet
 * sends a request, and on success parseAndSubscribeSession records the binder id and session key,
 * then subscribes to session events and chat comments. Once the session is ready, rosters and the
 * file/page list are subscribed too. Their responses update shared in-memory maps of participants,
 * files and pages, and the changes are passed on to the session, roster, component-status and
 * file/page listeners. init must run first, because it sets the SDK and the chat subscription id,
 * and cleanup drops subscriptions and listeners. Diagnostic text goes to the server through
 * postServerLog, which ServerLogPolicy can switch off.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances start empty: binderId and sessionKey stay null until a START_MEET or JOIN_MEET
 * response is parsed. Until then, the getters that key SDK properties on binderId return defaults,
 * null, or log an error.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {

    final static String TAG = "LiveSessionInteractorImpl";
    /**
     * Set by init. Every request and live property lookup goes through it, and several getters
     * return false, 0 or null while it is still null.
     */
    private MxBinderSdk sdk;
    /**
     * Receives session-level events. cleanup sets it to null, so every dispatch checks for null
     * first.
     */
    private OnLiveSessionEventListener sessionEventListener;
    /**
     * Receives presenter, host and roster enter/update/leave events; it is cleared in cleanup like
     * the session listener.
     */
    private OnSessionRosterEventsListener rosterEventsListener;
    // subscribe files and pages
    private String pagesSubscribeId;
    // all files of binder
    private Map<String, BinderFile> files;
    // all BinderPages of binder
    private Map<String, BinderPage> pages;
    /**
     * Every known page in the order it was first added, kept in step with the pages map. A page is
     * appended when it first enters the map and removed on PAGE_DELETE or when removeOverduePages
     * drops an older screen-share page. getAllPages hands out this list itself, not a copy.
     */
    private final List<EntityBase> allPages = new ArrayList<>();
    // all files and pages update listener
    private List<OnFilePageEventListener> filePageListeners = new ArrayList<>();
    /**
     * Told when the Chat, Video, Audio, ScreenShare and FilePresenting components start, and when
     * the screen-share and file-presenting components stop.
     */
    private ComponentStatusListener componentStatusListener;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this object. postServerLog uses it to move sends onto that thread when called from
     * elsewhere.
     */
    private Handler handler = new Handler();
    /**
     * The id of binder which this session created by.
     */
    private String binderId;
    /**
     * Generated once in init. It serves as both the request id and the subscribe-listener key for
     * the comments subscription.
     */
    private String chatSubscribeId;
    /**
     * Holds the result of the last getMyRoster lookup; it is refreshed on every call.
     */
    private SessionRoster myRoster;
    // The session key
    private String sessionKey;
    // session events tracker
    private LiveSessionEvents sessionEvents;
    /**
     * Built in parseAndSubscribeSession with the meet's binder id. It stays null until a start or
     * join succeeds.
     */
    private BinderObject binderObject;
    private String rosterSubscribeId;// The id to subscribe roster updates
    /**
     * Cached presenter participant, rebuilt by getPresenter whenever the presenter_roster property
     * names a different participant.
     */
    private Participant presenterRoster;
    /**
     * Participants keyed by the participant id that SessionRoster.itemId2ParticipantId derives
     * from a roster item id. The map is filled from roster responses and also by getMyRoster, so
     * it can hold the local user before any roster update names them.
     */
    private HashMap<String, Participant> participants = new HashMap<>();
    /**
     * Conference flags set true on started or updated events and false on ended events. They only
     * mirror events seen since subscribeEvents ran.
     */
    private boolean audioConfActive;
    private boolean videoConfActive;
    private boolean screenShareConfActive;
    // flags
    private boolean videoComponentStarted;
    /**
     * videoComponentStarted and audioComponentStarted hold the last result of
     * checkVideoAudioStatus, so a component start is reported only when a flag goes from false to
     * true.
     */
    private boolean audioComponentStarted;
    /**
     * Set once, when the first non-empty comments list arrives; nothing here sets it back to
     * false.
     */
    private boolean chatStarted;
    /**
     * Decides whether postServerLog may send, based on host/presenter role and the local roster's
     * join position.
     */
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    /**
     * files is a LinkedHashMap, so getAllFiles returns files in the order they were first added.
     * pages is a plain HashMap, so the order in which removeOverduePages visits pages is
     * unspecified.
     */
    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        files = new LinkedHashMap<>();
        pages = new HashMap<>();
    }

    /**
     * Host or presenter turns logging on. Otherwise logging is on only when the roster index
     * (joined participants minus one, taken at the first roster snapshot) is below MAX_INDEX.
     * Before any decision, isLogEnabled reports on. Once logging is on, applyLogPolicy returns
     * early, so this policy never switches it off again; a participant switched off can still be
     * switched on later by becoming host or presenter.
     */
    private class ServerLogPolicy {

        private boolean isHost = false;
        private boolean isPresenter = false;
        /**
         * Null until the first roster snapshot. Only the first value is kept.
         */
        private Integer rosterIndex = null;
        private final static int MAX_INDEX = 50;// set the max index to 50 rosters
        /**
         * Tri-state: null means no decision has been sent yet. isLogEnabled treats null the same
         * as true.
         */
        private Boolean serverLogEnabled = null;// it is enabled by default

        /**
         * Sends RESET_MEET_LOG_SEND_STATUS only on the first decision or a real change, with
         * is_stop as the inverse of enable. The field is updated right away whatever the server
         * answers, and the response is only logged.
         */
        private void setServerLogEnabled(boolean enable) {
            if (serverLogEnabled == null || serverLogEnabled != enable) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (enable ? "ON" : "OFF"));
                JsonRequest request = new JsonRequest("RESET_MEET_LOG_SEND_STATUS");
                request.setRequestId(UUID.randomUUID().toString());
                request.addDataItem("meet_key", sessionKey);
                request.addDataItem("is_stop", !enable);
                Log.d(TAG, "ServerLogPolicy, request={}", request);
                sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String errorDesc) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            serverLogEnabled = enable;
        }

        /**
         * Re-applies the policy only when the host flag actually changes, so repeated host events
         * with the same value send nothing.
         */
        void setHost(boolean host) {
            if (isHost != host) {
                isHost = host;
                Log.d(TAG, "ServerLogPolicy, isHost " + host);
                applyLogPolicy();
            }
        }

        /**
         * Same change-only rule as setHost, for the presenter flag.
         */
        void setPresenter(boolean presenter) {
            if (isPresenter != presenter) {
                isPresenter = presenter;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + presenter);
                applyLogPolicy();
            }
        }

        /**
         * The first index wins: later roster snapshots with more joined participants do not move
         * it.
         */
        void setRosterIndex(int index) {
            if (rosterIndex == null) {
                rosterIndex = index;
                Log.d(TAG, "ServerLogPolicy, roster index is " + index +
                        ", max index is " + MAX_INDEX);
                applyLogPolicy();
            }
        }

        /**
         * Host or presenter forces logging on. Otherwise the roster index decides, and without an
         * index no request is sent.
         */
        void applyLogPolicy() {
            // Once enabled, nothing in this policy disables it again.
            if (serverLogEnabled != null && serverLogEnabled) return;
            if (isHost || isPresenter) {
                setServerLogEnabled(true);
            } else {
                if (rosterIndex != null) {
                    // Example: 3 participants joined at the first snapshot gives index 2, 2 < 50,
                    // so logging is on. With 51 joined the index is 50, 50 < 50 is false, and
                    // is_stop=true is sent.
                    boolean result = rosterIndex < MAX_INDEX;
                    setServerLogEnabled(result);
                }
            }
        }

        /**
         * Only an explicit false decision stops postServerLog; an undecided state still sends.
         */
        boolean isLogEnabled() {
            return (serverLogEnabled == null || serverLogEnabled);
        }
    }

    /**
     * Builds a POST_LOG request on the meet binder whose log array holds one entry: the platform
     * plus the tag and message formatted by ServerLogObject.
     */
    private void sendServerLog(String tag, String message) {
        JsonRequest request = new JsonRequest("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        JSONArray array = new JSONArray();
        // A JSONException is only printed, and the request is still sent with whatever the array
        // holds at that point.
        try {
            JSONObject log = new JSONObject();
            log.put("platform", "Android");
            log.put("message", new ServerLogObject(tag, message).toString());
            array.put(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.addDataItem("log", array);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                // A failed post is written to the local log only; nothing is retried.
                if (!response.isRequestSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Parse the meet response data and subscribe the session.
     */
    private void parseAndSubscribeSession(JsonResponseData datas) {
        // Get the meet information
        binderId = datas.stringValueWithKey("board_id");
        // The binder object and session key come from the same response that startMeet and
        // joinMeet have already read meet_key from, so sessionKey is set twice to the same value.
        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        sessionKey = datas.stringValueWithKey("meet_key");

        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionKey);
        // Must follow the binderId assignment, because LiveSessionEvents is built with it. Rosters
        // and pages are not subscribed here; they wait for onSessionReady.
        subscribeEvents();
        // Subscribe the chat messages
        subscribeComments();
    }

    /**
     * The first call builds LiveSessionEvents and attaches all callback groups. Later calls reuse
     * that object and only subscribe again. cleanup sets sessionEvents to null, so the next
     * session after cleanup builds a fresh one for its own binder id.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(sdk, binderId);
            sessionEvents.setOnSessionEventCallback(new LiveSessionEvents.OnSessionEventListener() {

                @Override
                public void onSessionReady() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");
                    subscribeRosters();
                    retrievePages(null);
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionReady(sessionKey);
                    }
                }

                @Override
                public void onSessionTimeEasped(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                @Override
                public void onSessionUpdated() {
                    Log.w(TAG, "onSessionUpdated ");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionUpdated();
                    }
                }

                @Override
                public void onSessionExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionExpired();
                    }
                }

                @Override
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionEnded();
                    }
                }

                // Re-reads is_presenter from the SDK and feeds it to the log policy before telling
                // the roster listener, so a new presenter starts sending logs.
                @Override
                public void onPresenterChange() {
                    serverLogPolicy.setPresenter(isPresenter());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterEventsListener != null) {
                        rosterEventsListener.onPresenterChanged();
                    }
                }

                // Re-reads is_host from the SDK for the log policy before notifying the roster
                // listener.
                @Override
                public void onHostChange() {
                    serverLogPolicy.setHost(isHost());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterEventsListener != null) {
                        rosterEventsListener.onHostChanged();
                    }
                }

                @Override
                public void onSessionLockStateChange() {
                    postServerLog(TAG, "onSessionLockStateChange");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionLockStateChange();
                    }
                }
            });
            // isDisconnected belongs to this listener instance. onReconnected is forwarded only
            // after at least one onDisconnected; since nothing clears the flag, every reconnect
            // after the first disconnect is forwarded.
            sessionEvents.setOnConnectionEventCallback(new LiveSessionEvents.OnConnectionEventListener() {
                private boolean isDisconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionDisconnected();
                    }
                    isDisconnected = true;
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + isDisconnected);
                    if (sessionEventListener != null && isDisconnected) {
                        sessionEventListener.onSessionReconnected();
                    }
                }

                @Override
                public void onReconnectingTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    postServerLog(TAG, "onReconnectingTimeout");
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionReconnectingTimeout();
                    }
                }
            });
            // Only the start/update/end events change audioConfActive; host mute and unmute are
            // just logged to the server.
            sessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {

                @Override
                public void onAudioConfStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    audioConfActive = true;
                }

                @Override
                public void onAudioConfUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    audioConfActive = true;
                }

                @Override
                public void onAudioConfEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    audioConfActive = false;
                }

                @Override
                public void onAudioMutedByHost() {
                    postServerLog(TAG, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmutedByHost() {
                    postServerLog(TAG, "onAudioUnmutedByHost");
                }
            });
            // Tracks videoConfActive from conference events; no component status is reported from
            // here.
            sessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {

                @Override
                public void onVideoConfStarted() {
                    postServerLog(TAG, "onVideoConfStarted");
                    videoConfActive = true;
                }

                @Override
                public void onVideoConfUpdated() {
                    postServerLog(TAG, "onVideoConfUpdated");
                    videoConfActive = true;
                }

                @Override
                public void onVideoConfEnded() {
                    postServerLog(TAG, "onVideoConfEnded");
                    videoConfActive = false;
                }
            });
            // Conference events only set screenShareConfActive. Component start/stop for
            // ScreenShare comes from the sharing started/stopped events below.
            sessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents
                    .OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    postServerLog(TAG, "onScreenShareConfStarted");
                    screenShareConfActive = true;
                }

                @Override
                public void onScreenShareConfUpdated() {
                    postServerLog(TAG, "onScreenShareConfUpdated");
                    screenShareConfActive = true;
                }

                @Override
                public void onScreenShareConfEnded() {
                    postServerLog(TAG, "onScreenShareConfEnded");
                    screenShareConfActive = false;
                }

                // Reports ScreenShare as started on every start event, without checking whether it
                // was already reported.
                @Override
                public void onScreenShareStarted(String pageItemId) {
                    postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                    if (componentStatusListener != null) {
                        componentStatusListener.onComponentStarted(MxSession.ComponentType
                                .ScreenShare);
                    }
                }

                @Override
                public void onScreenSharePaused() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                @Override
                public void onScreenShareResumed() {
                    postServerLog(TAG, "onScreenShareResumed");
                }

                @Override
                public void onScreenShareStopped(String pageId) {
                    Log.d(TAG, "onScreenShareStopped");
                    postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageId);
                    // A stop is reported only when the live page-share state no longer shows a
                    // screen-share page, so stopping one page while another screen share is still
                    // active sends no event.
                    if (componentStatusListener != null) {
                        // notify when all screen share component stopped
                        if (!isScreenShareStarted()) {
                            componentStatusListener.onComponentStopped(MxSession.ComponentType
                                    .ScreenShare);
                        }
                    }
                }
            });
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                @Override
                public void onPageSharingSwitched() {
                    // isFileShareStarted needs page_share_is_started plus a current sharing page
                    // that is not a screen share. A switch to a screen-share page therefore only
                    // logs.
                    if (isFileShareStarted()) {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStarted(MxSession.ComponentType
                                    .FilePresenting);
                        }
                    } else {
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                    if (componentStatusListener != null) {
                        // notify when file sharing stopped
                        if (!isFileShareStarted()) {
                            componentStatusListener.onComponentStopped(MxSession.ComponentType
                                    .FilePresenting);
                        }
                    }
                }

                @Override
                public void onLaserPointerCleared(String view) {

                }

                @Override
                public void onLaserPointerMoved(String view, long x, long y) {

                }

                @Override
                public void onVideoStatusUpdate(String pageId, int status, long timestamp) {

                }
            });
            // Forwards the raw recording state integer unchanged to the session listener.
            sessionEvents.setOnRecordEventListener(new LiveSessionEvents.OnRecordEventListener() {
                @Override
                public void onRecordStateChanged(int recordState) {
                    Log.d(TAG, "onRecordStateChanged state=" + recordState);
                    postServerLog(TAG, "onRecordStateChanged state=" + recordState);
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionRecordStateChanged(recordState);
                    }
                }
            });
        }
        // Runs on every call, whether sessionEvents was just built or reused.
        sessionEvents.subscribeEvents();
    }

    /**
     * Subscribes to the meet binder's comments with the id created in init. Both the initial
     * result (onExecute) and later pushes (onResponse) go to handleCommentsResponse. The listener
     * is registered before the long request is sent.
     */
    private void subscribeComments() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(chatSubscribeId);
        request.setObjectId(getBinderId());
        request.setSubscribe(true);
        request.addDataItem("property", "comments");
        sdk.registerSubscribeListener(chatSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    handleCommentsResponse(response.getDatas());
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }
            }

            @Override
            public void onExecute(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    handleCommentsResponse(response.getDatas());
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }
        });

        sdk.sendLongRequest(request);
    }

    /**
     * Reports Chat to the component listener once, on the first response carrying a non-empty
     * comments list. A null or empty list leaves chatStarted false, so a later non-empty list can
     * still trigger it.
     */
    private void handleCommentsResponse(JsonResponseData response) {
        List<Object> comments = response.datasWithKey("comments");
        if (!chatStarted && (comments != null && comments.size() != 0)) {
            if (componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Chat);
            }
            chatStarted = true;
        }
    }

    /**
     * Subscribe to the roster update event.
     */
    private void subscribeRosters() {
        // Drops any earlier roster subscription first, so a second onSessionReady does not leave
        // two listeners reacting to the same updates.
        logToServer("subscribeRosterList");
        unsubscribeRosters();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        // A fresh id per subscription keeps an old registration from being reached by the new
        // request.
        rosterSubscribeId = UUID.randomUUID().toString();
        request.setRequestId(rosterSubscribeId);
        request.setObjectId(binderId);
        request.addDataItem("property", "rosters");
        request.setSubscribe(true);
        // onExecute carries the full roster list and goes to handleRostersResponse. onResponse
        // carries per-roster operations and goes to handleRostersUpdated. Failed responses are
        // ignored on both paths.
        sdk.registerSubscribeListener(rosterSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    handleRostersUpdated(response.getDatas());
                }
            }

            @Override
            public void onExecute(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    handleRostersResponse(response.getDatas());
                }
            }
        });

        sdk.sendLongRequest(request);
    }

    /**
     * Handle all the rosters. (First time)
     */
    private void handleRostersResponse(JsonResponseData response) {
        // Adds participants that are not yet in the map and never updates or removes existing
        // ones. Entries with an empty id are skipped. No roster listener is notified from this
        // path, only the component checks and the log policy.
        List<Object> rosterList;
        SessionRoster roster;

        rosterList = response.datasWithKey("rosters");
        for (Object rosterObj : rosterList) {
            JsonResponseData responseData = (JsonResponseData) rosterObj;
            String rosterId = responseData.stringValueWithKey("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
                continue;
            }
            // Update the roster contents
            String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterId);
            Participant originalPt = participants.get(participantId);
            // checkVideoAudioStatus runs after each new participant, so a component start can be
            // reported partway through the list.
            if (originalPt == null) {
                roster = new SessionRoster(sdk, binderId, rosterId);
                participants.put(roster.getParticipantId(), roster);
                checkVideoAudioStatus();
            }
        }
        // Runs once after the whole list, so the roster index counts everyone who had joined at
        // this snapshot.
        updateServerLogPolicy();
    }

    /**
     * Counts participants in the JOINED invite state and passes count minus one as the roster
     * index, then refreshes host and presenter from the SDK. Example: joined states [JOINED,
     * INVITED, JOINED] give count 2 and index 1. A count of 0 sets no index.
     */
    private void updateServerLogPolicy() {
        int rosterList = 0;
        for (Participant p : participants.values()) {
            if (((SessionRoster)p).getInvitedState() == SessionRoster.InviteState.JOINED) {
                rosterList++;
            }
        }
        if (rosterList > 0) {
            serverLogPolicy.setRosterIndex(rosterList - 1);
        }
        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenter(isPresenter());
    }

    /**
     * Handle the (subscribed) roster updates.
     */
    private void handleRostersUpdated(JsonResponseData response) {
        // Handles each pushed roster entry by its operation: ADD, UPDATE and DELETE go to the
        // enter, update and left handlers. Entries with an empty id are skipped.
        List<Object> rosterList;

        rosterList = response.datasWithKey("rosters");
        for (Object rosterObj : rosterList) {
            JsonResponseData responseData = (JsonResponseData) rosterObj;
            // Get the roster ID
            String rosterId = responseData.stringValueWithKey("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
                continue;
            }

            String operation = responseData.stringValueWithKey("operation");
            Log.d(TAG, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);
            // Operations other than ADD, UPDATE and DELETE match no case and have no effect.
            switch (operation) {
                case "ADD":
                    onRosterEnter2(rosterId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterId);
                    break;
                case "DELETE":
                    onRosterLeft2(rosterId);
                    break;
            }
        }
    }

    /**
     * Scans every participant except the local user. Video counts when a camera status is
     * InCameraOn. Audio counts when the VoIP or call-in status is anything but None. Starts are
     * reported only on a false-to-true change. The flags then take the scan result, so after
     * everyone stops, a later start is reported again. Stops are never reported here.
     */
    private void checkVideoAudioStatus() {
        postServerLog(TAG, "checkVideoAudioStatus");

        boolean hasVideoComp = false;
        boolean hasAudioComp = false;
        for (Participant p : participants.values()) {
            if (p.isMyself()) {
                // filter me
                continue;
            }
            if (p.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                hasVideoComp = true;
            }
            if (p.getVoipStatus() != Participant.VoipStatus.None ||
                    p.getCallInStatus() != Participant.CallInStatus.None) {
                hasAudioComp = true;
            }
        }

        // Example: the previous scan found no camera, and one remote participant now has
        // InCameraOn, so Video is reported once; the next scan with the same camera reports
        // nothing.
        if (!videoComponentStarted && hasVideoComp) {
            postServerLog(TAG, "checkVideoAudioStatus video component started");
            if (componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Video);
            }
        }
        videoComponentStarted = hasVideoComp;
        if (!audioComponentStarted && hasAudioComp) {
            postServerLog(TAG, "checkVideoAudioStatus audio component started");
            if (componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Audio);
            }
        }
        audioComponentStarted = hasAudioComp;
    }

    /**
     * A new roster enter the meet.
     *
     * @param rosterItemId The item id of the roster.
     */
    private void onRosterEnter2(String rosterItemId) {
        // A repeated ADD for a participant already in the map returns early, so no duplicate enter
        // event is sent and the video/audio check does not run.
        Log.d(TAG, "onRosterEnter rosterId= " + rosterItemId);
        String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId);
        Participant old = participants.get(participantId);
        if (old != null) {
            return;
        }

        Participant participant = new SessionRoster(sdk, binderId, rosterItemId);
        participants.put(participant.getParticipantId(), participant);
        // The component check runs before the roster listener hears of the new participant.
        checkVideoAudioStatus();

        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterEnter(participant);
        }
        postServerLog(TAG, "onRosterEnter participant=" + participant + " rosterId=" +
                rosterItemId + " participant count=" + participants.size());
    }

    /**
     * This roster status updated.
     *
     * @param rosterItemId The item id of the roster.
     */
    private void onRosterUpdated(String rosterItemId) {
        // If the participant is unknown, a SessionRoster is built only for this notification and
        // is not stored in the map. The listener is still told about the update.
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        Participant participant = participants.get(SessionRoster.itemId2ParticipantId(sdk,
                binderId, rosterItemId));
        if (participant != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            participant = new SessionRoster(sdk, binderId, rosterItemId);
        }
        // getMyRoster may insert the local roster into participants as a side effect of this log
        // line.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());
        checkVideoAudioStatus();
        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterUpdate(participant);
        }
        postServerLog(TAG, "onRosterUpdated participant=" + participant +
                " participant count=" + participants.size());
    }

    /**
     * This roster left the meet.
     *
     * @param rosterItemId The item id of the roster.
     */
    private void onRosterLeft2(String rosterItemId) {
        // The server log is written before removal, so its participant count still includes the
        // leaving participant. An unknown id produces no event. The video/audio flags are not
        // re-checked here; they change on the next enter or update.
        String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId);
        Participant participant = participants.get(participantId);
        postServerLog(TAG, "onRosterLeft participant=" + participant + " rosterItemId=" +
                rosterItemId + " participant count=" + participants.size() + " participantId=" + participantId);

        if (participant != null) {
            participants.remove(participant.getParticipantId());
            if (rosterEventsListener != null) {
                rosterEventsListener.onRosterLeft(participant);
            }
        }
    }

    /**
     * Handle the RETRIEVE_LIST page response.
     */
    private void handlePagesResponse(JsonResponse response, final Callback<List<EntityBase>>
            callback) {
        // Takes the full snapshot from onExecute: it rebuilds files, pages and allPages and hands
        // the callback a flat list in response order. Pages come in file order, and a file with no
        // pages stands in as itself.
        Log.w(TAG, "handlePagesResponse response=" + response);
        logToServer("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        // All three collections are cleared before the result code is checked, so an error
        // response leaves them empty while the callback gets onError.
        allPages.clear();
        pages.clear();
        files.clear();
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> listToNotify = new ArrayList<>();

            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<Object> fileList = respData.datasWithKey("files");
                if (fileList != null) {
                    for (Object fileObj : fileList) {
                        JsonResponseData fileData = (JsonResponseData) fileObj;
                        String fileId = fileData.stringValueWithKey("id");
                        // A file id that repeats in one response reuses its first BinderFile
                        // instead of creating a second entry.
                        BinderFile file = files.get(fileId);
                        if (file == null) {
                            file = new BinderFile();
                            file.setId(fileId);
                            file.setObjectId(binderId);
                            files.put(fileId, file);
                        }
                        List<Object> pageList = fileData.datasWithKey("pages");
                        if (pageList == null || pageList.isEmpty()) {
                            // a file without pages is notified as the file itself
                            listToNotify.add(file);
                            continue;
                        }
                        // Example: file A with pages p1, p2 and file B with none give [p1, p2, B]
                        // before overdue screen-share pages are removed.
                        for (Object pageObj : pageList) {
                            JsonResponseData pageData = (JsonResponseData) pageObj;
                            String pageId = pageData.stringValueWithKey("id");
                            BinderPage page = pages.get(pageId);
                            if (page == null) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                pages.put(pageId, page);
                                allPages.add(page);
                            }
                            listToNotify.add(page);
                        }
                    }
                    // Need to remove useless DSPage, if exist
                    removeOverduePages(listToNotify);
                }
            }

            // No file/page listener is told about a full snapshot; only this callback sees the
            // list.
            if (callback != null) {
                callback.onCompleted(listToNotify);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed file and page operations. They are first sorted into per-kind lists, then
     * applied in a fixed order: files created, files deleted, pages created, pages deleted. A null
     * or failed response changes nothing.
     */
    private void handlePagesUpdate(JsonResponse response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> filesUpdatedList = new ArrayList<>();
            List<BinderFile> filesCreatedList = new ArrayList<>();
            List<BinderFile> filesDeletedList = new ArrayList<>();

            List<BinderPage> pagesUpdatedList = new ArrayList<>();
            List<BinderPage> pagesCreatedList = new ArrayList<>();
            List<BinderPage> pagesDeletedList = new ArrayList<>();

            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<Object> fileList = respData.datasWithKey("files");
                if (fileList != null) {
                    for (Object fileObj : fileList) {
                        JsonResponseData fileData = (JsonResponseData) fileObj;
                        String fileId = fileData.stringValueWithKey("id");
                        String operation = fileData.stringValueWithKey("operation");
                        JsonResponseData eventData = fileData.dataWithKey("event");
                        // ADD reuses a known BinderFile when there is one, so the map entry keeps
                        // the same object. onFilesCreated stores it and notifies.
                        if ("ADD".equals(operation)) {
                            BinderFile file = files.get(fileId);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binderId);
                            }
                            filesCreatedList.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for a file not in the map is ignored. Without event data it
                            // raises onFileUpdated; with event data only a conversion-status
                            // change can notify.
                            BinderFile file = files.get(fileId);
                            if (file != null) {
                                if (eventData != null) {
                                    String eventName = eventData.stringValueWithKey("name");
                                    if ("FILE_UPLOAD".equals(eventName)) {
                                        String uploadStatus = eventData.stringValueWithKey("upload_status");
                                        if ("UPLOADING".equals(uploadStatus)) {
                                        } else if ("DONE".equals(uploadStatus)) {
                                        } else if ("ERROR".equals(uploadStatus)) {
                                        } else if ("CONVERT_FAILED".equals(uploadStatus)) {
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                        int convertStatus = eventData.intValueWithKey("file_convert_status");
                                        // A file_convert_status of 40 or more is passed on as a
                                        // conversion failure; lower values send nothing.
                                        if (convertStatus >= 40) {
                                            notifyFileConvertFailed(file);
                                        }
                                    }
                                } else {
                                    notifyFileUpdated(file);
                                }
                                filesUpdatedList.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the file from the map at once. onFilesDeleted removes
                            // it again, which has no further effect, and then notifies.
                            BinderFile file = files.remove(fileId);
                            if (file != null) {
                                filesDeletedList.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // Page operations take the page id from page_id in the same item; its
                            // id field is the file id. Only pages not yet known are collected as
                            // created.
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page == null) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                pagesCreatedList.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page != null) {
                                pagesUpdatedList.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            // PAGE_DELETE for an unknown page id is ignored, so listeners only
                            // hear about pages that were tracked.
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page != null) {
                                pagesDeletedList.add(page);
                            }
                        }
                    }
                }
            }

            // Each callback runs only when its list is non-empty, so a push with no recognised
            // operations notifies nobody.
            if (!filesCreatedList.isEmpty()) {
                onFilesCreated(filesCreatedList);
            }
            if (!filesDeletedList.isEmpty()) {
                onFilesDeleted(filesDeletedList);
            }
            if (!pagesCreatedList.isEmpty()) {
                onPagesCreated(pagesCreatedList);
            }
            if (!pagesDeletedList.isEmpty()) {
                onPagesDeleted(pagesDeletedList);
            }
        }
    }

    /**
     * Sets the file's convert status to 40 before notifying, so listeners that read the file see
     * the failed state at once. A null file is still passed to every listener.
     */
    private void notifyFileConvertFailed(BinderFile file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {// set the status immediately
            file.setConvertStatus(40);
        }
        for (OnFilePageEventListener listener : filePageListeners) {
            listener.onFileConvertFailed(file);
        }
    }

    private void notifyFileUpdated(BinderFile file) {
        for (OnFilePageEventListener listener : filePageListeners) {
            listener.onFileUpdated(file);
        }
    }

    /**
     * Un-subscribe the chat messages.
     */
    private void unsubscribeComments() {
        // The id is kept after unregistering, because it is created once in init and reused by
        // subscribeComments.
        if (chatSubscribeId != null) {
            sdk.unregisterSubscribeListener(chatSubscribeId);
        }
    }

    /**
     * Un-subscribe the roster list.
     */
    private void unsubscribeRosters() {
        // The id is nulled after unregistering, so a second call does nothing and subscribeRosters
        // can create a fresh one.
        if (rosterSubscribeId != null) {
            sdk.unregisterSubscribeListener(rosterSubscribeId);
            rosterSubscribeId = null;
        }
    }

    /**
     * Un-subscribe the page list.
     */
    private void unsubscribePages() {
        // Same pattern as the roster subscription; StringUtils.isEmpty also treats an empty id as
        // unset.
        if (!StringUtils.isEmpty(pagesSubscribeId)) {
            sdk.unregisterSubscribeListener(pagesSubscribeId);
            pagesSubscribeId = null;
        }
    }

    /**
     * Stores each file, then tells every listener about it before the next file, so listeners are
     * called once per file.
     */
    private void onFilesCreated(List<BinderFile> files) {
        for (BinderFile file : files) {
            this.files.put(file.getId(), file);
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onFileCreated(file);
            }
        }
    }

    private void onFilesDeleted(List<BinderFile> files) {
        for (BinderFile file : files) {
            this.files.remove(file.getId());
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onFileDeleted(file);
            }
        }
    }

    /**
     * Adds the pages to the map and allPages, then removeOverduePages may drop older screen-share
     * pages from all three. Listeners are called once with what remains, and not at all if nothing
     * does.
     */
    private void onPagesCreated(List<BinderPage> pages) {
        int pagesCount = pages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + pagesCount);
        postServerLog(TAG, "onBinderPagesCreated pages=" + pagesCount);

        for (BinderPage page : pages) {
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            this.pages.put(page.getId(), page);
            this.allPages.add(page);
        }
        removeOverduePages(pages);
        if (!pages.isEmpty()) {
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onPageCreated(pages);
            }
        }
    }

    /**
     * Copies the listener list before notifying, so a listener can remove itself during dispatch
     * without a ConcurrentModificationException; pagesCount is only the initial capacity. Pages
     * leave the map and allPages before any listener is called.
     */
    private void onPagesDeleted(List<BinderPage> pages) {
        int pagesCount = pages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + pagesCount);
        postServerLog(TAG, "onBinderPagesDeleted pages=" + pagesCount);
        final List<OnFilePageEventListener> listeners = new ArrayList<>(pagesCount);
        listeners.addAll(filePageListeners);

        for (BinderPage page : pages) {
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            this.pages.remove(page.getId());
            this.allPages.remove(page);
        }

        for (OnFilePageEventListener listener : listeners) {
            listener.onPageDeleted(pages);
        }
    }

    /**
     * Shorthand for postServerLog with this class's tag, so it follows the same SDK, binder and
     * policy checks.
     */
    private void logToServer(String log) {
        postServerLog(TAG, log);
    }

    /**
     * Looks up the user binder for a meet key with the current user as object id. An empty key
     * returns without calling the callback. A successful reply with no data gives
     * onCompleted(null).
     */
    private void queryMeet(@NonNull String meetKey, final Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        JsonRequest request = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("meet_key", meetKey);
        Log.d(TAG, "queryMeet(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder userBinder = null;
                    JsonResponseData responseData = response.getDatas();
                    if (responseData != null) {
                        String userBinderId = responseData.stringValueWithKey("id");
                        userBinder = new UserBinder();
                        userBinder.setId(userBinderId);
                        userBinder.setObjectId(sdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Keeps only the newest screen-share page among all known pages, by created time. Each time a
     * second one is seen, the older of the pair leaves pages, allPages and the given list.
     * Example: times 100, 300, 200 in visiting order: 300 replaces 100 and 100 is removed, then
     * 200 is older than 300 and is removed. With equal times, the page visited later is kept.
     */
    private void removeOverduePages(List<? extends EntityBase> newCreatedPages) {
        BinderPage newerPage = null;
        BinderPage olderPage = null;

        // The loop runs over a copy, because pages.remove inside it would otherwise change the map
        // being iterated.
        List<BinderPage> existPages = new ArrayList<BinderPage>(pages.values());
        for (BinderPage page : existPages) {
            if (page.isScreenShare()) {
                if (newerPage == null) {
                    newerPage = page;
                    continue;
                }

                if (newerPage.getCreatedTime() > page.getCreatedTime()) {
                    olderPage = page;
                } else {
                    olderPage = newerPage;
                    newerPage = page;
                }

                if (olderPage != null) {
                    Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue",
                            newerPage.getId(), olderPage.getId());
                    pages.remove(olderPage.getId());
                    allPages.remove(olderPage);
                    // List.remove(Object) works on the wildcard list and removes the first entry
                    // that equals the page; a page not in the list is left alone.
                    newCreatedPages.remove(olderPage);
                }
            }
        }
    }

    /**
     * Must run before any other method: it stores the SDK and listeners and creates a new chat
     * subscription id. It also registers with the core event bus, so onSubscribeEvent starts
     * receiving events.
     */
    @Override
    public void init(MxBinderSdk sdk,
                     OnLiveSessionEventListener eventListener,
                     OnSessionRosterEventsListener rosterEventsListener) {
        Log.w(TAG, "init");
        this.sdk = sdk;
        this.sessionEventListener = eventListener;
        this.rosterEventsListener = rosterEventsListener;
        this.chatSubscribeId = UUID.randomUUID().toString();

        CoreBusProvider.getInstance().register(this);
    }

    /**
     * Tears down the event tracker, all three subscriptions, the listeners and the bus
     * registration. Participants, files, pages, binderId and sessionKey are left as they are, as
     * are the file/page listeners.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }

        unsubscribeComments();
        unsubscribeRosters();
        unsubscribePages();

        this.rosterEventsListener = null;
        this.sessionEventListener = null;
        this.componentStatusListener = null;
        this.presenterRoster = null;

        CoreBusProvider.getInstance().unregister(this);
    }

    /**
     * Builds START_MEET from the config. Topic, original binder, meet binder and a personal room
     * key are each added only when present. auto_recording and iscall are always sent, and
     * is_flexible is always true. Audio or UC calls also get the call-flag tag that isUCMeet looks
     * for.
     */
    @Override
    public void startMeet(MxSessionProvider.MxSessionConfig config, final Callback<String> callback) {
        Log.d(TAG, "startMeet topic=" + config.topic + " meetBinderId=" +
                config.meetBinderId + " originalBinderId=" + config.originalBinderId);
        // Start the new meet
        JsonRequest request = new JsonRequest("START_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        if (!StringUtils.isEmpty(config.topic)) {
            request.addDataItem("topic", config.topic);
        }
        if (!StringUtils.isEmpty(config.originalBinderId)) {
            request.addDataItem("original_board_id", config.originalBinderId);
        }

        if (!StringUtils.isEmpty(config.meetBinderId)) {
            request.addDataItem("board_id", config.meetBinderId);
        }
        request.addDataItem("auto_recording", config.autoRecordEnabled);
        request.addDataItem("is_flexible", true); // all meet is flexible
        // tags is sent as a list holding one JSONObject with key API_MXCallFlag and value "true".
        if (config.isAudioCall || config.isUCCall) {
            List<JSONObject> tags = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", "API_MXCallFlag");
                jsonObject.put("value", Boolean.TRUE.toString());
                tags.add(jsonObject);
                request.addDataItem("tags", tags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.personalRoom != null) {
            request.addDataItem("meet_key", config.personalRoom.getSessionKey());
        }
        request.addDataItem("iscall", config.isUCCall);

        Log.d(TAG, "startMeet(), request=" + request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                // The callback receives the session key before parseAndSubscribeSession runs, so
                // session and roster events for this meet only begin after the caller is told it
                // has started.
                if (response.isRequestSuccess()) {
                    sessionKey = response.getDatas().stringValueWithKey("meet_key");
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                    parseAndSubscribeSession(response.getDatas());
                } else if (response.isRequestDone()) { // failed
                    int errorCode = response.getErrorCode();
                    String errorInfo = response.getErrorDescription();
                    Log.e(TAG, "startMeet, OnResponse = " + errorCode + " desc=" + errorInfo);
                    if (callback != null) {
                        callback.onError(errorCode, errorInfo);
                    }
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, " +
                            "waiting for success");
                }
            }
        });
    }

    /**
     * Builds JOIN_MEET, with the key and roster name only when non-empty, and does not send it
     * directly. It first queries the user binder for the meet and hands the prepared request and
     * callback to QueryMeetCallback. With an empty sessionId, queryMeet returns without invoking
     * that callback.
     */
    @Override
    public void joinMeet(final String sessionId, String rosterName, final Callback<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + sessionId);
        JsonRequest req = new JsonRequest("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sessionId)) {
            req.addDataItem("meet_key", sessionId);
        }
        if (!TextUtils.isEmpty(rosterName)) {
            req.addDataItem("my_roster_name", rosterName);
        }
        queryMeet(sessionId, new QueryMeetCallback(this, req, callback));
    }

    /**
     * Sends an already prepared join request. Success, failure and pending are handled as in
     * startMeet: callback first, then session parsing and subscriptions.
     */
    public void joinMeet(JsonRequest request, final Callback<String> callback) {
        Log.d(TAG, "request==" + request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    sessionKey = response.getDatas().stringValueWithKey("meet_key");
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                    parseAndSubscribeSession(response.getDatas());
                } else if (response.isRequestDone()) { // failed
                    int errorCode = response.getErrorCode();
                    String errorInfo = response.getErrorDescription();
                    Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + errorInfo);
                    if (callback != null) {
                        callback.onError(errorCode, errorInfo);
                    }
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * A pending LEAVE_MEET is treated like success and completes the callback at once. With no
     * session key, the callback completes immediately and no request is sent. sessionKey is not
     * cleared here.
     */
    @Override
    public void leaveMeet(final Callback<Boolean> callback) {
        postServerLog(TAG, "leaveMeet mSessionId=" + sessionKey);
        JsonRequest req;
        if (!TextUtils.isEmpty(sessionKey)) {
            req = new JsonRequest("LEAVE_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("meet_key", sessionKey);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String errorDesc) {
                    if ((!response.isRequestSuccess()) && (!response.isRequestPending())) { // failed
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    } else if (callback != null) { // success or it will be handled later
                        callback.onCompleted(true);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onCompleted(true);
            } else {
                Log.w(TAG, "leaveMeet mSessionId is null!");
            }
        }
    }

    /**
     * Completes only when the server reports done: success gives true, failure gives the error.
     * Pending responses are ignored. With no session key, nothing is sent and the callback is
     * never called.
     */
    @Override
    public void endMeet(final Callback<Boolean> callback) {
        JsonRequest req;
        if (!TextUtils.isEmpty(sessionKey)) {
            req = new JsonRequest("END_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("meet_key", sessionKey);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String errorDesc) {
                    if (response.isRequestDone()) {
                        if (response.isRequestSuccess()) {
                            callback.onCompleted(true);
                        } else { // failed
                            Log.w(TAG, "endMeet response=" + response.toString());
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    } else {
                        // the request is pending, wait for success
                    }
                }
            });
        }
    }

    /**
     * Sets iscall false on the meet's board. With no binder id it logs and returns without calling
     * the callback.
     */
    @Override
    public void switchToMeet(final Callback<Void> callback) {
        if (StringUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }
        logToServer("switchToMeet()");
        JsonRequest request = new JsonRequest("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("iscall", false);
        Log.d(TAG, "switchToMeet(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    logToServer("switchToMeet() success!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logToServer("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks the server to share the given page in the meet binder. Failures are logged locally and
     * to the server before reaching the callback.
     */
    @Override
    public void switchToPage(final String pageId, final Callback<Void> callback) {
        logToServer("switchToPage pageId=" + pageId);
        JsonRequest request = new JsonRequest("SWITCH_PAGE");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("page_id", pageId);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageId + " failed");
                    logToServer("switchToPage failed pageId=" + pageId + " error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The participant must be a SessionRoster, since its roster item id (getId) is sent, not the
     * participant id. The callback is required on both outcomes.
     */
    @Override
    public void setPresenterTo(final Participant participant, final Callback<Boolean> callback) {
        logToServer("setPresenterTo participant=" + participant);
        JsonRequest request = new JsonRequest("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("roster_id", ((SessionRoster) participant).getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else { // failed
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getEmail());
                    logToServer("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Targets the local roster from getMyRoster. grab adds GRAB_ON_IDLE to the request, and
     * without it the flag is left out. getMyRoster runs again on failure, only for the log line.
     */
    @Override
    public void setPresenterToSelf(boolean grab, final Callback<Boolean> callback) {
        logToServer("setPresenterTo participant=" + getMyRoster());
        JsonRequest request = new JsonRequest("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        if (grab) {
            request.addDataItem("GRAB_ON_IDLE", true);
        }
        request.addDataItem("roster_id", ((SessionRoster) getMyRoster()).getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else { // failed
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) getMyRoster()).getEmail());
                    logToServer("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same shape as setPresenterTo, but sends SET_HOST with the target's roster item id.
     */
    @Override
    public void setHostTo(final Participant participant, final Callback<Boolean> callback) {
        logToServer("setHostTo participant=" + participant);
        JsonRequest request = new JsonRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("roster_id", ((SessionRoster) participant).getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else { // failed
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionRoster) participant).getEmail());
                    logToServer("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends RECLAIM_HOST for the meet binder with no roster id; the callback is required on both
     * outcomes.
     */
    @Override
    public void reclaimHost(final Callback<Boolean> callback) {
        logToServer("reclaimHost ");
        JsonRequest request = new JsonRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else { // failed
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorDescription());
                    logToServer("reclaimHost failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * With a null roster, onError(0, null) is reported and no request is sent. Otherwise the old
     * roster is the request item and the new roster's id is the data, asking the server to link
     * the two rosters.
     */
    @Override
    public void sameUser(SessionRoster oldRoster, SessionRoster newRoster, final Callback<Void> callback) {
        if (oldRoster == null || newRoster == null) {
            if (callback != null) {
                callback.onError(0, null);
            }
            return;
        }
        JsonRequest request = new JsonRequest("MATCH_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.setItemId(oldRoster.getId());
        request.addDataItem("roster_id", newRoster.getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * These three getters only return flags kept up to date by the conference callbacks in
     * subscribeEvents.
     */
    @Override
    public boolean isAudioConfReady() {
        return audioConfActive;
    }

    @Override
    public boolean isVideoConfReady() {
        return videoConfActive;
    }

    @Override
    public boolean isScreenShareConfReady() {
        return screenShareConfActive;
    }

    /**
     * Reads is_presenter live from the SDK's stored binder properties each time rather than
     * caching it.
     */
    @Override
    public boolean isPresenter() {
        if (sdk == null) {
            return false;
        }
        boolean isPresenter = sdk.getPropertyBoolValue(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    @Override
    public boolean isHost() {
        if (sdk == null) {
            return false;
        }
        return sdk.getPropertyBoolValue(binderId, null, "is_host");
    }

    @Override
    public boolean isFlexible() {
        if (sdk == null) {
            return false;
        }
        return sdk.getPropertyBoolValue(binderId, null, "is_flexible");
    }

    /**
     * Asks for the binder's tags and checks each one. A tag counts when its name is API_MXCallFlag
     * and its value is the string "true", the same tag startMeet adds for audio and UC calls.
     */
    @Override
    public boolean isUCMeet() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("property", "tags");
        // An AtomicBoolean lets the anonymous response listener set a value that the enclosing
        // method can read after sendRequest.
        final AtomicBoolean isUCMeet = new AtomicBoolean(false);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<Object> itemList = data.datasWithKey("tags");
                        if (itemList != null) {
                            for (Object itemObj : itemList) {
                                JsonResponseData itemData = (JsonResponseData) itemObj;
                                BinderTag tag = new BinderTag();
                                tag.setId(itemData.stringValueWithKey("id"));
                                tag.setObjectId(binderId);
                                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                                    isUCMeet.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });
        return isUCMeet.get();
    }

    /**
     * Rebuilds the cached presenter only when the presenter_roster property names a different
     * participant id, so repeated calls return the same object. The presenter built here is not
     * added to participants.
     */
    @Override
    public Participant getPresenter() {
        if (sdk == null) {
            return null;
        }
        String rosterId = sdk.getPropertyStringValue(binderId, null, "presenter_roster");
        if (presenterRoster == null || !StringUtils.equals(presenterRoster.getParticipantId(), rosterId)) {
            presenterRoster = new SessionRoster(sdk, binderId, rosterId);
        }
        return presenterRoster;
    }

    /**
     * Linear scan of all participants by audio/video SSRC; returns null when none matches.
     */
    @Override
    public Participant getParticipantBySSRC(long ssrc) {
        for (Participant participant : participants.values()) {
            if (((SessionRoster) participant).getSsrc() == ssrc) {
                return participant;
            }
        }
        return null;
    }

    /**
     * The key is the participant id used in the participants map, not a roster item id.
     */
    @Override
    public Participant getParticipantByRosterId(String rosterId) {
        return participants.get(rosterId);
    }

    /**
     * Reads the shared page id live. An unknown id gets a placeholder BinderPage stored in pages
     * but not in allPages, so later lookups by id find it. It returns null when nothing is shared
     * or the session is not set up.
     */
    @Override
    public BinderPage getSharingPage() {
        BinderPage mDSPage = null;
        String sharingPageId = null;
        if (sdk != null && binderId != null) {

            sharingPageId = sdk.getPropertyStringValue(binderId, null, "page_share_sharing_page");
            if (StringUtils.isNotEmpty(sharingPageId)) {
                mDSPage = pages.get(sharingPageId);
                if (mDSPage == null) {
                    mDSPage = new BinderPage();
                    mDSPage.setObjectId(binderId);
                    mDSPage.setId(sharingPageId);
                    pages.put(sharingPageId, mDSPage);
                }
            }
        }
        return mDSPage;
    }

    @Override
    public BinderPage getPageById(String pageId) {
        if (pageId == null) {
            return null;
        }

        return pages.get(pageId);
    }

    /**
     * Returns 0 before init; otherwise the raw recording_status property.
     */
    @Override
    public int getRecordingState() {
        if (sdk == null) {
            return 0;
        }
        return sdk.getPropertyIntValue(binderId, null, "recording_status");
    }

    /**
     * Sends GET_MEET_RECORDING_PUBLIC_URL. A successful response without data completes with a
     * null url.
     */
    @Override
    public void fetchRecordingUrl(final Callback<String> callback) {
        logToServer("fetchRecordingUrl");
        JsonRequest request = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    String url = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onCompleted(url);
                    }
                } else {
                    logToServer("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Resolves the local roster item id from myself_roster, then that item's id property as the
     * participant id. If the participant is missing, a SessionRoster is created and stored under
     * that id, so later roster lookups find it.
     */
    @Override
    public Participant getMyRoster() {
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        String myRosterItemId = sdk.getPropertyStringValue(binderId, "", "myself_roster");
        String participantId = sdk.getPropertyStringValue(binderId, myRosterItemId, "id");
        myRoster = (SessionRoster) participants.get(participantId);
        if (myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(sdk, binderId, myRosterItemId);
            participants.put(participantId, myRoster);
        }
        return myRoster;
    }

    /**
     * Returns null when no host_roster is set. A host not in participants gets a SessionRoster
     * built for the call only, which is not stored.
     */
    @Override
    public Participant getHostRoster() {
        Participant participant = null;
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }
        String hostRosterItemId = sdk.getPropertyStringValue(binderId, "", "host_roster");
        if (TextUtils.isEmpty(hostRosterItemId)) {
            return null;
        }
        String participantId = sdk.getPropertyStringValue(binderId, hostRosterItemId, "id");
        participant = participants.get(participantId);
        if (participant == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            participant = new SessionRoster(sdk, binderId, hostRosterItemId);
        }
        return participant;
    }

    /**
     * Returns a copy, so callers may change the list without affecting the map.
     */
    @Override
    public List<Participant> getParticipants() {
        return new ArrayList<>(participants.values());
    }

    /**
     * Returns an empty string before the session is known, instead of null.
     */
    @Override
    public String getSessionTopic() {
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            return "";
        }
        return sdk.getPropertyStringValue(binderId, "", "topic");
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * The local binderId holds the user_board id and hides the field; this.binderId is the meet
     * binder it is read from. Returns null when no user board is set.
     */
    @Override
    public UserBinder getUserBinder() {
        UserBinder binder = null;
        String binderId = sdk.getPropertyStringValue(this.binderId, "", "user_board");
        if (!StringUtils.isEmpty(binderId)) {
            binder = new UserBinder();
            binder.setId(binderId);
            binder.setObjectId(sdk.getUserId());
        }
        return binder;
    }

    /**
     * Looks through the pages map only for a page whose type equals 80, so placeholder pages added
     * by getSharingPage count too.
     */
    @Override
    public boolean hasDSPage() {
        for (BinderPage page : pages.values()) {
            if (page.getType() == 80)
                return true;
        }
        return false;
    }

    /**
     * With no SDK it completes at once without sending. Failures are logged to the server with
     * code and description before reaching the callback.
     */
    @Override
    public void stopPageSharing(final Callback<Void> callback) {
        logToServer("stopPageSharing mSdk=" + sdk);
        if (sdk == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        JsonRequest request = new JsonRequest("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logToServer("stopPageSharing failed with error=" + response.getErrorDescription() + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * False unless page sharing is on and the current sharing page is not a screen share.
     * getSharingPage may add a placeholder page to the map on the way.
     */
    @Override
    public boolean isFileShareStarted() {
        boolean isSwitched = isPageSwitched();
        if (!isSwitched) {
            return false;
        }
        BinderPage sharingPage = getSharingPage();
        if (sharingPage != null) {
            return !sharingPage.isScreenShare();
        }
        return  false;
    }

    /**
     * True only when session_video_status equals 10.
     */
    @Override
    public boolean isVideoStarted() {
        long status = sdk.getPropertyLongValue(binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, status);
        return status == 10;
    }

    /**
     * Unlike checkVideoAudioStatus this includes the local user, so the user's own VoIP or call-in
     * counts as audio started.
     */
    @Override
    public boolean isAudioStarted() {
        boolean isAudioStarted = false;
        for (Participant participant : participants.values()) {
            if (participant.getVoipStatus() != Participant.VoipStatus.None ||
                    participant.getCallInStatus() != Participant.CallInStatus.None) {
                isAudioStarted = true;
                break;
            }
        }

        return isAudioStarted;
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    /**
     * The counterpart of isFileShareStarted: true only when sharing is on and the sharing page is
     * a screen share.
     */
    @Override
    public boolean isScreenShareStarted() {
        boolean isSwitched = isPageSwitched();
        if (!isSwitched) {
            return false;
        }
        BinderPage sharingPage = getSharingPage();
        if (sharingPage != null) {
            return sharingPage.isScreenShare();
        }
        return  false;
    }

    /**
     * Reads page_share_is_started live; false before init or before the binder id is known.
     */
    @Override
    public boolean isPageSwitched() {
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            return false;
        }
        boolean isSwitched = sdk.getPropertyBoolValue(binderId, null, "page_share_is_started");
        Log.d(TAG, "isPageSwitched switched=" + isSwitched);
        return isSwitched;
    }

    /**
     * Reads is_locked live from the SDK for the meet binder.
     */
    @Override
    public boolean isMeetLocked() {
        return sdk.getPropertyBoolValue(binderId, "", "is_locked");
    }

    /**
     * Sends one MEET_INVITE_IN_MEET request; each list is added only when non-null and non-empty.
     * crossOrgUids becomes a list of {org_id, unique_ids} maps, e.g. {"o1": ["u1","u2"]} becomes
     * [{org_id: o1, unique_ids: [u1, u2]}]. The welcome message is added only when non-empty.
     */
    @Override
    public void inviteToMeet(List<String> userIds, List<String> emails, List<String> phoneNumbers,
                             List<String> teamIds, Map<String, List<String>> crossOrgUids,
                             String welcomeMessage, final Callback<Void> callback) {
        JsonRequest request = new JsonRequest("MEET_INVITE_IN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        if (emails != null && !emails.isEmpty()) {
            request.addDataItem("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            request.addDataItem("user_ids", userIds);
        }
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            request.addDataItem("phone_numbers", phoneNumbers);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            request.addDataItem("team_ids", teamIds);
        }
        if (crossOrgUids != null && !crossOrgUids.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String key : crossOrgUids.keySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUids.get(key));
                list.add(map);
            }
            // Below KitKat the cross-org list is sent as a JSON string made by JsonHelper; from
            // KitKat on it is sent as the list itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                request.addDataItem("cross_org_unique_ids", JsonHelper.stringify(list));
            } else {
                request.addDataItem("cross_org_unique_ids", list);
            }
        }
        if (!StringUtils.isEmpty(welcomeMessage)) {
            request.addDataItem("message", welcomeMessage);
        }
        logToServer("inviteToMeet(), req = " + request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    logToServer("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logToServer("inviteToMeet(), failed with error=" + response.getErrorDescription() + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the state only while the current sharing page is a screen share; otherwise it logs,
     * and the callback is never called. getSharingPage re-reads the live property on each of its
     * three calls here. Pending responses are ignored, and a failure with no callback is only
     * logged.
     */
    @Override
    public void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus status, final Callback<Void> callback) {
        Log.w(TAG, "setDesktopShareStatus state=" + status);
        logToServer("setDesktopShareStatus state=" + status);
        if (getSharingPage() != null && getSharingPage().isScreenShare()) {
            JsonRequest request = new JsonRequest("SET_DESKTOP_SHARING_STATE");
            request.setObjectId(getBinderId());
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("page_id", getSharingPage().getId());
            request.addDataItem("state", status.getValue());

            sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String errorDesc) {
                    if (response.isRequestSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (response.isRequestDone()) {
                        if (callback != null)
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        else {
                            logToServer("setDesktopShareStatus fail to set state=" + response);
                            Log.e(TAG, "setDesktopShareStatus fail to set state=" + response);
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "setDesktopShareStatus mDSPage is null!");
            logToServer("setDesktopShareStatus there isn't screenshare page");
        }
    }

    /**
     * While a screen share is active, this hands off to setDesktopShareStatus with Stopped and a
     * ScreenShareStopCallback wrapping the caller's callback. Otherwise the callback completes at
     * once. isPresenter is queried twice only for logging.
     */
    @Override
    public void stopScreenSharing(final Callback<Void> callback) {
        Log.w(TAG, "stopScreenSharing isPresetner=" + isPresenter());
        postServerLog(TAG, "stopScreenSharing isPresetner=" + isPresenter());
        if (getSharingPage() != null &&
                getSharingPage().isScreenShare()) {
            setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus.Stopped, new ScreenShareStopCallback(this, callback));
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
            postServerLog(TAG, "stopScreenSharing not sharing page");
        }
    }

    /**
     * Replaces any earlier page subscription with a new id. onExecute delivers the full file/page
     * snapshot to handlePagesResponse with this callback, and onResponse delivers pushed changes
     * to handlePagesUpdate. The listener is registered before the request is filled in and sent.
     */
    @Override
    public void retrievePages(final Callback<List<EntityBase>> callback) {
        postServerLog(TAG, "retrievePages");
        unsubscribePages();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        pagesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(pagesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                handlePagesUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String errorDesc) {
                handlePagesResponse(response, callback);
            }
        });

        request.setRequestId(pagesSubscribeId);
        request.setObjectId(binderId);
        request.setSubscribe(true);
        // The is_load_pages filter asks for each file's pages inline, which handlePagesResponse
        // reads from each file's pages key.
        request.addFilter("is_load_pages");
        request.addDataItem("property", "files");

        Log.d(TAG, "retrievePages(), req=" + request);
        sdk.sendLongRequest(request);
    }

    /**
     * An empty or null list returns without calling the callback. One DELETE_FILE carries all ids,
     * marked silent when notifications are off for the binder. The files map is not changed here;
     * entries leave it only when handlePagesUpdate sees a DELETE.
     */
    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }
        postServerLog(TAG, "deleteFiles files=" + files);
        JsonRequest req;
        req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        if (sdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        // <fileIds>
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        Log.d(TAG, "deleteFiles(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(TAG, "deleteFiles with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Logs before the null check, then sends a single-page delete request with the page id in a
     * one-element list. A null page returns without calling the callback. The pages map is left to
     * the subscription.
     */
    public void deletePage(BinderPage page, final Callback<Void> callback) {
        postServerLog(TAG, "deletePage page=" + page);
        if (page == null) {
            Log.w(TAG, "deletePage(), <page> cannot be null!");
            return;
        }
        JsonRequest req;
        req = new JsonRequest("BOARD_DELETE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        List<String> pageIds = Arrays.asList(page.getId());
        req.addDataItem("pages", pageIds);
        if (sdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        Log.d(TAG, "deletePage(), req=" + req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(TAG, "deletePage with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the internal list itself, so callers see later changes and any change they make
     * alters this object's state.
     */
    @Override
    public List<EntityBase> getAllPages() {
        return allPages;
    }

    /**
     * Returns a copy in first-added order, because files is a LinkedHashMap.
     */
    @Override
    public List<BinderFile> getAllFiles() {
        return new ArrayList<>(files.values());
    }

    /**
     * Deletes every file currently in the map with one request; with no files the callback
     * completes at once and nothing is sent.
     */
    @Override
    public void deleteAllFiles(final Callback<Void> callback) {
        List<BinderFile> files = getAllFiles();
        if (files == null || files.size() == 0) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        JsonRequest request = new JsonRequest("DELETE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getBinderId());
        if (sdk.isSendNotificationOff(getBinderId())) {
            request.setSilent(true);
        }
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        request.addDataItem("files", fileIds);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice per event.
     */
    @Override
    public void addOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    @Override
    public void removeOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageListeners.remove(listener);
    }

    /**
     * Drops the message when the SDK or binder id is missing, i.e. before a session is parsed, or
     * when the policy has logging off. Sends directly on the main thread and otherwise posts to
     * the handler. synchronized serializes callers of this method only.
     */
    @Override
    @MainThread
    public synchronized void postServerLog(final String tag, final String message) {
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }
        if (!serverLogPolicy.isLogEnabled()) return;
        // The main-thread test compares threads rather than loopers, so a background thread with
        // its own looper still goes through the handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            sendServerLog(tag, message);
        } else {
            // Send the request on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendServerLog(tag, message);
                }
            });
        }
    }

    /**
     * Requests the binder's rosters with the is_deleted filter. Inside the response listener it
     * builds a SessionRoster for each non-empty id and appends it to the list the method returns.
     */
    @Override
    public List<SessionRoster> getLeftRosters() {
        final List<SessionRoster> result = new ArrayList<>();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addFilter("is_deleted");
        request.addDataItem("property", "rosters");
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                List<Object> rosterList;
                SessionRoster roster;

                rosterList = response.getDatas().datasWithKey("rosters");
                for (Object rosterObj : rosterList) {
                    JsonResponseData rosterData = (JsonResponseData) rosterObj;
                    String rosterId = rosterData.stringValueWithKey("id");
                    if (TextUtils.isEmpty(rosterId)) {
                        Log.e(TAG, "getLeftRosters, invalid RosterId");
                        continue;
                    }
                    roster = new SessionRoster(sdk, binderId, rosterId);
                    result.add(roster);
                }
            }
        });
        return result;
    }

    /**
     * Null until parseAndSubscribeSession has run for a started or joined meet.
     */
    @Override
    public BinderObject getBinderObject() {
        return binderObject;
    }

    @Override
    public void setOnComponentStatusListener(ComponentStatusListener listener) {
        componentStatusListener = listener;
    }

    /**
     * Sends the same request as fetchRecordingUrl but reports through the public-view callback,
     * passing null for its two extra arguments.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest request = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.isRequestSuccess()) {
                    String url = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onRequestPublicViewUrlSuccess(url, null, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }

        });
    }

    /**
     * Looks at isVideoBroadcasting rather than camera status, and ignores the local user.
     */
    @Override
    public boolean isOtherVideoStarted() {
        Collection<Participant> participants = this.participants.values();
        if (participants != null) {
            for (Participant participant : participants) {
                if (((SessionRoster)participant).isVideoBroadcasting() && !participant.isMyself()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null roster returns without calling the callback. The roster's item id is sent as
     * roster_id.
     */
    @Override
    public void expelUser(SessionRoster rosterToBeRemoved, final Callback<Void> callback) {
        if (rosterToBeRemoved == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }

        JsonRequest req;
        req = new JsonRequest("REMOVE_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("roster_id", rosterToBeRemoved.getId());

        Log.d(TAG, "expelUser: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends MEET_LOCK for the meet binder; isMeetLocked reads the resulting is_locked property.
     */
    @Override
    public void lockMeet(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.d(TAG, "lockMeet: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Mirror of lockMeet with MEET_UNLOCK.
     */
    @Override
    public void unlockMeet(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_UNLOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.d(TAG, "unlockMeet: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Logs before validating. A null or empty page id returns without calling the callback.
     * Otherwise page, state and timestamp go out in one VIDEO_UPDATE_STATUS request.
     */
    @Override
    public void setVideoStatus(String pageId, int status, long timestamp, final Callback<Void> callback) {
        postServerLog(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);
        if (pageId == null || pageId.isEmpty()) {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
            return;
        }
        JsonRequest req;
        req = new JsonRequest("VIDEO_UPDATE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        req.addDataItem("page_id", pageId);
        req.addDataItem("state", status);
        req.addDataItem("timestamp", timestamp);
        Log.d(TAG, "setVideoStatus(), req=" + req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorDesc) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(TAG, "setVideoStatus with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Acts only on bus events with id 506 while the local user is presenter. The event source must
     * be a Long, because the cast unboxes it. arg1 is the status. The values are forwarded for the
     * current sharing page with no callback, and nothing is sent when no page is shared.
     */
    @Subscribe
    public void onSubscribeEvent(CoreEvent event) {
        if (event.getId() == 506 && isPresenter()) {
            long timestamp = (long) event.getSource();
            int status = event.arg1;
            BinderPage videoPage = getSharingPage();
            if (videoPage != null) {
                setVideoStatus(videoPage.getId(), status, timestamp, null);
            }
        }
    }
}
