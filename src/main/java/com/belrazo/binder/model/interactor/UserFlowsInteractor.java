package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserFlow;

import java.util.List;

/**
 * The current user's flows: follow them (all or todos only), access and dismiss one.
 */
public interface UserFlowsInteractor extends Interactor {
    /**
     * Receives the changes of the user's flows once subscribed.
     */
    interface OnUserFlowCallback {
        void onUserFlowsCreated(List<UserFlow> flows);

        void onUserFlowsUpdated(List<UserFlow> flows);

        void onUserFlowsDeleted(List<UserFlow> flows);
    }

    void init(OnUserFlowCallback callback);

    void subscribe(Interactor.Callback<List<UserFlow>> callback);

    /**
     * @param todoOnly only the flows that are todos.
     */
    void subscribe(boolean todoOnly, Interactor.Callback<List<UserFlow>> callback);

    void access(UserFlow userFlow, Interactor.Callback<Void> callback);

    void dismiss(UserFlow userFlow, Interactor.Callback<Void> callback);

    void cleanup();
}
