package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

public interface BinderFlowInteractor extends Interactor {
    /**
     * the flow callback.
     */
    interface OnBinderFlowCallback {
        /**
         * notify the flow is updated.
         */
        void onBinderFlowUpdated();

        /**
         * notify the flow is deleted.
         */
        void onBinderFlowDeleted();

        /**
         * is called when flow attachments created.
         */
        void onFlowAttachmentsCreated(List<FlowReference> references);

        /**
         * is called when flow attachments updated.
         */
        void onFlowAttachmentsUpdated(List<FlowReference> references);

        /**
         * is called when flow attachments deleted.
         */
        void onFlowAttachmentsDeleted(List<FlowReference> references);

        /**
         * is called when the flow's todo info is updated.
         */
        void onFlowTodoUpdated();
    }

    /**
     * The activity callback.
     */
    interface OnFlowActivityCallback {
        /**
         * is called when flow activities created.
         */
        void onActivitiesCreated(List<BinderFeed> activities);

        /**
         * is called when flow activities updated.
         */
        void onActivitiesUpdated(List<BinderFeed> activities);

        /**
         * is called when flow activities deleted.
         */
        void onActivitiesDeleted(List<BinderFeed> activities);
    }

    /**
     * The checklist callback.
     */
    interface OnFlowChecklistCallback {
        /**
         * is called when checklists created.
         */
        void onChecklistsCreated(List<BinderChecklist> checklists);

        /**
         * is called when checklists updated.
         */
        void onChecklistsUpdated(List<BinderChecklist> checklists);

        /**
         * is called when checklists deleted.
         */
        void onChecklistsDeleted(List<BinderChecklist> checklists);
    }

    /**
     * The checklist task callback.
     */
    interface OnChecklistTaskCallback {
        /**
         * is called when checklist tasks created.
         */
        void onChecklistTasksCreated(List<ChecklistTask> tasks);

        /**
         * is called when checklist tasks updated.
         */
        void onChecklistTasksUpdated(List<ChecklistTask> tasks);

        /**
         * is called when checklist tasks deleted.
         */
        void onChecklistTasksDeleted(List<ChecklistTask> tasks);
    }

    /**
     * init with the binder flow object.
     * @param flow          the target binder flow object.
     * @param flowCallback  the binder flow callback to listen flow change.
     * @param actCallback   the binder callback to listen activity changes.
     */
    void init(BinderFlow flow, OnBinderFlowCallback flowCallback, OnFlowActivityCallback actCallback, OnFlowChecklistCallback checklistCallback, OnChecklistTaskCallback taskCallback);

    /**
     * subscribe the binder flow. Will do subscribe in async manner. The flow attributes are ready once
     * the `entity_onUpdated` called.
     */
    void subscribe(Interactor.Callback<Void> callback);

    /**
     * Subscribe the flow's references.
     * @param callback is called once the flow references is subscribed.
     */
    void subscribeReferences(Interactor.Callback<List<FlowReference>> callback);

    /**
     * subscribe the activities in free mode.
     */
    void subscribeActivities(Interactor.Callback<List<BinderFeed>> callback);

    /**
     * subscribe the flow's check lists.
     */
    void subscribeChecklists(Interactor.Callback<List<BinderChecklist>> callback);

    /**
     * subscribe the flow's check task list.
     */
    void subscribeChecklistTasks(@NonNull BinderChecklist checklist, Interactor.Callback<List<ChecklistTask>> callback);

    /**
     * subscribe the binder's own check list template.
     */
    void subscribeChecklistTemplates(Interactor.Callback<List<ChecklistTemplate>> callback);

    /**
     * create binder checklist template.
     * @param name     the checklist name.
     * @param items    the checklist items.
     * @param callback the callback.
     */
    void createChecklistTemplate(@NonNull String name, String[] items, Interactor.Callback<Void> callback);

    /**
     * delete binder checklist template.
     * @param checklist the checklist.
     * @param callback the callback.
     */
    void deleteChecklistTemplate(@NonNull ChecklistTemplate checklist, Interactor.Callback<Void> callback);

    /**
     * update binder checklist template.
     * @param checklistTemplate the checklist.
     * @param name     the checklist name.
     * @param items    the checklist items.
     * @param callback the callback.
     */
    void updateChecklistTemplate(@NonNull ChecklistTemplate checklistTemplate, String name, String[] items, Interactor.Callback<Void> callback);

    /**
     * Send a text message under current flow.
     *
     * @param message  the content of the message.
     * @param mid      (Can be null) mid is used to point to the message written before.
     * @param assigned (Can be null) assigned is used to specify a group of binder member to do this comment
     *                    was assigned to.
     * @param callback
     */
    void sendTextMessage(String message, String mid, List<String> assigned, Interactor.Callback<Void> callback);

    /**
     * Update a text message.
     * @param comment  the {@link BinderComment}
     * @param message  the content of the message.
     * @param mid      (Can be null) mid is used to point to the message written before.
     * @param assigned (Can be null) assigned is used to specify a group of binder member to do this comment
     *                    was assigned to.
     * @param callback
     */
    void updateTextMessage(@NonNull BinderComment comment, String message, String mid, List<String> assigned, Interactor.Callback<Void> callback);

    /**
     * Delete a text message.
     * @param comment  the {@link BinderComment}
     * @param callback
     */
    void deleteTextMessage(@NonNull BinderComment comment, Interactor.Callback<Void> callback);

