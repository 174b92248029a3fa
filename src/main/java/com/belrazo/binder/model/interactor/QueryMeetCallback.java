/*
 * Decides how to join a meet once the binder lookup returns. With a null binder, a binder the user
 * does not own, or a failed query, it joins at once with the request unchanged. When the user owns
 * the binder, it first loads the binder through a fresh BinderInteractorImpl so that
 * AutoRecordingLoadCallback can add the auto-recording setting before joining. That callback reads
 * the impl, request and callback fields back from this object.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

class QueryMeetCallback implements Interactor.Callback<UserBinder> {
    final LiveSessionInteractorImpl impl;
    final JsonRequest request;
    final Interactor.Callback callback;

    QueryMeetCallback(LiveSessionInteractorImpl impl, JsonRequest request, Interactor.Callback callback) {
        this.impl = impl;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");

        if (userBinder == null || !userBinder.isOwner()) {
            // Not the owner of the user binder. So I must not be the original host of the meet.
            impl.joinMeet(request, callback);
        } else {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");

            BinderInteractor interactor = new BinderInteractorImpl();
            interactor.init(null);
            interactor.load(userBinder,new AutoRecordingLoadCallback(this, interactor));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // A failed query still joins the meet, only without the auto_recording item.
        impl.joinMeet(request, callback);
    }
}
