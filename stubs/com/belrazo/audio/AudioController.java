package com.belrazo.audio;

import android.content.Context;

import com.belrazo.isdk.impl.MediaRequests;
import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's native audio engine (com.belrazo.audio): one process-wide controller
 * that joins the meet's audio conference. It connects to the stand-in audio server of
 * {@link MediaRequests} (no sound is carried) and answers through the callbacks the session code
 * expects: a join reports Joining, then Joined and the conference's rosters (the local one among
 * them), then succeeds; a leave reports the local roster left, then Left; mute changes come back
 * as roster updates. Callbacks run on the calling thread.
 */
public class AudioController {

    public enum AudioSessionState {
        Joining, Joined, Leaving, Left
    }

    public enum AudioStatus {
        None, Mute, Unmute
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AudioErrorCode errorCode);
    }

    public interface OnACEventListener {
        void onACStatusNotification(AudioController ac, AudioSessionState status);

        void onACError(AudioController ac, AudioErrorCode errorCode);

        void onACRosterNetworkInfo(AudioController ac, AudioRosterNetwork[] mxRosterNetworks);

        void onACActiveSpeakers(AudioController ac, long[] speakers);

        void onACDeviceVolumeLevel(AudioController ac, long speakerLevel, long micLevel);

        void onACRostersUpdated(AudioController ac, List<AudioRoster> rosters);

        void onACRostersLeft(AudioController ac, List<AudioRoster> rosters);
    }

    private static AudioController instance;

    private final OnACEventListener listener;
    private String confId;
    private long ssrc;
    private boolean muted;
    private boolean joined;
    /** The conference's participants as this engine knows them, by ssrc. */
    private final Map<Long, AudioRoster> rosters = new LinkedHashMap<Long, AudioRoster>();

    private final MediaRequests.AudioWatcher watcher = new MediaRequests.AudioWatcher() {
        @Override
        public void onAudioRoster(long rosterSsrc, boolean rosterMuted, boolean left) {
            AudioRoster r = roster(rosterSsrc, rosterMuted);
            if (rosterSsrc == ssrc) {
                muted = rosterMuted;
            }
            if (left) {
                rosters.remove(rosterSsrc);
                listener.onACRostersLeft(AudioController.this, Collections.singletonList(r));
            } else {
                listener.onACRostersUpdated(AudioController.this, Collections.singletonList(r));
            }
        }
    };

    private AudioController(Context context, OnACEventListener listener) {
        this.listener = listener;
    }

    public static synchronized AudioController getInstance(Context context, OnACEventListener listener) {
        if (instance == null) {
            instance = new AudioController(context, listener);
        }
        return instance;
    }

    /** Drops the controller; a joined conference is left without further events. */
    public static synchronized void releaseInstance() {
        if (instance != null && instance.joined) {
            MediaRequests.audioLeave(instance.confId, instance.ssrc, instance.watcher);
            instance.joined = false;
        }
        instance = null;
    }

    private AudioRoster roster(long rosterSsrc, boolean rosterMuted) {
        AudioRoster r = rosters.get(rosterSsrc);
        if (r == null) {
            r = new AudioRoster();
            r.ssrc = rosterSsrc;
            rosters.put(rosterSsrc, r);
        }
        r.isMuted = rosterMuted;
        return r;
    }

    public void joinAudio(AudioConfig config, NetworkProxy proxy, ApiCallback callback) {
        if (joined) {
            callback.onFailed(AudioErrorCode.ALREADY_JOINED);
            return;
        }
        listener.onACStatusNotification(this, AudioSessionState.Joining);
        long given = MediaRequests.audioJoin(config.tpConfig.meetId, config.tpConfig.token,
                config.tpConfig.rosterId, config.bJoinMuted, watcher);
        if (given == 0) {
            callback.onFailed(AudioErrorCode.CONF_NOT_READY);
            return;
        }
        confId = config.tpConfig.meetId;
        ssrc = given;
        muted = config.bJoinMuted;
        joined = true;
        rosters.clear();
        List<AudioRoster> all = new ArrayList<AudioRoster>();
        for (long[] r : MediaRequests.audioRosters(confId)) {
            all.add(roster(r[0], r[1] != 0));
        }
        listener.onACStatusNotification(this, AudioSessionState.Joined);
        listener.onACRostersUpdated(this, all);
        callback.onSuccess();
    }

    public void leaveAudio(ApiCallback callback) {
        if (!joined) {
            callback.onFailed(AudioErrorCode.NOT_JOINED);
            return;
        }
        listener.onACStatusNotification(this, AudioSessionState.Leaving);
        MediaRequests.audioLeave(confId, ssrc, watcher);
        joined = false;
        AudioRoster me = roster(ssrc, muted);
        rosters.clear();
        listener.onACRostersLeft(this, Collections.singletonList(me));
        listener.onACStatusNotification(this, AudioSessionState.Left);
        callback.onSuccess();
    }

    private void setMuted(long target, boolean mute, ApiCallback callback) {
        if (!joined) {
            callback.onFailed(AudioErrorCode.NOT_JOINED);
        } else if (MediaRequests.audioSetMuted(confId, target, mute)) {
            callback.onSuccess();
        } else {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
        }
    }

    public void muteSelf(ApiCallback callback) {
        setMuted(ssrc, true, callback);
    }

    public void unmuteSelf(ApiCallback callback) {
        setMuted(ssrc, false, callback);
    }

    public void mutePeer(long peerSsrc, ApiCallback callback) {
        setMuted(peerSsrc, true, callback);
    }

    public void unmutePeer(long peerSsrc, ApiCallback callback) {
        setMuted(peerSsrc, false, callback);
    }

    /** Mutes everyone in the conference but this participant. */
    public void muteAll(ApiCallback callback) {
        if (!joined) {
            callback.onFailed(AudioErrorCode.NOT_JOINED);
            return;
        }
        for (long[] r : MediaRequests.audioRosters(confId)) {
            if (r[0] != ssrc) {
                MediaRequests.audioSetMuted(confId, r[0], true);
            }
        }
        callback.onSuccess();
    }

    /** Sends one telephone keypad tone (0-9, *, #, A-D) into the conference. */
    public void sendDTMF(char digit, ApiCallback callback) {
        if (!joined) {
            callback.onFailed(AudioErrorCode.NOT_JOINED);
        } else if ("0123456789*#ABCD".indexOf(digit) < 0) {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
        } else {
            callback.onSuccess();
        }
    }

    public AudioStatus getAudioStatusBySSRC(long rosterSsrc) {
        AudioRoster r = joined ? rosters.get(rosterSsrc) : null;
        if (r == null) {
            return AudioStatus.None;
        }
        return r.isMuted ? AudioStatus.Mute : AudioStatus.Unmute;
    }

    public int getSSRC() {
        return (int) ssrc;
    }

    public boolean isMuted() {
        return muted;
    }
}
