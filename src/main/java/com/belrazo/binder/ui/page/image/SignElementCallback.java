/*
 * Final step of the SIGN_NOW chain started by CreateSignatureCallback. After signing succeeds, it
 * asks the view to reload the element's resource only when both a name and a path were sent, then
 * completes the original caller's callback with null. Errors go to the presenter's handleError.
 * All state is read through the wrapped AssignSignatureCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class SignElementCallback implements Interactor.Callback<Void> {
    private final AssignSignatureCallback assignCallback;

    SignElementCallback(AssignSignatureCallback assignCallback) {
        this.assignCallback = assignCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "signElementOffline - onCompleted() called with: response = {}", response);
        if (assignCallback.owner.presenter.view != null) {
            // A null name or path, from empty lists at creation, skips the reload, but the caller
            // is still completed.
            if (assignCallback.name != null && assignCallback.path != null)
                assignCallback.owner.presenter.view.loadResourceForElement(assignCallback.elementId);
        }
        if (assignCallback.owner.callback != null) {
            assignCallback.owner.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
        assignCallback.owner.presenter.handleError(errorCode, message, assignCallback.owner.callback);
    }
}
