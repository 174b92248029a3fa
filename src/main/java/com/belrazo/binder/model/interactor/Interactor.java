package com.belrazo.binder.model.interactor;

/**
 * The base of every interactor: the operations report through a {@link Callback}.
 */
public interface Interactor {

    /**
     * The result of one asynchronous operation.
     *
     * @param <T> the type of the value handed back on success
     */
    interface Callback<T> {

        void onCompleted(T result);

        void onError(int errorCode, String message);
    }
}
