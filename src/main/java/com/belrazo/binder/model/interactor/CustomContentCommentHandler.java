/*
 * Holds every argument of a pending comment creation until a custom-content handler reports its
 * decision, then either resumes the creation or fails it. On a true result it stores the returned
 * custom info on the content as its old custom info, marks the content as updating, and calls the
 * interactor's createComment with the same captured arguments. On false it reports error 403 with
 * "user cancelled". Changing the content requires it to be a ChatContentImpl; otherwise the casts
 * throw ClassCastException.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.util.List;

class CustomContentCommentHandler implements CustomChatContentHandler {
    final Interactor.Callback callback;
    final BinderComment comment;
    final ChatContent content;
    final List mentionedUserIds;
    final PageProfileInteractorImpl interactor;
    final long time;
    final String text;
    final String uid;

    CustomContentCommentHandler(PageProfileInteractorImpl pageProfileInteractorImpl, ChatContent chatContent, String text, List mentionedUserIds, String uid, long time, BinderComment binderComment, Interactor.Callback callback) {
        this.interactor = pageProfileInteractorImpl;
        this.content = chatContent;
        this.text = text;
        this.mentionedUserIds = mentionedUserIds;
        this.uid = uid;
        this.time = time;
        this.comment = binderComment;
        this.callback = callback;
    }

    @Override
    public void handle(boolean result, String customInfo) {
        Log.i("Geotagging", "createComment(), result={}, customInfo={}", result, customInfo);
        if (result) {
            ((ChatContentImpl) this.content).setOldCustomInfo(customInfo);
            ((ChatContentImpl) this.content).setUpdating(true);
            this.interactor.createComment(this.text, this.mentionedUserIds, this.uid, this.time, this.comment, this.content, this.callback);
        } else if (this.callback != null) {
            this.callback.onError(403, "user cancelled");
        }
    }
}
