package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.VoipProvider;

import java.util.List;

/**
 * The session's side of the VoIP component.
 * (Minimal shape: only what the session code uses; the VoIP issue completes it.)
 */
public interface MxVoipProvider extends VoipProvider {

    interface OnVoipLeftListener {
        void onVoipLeft(VoipProvider voipProvider);
    }

    interface OnVoipRosterEventListener {
        void onVoipRostersUpdated(List<AudioRoster> rosters);

        void onVoipRostersLeft(List<AudioRoster> rosters);
    }

    class VoipConfig {
        public boolean isMuted;
    }
}
