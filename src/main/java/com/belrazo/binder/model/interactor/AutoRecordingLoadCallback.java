/*
 * Once the binder load finishes, adds an "auto_recording" item to the join request held by the
 * parent QueryMeetCallback and then joins the meet through its LiveSessionInteractorImpl. On a
 * load error the item is set to false instead, and the temporary binder interactor is cleaned up
 * after joining in both paths.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants;
import com.belrazo.util.Log;

class AutoRecordingLoadCallback implements Interactor.Callback<Constants.BinderState> {
    final QueryMeetCallback parent;
    final BinderInteractor interactor;

    AutoRecordingLoadCallback(QueryMeetCallback parent, BinderInteractor interactor) {
        this.parent = parent;
        this.interactor = interactor;
    }

    @Override
    public void onCompleted(Constants.BinderState state) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");

        parent.request.addDataItem("auto_recording", interactor.isMeetAutoRecordingEnabled());
        parent.impl.joinMeet(parent.request, parent.callback);
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, errorMessage);

        // A failed load still joins the meet, just with auto recording turned off.
        parent.request.addDataItem("auto_recording", false);
        parent.impl.joinMeet(parent.request, parent.callback);
        if (interactor != null) {
            interactor.cleanup();
        }
    }
}
