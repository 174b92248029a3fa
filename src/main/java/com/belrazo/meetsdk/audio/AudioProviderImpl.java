/*
 * Connects a live session to a process-wide AudioController: conference settings are read from
 * binder properties into an AudioConfig, and engine events are turned into voip listener calls and
 * own-status updates. initWith must run first, since joining, config building, logging to the
 * server and the event subscription all use binderSdk and sessionInteractor. componentValid
 * becomes true only when the engine reports Joined, and the mute, DTMF and peer calls check it.
 * myAudioStatus records the user's own mute state so a session reconnect can rejoin the same way.
 * pendingServerInfoCallback holds one deferred join until the conference-started event arrives.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.util.ErrorConverter;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioProviderImpl implements MxVoipProvider, MxComponent {
    private static final String TAG = "AudioProviderImpl";

    private Context context;
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor sessionInteractor;
    /**
     * Set true only by the Joined event. cleanupAudio (when a controller existed) and cleanup set
     * it back to false, so after a reconnect the control calls fail until the engine reports
     * Joined again.
     */
    private boolean componentValid = false;

    private AudioController.OnACEventListener acEventListener;
    private VoipProvider.OnVoipEventListener voipEventListener;
    /**
     * One-shot listener: notifyVoipLeft clears it after firing. The Left event, engine errors,
     * quitVoip and the conference-ended event all call notifyVoipLeft, so each registration hears
     * about a leave at most once.
     */
    private OnVoipLeftListener onLeftListener;
    private OnVoipRosterEventListener rosterEventListener;

    private AudioController audioController;
    /**
     * None means the user is not in audio. Mute and Unmute come from successful mute calls or from
     * roster updates that carry our own SSRC. onSessionReconnected rejoins only when this is not
     * None.
     */
    private Participant.VoipStatus myAudioStatus = Participant.VoipStatus.None;
    /**
     * Holds at most one deferred join. joinVoip stores it when server info is missing, and
     * onAudioConfStarted or the 15 second timer clears it.
     */
    private ServerInfoCallback pendingServerInfoCallback;
    private LiveSessionEvents liveSessionEvents;

    public AudioProviderImpl(Context context) {
        this.context = context;
    }

    /**
     * The event listener is built before getInstance, so the controller receives a non-null
     * listener. Exceptions are only printed, and audioController then keeps its previous value.
     */
    private void initAudioController() {
        try {
            createAcEventListener();
            audioController = AudioController.getInstance(context, acEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no proxy is configured or its host is empty; in that case joinAudio
     * receives no proxy. Otherwise every field of the configured proxy is copied into a fresh
     * NetworkProxy.
     */
    private NetworkProxy buildNetworkProxy() {
        NetworkProxy proxy = null;

        if (MXProxyInfoUtil.getInstance().getProxy() != null && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
            proxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
            proxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;

            proxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
            proxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;

            proxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
            proxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            proxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }

        return proxy;
    }

    /**
     * Releases the controller singleton and marks the component invalid only when a controller
     * exists. The own roster's audio status is cleared whenever an interactor is present, even if
     * no controller was created.
     */
    private void cleanupAudio() {
        postLogToServer("cleanupAudio mAudioController=" + audioController);
        if (audioController != null) {
            Log.w(TAG, "cleanupAudio");
            AudioController.releaseInstance();
            audioController = null;
            componentValid = false;
        }

        if (sessionInteractor != null) {
            Log.d(TAG, "cleanupAudio updateAudioComponentStatus to null");
            SessionRoster self = (SessionRoster) sessionInteractor.getMyRoster();
            self.updateAudioComponentStatus(null);
        }
    }

    /**
     * Every value is a binder property keyed by the session's binder id with an empty second key.
     * The numeric ports come in as longs and are cast to int.
     */
    private AudioConfig buildAudioConfig() {
        AudioConfig audioConfig = new AudioConfig();
        String binderId = sessionInteractor.getBinderId();

        TPConfig tpConfig = audioConfig.tpConfig;
        tpConfig.meetId = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_id");

        String token = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_token");
        tpConfig.token = token;

        String serverAddr = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_server_name");
        tpConfig.serverAddr = serverAddr;

        String serverUrl = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_server_url");
        postLogToServer("Audio server url: " + serverUrl);

        tpConfig.serverUrl = serverUrl;
        tpConfig.rosterId = sessionInteractor.getMyRoster().getParticipantId();

        EdgeServerInfo edgeServer = new EdgeServerInfo();
        tpConfig.udpPort = (int) binderSdk.getPropertyLongValue(binderId, "", "audio_udp_port");
        tpConfig.tcpPort = (int) binderSdk.getPropertyLongValue(binderId, "", "audio_tcp_port");
        // JSON array of edge servers, parsed below; an empty or missing string adds no edge
        // servers.
        String edgeServerArray = binderSdk.getPropertyStringValue(binderId, "", "audio_edge_servers");

        audioConfig.tpConfig.zone = binderSdk.getPropertyStringValue(binderId, "", "user_zone");
        audioConfig.tpConfig.fingerprint = binderSdk.getPropertyStringValue(binderId, "", "fingerprint");
        Log.i(TAG, "QueryAudioConfInfo and zone is " + audioConfig.tpConfig.zone);

        if (!TextUtils.isEmpty(edgeServerArray)) {
            try {
                // Each object adds one EdgeServerInfo, and its "port" key maps to udpPort. For
                // example, [{"availability_Zone":"a","server_addr":"h","port":1,"tcp_port":2}]
                // adds one server with udpPort 1 and tcpPort 2. If a later entry fails to parse,
                // the entries already added stay in the config.
                JSONArray arrayEdge = new JSONArray(edgeServerArray);
                for (int i = 0; i < arrayEdge.length(); i++) {
                    JSONObject edgeServerObj = arrayEdge.getJSONObject(i);
                    edgeServer = new EdgeServerInfo();
                    edgeServer.avaiabilityZone = edgeServerObj.getString("availability_Zone");
                    edgeServer.serverAddr = edgeServerObj.getString("server_addr");
                    edgeServer.udpPort = edgeServerObj.getInt("port");
                    edgeServer.tcpPort = edgeServerObj.getInt("tcp_port");
                    audioConfig.tpConfig.addEdgeServer(edgeServer);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // the conference token is masked so it never reaches the logs
        String logEventInfo = String.format(
            "queryAudioConfInfo meetId=%s, token=%s, serverAddr=%s, zone=%s, rosterId=%s edgeServer=%s",
            tpConfig.meetId, "***", tpConfig.serverAddr, tpConfig.zone, tpConfig.rosterId, edgeServer);

        Log.i(TAG, logEventInfo);
        postLogToServer(logEventInfo);

        return audioConfig;
    }

    /**
     * Server info counts as ready as soon as either audio_conf_address or audio_conf_server_url is
     * non-empty. joinVoip defers only when both are empty.
     */
    private boolean isServerInfoNotReady() {
        String serverAddress = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_address");
        String serverUrl = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_server_url");
        postLogToServer("serverInfoNotReady(): serverAddress is " + serverAddress + ", serverUrl=" + serverUrl);
        Log.i(TAG, "serverInfoNotReady(): serverAddress={}, serverUrl={}", serverAddress, serverUrl);
        return (TextUtils.isEmpty(serverAddress) && TextUtils.isEmpty(serverUrl));
    }

    /**
     * The listener is created once and reused by every controller instance created after a cleanup
     * or reconnect.
     */
    private void createAcEventListener() {
        if (acEventListener != null) {
            return;
        }

        acEventListener = new AudioController.OnACEventListener() {
            @Override
            public void onACStatusNotification(AudioController ac, AudioController.AudioSessionState status) {
                switch (status) {
                    case Joined:
                        Log.w(TAG, "onACStatusNotification Joined ");
                        postLogToServer("onACStatusNotification joined");
                        // Set before onVoipConnected, so a listener may call muteSelf or the peer
                        // calls from inside that callback.
                        componentValid = true;

                        if (voipEventListener != null) {
                            voipEventListener.onVoipConnected(AudioProviderImpl.this);
                        }
                        break;
                    case Joining:
                        Log.i(TAG, "onACStatusNotification Joining");

                        if (voipEventListener != null) {
                            voipEventListener.onVoipConnecting(AudioProviderImpl.this);
                        }
                        break;
                    // Leaving is ignored. Only Left resets myAudioStatus and fires the left
                    // listener; voipEventListener is not told about a normal leave.
                    case Leaving:
                        Log.i(TAG, "onACStatusNotification leaving");
                        return;
                    case Left:
                        Log.i(TAG, "onACStatusNotification Left");
                        postLogToServer("onACStatusNotification Left");
                        myAudioStatus = Participant.VoipStatus.None;
                        notifyVoipLeft();
                        break;
                    default:
                        return;
                }
            }

            @Override
            public void onACError(AudioController ac, AudioErrorCode errorCode) {
                Log.e(TAG, "onACError code=" + errorCode);
                postLogToServer("onACError code=" + errorCode);
                SessionError sessionError = ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errorCode.getValue());
                notifyVoipLeft();
                if (voipEventListener != null) {
                    voipEventListener.onVoipDisconnected(AudioProviderImpl.this, sessionError);
                }
            }

            @Override
            public void onACRosterNetworkInfo(final AudioController ac, final AudioRosterNetwork[] mxRosterNetworks) {
                Log.i(TAG, "onACNetworkIndication mxRosterNetworks size= " + mxRosterNetworks.length);
                if (mxRosterNetworks != null && mxRosterNetworks.length > 0) {
                    ArrayList<VoipProvider.VoipQualityData> qualiyItems = new ArrayList<>();
                    for (int i = 0; i < mxRosterNetworks.length; i++) {
                        VoipProvider.VoipQualityData qualityData = new VoipProvider.VoipQualityData();
                        Participant participant = sessionInteractor.getParticipantBySSRC(mxRosterNetworks[i].ssrc);
                        if (participant != null) {
                            qualityData.participant = participant;
                            qualityData.quality = VoipProvider.VoipQuality.valueOf(mxRosterNetworks[i].quality.getValue());
                            qualiyItems.add(qualityData);
                        } else {
                            Log.e(TAG, "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                        }
                    }

                    if (voipEventListener != null) {
                        voipEventListener.onVoipQualityUpdated(AudioProviderImpl.this, qualiyItems);
                    }
                }
            }

            @Override
            public void onACActiveSpeakers(AudioController ac, long[] speakers) {
                Log.i(TAG, "");
                postLogToServer("onACStreamActivedSpeakers speakers=" + Arrays.toString(speakers));
                if ((speakers == null || speakers.length == 0) || voipEventListener == null) {
                    return;
                }

                // The list keeps the order of the speakers array and holds whatever
                // getParticipantBySSRC returns for each SSRC.
                ArrayList<Participant> ss = new ArrayList<>();
                for (int i = 0; i < speakers.length; i++) {
                    ss.add(sessionInteractor.getParticipantBySSRC(speakers[i]));
                }
                voipEventListener.onActiveSpeakers(AudioProviderImpl.this, ss);
            }

            @Override
            public void onACDeviceVolumeLevel(AudioController ac, long speakerLevel, long micLevel) {
                Log.i(TAG, "onACDeviceVolumeLevel speaker= " + speakerLevel + " micphone=" + micLevel);
            }

            @Override
            public void onACRostersUpdated(AudioController ac, List<AudioRoster> rosters) {
                Log.d(TAG, "onACRosterUpdated roster count:" + rosters.size() + " mLiveSessionInteractor=" + sessionInteractor);
                postLogToServer("onACRosterUpdated roster count:" + rosters.size() + " mLiveSessionInteractor=" + sessionInteractor);

                if (rosterEventListener != null) {
                    rosterEventListener.onVoipRostersUpdated(rosters);
                }

                for (AudioRoster r : rosters) {
                    if (audioController.getSSRC() == r.ssrc) {
                        postLogToServer("onACRosterUpdated selfAudio status changed r.isMuted=" + r.isMuted);
                        myAudioStatus = r.isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute;
                        break;
                    }
                }
            }

            @Override
            public void onACRostersLeft(AudioController ac, List<AudioRoster> rosters) {
                Log.d(TAG, "onACRosterLeft roster" + rosters + " mLiveSessionInteractor=" + sessionInteractor);
                postLogToServer("onACRosterLeft roster" + rosters + " mLiveSessionInteractor=" + sessionInteractor);
                if (rosterEventListener != null) {
                    rosterEventListener.onVoipRostersLeft(rosters);
                }

                for (AudioRoster r : rosters) {
                    if (audioController.getSSRC() == r.ssrc) {
                        postLogToServer("onACRosterLeft selfAudio status changed to left ");
                        myAudioStatus = Participant.VoipStatus.None;
                        break;
                    }
                }

                return;
            }
        };
    }

    /**
     * Clears the listener after calling it, which makes the notification one-shot across all leave
     * paths.
     */
    private void notifyVoipLeft() {
        if (onLeftListener != null) {
            onLeftListener.onVoipLeft(this);
            onLeftListener = null;
        }
    }

    /* MxComponent Interface */
    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
        // Only the controller is torn down here; myAudioStatus is kept so onSessionReconnected can
        // restore the same audio state.
        postLogToServer("onSessionReconnecting ");
        cleanupAudio();
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected mMyAudioStatus=" + myAudioStatus);

        // For example, a status of Mute gives cfg.isMuted = true, and the user rejoins muted with
        // the previous event listener and no callback. A status of None skips the rejoin.
        if (myAudioStatus != Participant.VoipStatus.None) {
            VoipConfig cfg = new VoipConfig();
            cfg.isMuted = (myAudioStatus == Participant.VoipStatus.Mute) ? true : false;

            joinVoip(cfg, voipEventListener, null);
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout ");
    }

    @Override
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
        Log.i(TAG, "initWith sessionInteractor=" + sessionInteractor);
        this.binderSdk = binderSdk;
        this.sessionInteractor = sessionInteractor;

        // Live events registration
        liveSessionEvents = new LiveSessionEvents(this.binderSdk, this.sessionInteractor.getBinderId());
        // The voice events drive the deferred join, server failover, conference end and host mute.
        // All of them run through the public methods below, so the same component-valid checks
        // apply.
        liveSessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
            @Override
            public void onAudioConfStarted() {
                postLogToServer("onAudioConfStarted");
                // Runs the stored join once and clears it. That join calls joinVoip again, which
                // checks readiness again.
                if (pendingServerInfoCallback != null) {
                    pendingServerInfoCallback.onServerInfoReady();
                    pendingServerInfoCallback = null;
                }
            }

            @Override
            public void onAudioConfUpdated() {
                postLogToServer("onAudioConfUpdated: audio server failed-over");

                // quit immediately
                quitVoip(null);
            }

            @Override
            public void onAudioConfEnded() {
                Log.w(TAG, "onAudioConfEnded");
                postLogToServer("onAudioConfEnded");
                // Only the left listener is told here; the controller itself is not released.
                notifyVoipLeft();
            }

            @Override
            public void onAudioMutedByHost() {
                Log.i(TAG, "onAudioMutedByHost audio muted by host!");
                postLogToServer("onAudioMutedByHost");
                // With a null callback, nothing is reported back. If the component is not valid
                // yet, the host mute is only logged.
                muteSelf(null);
            }

            @Override
            public void onAudioUnmutedByHost() {
                Log.i(TAG, "onAudioMutedByHost audio unmuted by host!");
                unmuteSelf(null);
            }
        });
        liveSessionEvents.subscribeEvents();
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        postLogToServer("cleanup Audio Controller");
        componentValid = false;
        cleanupAudio();

        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }

        myAudioStatus = Participant.VoipStatus.None;
        sessionInteractor = null;
        binderSdk = null;
    }

    @Override
    public void postLogToServer(final String logMessasge) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("AudioProviderImpl", logMessasge);
        } else {
            Log.w("AudioProviderImpl", logMessasge);
        }
    }

    @Override
    public void setOnLeftListener(OnVoipLeftListener onLeftListener) {
        this.onLeftListener = onLeftListener;
    }

    @Override
    public void setOnRosterEventListener(OnVoipRosterEventListener listener) {
        this.rosterEventListener = listener;
    }

    @Override
    public void joinVoip(final VoipConfig cfg, final VoipProvider.OnVoipEventListener listener, final ApiCallback<Void> callback) {
        Log.i(TAG, "joinVoip cfg=" + cfg + " callback=" + callback);
        postLogToServer("joinVoip cfg=" + cfg.toString());
        if (isServerInfoNotReady()) {
            postLogToServer("joinVoip Server Information isn't ready, set a timer!");
            // kept is true only for the call whose retry is stored below, that is, the first
            // deferred call while nothing is pending. For example, if join A is stored and join B
            // arrives before the conference starts, B's timer fails B after 15 seconds while A
            // still waits for the conference-started event.
            final boolean kept = pendingServerInfoCallback == null;

            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    postLogToServer("joinVoip timeout to get Server information");
                    // If onAudioConfStarted already ran, the pending callback is null and the
                    // timer of the kept join does nothing. A join that was not kept always fails.
                    if (!kept || pendingServerInfoCallback != null) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(1025));
                        }
                        // The pending retry is cleared on timeout, so a conference-started event
                        // that arrives later no longer triggers a join.
                        if (kept) {
                            pendingServerInfoCallback = null;
                        }
                    }
                }
            }, 15 * 1000);

            if (pendingServerInfoCallback == null) {
                pendingServerInfoCallback = new ServerInfoCallback() {
                    @Override
                    public void onServerInfoReady() {
                        joinVoip(cfg, listener, callback);
                    }
                };
            }

            return;
        }

        AudioConfig audioConfig = buildAudioConfig();
        // The listener is stored only on the ready path, so a deferred join switches listeners
        // when its retry runs.
        this.voipEventListener = listener;

        audioConfig.bJoinMuted = cfg.isMuted;

        // A controller is created lazily on the first join and again after any cleanup.
        if (audioController == null) {
            postLogToServer("joinVoip initialize AudioController");
            initAudioController();
        }

        // The proxy is rebuilt for every join. Engine failures are converted with the Audio
        // component type before reaching the caller.
        audioController.joinAudio(audioConfig, buildNetworkProxy(), new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("joinVoip failed with errorCode=" + errorCode);
                if (callback != null) {
                    SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errorCode.getValue());
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void quitVoip(final ApiCallback<Void> callback) {
        Log.i(TAG, "quitVoip mAudioController=" + audioController);
        postLogToServer("quitVoip mAudioController=" + audioController);

        // An invalid component only logs a warning; the leave still goes ahead.
        if (!componentValid) {
            Log.w(TAG, "quitVoip failed because of invalid component");
        }

        if (audioController != null) {
            // Success and failure of the leave are handled the same way: the left listener fires,
            // then a given callback completes normally, or without a callback the whole component
            // is cleaned up.
            audioController.leaveAudio(new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    postLogToServer("quitVoip successfully");
                    notifyVoipLeft();

                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        cleanup();
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    postLogToServer("quitVoip failed with errorCode=" + errorCode);
                    notifyVoipLeft();

                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        cleanup();
                    }
                }
            });
        } else {
            // Without a controller, there is no engine to leave: the leave is reported, but
            // cleanup does not run.
            notifyVoipLeft();
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public void muteSelf(final ApiCallback<Void> callback) {
        Log.w(TAG, "muteSelf callback=" + callback);

        // Error 260 is what the control calls return while the engine has not reported Joined.
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "muteSelf failed because of invalid component");
            postLogToServer("muteSelf failed because of invalid component");
            return;
        }

        audioController.muteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("MuteSelf successfully!");
                // The local status and the roster entry change only after the engine confirms the
                // mute, so a failed mute leaves both unchanged.
                myAudioStatus = Participant.VoipStatus.Mute;

                if (sessionInteractor != null && sessionInteractor.getMyRoster() != null) {
                    Log.d(TAG, "muteSelf updateAudioComponentStatus to Mute");
                    SessionRoster self = (SessionRoster) sessionInteractor.getMyRoster();
                    self.updateAudioComponentStatus(Participant.VoipStatus.Mute);
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("MuteSelf Failed with error code=" + errorCode);

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    @Override
    public void unmuteSelf(final ApiCallback<Void> callback) {
        Log.w(TAG, "unmuteSelf mComponentValid=" + componentValid);
        postLogToServer("unmuteSelf mComponentValid=" + componentValid);

        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "unmuteSelf failed because of invalid component");
            postLogToServer("unmuteSelf failed because of invalid component");
            return;
        }

        audioController.unmuteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("unmuteSelf onSuccess");
                // Both the own roster and myAudioStatus move to Unmute together, so a reconnect
                // after this rejoins unmuted.
                myAudioStatus = Participant.VoipStatus.Unmute;

                if (sessionInteractor != null && sessionInteractor.getMyRoster() != null) {
                    Log.d(TAG, "unmuteSelf updateAudioComponentStatus to Unmute");
                    SessionRoster self = (SessionRoster) sessionInteractor.getMyRoster();
                    self.updateAudioComponentStatus(Participant.VoipStatus.Unmute);
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("unmuteSelf failed with errorCode=" + errorCode);
                if (callback != null) {
                    // Unlike muteSelf, the engine code is converted into a SessionError here.
                    callback.onFailed(ErrorConverter.convert(MxSession.ComponentType.Audio, 0, errorCode.getValue()));
                }
            }
        });
    }

    @Override
    public void sendDTMF(char number, final ApiCallback<Boolean> callback) {
        Log.w(TAG, "sendDTMF " + number);
        postLogToServer("sendDTMF " + number);

        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "sendDTMF failed because of invalid component");
            return;
        }

        if (audioController == null) {
            if (callback != null) {
                Log.w(TAG, "sendDTMF but mAudioController == null");
                callback.onCompleted(false);
            }
            return;
        }

        audioController.sendDTMF(number, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onCompleted(false);
                }
            }
        });
    }

    @Override
    public void mutePeer(String rosterId, final ApiCallback<Boolean> callback) {
        postLogToServer("mutePeer");

        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("mutePeer component is invalid");
            return;
        }

        // The roster id is resolved to its SSRC, because the engine addresses peers by SSRC. An
        // unknown id fails without calling the engine.
        SessionRoster myRoster = (SessionRoster) sessionInteractor.getParticipantByRosterId(rosterId);
        if (myRoster != null) {
            audioController.mutePeer(myRoster.getSsrc(), new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    postLogToServer("mutePeer failed code=" + errorCode);
                }
            });
        } else {
            if (callback != null) {
                callback.onFailed(null);
            }
        }
    }

    @Override
    public void unmutePeer(String rosterId, final ApiCallback<Boolean> callback) {
        postLogToServer("unmutePeer");

        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("unmutePeer component is invalid");
            return;
        }

        // Peers are addressed by SSRC here as well, resolved from the roster id.
        SessionRoster myRoster = (SessionRoster) sessionInteractor.getParticipantByRosterId(rosterId);
        if (myRoster != null) {
            audioController.unmutePeer(myRoster.getSsrc(), new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    postLogToServer("unmutePeer failed code=" + errorCode);
                }
            });
        }
    }

    @Override
    public void muteAll(final ApiCallback<Boolean> callback) {
        postLogToServer("muteAll");

        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("muteAll component is invalid");
            return;
        }

        // A single engine call; the outcome is reported as true or through onFailed.
        audioController.muteAll(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("muteAll onSuccess");
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("muteAll failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    @Override
    public Participant.VoipStatus getAudioStatusBySSRC(long ssrc) {
        postLogToServer("getAudioStatusBySSRC ssrc=" + ssrc + " mAudioController=" + audioController);
        if (audioController == null || !isComponentValid()) {
            return Participant.VoipStatus.None;
        }

        AudioController.AudioStatus result = audioController.getAudioStatusBySSRC(ssrc);
        switch (result) {
            case Mute:
                return Participant.VoipStatus.Mute;
            case Unmute:
                return Participant.VoipStatus.Unmute;
            case None:
            default:
                return Participant.VoipStatus.None;
        }
    }

    @Override
    public Long getSelfSSRC() {
        // Returns 0 when no controller exists, for example before the first join or after a
        // cleanup.
        if (audioController != null) {
            return (long) audioController.getSSRC();
        }

        return 0l;
    }

    @Override
    public boolean isMuted() {
        // While not joined, the user is reported as muted. A valid component without a controller
        // reports unmuted.
        if (!componentValid) {
            Log.e(TAG, "isMuted failed because of invalid component");
            return true;
        }

        if (audioController == null) {
            return false;
        }

        return audioController.isMuted();
    }

    /**
     * One-method hook that lets joinVoip store a retry for onAudioConfStarted to run.
     */
    private interface ServerInfoCallback {
        void onServerInfoReady();
    }
}
