/*
 * Continues forceEndShare once this client holds presenter rights. It asks the session to delete
 * every file and passes control to StopSharingAfterDeleteCallback, which stops sharing and then
 * resets state. If presenter rights could not be obtained, the caller gets error 770 and nothing
 * is deleted.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class DeleteAllFilesCallback implements Interactor.Callback<Boolean> {
    final FilePresentingProviderImpl provider;
    final ApiCallback callback;

    DeleteAllFilesCallback(FilePresentingProviderImpl provider,  ApiCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Boolean aBoolean) {
        this.provider.sessionInteractor.deleteAllFiles(new StopSharingAfterDeleteCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(770));
        }
        Log.e(FilePresentingProviderImpl.LOG_TAG, "Failed to get presenter privilege and error code is " + errorCode + ", error message is " + errorMsg);
    }
}
