/*
 * Records what an interactor callback heard: onCompleted appends the result, onError keeps the
 * last code and message, and both count calls. An errorCode of -1 means no error was heard, so
 * assertCompleted fails on any error or on a number of completions other than one.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

/** Records what an interactor callback heard. */
final class Results<T> implements Interactor.Callback<T> {

    final List<T> completed = new ArrayList<>();
    int errorCode = -1;
    String errorMessage;
    int calls;

    @Override
    public void onCompleted(T result) {
        completed.add(result);
        calls++;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.errorMessage = message;
        calls++;
    }

    /** Completed exactly once, without an error; returns the result. */
    T assertCompleted() {
        // The failure message includes the error code and message that were heard.
        assertEquals("error " + errorCode + " " + errorMessage, -1, errorCode);
        assertEquals(1, completed.size());
        return completed.get(0);
    }
}
