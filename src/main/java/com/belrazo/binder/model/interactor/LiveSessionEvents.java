/*
 * Turns the server's board subscription stream for one binder into typed callbacks on up to seven
 * optional listener objects, one per event category. subscribeEvents sends a long-lived
 * SUBSCRIBE_BOARD request and registers a subscribe listener under a fresh request id. Each pushed
 * or final response goes to processSubscribedData, which either records a board state or walks a
 * list of named events and calls the matching listener methods. Listeners are plain fields read at
 * dispatch time, so a listener set after subscribing still receives later events. cleanup
 * unsubscribes if a subscription is open, then drops all listeners and the stored board state.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * One instance serves one binder id for its whole life; the sdk and binderId are fixed at
 * construction, while the subscription id, listeners and board state change over time.
 */
public class LiveSessionEvents {
    private static String TAG = LiveSessionEvents.class.getSimpleName();

    // The screen share status.
    public static final int SCREEN_SHARE_STOPPED = 0;
    /**
     * These match the "status" field of a MEET_DS_STATUS_UPDATED event; for example, status 10
     * leads to onScreenShareStarted with that event's page id.
     */
    public static final int SCREEN_SHARE_STARTED = 10;
    public static final int SCREEN_SHARE_PAUSED = 20;
    public static final int SCREEN_SHARE_RESUMED = 25;
    /**
     * The status dispatch has no branch for remote control (30), so an update with this value
     * reaches no listener.
     */
    public static final int SCREEN_SHARE_REMOTE_CONTROL = 30;

    private String binderId;
    /**
     * Id of the open SUBSCRIBE_BOARD request, and the key its subscribe listener is registered
     * under; null when no subscription is open, which is what cleanup checks before unsubscribing.
     */
    private String subscribeRequestId;
    private MxBinderSdk sdk;
    /**
     * Every listener is optional and each dispatch checks it for null, so events for a category
     * with no listener set are dropped without notice.
     */
    private OnVoiceEventListener voiceListener;
    private OnVideoEventListener videoListener;
    private OnScreenShareEventListener screenShareListener;
    private OnSessionEventListener sessionListener;
    private OnConnectionEventListener connectionListener;
    private OnDocumentShareEventListener documentShareListener;
    private OnRecordEventListener recordListener;

    /**
     * Last value of the "state" key seen in a subscription response; onExecute compares it with
     * MEET_STATE_UPTODATE to avoid a second onSessionReady, and cleanup resets it to null.
     */
    private String boardState;
    /**
     * Only stores its arguments; nothing is sent to the server until subscribeEvents is called.
     */
    public LiveSessionEvents(MxBinderSdk sdk, String binderId)
    {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.sdk = sdk;
        this.binderId = binderId;
    }

    /**
     * Session-level callbacks; onSessionEnded fires for a MEET_ENDED event and also when the
     * subscription request itself fails.
     */
    public interface OnSessionEventListener
    {
        /**
         * Receives the whole-second count from a MEET_ELAPSED_TIME event's "elapsed_time" field,
         * widened from int to long.
         */
        public void onSessionTimeEasped(long timeInSec);

        public void onSessionUpdated();

        public void onSessionExpired();

        public void onSessionEnded();

        /**
         * Called when a board state of exactly MEET_STATE_UPTODATE arrives, or when a successful
         * response has no data while the stored state is anything else.
         */
        public void onSessionReady();

        public void onPresenterChange();

        public void onHostChange();

        public void onSessionLockStateChange();
    }

    public interface OnVoiceEventListener {
        public void onAudioConfStarted();

        public void onAudioConfUpdated();

        public void onAudioConfEnded();

        public void onAudioMutedByHost();

        public void onAudioUnmutedByHost();
    }

    public interface OnVideoEventListener {
        public void onVideoConfStarted();

        public void onVideoConfUpdated();

        public void onVideoConfEnded();
    }

    /**
     * onScreenShareStopped gets the event's page id for a status-0 update, and null when a
     * MEET_PAGE_SHARING_STOPPED event arrives.
     */
    public interface OnScreenShareEventListener {
        public void onScreenShareConfStarted();

        public void onScreenShareConfUpdated();

        public void onScreenShareConfEnded();

        public void onScreenShareStarted(String pageId);

        public void onScreenSharePaused();

        public void onScreenShareResumed();

        public void onScreenShareStopped(String pageId);
    }

    public interface OnDocumentShareEventListener {
        public void onPageSharingSwitched();

        public void onPageSharingStopped();

        public void onLaserPointerCleared(String pageId);

        public void onLaserPointerMoved(String pageId, long laserPx, long laserPy);

        /**
         * status and timeStamp come from the "status" and "timestamp" fields of a
         * MEET_VIDEO_STATUS_UPDATE event.
         */
        public void onVideoStatusUpdate(String pageId, int status, long timeStamp);
    }

