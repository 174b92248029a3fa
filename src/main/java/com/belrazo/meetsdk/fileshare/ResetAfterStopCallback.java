/*
 * Last step of forceEndShare. Once page sharing has stopped, it resets the provider's share state,
 * which also notifies and drops the lifecycle listener, and then completes the caller. A stop
 * failure goes to the caller with the server's code and message.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class ResetAfterStopCallback implements Interactor.Callback<Void> {
    final StopSharingAfterDeleteCallback stopSharing;

    ResetAfterStopCallback(StopSharingAfterDeleteCallback stopSharing) {
        this.stopSharing = stopSharing;
    }

    @Override
    public void onCompleted(Void aVoid) {
        // The reset comes first, so the caller already sees an invalid component.
        this.stopSharing.deleteAll.provider.resetShareState();
        if (this.stopSharing.deleteAll.callback != null) {
            this.stopSharing.deleteAll.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (this.stopSharing.deleteAll.callback != null) {
            this.stopSharing.deleteAll.callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
        }
        Log.e(FilePresentingProviderImpl.LOG_TAG, "Failed to stop file sharing and error code is " + errorCode + ", error message is " + errorMsg);
    }
}
