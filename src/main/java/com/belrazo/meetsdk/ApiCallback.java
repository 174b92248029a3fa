package com.belrazo.meetsdk;

/**
 * Result of an asynchronous session API call: exactly one of the two methods is called.
 */
public interface ApiCallback<T> {

    /**
     * Called when the operation succeeds.
     *
     * @param result the operation's result, may be null
     */
    void onCompleted(T result);

    /**
     * Called when the operation fails.
     *
     * @param error the error code and message
     */
    void onFailed(SessionError error);
}
