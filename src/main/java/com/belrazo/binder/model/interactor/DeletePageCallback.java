package com.belrazo.binder.model.interactor;

/**
 * Last step of stopping a screen share: once the screen-share page is deleted, the outer callback
 * of ScreenShareStopCallback is told the result.
 */
class DeletePageCallback implements Interactor.Callback<Void> {
    final ScreenShareStopCallback parent;

    DeletePageCallback(ScreenShareStopCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(Void result) {
        if (parent.callback != null) {
            parent.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (parent.callback != null) {
            parent.callback.onError(errorCode, errorMessage);
        }
    }
}
