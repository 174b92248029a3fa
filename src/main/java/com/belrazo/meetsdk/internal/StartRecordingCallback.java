/*
 * Middle step of startRecording: once the server accepts the STARTED state, it asks the interactor
 * for the recording URL, which RecordingUrlCallback delivers. A failed state change is passed
 * straight to the user callback.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class StartRecordingCallback implements ApiCallback<Void> {
    MxSessionCoreImpl sessionCore;
    /**
     * Raw type so it can hold the user's ApiCallback<String> while this class is itself an
     * ApiCallback<Void>.
     */
    ApiCallback callback;

    StartRecordingCallback(MxSessionCoreImpl sessionCore, ApiCallback callback) {
        this.sessionCore = sessionCore;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void nothing) {
        Log.i(MxSessionCoreImpl.TAG, "Start recording successfully!");
        sessionCore.liveSessionInteractor.fetchRecordingUrl(new RecordingUrlCallback(this));
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e(MxSessionCoreImpl.TAG, "Fail to start recording and error code is " + error.getErrorCode()
                + ", error message is " + error.getErrorMessage());
        if (callback != null) {
            callback.onFailed(error);
        }
    }
}