    /**
     * Send a voice message.
     * @param path       the local file path.
     * @param duration   the audio's duration.
     * @param callback   (Can be null) the callback.
     */
    void sendVoiceMessage(String path, long duration, Interactor.Callback<Void> callback);

    /**
     * set the bookmark.
     * @param bookmarked the bookmarked flag.
     * @param callback   the callback.
     */
    void setBookmarked(boolean bookmarked, Interactor.Callback<Void> callback);

    /**
     * set due date
     * @param due_date the due date.
     * @param callback the callback.
     */
    void setDueDate(long due_date, Interactor.Callback<Void> callback);

    /**
     * set flow as todo.
     * @param todo     the todo flag.
     * @param text     the text of the flow.
     * @param assigned the assigned group of binder member to.
     * @param callback the callback.
     */
    void makeTodo(boolean todo, String text, List<String> assigned, Interactor.Callback<Void> callback);

    /**
     * only update the basic data for a todo item and without changing it type.
     * @param text      this is the name of the flow view.
     * @param desc      this is the short text of the flow view.
     * @param assigns   the flow assigned user id or name.
     * @param completed the completed flag.
     * @param callback  the callback.
     */
    void update(String text, List<String> assigns, String desc, boolean completed, Interactor.Callback<Void> callback);

    /**
     * create a checklist.
     * @param title    the checklist title.
     * @param items    the checklist items.
     * @param callback the callback.
     */
    void createCheckList(@NonNull String title, List<String> items, Interactor.Callback<BinderChecklist> callback);

    /**
     * update a checklist.
     * @param checklist the target checklist.
     * @param title     the checklist title.
     * @param items     the checklist items.
     * @param callback  the callback.
     */
    void updateChecklist(@NonNull BinderChecklist checklist, String title, List<String> items, Interactor.Callback<Void> callback);

    /**
     * delete a checklist.
     * @param checklist the target checklist.
     * @param callback  the callback.
     */
    void deleteChecklist(@NonNull BinderChecklist checklist, Interactor.Callback<Void> callback);

    /**
     * create a checklist task.
     * @param checklist the target checklist.
     * @param name      the checklist task name.
     * @param assigns   the checklist task assignees.
     * @param callback  the callback.
     */
    void createChecklistTask(@NonNull BinderChecklist checklist, String name, List<String> assigns, Interactor.Callback<Void> callback);

    /**
     * update a flow checklist task.
     * @param task      the checklist task.
     * @param name      the checklist task name.
     * @param assigns   the checklist task assignees.
     * @param complete  is the checklist task completed.
     * @param callback  the callback.
     */
    void updateChecklistTask(@NonNull ChecklistTask task, String name, List<String> assigns, boolean complete, Interactor.Callback<Void> callback);

    /**
     * delete a checklist task.
     * @param checklist the target checklist.
     * @param task      the task.
     * @param callback  the callback.
     */
    void deleteChecklistTask(@NonNull BinderChecklist checklist, @NonNull ChecklistTask task, Interactor.Callback<Void> callback);

    /**
     * assign binder file and page to the target flow.
     * @param files     binder files
     * @param pages     binder pages.
     * @param callback  the callback.
     */
    void createReferences(List<BinderFile> files, List<BinderPage> pages, Interactor.Callback<Void> callback);

    /**
     * delete binder reference.
     * @param reference the target reference.
     * @param callback  the callback.
     */
    void deleteReference(FlowReference reference, Interactor.Callback<Void> callback);

    /**
     * Upload a web clip file.
     * @param resource  (Can be null, if null same as the current Binder's root folder) the target folder.
     * @param url       the web url.
     * @param name      (Can be null) the name of the clip file.
     * @param callback  (Can be null) the callback with the file uploaded.
     */
    void uploadClipFile(BinderFolder resource, String url, String name, Interactor.Callback<BinderReference> callback);

    /**
     * Upload a resource file.
     *
     * @param resource (Can be null, if null same as the current Binder's root folder) the target folder.
     * @param filePath the file path.
     * @param name     (Can be null) the name of the file.
     * @param callback (Can be null) the callback with the file uploaded.
     */
    void uploadResourceFile(BinderFolder resource, @NonNull String filePath, String name, Interactor.Callback<BinderReference> callback);

    /**
     * Upload a file.
     *
     * @param folder   (Can be null, if null same as the current Binder's root folder) the target folder.
     * @param fileUri  the file uri.
     * @param name     (Can be null) the name of the file.
     * @param callback (Can be null) the callback which was called when the file uploaded.
     */
    void uploadResourceFile(BinderFolder folder, @NonNull Uri fileUri, String name, Interactor.Callback<BinderReference> callback);

    /**
     * Sets only the completed flag. update also carries a completed flag alongside text,
     * description and assignees, so either call can change completion.
     */
    void setCompleted(boolean completed, Interactor.Callback<Void> callback);

    /**
     * Flagging is a boolean kept apart from bookmarking in setBookmarked and from completion in
     * setCompleted.
     */
    void setFlagged(boolean flagged, Interactor.Callback<Void> callback);

    /**
     * remindTime is a plain long, like due_date in setDueDate, and no unit is fixed by this
     * interface. It sets a reminder, not the due date.
     */
    void setReminderMe(long remindTime, Interactor.Callback<Void> callback);

    /**
     * Takes a single UserObject, whereas makeTodo, update and the checklist-task calls take
     * assignees as lists of strings.
     */
    void assignTo(UserObject assignee, Interactor.Callback<Void> callback);

    /**
     * Counterpart of init. It takes no callback, so it does not report a result.
     */
    void cleanup();
}
