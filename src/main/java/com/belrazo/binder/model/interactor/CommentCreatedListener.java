package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

class CommentCreatedListener implements MxBinderSdk.OnResponseListener {

    final TodoProfileInteractorImpl interactor;
    final Interactor.Callback callback;

    CommentCreatedListener(TodoProfileInteractorImpl interactor, final Interactor.Callback callback) {
        this.interactor = interactor;
        this.callback = callback;
    }

    @Override
    public void onResponse(final JsonResponse response, final String requestId) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Stays null when a successful reply carries no data, so onCompleted can then receive
            // null.
            BinderComment comment = null;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                String commentId = datas.stringValueWithKey("item_id");
                comment = new BinderComment();
                comment.setId(commentId);
                comment.setObjectId(interactor.todo.getObjectId());
            }

            if (callback != null) {
                callback.onCompleted(comment);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
