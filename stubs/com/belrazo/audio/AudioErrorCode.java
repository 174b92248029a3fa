package com.belrazo.audio;

/**
 * Stand-in for the maker's native audio engine (com.belrazo.audio): its error codes. getValue is
 * the engine's number, which the session adds to its audio block (1024 + n).
 */
public enum AudioErrorCode {
    /** The conference, its token or the roster is not known to the audio server. */
    CONF_NOT_READY(1),
    /** A join while already joined. */
    ALREADY_JOINED(2),
    /** A request about a participant who is not in the conference, or a bad DTMF digit. */
    INVALID_PARAM(16),
    /** A request while not joined. */
    NOT_JOINED(17);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
