/*
 * Last step of starting a recording: it receives the recording URL fetched after the start request
 * succeeded and hands it, or error 1794 with the fetch's message, to the user callback held by the
 * StartRecordingCallback that created it.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class RecordingUrlCallback implements Interactor.Callback<String> {
    StartRecordingCallback startCallback;

    RecordingUrlCallback(StartRecordingCallback callback) {
        this.startCallback = callback;
    }

    @Override
    public void onCompleted(String url) {
        Log.i(MxSessionCoreImpl.TAG, "Get recording url successfully and url is " + url);
        // A null user callback is allowed; the outcome is then only logged.
        if (startCallback.callback != null) {
            startCallback.callback.onCompleted(url);
        }
    }

    @Override
    public void onError(int errorCode, String errorString) {
        Log.e(MxSessionCoreImpl.TAG, "Fail to get the recording url and error code is " + errorCode
                + ", error message is " + errorString);
        if (startCallback.callback != null) {
            startCallback.callback.onFailed(SessionErrorImp.getError(1794, errorString));
        }
    }
}
