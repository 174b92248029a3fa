/*
 * Final step of startShareWithPage. It reports the result of the page switch through the caller
 * callback held by the owning ForcePresenterCallback, and wraps switch errors as error 773 with
 * the server message.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class PageSwitchCallback implements Interactor.Callback<Void> {
    final ForcePresenterCallback forcePresenter;

    PageSwitchCallback(ForcePresenterCallback forcePresenter) {
        this.forcePresenter = forcePresenter;
    }

    @Override
    public void onCompleted(Void aVoid) {
        Log.i(FilePresentingProviderImpl.LOG_TAG, "Share page successfully");
        // Results arriving after the provider was invalidated are dropped, so the caller is never
        // completed.
        if (!forcePresenter.provider.componentValid) {
            return;
        }
        if (forcePresenter.callback != null) {
            forcePresenter.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(FilePresentingProviderImpl.LOG_TAG, "switchToPage onError: errorCode=" + errorCode + " message=" + errorMsg);
        if (!forcePresenter.provider.componentValid) {
            return;
        }
        if (forcePresenter.callback != null) {
            forcePresenter.callback.onFailed(SessionErrorImp.getError(773, errorMsg));
        }
    }
}
