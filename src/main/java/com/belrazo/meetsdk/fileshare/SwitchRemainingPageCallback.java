/*
 * Reports deleteCurrentPage's outcome after sharing moved to a remaining page. The callback is not
 * null-checked; deleteCurrentPage only starts this chain with a non-null one.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;

class SwitchRemainingPageCallback implements Interactor.Callback<Void> {
    final DeleteFilesCallback deleteFiles;

    SwitchRemainingPageCallback(DeleteFilesCallback deleteFiles) {
        this.deleteFiles = deleteFiles;
    }

    @Override
    public void onCompleted(Void aVoid) {
        this.deleteFiles.callback.onCompleted(true);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        this.deleteFiles.callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
    }
}
