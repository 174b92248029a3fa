package com.belrazo.core.webapp;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.GroupBindersInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

public class WebAppManagerFactory {
    private static final String logTag = "WebAppManagerFactory";

    /**
     * Built during class initialization, before groupBindersInteractor below is assigned, so the
     * constructor must not use that field.
     */
    private static final WebAppManagerFactory instance = new WebAppManagerFactory();

    private WebAppManagerFactory() {
        SdkFactory.getBinderSdk().addUserStateListener(userStateListener);
    }

    public static WebAppManagerFactory getInstance() {
        return instance;
    }

    /**
     * One interactor is shared by every subscription manager this factory creates.
     */
    private static GroupBindersInteractor groupBindersInteractor = new GroupBindersInteractorImpl();

    private final MxBinderSdk.OnUserStateListener userStateListener = new MxBinderSdk.OnUserStateListener() {
        public void onUserStateChanged(MxBinderSdk.UserState userState, int i) {
            // Only the NONE and ONLINE states drop the cached managers; every other state keeps
            // them.
            if (userState != MxBinderSdk.UserState.NONE && userState != MxBinderSdk.UserState.ONLINE) {
                return;
            }
            Log.d(logTag, "User state changed to {}, reset local instances...", userState);
            // The next getter call builds a fresh manager for the new user state.
            embeddedAppManager = null;
            subscriptionAppManager = null;
        }
    };

    private EmbeddedAppManager embeddedAppManager = null;
    private SortedSubscriptionAppManager subscriptionAppManager = null;

    public final EmbeddedAppManager getEmbeddedAppManager() {
        if (embeddedAppManager == null) {
            embeddedAppManager = new EmbeddedAppManager(MyProfileInteractorImpl.getInstance());
        }
        return embeddedAppManager;
    }

    /**
     * Built lazily on first call, and again after a user state change clears it.
     */
    public final SortedSubscriptionAppManager getSortedSubscriptionAppManager() {
        if (subscriptionAppManager == null) {
            subscriptionAppManager = new SortedSubscriptionAppManager(MyProfileInteractorImpl.getInstance(),
                    groupBindersInteractor);
        }
        return subscriptionAppManager;
    }
}
