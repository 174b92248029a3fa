/*
 * Turns the SDK's reply to a comment-creation request into a callback. On success it builds a
 * BinderComment that holds only the returned comment id and the object id of the interactor's
 * page. On any other result it passes on the error code and description. The interactor's page is
 * read when the reply arrives, not when the listener is created.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

class CommentCreateResponseListener implements MxBinderSdk.OnResponseListener {
    final Interactor.Callback callback;
    final PageProfileInteractorImpl interactor;

    CommentCreateResponseListener(PageProfileInteractorImpl pageProfileInteractorImpl, Interactor.Callback callback) {
        this.interactor = pageProfileInteractorImpl;
        this.callback = callback;
    }

    public void onResponse(JsonResponse jsonResponse, String requestId) {
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // If a success reply carries no data, onCompleted still fires, but with null, so
            // callers must accept a null comment.
            BinderComment binderComment = null;
            JsonResponseData datas = jsonResponse.getDatas();
            if (datas != null) {
                String commentId = datas.stringValueWithKey("comment_id");
                binderComment = new BinderComment();
                binderComment.setId(commentId);
                binderComment.setObjectId(this.interactor.page.getObjectId());
            }
            if (this.callback != null) {
                this.callback.onCompleted(binderComment);
            }
        } else if (this.callback != null) {
            this.callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
        }
    }
}
