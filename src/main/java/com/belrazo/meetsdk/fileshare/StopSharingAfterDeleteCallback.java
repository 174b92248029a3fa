/*
 * Middle step of forceEndShare: after every file is deleted it stops page sharing and continues
 * with ResetAfterStopCallback. A failed delete reports error 774 to the caller and goes no
 * further, so sharing is not stopped.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class StopSharingAfterDeleteCallback implements Interactor.Callback<Void> {
    /**
     * Gives this step access to the provider and to the caller callback.
     */
    final DeleteAllFilesCallback deleteAll;

    StopSharingAfterDeleteCallback(DeleteAllFilesCallback deleteAll) {
        this.deleteAll = deleteAll;
    }

    @Override
    public void onCompleted(Void aVoid) {
        this.deleteAll.provider.sessionInteractor.stopPageSharing(new ResetAfterStopCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (deleteAll.callback != null) {
            deleteAll.callback.onFailed(SessionErrorImp.getError(774, errorMsg));
        }
        Log.e(FilePresentingProviderImpl.LOG_TAG, "Failed to delete sharing files and error code is " + errorCode + ", error message is " + errorMsg);
    }
}
