/*
 * Handles the result of creating a signature element, then picks the next step from the shared
 * AnnotationDataMgr sign stage. In ASSIGN_FIELD, for an element with no recorded signee, it
 * assigns the element, records the signee, and then either uploads the first resource or completes
 * the caller's callback. In SIGN_NOW it assigns the element and lets AssignSignatureCallback sign
 * it. Errors at each step go to the presenter's handleError with the caller's callback. The
 * package-visible fields are read by AssignSignatureCallback and SignElementCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;

class CreateSignatureCallback implements Interactor.Callback<BinderPageElement> {
    private final String elementId;
    private final UserObject assignee;
    private final List names;
    final String svgTag;
    private final List paths;
    final Interactor.Callback callback;
    final ImagePagePresenterImpl presenter;

    CreateSignatureCallback(ImagePagePresenterImpl presenter, String elementId, UserObject assignee, List names, String svgTag, List paths, Interactor.Callback callback) {
        this.presenter = presenter;
        this.elementId = elementId;
        this.assignee = assignee;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderPageElement element) {
        Log.i(ImagePagePresenterImpl.TAG, "createSignatureElement() - onCompleted called with: response = {}", element);
        // Gives the view both the id it supplied for the element and the id of the created
        // element, before any follow-up request is made.
        if (presenter.view != null)
            presenter.view.idMap(elementId, element.getId());
        final String newId = element.getId();
        final BinderSignatureElement signatureElement = element.toSignatureElement();
        // A signee already recorded for the new id skips assignment. Any stage other than
        // ASSIGN_FIELD and SIGN_NOW ends here with no further call and no callback.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD && AnnotationDataMgr.getInstance().getSignee(newId) == null) {
            if (assignee != null && !TextUtils.isEmpty(assignee.getId())) {
                presenter.interactor.assignSignatureElementTo(element, assignee, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        // The signee is recorded under the server id only after the assignment
                        // succeeds, so a failed assignment leaves no entry.
                        AnnotationDataMgr.getInstance().setSignee(newId, assignee);
                        if (presenter.view != null) {
                            presenter.view.checkSigneeHasElement(element);
                        }
                        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element);
                        if (names != null && !names.isEmpty()) {
                            // Only the first name and path are uploaded, so paths must hold an
                            // entry whenever names is non-empty.
                            presenter.interactor.uploadSignatureElementResource(signatureElement, svgTag, (String) names.get(0), (String) paths.get(0), false, callback);
                        } else {
                            if (callback != null)
                                callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                        presenter.handleError(errorCode, message, callback);
                    }
                });
            } else {
                // Without an assignee id the chain stops here and the caller's callback is never
                // called.
                Log.e(ImagePagePresenterImpl.TAG, "Assignee should not be null");
            }

        } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            // The name and path stay null when their lists are null or empty; SignElementCallback
            // then skips reloading the resource.
            String name  = null;
            String path = null;
            if(names!=null && names.size()>0)name = (String) names.get(0);
            if(paths!=null && paths.size()>0) path = (String) paths.get(0);
            BinderSignatureElement element_new = element.toSignatureElement();
            // The local-signed status is looked up by the view's id (elementId), not by the server
            // id.
            element_new.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(elementId));
            // newId is passed as the element id, so the later resource reload targets the
            // server-side element.
            presenter.interactor.assignSignatureElementTo(element_new, assignee, new AssignSignatureCallback(this, element_new, name, path, newId));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
        presenter.handleError(errorCode, message, callback);
    }
}
