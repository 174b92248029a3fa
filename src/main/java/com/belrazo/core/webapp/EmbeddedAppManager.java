package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;

/**
 * Manager of the apps embedded in the client; created by WebAppManagerFactory.
 */
public class EmbeddedAppManager extends WebAppManager {

    EmbeddedAppManager(MyProfileInteractor profileInteractor) {
        super(profileInteractor);
    }
}
