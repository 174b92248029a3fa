package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;

/**
 * Base of the managers of the web apps offered to the signed-in user; they read the user and org
 * through the profile interactor.
 */
public abstract class WebAppManager {
    protected final MyProfileInteractor profileInteractor;

    WebAppManager(MyProfileInteractor profileInteractor) {
        this.profileInteractor = profileInteractor;
    }
}
