/*
 * Continues the signature flow once a new signature element has been assigned. On success it asks
 * the presenter's interactor to sign the element with the owner's SVG tag and the stored name and
 * path. It passes a SignElementCallback, which reads this object's fields. On failure the error
 * goes to the presenter's handleError together with the caller's callback held by the owner.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class AssignSignatureCallback implements Interactor.Callback<Void> {
    final CreateSignatureCallback owner;
    final String name;
    /**
     * Holds the server id of the created element, not the id the view supplied;
     * SignElementCallback passes it to loadResourceForElement.
     */
    final String elementId;
    final String path;
    final BinderSignatureElement element;

    AssignSignatureCallback(CreateSignatureCallback owner, BinderSignatureElement element, String name, String path, String elementId) {
        this.owner = owner;
        this.element = element;
        this.name = name;
        this.path = path;
        this.elementId = elementId;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
        owner.presenter.interactor.signElement(element, owner.svgTag, name, path, new SignElementCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        owner.presenter.handleError(errorCode, message, owner.callback);
    }
}