    /**
     * Bundles five of the listener interfaces so one object can be passed to each matching setter;
     * screen-share and record callbacks are not included and must be set on their own.
     */
    public interface OnAllSessionEventsListener extends OnSessionEventListener, OnVoiceEventListener,
            OnVideoEventListener, OnDocumentShareEventListener, OnConnectionEventListener {
    }

    public interface OnRecordEventListener
    {
        /**
         * recordState is the raw "status" integer of a MEET_RECORDING_UPDATE event.
         */
        public void onRecordStateChanged(int recordState);
    }

    public interface OnConnectionEventListener {
        public void onDisconnected();

        public void onReconnected();

        public void onReconnectingTimeout();

    }

    /**
     * Handles a payload in one of two shapes. A payload with a "state" key is a board state
     * update, and nothing else in it is read. Otherwise a payload with an "event" key holds a list
     * of events, dispatched in list order. A null payload is logged, and one with neither key is
     * ignored, with no callback in either case.
     */
    private void processSubscribedData(JsonResponseData dataResp) {

        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }

        // The board state event. in this case dataResp contain "state" key.
        if (dataResp.hasKey("state")) {
            boardState = dataResp.stringValueWithKey("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
            // Taken together, the three tests pass only when the state is exactly
            // "MEET_STATE_UPTODATE"; a value such as BOARD_STATE_READY is stored but notifies no
            // one.
            if (!"BOARD_STATE_READY".equals(boardState) &&
                    !"BOARD_STATE_UPTODATE".equals(boardState) &&
                    "MEET_STATE_UPTODATE".equals(boardState)) {

                if (sessionListener != null) {
                    sessionListener.onSessionReady();
                }
            }
            // Returning here means that if a payload has both keys, its "event" list is never
            // read.
            return;
        }

        if (dataResp.hasKey("event")) {
            // The cast through the raw List reinterprets the element type of the returned list
            // without checking the elements.
            List<JsonResponseData> datas = (List<JsonResponseData>) (List) dataResp.datasWithKey("event");
            for (JsonResponseData data : datas) {
                String eventName = data.stringValueWithKey("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);
                // A string switch needs a non-null name, so each event must carry "name"; a name
                // that matches no case produces no callback.
                switch (eventName) {
                    // The telephony-ready event and each of the three conference-started events
                    // also call onSessionUpdated; the updated and ended variants do not.
                    case "MEET_TELEPHONY_CONF_READY":
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_STARTED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfEnded();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (voiceListener != null) {
                            voiceListener.onAudioMutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (voiceListener != null) {
                            voiceListener.onAudioUnmutedByHost();
                        }
                        break;
                    case "MEET_VIDEO_CONF_STARTED":
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }

                        break;
                    case "MEET_VIDEO_CONF_UPDATED":
                        if (videoListener != null) {
                            videoListener.onVideoConfUpdated();
                        }
                        break;
                    case "MEET_VIDEO_CONF_ENDED":
                        if (videoListener != null) {
                            videoListener.onVideoConfEnded();
                        }
                        break;
                    case "MEET_DS_CONF_STARTED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }

                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfEnded();
                        }
                        break;
                    case "MEET_DS_STATUS_UPDATED":
                        if (screenShareListener != null) {
                            // The status arrives as a long and is narrowed to int before it is
                            // matched against the SCREEN_SHARE constants; only 0, 10, 20 and 25
                            // have branches.
                            int ssStatus = (int) data.longValueWithKey("status");
                            String pageId = data.stringValueWithKey("page_id");

                            switch (ssStatus) {
                                case LiveSessionEvents.SCREEN_SHARE_STARTED:
                                    screenShareListener.onScreenShareStarted(pageId);
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_STOPPED:
                                    screenShareListener.onScreenShareStopped(pageId);
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_PAUSED:
                                    screenShareListener.onScreenSharePaused();
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_RESUMED:
                                    screenShareListener.onScreenShareResumed();
                                    break;
                            }
                        }
                        break;
                    // The annotation toggles are matched but produce no callback.
                    case "MEET_ANNOTATION_ENABLED":
                        break;
                    case "MEET_ANNOTATION_DISABLED":
                        break;
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingSwitched();
                        }
                        break;
                    // Stopping page sharing notifies two listeners: the document-share listener,
                    // and then the screen-share listener with a null page id.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingStopped();
                        }
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareStopped(null);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED": {
                        if (documentShareListener != null) {
                            String pageId = data.stringValueWithKey("page_id");
                            documentShareListener.onLaserPointerCleared(pageId);
                        }
                        break;
                    }
                    case "MEET_LASER_POINT_MOVED": {
                        if (documentShareListener != null) {
                            String pageId = data.stringValueWithKey("page_id");
                            // The laser coordinates are passed on as the long values received,
                            // with no scaling.
                            long px = data.longValueWithKey("laser_px");
                            long py = data.longValueWithKey("laser_py");
                            documentShareListener.onLaserPointerMoved(pageId, px, py);
                        }
                        break;
                    }
                    case "MEET_ELAPSED_TIME":
                        int seconds = data.intValueWithKey("elapsed_time");
                        if (sessionListener != null) {
                            sessionListener.onSessionTimeEasped(seconds);
                        }
                        break;
                    case "MEET_ENDED":
                        if (sessionListener != null) {
                            sessionListener.onSessionEnded();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;
                    // A reconnect timeout falls through into the expiry case. The connection
                    // listener first gets onReconnectingTimeout, and then the session listener
                    // gets onSessionExpired.
                    case "MEET_TIMEOUT":
                        if (connectionListener != null) {
                            connectionListener.onReconnectingTimeout();
                        }
                    case "MEET_EXPIRED":// fall thru
                        if (sessionListener != null) {
                            sessionListener.onSessionExpired();
                        }
                        break;
                    case "MEET_RECORDING_UPDATE":
                        // The recording status is passed on as an unchecked integer; its meaning
                        // is left to the record listener.
                        int status = data.intValueWithKey("status");
                        if(recordListener != null)
                        {
                            recordListener.onRecordStateChanged(status);
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onPresenterChange();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onHostChange();
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onSessionLockStateChange();
                        }
                        break;
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (documentShareListener != null) {
                            String pageId = data.stringValueWithKey("page_id");
                            int status1 = data.intValueWithKey("status");
                            long timeStamp = data.longValueWithKey("timestamp");
                            documentShareListener.onVideoStatusUpdate(pageId, status1, timeStamp);
                        }
                        break;
                }


            }
            return;
        }
    }

    /**
     * Unsubscribes first, which unregisters the subscribe listener, then clears every listener
     * field so later dispatch finds null listeners and makes no callback. A second call sees a
     * null request id and sends nothing.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }

        voiceListener = null;
        screenShareListener = null;
        sessionListener = null;
        connectionListener = null;
        documentShareListener = null;
        recordListener = null;
        videoListener = null;
        boardState = null;
    }

    public void setOnSessionEventCallback(OnSessionEventListener listener) {
        sessionListener = listener;
    }

    public void setOnVoiceEventCallback(OnVoiceEventListener listener) {
        voiceListener = listener;
    }

    public void setOnVideoEventCallback(OnVideoEventListener listener) {
        videoListener = listener;
    }

    public void setOnScreenShareEventCallback(OnScreenShareEventListener listener) {
        screenShareListener = listener;
    }

    public void setOnDocumentShareEventCallback(OnDocumentShareEventListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        documentShareListener = listener;
    }

    public void setOnConnectionEventCallback(OnConnectionEventListener listener) {
        connectionListener = listener;
    }

    public void setOnRecordEventListener(OnRecordEventListener listener)
    {
        recordListener = listener;
    }

    /**
     * Each call makes a fresh UUID for the subscription and registers the listener under it before
     * sending the request, so the listener is already in place when the request goes out.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this="+this);
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribeRequestId);
        req.setObjectId(binderId);
        sdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (response.getDatas() != null) {
                        processSubscribedData(response.getDatas());
                    } else {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (sessionListener != null) {
                            // If the board already reported MEET_STATE_UPTODATE,
                            // processSubscribedData has already sent onSessionReady, so it is not
                            // sent again.
                            if ("MEET_STATE_UPTODATE".equals(boardState)) {
                                return;
                            }

                            sessionListener.onSessionReady();
                        }
                    }
                } else if (!response.isRequestPending()) {
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (sessionListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        // This session is not valid, we should quit.
                        sessionListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
                if (response.isRequestDone()) {
                    processSubscribedData(response.getDatas());
                } else {
                    Log.e(TAG, "onResponse response=" + response);
                    if (sessionListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        sessionListener.onSessionEnded();
                    }
                }
            }

        });

        // Sent as a long request; its responses are delivered to the listener registered above
        // under subscribeRequestId.
        sdk.sendLongRequest(req);
    }

    /**
     * The subscribe listener is unregistered and the stored id is cleared before the
     * UNSUBSCRIBE_BOARD request, which carries its own fresh request id, is sent.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        sdk.unregisterSubscribeListener(subscribeRequestId);
        subscribeRequestId = null;

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                // The outcome only affects logging; no listener is told whether unsubscribing
                // succeeded.
                if (response.isRequestDone()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                    return;
                }

                Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                // The request is failed.
            }
        });
    }
}
