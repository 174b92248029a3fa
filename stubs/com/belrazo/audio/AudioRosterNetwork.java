package com.belrazo.audio;

/**
 * Stand-in for the maker's native audio engine (com.belrazo.audio): the network quality of one
 * participant of the audio conference. Minimal shape: the fields the session code reads.
 */
public class AudioRosterNetwork {

    public enum Quality {
        Good(0), Medium(1), Weak(2), Bad(3);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long ssrc;
    public Quality quality;
}
