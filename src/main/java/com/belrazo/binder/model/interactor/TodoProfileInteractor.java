package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

/**
 * One todo: its fields, comments, activities and references.
 */
public interface TodoProfileInteractor extends Interactor {
    /**
     * Receives the changes of the todo and of its followed lists.
     */
    interface OnTodoProfileCallback {
        void onCommentsCreated(List<BinderComment> comments);

        void onCommentsUpdated(List<BinderComment> comments);

        void onCommentsDeleted(List<BinderComment> comments);

        void onActivitiesCreated(List<BinderFeed> feeds);

        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);

        void onAttachmentsCreated(List<BinderReference> references);

        void onAttachmentsUpdated(List<BinderReference> references);

        void onAttachmentsDeleted(List<BinderReference> references);

        void onTodoUpdated();

        void onTodoDeleted();

        void onTodoReminderUpdated();
    }

    /**
     * With a callback, the todo itself is followed at once.
     */
    void init(BinderTodo todo, OnTodoProfileCallback callback);

    void cleanup();

    void copyTodo(UserBinder destBinder, Interactor.Callback<Void> callback);

    void deleteTodo(Interactor.Callback<Void> callback);

    void subscribeComments(Interactor.Callback<List<BinderComment>> callback);

    void subscribeActivities(Interactor.Callback<List<BinderFeed>> callback);

    void subscribeReferences(Interactor.Callback<List<BinderReference>> callback);

    /**
     * @param refs binder files and pages to attach.
     */
    void createReferences(List<EntityBase> refs, Interactor.Callback<Void> callback);

    void deleteReference(BinderReference ref, Interactor.Callback<Void> callback);

    void updateName(String name, Interactor.Callback<Void> callback);

    void updateNote(String note, Interactor.Callback<Void> callback);

    /**
     * Sends only what is set: a non-null name (with its mentions), a non-null note, a due date
     * other than -1.
     */
    void update(String name, List<String> mentionedUserIds, String note, long dueDate, Interactor.Callback<Void> callback);

    void setDueDate(long dueDate, Interactor.Callback<Void> callback);

    void setReminderMe(long remindTime, Interactor.Callback<Void> callback);

    void assignTo(UserObject assignee, Interactor.Callback<Void> callback);

    /**
     * A text comment, or with a filePath a voice or file comment.
     */
    void createComment(String text, List<String> mentionedUserIds, String filePath, long voiceDur,
                       Interactor.Callback<BinderComment> callback);

    void updateComment(BinderComment comment, String text, List<String> mentionedUserIds, Interactor.Callback<Void> callback);

    void deleteComment(@NonNull BinderComment comment, Interactor.Callback<Void> callback);

    void markFlagged(boolean flag, Interactor.Callback<Void> callback);

    void markCompleted(boolean flag, Interactor.Callback<Void> callback);
}
