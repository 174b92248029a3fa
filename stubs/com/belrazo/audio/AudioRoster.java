package com.belrazo.audio;

/**
 * Stand-in for the maker's native audio engine's roster entry (com.belrazo.audio): one
 * participant of the audio conference. Minimal shape: the fields the session code reads.
 */
public class AudioRoster {
    public long ssrc;
    public boolean isMuted;
}
