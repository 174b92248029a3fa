package com.belrazo.meetsdk;

/**
 * An error reported by the session APIs: a numeric code and its message.
 */
public interface SessionError {

    int getErrorCode();

    String getErrorMessage();
}
