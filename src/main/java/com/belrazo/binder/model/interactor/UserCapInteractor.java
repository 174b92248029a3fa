package com.belrazo.binder.model.interactor;

/**
 * Capabilities of the user and of a meet's owner, fetched from the server and read by key.
 */
public interface UserCapInteractor {

    void fetchUserCap(Interactor.Callback<Void> callback);

    void fetchSessionOwnerCap(String sessionKey, Interactor.Callback<Void> callback);

    long getValue(int cap, String key, long defValue);
}
