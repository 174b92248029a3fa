/*
 * Operations on a single binder page. They subscribe to its elements, comments, position comments
 * and activities, edit those items, manage signature elements and signees, and change the page's
 * rotation, vector data, name and editor. init binds the page and a listener that gets created,
 * updated and deleted lists for each kind of item, plus page update, vector and delete events;
 * cleanup ends the feeds for the page. Each operation reports its result through a Callback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.List;

import org.json.JSONArray;

/**
 * Page Profile Interactor.
 */
public interface PageProfileInteractor extends Interactor {

    /**
     * Callback object for PageProfileInteractor.
     */
    interface OnBinderPageCallback {

        /**
         * Elements arrive as lists, so one notification can cover several elements.
         */
        void onPageElementsCreated(List<BinderPageElement> elements);

        void onPageElementsUpdated(List<BinderPageElement> elements);

        void onPageElementsDeleted(List<BinderPageElement> elements);

        void onPageUpdated();

        /**
         * A separate signal from onPageUpdated.
         */
        void onPageVectorUpdated();

        void onPageDeleted();

        void onPageCommentsCreated(List<BinderComment> comments);

        void onPageCommentsUpdated(List<BinderComment> comments);

        void onPageCommentsDeleted(List<BinderComment> comments);

        /**
         * Position comments have their own created, updated and deleted lists, apart from the page
         * comments above, to match createPositionComment.
         */
        void onPositionCommentsCreated(List<BinderPositionComment> comments);

        void onPositionCommentsUpdated(List<BinderPositionComment> comments);

        void onPositionCommentsDeleted(List<BinderPositionComment> comments);

        void onPageActivitiesCreated(List<BinderFeed> activities);

        void onPageActivitiesUpdated(List<BinderFeed> activities);

        void onPageActivitiesDeleted(List<BinderFeed> activities);
    }


    /**
     * Init with the current binder page object.
     *
     * @param binderPage The BinderPage object.
     * @param callback   The OnBinderPageCallback object.
     */
    void init(BinderPage binderPage, OnBinderPageCallback callback);

    /**
     * The comment methods below that take a ChatContent carry the kind of content this listener
     * deals with.
     */
    void setCustomChatContentListener(OnCustomChatContentListener listener);

    /**
     * Unsubscribe feeds for the current binder page.
     */
    void cleanup();

    /**
     * Subscribe the binder page.
     *
     * <p>
     * To receive notification of page event.
     */
    void subscribe();

    /**
     * Each subscribe variant reports its items through a Callback holding a list of that item's
     * type.
     */
    void subscribeElements(Callback<List<BinderPageElement>> callback);

    void subscribeComments(Callback<List<BinderComment>> callback);

    void subscribePositionComments(Callback<List<BinderPositionComment>> callback);

    /**
     * Only the activities subscription takes a continued flag.
     */
    void subscribeActivities(boolean continued, Callback<List<BinderFeed>> callback);

    void deleteElement(@NonNull BinderPageElement element, Callback<Void> callback);

    void deleteElements(@NonNull List<BinderPageElement> elements, Callback<Void> callback);

    /**
     * The four createElement overloads add, in turn, nothing, a target, a target with a file path
     * and name, or a target with data and hashtag lists to the id.
     */
    void createElement(String id, Callback<BinderPageElement> callback);

    void createElement(String id, int target, Callback<BinderPageElement> callback);

    void createElement(String id, int target, String path, String name, Callback<BinderPageElement> callback);

    void createElement(String id, int target, List<String> dataList, List<String> hashTags, Callback<BinderPageElement> callback);

    /**
     * Signature elements have their own create, update and delete calls, separate from plain
     * elements.
     */
    void createSignatureElement(@NonNull String id, int target, Callback<BinderPageElement> callback);

    void updateSignatureElement(@NonNull BinderPageElement element, @NonNull String id, List<String> dataList, List<String> hashTags, Callback<Void> callback);

    void deleteSignatureElements(@NonNull List<BinderPageElement> elements, Callback<Void> callback);

    void updateElement(@NonNull BinderPageElement element, String comment, Callback<BinderPageElement> callback);

    void updateElement(@NonNull BinderPageElement element, String comment, List<String> dataList, List<String> hashTags, Callback<BinderPageElement> callback);

    /**
     * Signees can be made from a user object, an email or a JSON array; all three report a single
     * BinderSignee.
     */
    void createSignee(UserObject user, Callback<BinderSignee> callback);
    void createSignee(String email, Callback<BinderSignee> callback);
    void createSignees(JSONArray signees, Callback<BinderSignee> callback);

    void assignSignatureElementTo(@NonNull BinderPageElement signature, UserObject user, Callback<Void> callback);
    /**
     * The counterpart of assignSignatureElementTo; it takes only the signature element.
     */
    void unassignSignatureElement(@NonNull BinderPageElement signature, Callback<Void> callback);

    /**
     * Same parameters as signElement; the two differ only in being offline or online.
     */
    void signElementOffline(@NonNull BinderSignatureElement element, String type, String data, String name, Callback<Void> callback);

    void signElement(@NonNull BinderSignatureElement element, String type, String data, String name, Callback<Void> callback);

    /**
     * The offline flag here, and in updateSigneeInitials, matches the split between
     * signElementOffline and signElement.
     */
    void uploadSignatureElementResource(BinderSignatureElement element, String mimeType, String signature, String date, boolean offline, Callback<Void> callback);

    /**
     * Create comment for current page.
     *
     * @param comment  The comment text.
     * @param hashTags The hashtags in comment.
     * @param targetId The Target Id.
     * @param modified The modified time.
     * @param callback The callback object.
     */
    void createComment(String comment, List<String> hashTags, String targetId, long modified, Callback<BinderComment> callback);

    /**
     * Extends the shorter createComment with a target comment and chat content.
     */
    void createComment(String comment, List<String> hashTags, String targetId, long modified, BinderComment to, ChatContent chatContent, Callback<BinderComment> callback);

    /**
     * One updateComment overload takes an id and hashtags; the other, further down, takes page
     * number, target, text and chat content for position comments.
     */
    void updateComment(@NonNull BinderComment comment, @NonNull String id, List<String> hashTags, Callback<Void> callback);

    void deleteComment(@NonNull BinderComment comment, Callback<Void> callback);

    /**
     * The new rotation is given as a long.
     */
    void rotate(long newRotation, Callback<Void> callback);

    void updateVector(String type, boolean ignoreVector, Callback<Void> callback);

    /**
     * Paired with removePageEditor below.
     */
    void requestPageEditor(Callback<Void> callback);

    void removePageEditor(Callback<Void> callback);

    void rename(@NonNull String newName, Callback<Void> callback);

    /**
     * Takes a page number, target, oc string, text, modified time, hashtags and chat content, and
     * reports the new BinderPositionComment.
     */
    void createPositionComment(int pageNumber, int target, String oc, String text, long modified, List<String> hashTags, ChatContent chatContent, Callback<BinderPositionComment> callback);

    void updateComment(@NonNull BinderComment comment, int pageNumber, int target, @NonNull String text, List<String> hashTags, ChatContent chatContent, Callback<Void> callback);

    void updateSigneeInitials(BinderSignee signee, String filepath, boolean offline, Callback<Void> callback);

    void updateSigneeSignature(BinderSignee signee, String filepath, String text, Callback<Void> callback);

    /**
     * Reports only completion, through a Void callback.
     */
    void submitSigneeViewTime(BinderSignee signee, Callback<Void> callback);
}
