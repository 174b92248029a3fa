package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Collection;
import java.util.List;

/**
 * Chat-stream operations for one binder. The binder and the listener for feed changes are both
 * supplied once, through init.
 */
public interface BinderFeedsInteractor {

    /**
     * Every change event carries a list, so a single call can report several feeds at once.
     */
    interface OnBinderFeedCallback {
        void onBinderFeedsCreated(List<BinderFeed> feeds);

        void onBinderFeedsUpdated(List<BinderFeed> feeds);

        void onBinderFeedsDeleted(List<BinderFeed> binderFeed);

        /**
         * if you get this error, consider refresh your chat session.
         */
        void onBinderTooManyFeeds();
    }

    /**
     * Binds this interactor to one binder object and to the callback that receives its feed
     * create, update and delete events.
     */
    void init(BinderObject binderObject, OnBinderFeedCallback callback);

    /**
     * Results arrive as a Collection rather than a List, so callers get no index access to the
     * feeds.
     */
    void subscribeAllFeeds(Interactor.Callback<Collection<BinderFeed>> callback);
    /**
     * eid, limit and direction are boxed types, so each can be passed as null. The callback is
     * marked NonNull because it is the only way the feeds come back.
     */
    void retrieveFeeds(Long eid, Integer limit, Integer direction, @NonNull Interactor.Callback<Collection<BinderFeed>> callback);

    /**
     * Call this method to make sure local pending invites are ready while tsFirst feed is later
     * than REMOTE_PENDING_INVITES, otherwise we don't have chance to create fake pending invite
     * message.
     * @param callback
     */
    void subscribePendingInvites(Interactor.Callback<Collection<BinderFeed>> callback);

    /**
     * Initialize a voice message.
     * @param messageId the temp message Id.
     * @return the {@link BinderFeed}
     */
    BinderFeed createVoiceMessageFeed(String messageId);

    /**
     * Send a voice message.
     * @param feed       the {@link BinderFeed}
     * @param path       the local file path.
     * @param duration   the duration of the voice.
     * @param content    (Can be null) the {@link AudioContent} of this feed.
     * @param callback   (Can be null) the callback.
     */
    void sendVoiceMessage(BinderFeed feed, String path, long duration, String content, Interactor.Callback<Void> callback);

    /**
     * Send a voice message.
     * @param feed       the {@link BinderFeed}
     * @param path       the local file path.
     * @param duration   the duration of the voice.
     * @param content    (Can be null) the {@link AudioContent} of this feed.
     * @param entity     (Can be null) the {@link EntityBase}   of this feed.
     * @param callback   (Can be null) the callback.
     */
    void sendVoiceMessage(BinderFeed feed, String path, long duration, String content, EntityBase entity, ChatContent chatContent, Interactor.Callback<Void> callback);

    /**
     * Send a text message.
     * @param  message  the content of the message.
     * @param  mid      (Can be null) mid is used to point to the message written before.
     * @param  assigned (Can be null) assigned is used to specify a group of binder member to do this comment
     *                  was assigned to.
     * @param callback  (Can be null) the callback.
     */
    void sendTextMessage(String message, String mid, List<String> assigned, Interactor.Callback<Void> callback);

    /**
     * Send a text message.
     * @param  message  the content of the message.
     * @param  mid      (Can be null) mid is used to point to the message written before.
     * @param  assigned (Can be null) assigned is used to specify a group of binder member to do this comment
     *                  was assigned to.
     * @param  content  (Can be null) the {@link TextContent} of this feed.
     * @param callback  the callback.
     */
    void sendTextMessage(String message, String mid, List<String> assigned, EntityBase entity, @Nullable ChatContent content, Interactor.Callback<Void> callback);

    /**
     * Update a text message.
     * @param  feed      the {@link BinderFeed}
     * @param  message   the content of the message.
     * @param  mid       (Can be null) mid is used to point to the message written before.
     * @param  assigned  (Can be null) assigned is used to specify a group of binder member to do this comment
     *                    was assigned to.
     * @param  content   (Can be null) the {@link TextContent} of this feed.
     * @param callback   the callback.
     */
    void updateTextMessage(@NonNull BinderFeed feed, String message, String mid, List<String> assigned, ChatContent content, Interactor.Callback<Void> callback);

    /**
     * Forward a text message.
     * @param namedId       the named Id or user's self uid.
     * @param message       The message being forward.
     * @param  content      (Can be null) the {@link TextContent} of this feed.
     * @param callback      the callback.
     */
    void forwardTextMessage(String namedId, String message, ChatContent content, Interactor.Callback<Void> callback);

    /**
     * Set favorite.
     * @param feed     the binder feed.
     * @param favorite the favorite flag.
     * @param callback the callback.
     */
    void setFavorite(@NonNull BinderFeed feed, boolean favorite, Interactor.Callback<Void> callback);

    /**
     * status is a plain int and no status constants are declared in this interface. The feed must
     * not be null.
     */
    void setFeedStatus(@NonNull BinderFeed feed, int status, Interactor.Callback<Void> callback);

    /**
     * Create a todo item in the chat stream.
     * @param title      this is the shown text in the chat stream.
     * @param text       this is the text in the flow view.
     * @param assigns    the flow assigned to list. email or user id.
     * @param callback   the callback.
     */
     void createTodo(String title, String text, List<String> assigns, Interactor.Callback<BinderTodo> callback);

    /**
     * Delete current selected message.
     */
    void deleteFeed(@NonNull BinderFeed feed, boolean all, Interactor.Callback<Void> callback);

    /**
     * cancel current selected message.
     */
    void cancelUploadingFeed(@NonNull BinderFeed feed, Interactor.Callback<Void> callback);

    /**
     * Copy feed to a target binder as file resource.
     * @param targetBinderId the target binder id.
     * @param callback       the callback.
     */
    void copyFeedResource(BinderFeed feed, String targetBinderId, Interactor.Callback<Void> callback);

    /**
     * Copy the current feed to the target binder.
     *
     * @param targetBinder
     * @param callback
     */
    void copyFeedResource(BinderFeed feed, UserBinder targetBinder, Interactor.Callback<Void> callback);

    /**
     * Copy the current feed to the target binder under the passed folder.
     *
     * @param targetBinder
     * @param targetFolder
     * @param callback
     */
    void copyFeedResource(BinderFeed feed, UserBinder targetBinder, BinderFolder targetFolder, Interactor.Callback<Void> callback);

    /**
     * The file-folder interactor declares the same setter with the same listener type.
     */
    void setCustomChatContentListener(OnCustomChatContentListener listener);

    /**
     * create a web app token.
     * @param feed      the specified binder feed.
     * @param callback  the callback.
     */
    void createWebAppToken(BinderFeed feed, Interactor.Callback<String> callback);

    /**
     * Unlike deleteFeed, this takes the comment itself and has no flag for deleting it for
     * everyone.
     */
    void deleteComment(BinderComment comment, Interactor.Callback<Void> callback);

    /**
     * Counterpart of init. It takes no callback, so nothing reports when it completes.
     */
    void cleanup();
}
