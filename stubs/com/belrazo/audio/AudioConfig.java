package com.belrazo.audio;

import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the maker's native audio engine (com.belrazo.audio): how to join an audio
 * conference. Minimal shape: the fields the session code fills.
 */
public class AudioConfig {
    public final TPConfig tpConfig = new TPConfig();
    public boolean bJoinMuted;
}
