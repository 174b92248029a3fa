package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

/** A fresh server and a user signed in on SdkFactory's client. */
final class CoreFixture {

    private CoreFixture() {
    }

    /** Empties the server, drops the previous user's profile state and signs in a new user. */
    static String freshUser(String email, String first, String last) {
        MxBinderSdkImpl.resetServer();
        MyProfileInteractorImpl.getInstance().release();
        return signIn(email, first, last);
    }

    /** Registers (when new) and signs in a user on SdkFactory's client; returns its id. */
    static String signIn(String email, String first, String last) {
        LoginInteractor login = new LoginInteractorImpl();
        login.register(email, first, last, "secret123", "UTC", new Results<Void>());
        Results<Void> done = new Results<>();
        login.loginWithEmail(email, "secret123", done);
        done.assertCompleted();
        return SdkFactory.getBinderSdk().getUserId();
    }
}
