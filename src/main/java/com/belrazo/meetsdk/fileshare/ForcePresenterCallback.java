/*
 * Second step of startShareWithPage, run once ensurePresenter finishes. It switches the session to
 * the chosen page and hands the result to PageSwitchCallback, which completes the original caller.
 * A failure to become presenter is reported as error 770.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class ForcePresenterCallback implements Interactor.Callback<Boolean> {
    final FilePresentingProviderImpl provider;
    /**
     * The caller's callback, possibly null; PageSwitchCallback reads it and provider through this
     * object.
     */
    final ApiCallback callback;
    final BinderPage page;

    ForcePresenterCallback(FilePresentingProviderImpl provider, ApiCallback callback, BinderPage page) {
        this.provider = provider;
        this.callback = callback;
        this.page = page;
    }

    @Override
    public void onCompleted(Boolean aBoolean) {
        Log.i(FilePresentingProviderImpl.LOG_TAG, "force to be presenter successfully!");
        if (!provider.componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        provider.sessionInteractor.switchToPage(page.getId(), new PageSwitchCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(FilePresentingProviderImpl.LOG_TAG, "Failed to get presenter and error code is " + errorCode + ", error message is " + errorMsg);
        // Unlike the success path, an invalid provider swallows the error without telling the
        // caller.
        if (!provider.componentValid) {
            return;
        }
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(770));
        }
    }
}
