/*
 * When the operation it is attached to completes, deletes the page currently being shared if that
 * page is a screen share, passing this instance to DeletePageCallback. Otherwise it completes the
 * caller's callback directly. Errors go to the caller unchanged, and a null caller callback is
 * skipped.
 */
package com.belrazo.binder.model.interactor;

class ScreenShareStopCallback implements Interactor.Callback<Void> {
    final LiveSessionInteractorImpl impl;
    final Interactor.Callback callback;

    ScreenShareStopCallback(LiveSessionInteractorImpl impl, Interactor.Callback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        if (impl.getSharingPage() != null && impl.getSharingPage().isScreenShare()) {
            impl.deletePage(impl.getSharingPage(), new DeletePageCallback(this));
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
