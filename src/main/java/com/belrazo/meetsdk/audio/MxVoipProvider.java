package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.List;

/**
 * The session's side of the VoIP component: what MxSessionCoreImpl drives on the provider
 * beside the user's {@link VoipProvider} calls.
 */
public interface MxVoipProvider extends VoipProvider {

    /**
     * Told once when this participant is out of VoIP (left, failed, or the conference ended).
     */
    interface OnVoipLeftListener {
        void onVoipLeft(VoipProvider voipProvider);
    }

    /**
     * The audio conference's participants, as the audio engine reports them by ssrc.
     */
    interface OnVoipRosterEventListener {
        void onVoipRostersUpdated(List<AudioRoster> rosters);

        void onVoipRostersLeft(List<AudioRoster> rosters);
    }

    /**
     * How to join VoIP.
     */
    class VoipConfig {
        /** Join with the microphone muted. */
        public boolean isMuted;
    }

    /**
     * Binds the provider to the session's core and interactor; call before joinVoip.
     */
    void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor);

    void setOnLeftListener(OnVoipLeftListener listener);

    void setOnRosterEventListener(OnVoipRosterEventListener listener);

    void joinVoip(VoipConfig cfg, VoipProvider.OnVoipEventListener listener, ApiCallback<Void> callback);

    /**
     * Sends a telephone keypad digit into the audio conference; completes with true when sent.
     */
    void sendDTMF(char number, ApiCallback<Boolean> callback);

    void mutePeer(String rosterId, ApiCallback<Boolean> callback);

    void unmutePeer(String rosterId, ApiCallback<Boolean> callback);

    void muteAll(ApiCallback<Boolean> callback);

    Participant.VoipStatus getAudioStatusBySSRC(long ssrc);

    Long getSelfSSRC();
}
