/*
 * Keeps cached feed objects for one binder, keyed by feed id, and turns calls on them into JSON
 * requests sent through the binder SDK. Two subscriptions, to the main feed list and to the
 * delegate_feeds list, each register a listener under a random request id and then send a long
 * subscribe request. The first reply (onExecute) builds the initial list, and later pushes
 * (onResponse) add, update or remove cached entries and report the batches to the
 * OnBinderFeedCallback. init must run before the other calls because almost every request reads
 * the bound binder's object id. When a custom chat content listener is set, the send, update and
 * forward text and voice calls first ask it for custom info and then call themselves again with
 * the answer.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {
    /**
     * Log tag for every debug and warning message in this class except the send/update/forward
     * handler logs, which use their own fixed tag.
     */
    private static final String logTag = BinderFeedsInteractorImpl.class.getSimpleName();

    /**
     * Single SDK instance fetched from SdkFactory when this object is built; every request,
     * subscription and unregister in the class goes through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Cache for the main feed list, keyed by feed id. Initial subscription results, paginated
     * pages, pushed ADDs and locally created voice feeds all store their instance here. Later
     * lookups return that same object, so changes made to it are seen by anyone already holding
     * it. Entries leave only on a pushed DELETE or a local offline deletion.
     */
    private Map<String, BinderFeed> feedsById = new HashMap<>();
    /**
     * Separate cache for the pending-invite (delegate_feeds) list, so those feeds never mix with
     * the main list in feedsById.
     */
    private Map<String, BinderFeed> delegateFeedsById = new HashMap<>();

    private BinderObject binderObject;
    /**
     * Request id of the live main-feed subscription, or null when none is active. The same value
     * is the listener key, so unregistering by it stops the pushes.
     */
    private String allFeedsSubscribeId;
    /**
     * Request id of the live delegate_feeds subscription, or null when none is active; it is
     * handled exactly like allFeedsSubscribeId.
     */
    private String pendingInvitesSubscribeId;
    /**
     * Receives pushed created/updated/deleted batches and the too-many-feeds signal; it may be
     * null, and every use checks it first.
     */
    private OnBinderFeedCallback feedCallback;
    /**
     * When non-null, message sends first go through its onCreateCustomChatContent round trip.
     * cleanup sets it back to null.
     */
    private OnCustomChatContentListener customChatContentListener;

    @Override
    public void init(BinderObject binder, OnBinderFeedCallback callback) {
        // Most requests below read binderObject.getObjectId(), so this must be set before any of
        // them is called.
        binderObject = binder;
        feedCallback = callback;
    }

    @Override
    public void setCustomChatContentListener(OnCustomChatContentListener listener) {
        customChatContentListener = listener;
    }

    @Override
    public void subscribeAllFeeds(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Drops any earlier subscription first. Otherwise a second call would leave two listeners
        // pushing changes into the same cache.
        unsubscribeAllFeeds();

        // A fresh UUID serves both as the request id and as the key the listener is registered
        // under.
        allFeedsSubscribeId = UUID.randomUUID().toString();
        // The listener is registered under the id before the request is sent, so it is already in
        // place when a reply for that id comes back.
        sdk.registerSubscribeListener(allFeedsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String reqId) {
                // The execute reply carries the initial list of feed ids for the binder.
                handleAllFeedsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                // Later replies under the same id carry pushed feed operations and events.
                handleFeedsUpdated(response);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(allFeedsSubscribeId);
        // Marked as a subscription; the later pushes it produces arrive through the onResponse
        // method above.
        req.setSubscribe(true);
        req.setObjectId(binderObject.getObjectId());
        Log.d(logTag, "subscribeAllFeeds(), request={}", req);
        // Subscriptions go out through sendLongRequest with the listener registered above.
        // One-shot requests in this class pass their own response listener instead.
        sdk.sendLongRequest(req);
    }

    @Override
    public void retrieveFeeds(Long startFeed, Integer prevCount, Integer nextCount,
                              @NonNull final Interactor.Callback<Collection<BinderFeed>> callback) {
        // One-shot page fetch with a fresh request id; it does not touch either subscription.
        JsonRequest req = new JsonRequest("GET_FEEDS_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // Each paging item is added only when its argument is non-null. For example,
        // startFeed=500, prevCount=20, nextCount=null puts only start_feed and prev_count in the
        // request data.
        if (startFeed != null) {
            req.addDataItem("start_feed", startFeed);
        }
        if (prevCount != null) {
            req.addDataItem("prev_count", prevCount);
        }
        if (nextCount != null) {
            req.addDataItem("next_count", nextCount);
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // parseFeeds merges the page into feedsById, so feeds already cached come back
                    // as the same instances.
                    callback.onCompleted(parseFeeds(response, binderObject.getObjectId()));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void subscribePendingInvites(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Same replace-the-previous-subscription step as in subscribeAllFeeds, here for the
        // delegate list.
        unsubscribePendingInvites();

        pendingInvitesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(pendingInvitesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleDelegateFeedsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleDelegateFeedsUpdated(response);
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(pendingInvitesSubscribeId);
        req.setSubscribe(true);
        req.setObjectId(binderObject.getObjectId());
        // Selects the delegate_feeds property. Both the initial reply and the pushes are read back
        // under that same key.
        req.addDataItem("property", "delegate_feeds");

        Log.d(logTag, "subscribePendingInvites(), request={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public BinderFeed createVoiceMessageFeed(String path) {
        // One timestamp is used for both created and updated times on the feed and on its comment,
        // so all four match.
        long now = System.currentTimeMillis();
        // The import interactor is used here only to generate a feed id and a file id. The feed id
        // is later sent as upload_id by sendVoiceMessage.
        FileImportInteractor fileImport = new FileImportInteractorImpl();
        fileImport.init(binderObject);
        FileImportInteractor.UploadFileFeed uploadFile = new FileImportInteractor.UploadFileFeed();
        fileImport.generateUploadFileFeed(uploadFile);

        Log.d(logTag, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}",
                path, uploadFile.mFeedId, uploadFile.mFileId);

        // create feed and comment
        BinderFeed voiceMsgFeed = new BinderFeed(true);
        voiceMsgFeed.setId(uploadFile.mFeedId);
        voiceMsgFeed.setObjectId(binderObject.getObjectId());
        // comment feed type
        voiceMsgFeed.setType(102);
        // The actor is the current user's member entry in the binder's team.
        voiceMsgFeed.setActor(binderObject.getMyselfInTeam());
        voiceMsgFeed.setCreatedTime(now);
        voiceMsgFeed.setUpdatedTime(now);

        BinderComment voiceMessage = new BinderComment(true);
        voiceMessage.setHasMedia(true);
        // The comment takes the generated file id, while the feed above takes the generated feed
        // id.
        voiceMessage.setId(uploadFile.mFileId);
        voiceMessage.setObjectId(binderObject.getObjectId());
        voiceMessage.setCreatedTime(now);
        voiceMessage.setUpdatedTime(now);
        // Records the local audio file path on the comment; nothing is uploaded by this method.
        voiceMessage.setResourcePath(path);

        voiceMsgFeed.setBinderComment(voiceMessage);
        // Cached under the generated id. When the server pushes an ADD for that id,
        // handleFeedsUpdated finds this same instance and clears the offline flags on it and its
        // comment instead of creating a second feed.
        feedsById.put(voiceMsgFeed.getId(), voiceMsgFeed);
        return voiceMsgFeed;
    }

    @Override
    public void sendVoiceMessage(BinderFeed voiceMsg, String resPath, long duration, String text, final Interactor.Callback<Void> callback) {
        // Passes no origin and no chat content, so a set custom content listener is always asked
        // first.
        sendVoiceMessage(voiceMsg, resPath, duration, text, null, null, callback);
    }

    @Override
    public void sendVoiceMessage(BinderFeed voiceMsg, String resPath, long duration, String text, EntityBase originObj,
                                 ChatContent chatContent, final Interactor.Callback<Void> callback) {
        // The path is checked before the listener round trip, so an empty path throws even when a
        // listener is set.
        if (StringUtils.isEmpty(resPath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        // Two-pass flow. The first call (listener set, chatContent null) only asks the listener
        // and returns. The handler then calls this method again with a non-null clone, which skips
        // this block and builds the request. The chatContent == null test is what stops the second
        // pass from asking again.
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl tmpChatContent = new ChatContentImpl();
            tmpChatContent.setType(ChatContent.ChatContentType.VoiceMessage);
            try {
                // The re-entry carries this clone, not the object passed to the listener. The
                // handler sets only the returned customInfo and the updating flag on it.
                final ChatContent tmpChatContentCloned = tmpChatContent.clone();
                customChatContentListener.onCreateCustomChatContent(tmpChatContent, new CustomChatContentHandler() {

                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "sendVoiceMessage(), result={}, customInfo={}", result, customInfo);
                        // A false result sends nothing and reports error code 403 with "user
                        // cancelled" to the callback, if there is one.
                        if (result) {
                            ((ChatContentImpl) tmpChatContentCloned).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) tmpChatContentCloned).setUpdating(true);
                            // Continue to send voice message.
                            sendVoiceMessage(voiceMsg, resPath, duration, text, originObj, tmpChatContentCloned, callback);
                        } else {
                            if (callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // Returns on every path through this block; the request is built only by the
            // re-entered call.
            return;
        }

        // Voice messages are created with UPLOAD_COMMENT, while text messages use CREATE_COMMENT.
        JsonRequest req = new JsonRequest("UPLOAD_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            req.addDataItem("text", text);
        }
        // custom_info is added only when the content is marked updating and its info is non-empty.
        // Content produced by the handler above is always marked updating, so in that path only an
        // empty customInfo is left out.
        if (chatContent != null && chatContent.isUpdating()) {
            if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
        }

        req.addDataItem("path", resPath);
        req.addDataItem("duration", duration);
        // upload_id is the feed id created by createVoiceMessageFeed, which links the upload to
        // the cached placeholder feed.
        req.addDataItem("upload_id", voiceMsg.getId());
        // The instanceof tests run in order, and at most one original_* item is added. A
        // UserBinder contributes its binder id, the other types their own id, and null or any
        // other type adds nothing.
        if (originObj instanceof BinderComment) {
            req.addDataItem("original_comment", originObj.getId());
        } else if (originObj instanceof SignatureFile) {
            req.addDataItem("original_signature", originObj.getId());
        } else if (originObj instanceof BinderFile) {
            req.addDataItem("original_file", originObj.getId());
        } else if (originObj instanceof UserBinder) {
            req.addDataItem("original_session", ((UserBinder) originObj).getBinderId());
        } else if (originObj instanceof BinderTransaction) {
            req.addDataItem("original_transaction", originObj.getId());
        }

        Log.d(logTag, "sendVoiceMessage(), req={}", req);
        // On success the callback gets null, since there is no result value. The callback may be
        // null on either path.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sendTextMessage(String text, String richText, List<String> mentions, final Interactor.Callback<Void> callback) {
        // Sends with no origin and no chat content, so a set custom content listener is asked
        // first.
        sendTextMessage(text, richText, mentions, null, null, callback);
    }

    @Override
    public void sendTextMessage(String text, String richText, List<String> mentions, EntityBase originObj,
                                ChatContent chatContent, final Interactor.Callback<Void> callback) {

        // Rejects the call only when both are empty. For example, text "" with richText "<b>x</b>"
        // goes through.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Same two-pass listener flow as sendVoiceMessage: the first pass asks and returns, and
        // the handler re-enters with a non-null, updating clone.
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl tmpChatContent = new ChatContentImpl();
            tmpChatContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContent tmpChatContentCloned = tmpChatContent.clone();
                customChatContentListener.onCreateCustomChatContent(tmpChatContent, new CustomChatContentHandler() {

                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "sendTextMessage(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) tmpChatContentCloned).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) tmpChatContentCloned).setUpdating(true);
                            // Continue to send text message.
                            sendTextMessage(text, richText, mentions, originObj, tmpChatContentCloned, callback);
                        } else {
                            // A false result sends nothing and reports 403 with "user cancelled".
                            if (callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }

        // Creates a plain text comment in the bound binder.
        JsonRequest req = new JsonRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // The request is marked silent when notifications are switched off for this binder.
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            // Text and rich text are both sent when present, each trimmed of surrounding
            // whitespace.
            req.addDataItem("text", text.trim());
        }

        if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }

        // Mentions are added only for a non-null, non-empty list.
        if (mentions != null && !mentions.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentions);
        }

        // custom_info comes only from content marked as updating; the re-entered call from the
        // handler always carries such content.
        if (chatContent != null && chatContent.isUpdating()) {
            if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
        }

        // Same origin mapping as sendVoiceMessage: the first matching type adds its single
        // original_* item.
        if (originObj instanceof BinderComment) {
            req.addDataItem("original_comment", originObj.getId());
        } else if (originObj instanceof SignatureFile) {
            req.addDataItem("original_signature", originObj.getId());
        } else if (originObj instanceof BinderFile) {
            req.addDataItem("original_file", originObj.getId());
        } else if (originObj instanceof UserBinder) {
            req.addDataItem("original_session", ((UserBinder) originObj).getBinderId());
        } else if (originObj instanceof BinderTransaction) {
            req.addDataItem("original_transaction", originObj.getId());
        }

        Log.d(logTag, "sendTextMessage(), req={}", req);
        // Text create, update and forward requests go through sendBytesRequest, unlike the other
        // one-shot requests in this class.
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateTextMessage(@NonNull final BinderFeed feed, String text, String richText, List<String> mentions,
                                  ChatContent chatContent, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // The existing comment is read once up front so that both passes use it.
        final BinderComment comment = feed.getBinderComment();

        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl tmpChatContent = new ChatContentImpl();
            tmpChatContent.setType(ChatContent.ChatContentType.TextMessage);
            // Unlike send, the content shown to the listener is seeded with the comment's current
            // custom info and already marked updating, so the listener sees what the message held
            // before.
            if (comment != null) {
                tmpChatContent.setOldCustomInfo(comment.getCustomInfo());
            }
            tmpChatContent.setUpdating(true);
            try {
                final ChatContent tmpChatContentCloned = tmpChatContent.clone();
                customChatContentListener.onCreateCustomChatContent(tmpChatContent, new CustomChatContentHandler() {

                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "updateTextMessage(), result={}, customInfo={}", result, customInfo);
                        // On true, the handler's customInfo replaces the old info on the clone,
                        // and the method re-enters to send the update.
                        if (result) {
                            ((ChatContentImpl) tmpChatContentCloned).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) tmpChatContentCloned).setUpdating(true);
                            // Continue to update text message.
                            updateTextMessage(feed, text, richText, mentions, tmpChatContentCloned, callback);
                        } else {
                            // A false result leaves the message unchanged and reports 403 with
                            // "user cancelled".
                            if (callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // Silent when notifications are off for the binder, as in sendTextMessage.
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        if (chatContent != null && chatContent.isUpdating()) {
            if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
        }

        // comment_id is added only when the feed has a comment; a feed without one sends the
        // request without it.
        if (comment != null) {
            req.addDataItem("comment_id", comment.getId());
        }

        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text.trim());
        }

        if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }

        if (mentions != null && !mentions.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentions);
        }

        // Every update request carries is_modified set to true.
        req.addDataItem("is_modified", true);

        Log.d(logTag, "updateTextMessage(), req={}", req);
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void forwardTextMessage(String text, String richText, ChatContent chatContent, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Same two-pass listener flow as the other senders.
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl tmpChatContent = new ChatContentImpl();
            tmpChatContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContent tmpChatContentCloned = tmpChatContent.clone();
                customChatContentListener.onCreateCustomChatContent(tmpChatContent, new CustomChatContentHandler() {

                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "forwardTextMessage(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) tmpChatContentCloned).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) tmpChatContentCloned).setUpdating(true);
                            // Continue to forward text message.
                            forwardTextMessage(text, richText, tmpChatContentCloned, callback);
                        } else {
                            if (callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }

        // The target binder travels as the to_board_id data item instead of the request's object
        // id.
        JsonRequest req = new JsonRequest("CREATE_INSTANT_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("to_board_id", binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Only one body is sent, and text wins. For example, text "hi" with richText "<b>hi</b>"
        // sends only text; rich text is used only when text is empty.
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text.trim());
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }
        // custom_info is added only for content marked updating that has non-empty info.
        if (chatContent != null && chatContent.isUpdating()) {
            if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
        }

        // No debug log is written for this request, unlike the other senders.
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setFavorite(@NonNull BinderFeed feed, boolean favorite, final Interactor.Callback<Void> callback) {
        // @NonNull is not checked at run time, so the explicit check is what rejects null. Here it
        // throws, whereas setFeedStatus and deleteFeed log a warning and return.
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        JsonRequest req;
        // The flag picks between the set and remove commands; the rest of the request is the same
        // for both.
        if (favorite) {
            req = new JsonRequest("FEED_SET_FAVORITE");
        } else {
            req = new JsonRequest("FEED_REMOVE_FAVORITE");
        }

        req.setRequestId(UUID.randomUUID().toString());
        // Object id and item id come from the feed itself rather than from the bound binder.
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());

        Log.d(logTag, "setFavorite(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setFeedStatus(@NonNull BinderFeed feed, int status, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            // A null feed returns without calling the callback.
            Log.w(logTag, "setFeedStatus(), <feed> must not be null!");
            return;
        }
        JsonRequest req = new JsonRequest("FEED_SET_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        // The status int is sent as given, without any range check.
        req.addDataItem("status", status);
        Log.d(logTag, "setFeedStatus(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createTodo(String title, String note, List<String> mentions, final Interactor.Callback<BinderTodo> callback) {
        if (StringUtils.isEmpty(title)) {
            // A blank title throws before any request is built; note and mentions are optional.
            throw new IllegalArgumentException("<title> must not be empty");
        }
        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", title);
        if (!StringUtils.isEmpty(note)) {
            req.addDataItem("note", note);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentions);
        }
        Log.d(logTag, "createTodo(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String todoId = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(todo);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteFeed(@NonNull BinderFeed feed, boolean allCopies, Interactor.Callback<Void> callback) {
        if (feed == null) {
            // A null feed only logs a warning, and the callback is not invoked.
            Log.w(logTag, "deleteFeed(), <feed> cannot be null!");
            return;
        }

        BinderFeed oldFeed;
        // An offline feed that is still cached is removed locally and reported as deleted, with no
        // server request. The remove runs before the feedCallback null check, so with no callback
        // the entry still leaves the cache and execution carries on to the server paths below.
        if (feed.isOffline() && (oldFeed = feedsById.remove(feed.getId())) != null && feedCallback != null) {
            feedCallback.onBinderFeedsDeleted(Arrays.asList(oldFeed));
            return;
        }
        // With allCopies set, one BOARD_DELETE_RESOURCE request keyed by feed id is sent, whatever
        // the feed type.
        if (allCopies) {
            deleteFeedResource(feed, callback);
            return;
        }
        // Otherwise the feed type decides which underlying item to delete. Types not listed reach
        // default, send nothing and never call the callback.
        int type = feed.getType();
        switch (type) {
            // comment feed
            case 102: {
                final BinderComment cmt = feed.getBinderComment();
                if (cmt != null) {
                    // A comment feed without a comment object sends nothing and leaves the
                    // callback uncalled.
                    deleteComment(cmt, callback);
                }
            }
            break;
            // file related feeds
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300: {
                BinderFile file = feed.getFile();
                if (file != null) {
                    // A new file/folder interactor is created per call and bound to this binder,
                    // with null for its other two arguments, to delete the single file.
                    final BinderFileFolderInteractor fileFolder = new BinderFileFolderInteractorImpl();
                    fileFolder.init(binderObject, null, null);
                    fileFolder.deleteFiles(Arrays.asList(file), callback);
                }
            }
            break;
            // todo related feeds
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610: {
                final BinderTodo todo = feed.getTodo();
                if (todo != null) {
                    final TodoProfileInteractor todoProfile = new TodoProfileInteractorImpl();
                    todoProfile.init(todo, null);
                    todoProfile.deleteTodo(callback);
                }
            }
            break;
            default:
        }
    }

    private void deleteFeedResource(final BinderFeed feed, final Interactor.Callback<Void> callback) {
        // Deletes the resource by feed id within the bound binder.
        JsonRequest req = new JsonRequest("BOARD_DELETE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        Log.d(logTag, "deleteFeedResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cancelUploadingFeed(@NonNull BinderFeed feed, Interactor.Callback<Void> callback) {
        // A null feed logs and returns without calling the callback.
        if (feed == null) {
            Log.w(logTag, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }
        BinderFile file = feed.getFile();
        // Only feeds that carry a file can be cancelled. For any other feed nothing happens and
        // the callback is never called.
        if (file != null) {
            BinderFileFolderInteractorImpl fileFolder = new BinderFileFolderInteractorImpl();
            fileFolder.init(binderObject, null, null);
            fileFolder.cancelUploadingFile(file, callback);
        }
    }

    @Override
    public void copyFeedResource(BinderFeed feed, String name, final Interactor.Callback<Void> callback) {
        // Returns with only a warning when the feed is null or the new name is empty; the callback
        // is not called.
        if (feed == null || StringUtils.isEmpty(name)) {
            Log.w(logTag, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        // This overload copies into a new binder created with the given name.
        req.addDataItem("to_new_board_name", name);

        Log.d(logTag, "copyFeedResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder destBinder, final Interactor.Callback<Void> callback) {
        // Both the feed and the destination are required; otherwise it logs and returns without a
        // callback.
        if (feed == null || destBinder == null) {
            Log.w(logTag, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        // Copies into an existing binder, identified by its binder id.
        req.addDataItem("to_board_id", destBinder.getBinderId());

        Log.d(logTag, "copyFeedResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder destBinder, BinderFolder destFolder,
                                 final Interactor.Callback<Void> callback) {
        if (feed == null || destBinder == null) {
            Log.w(logTag, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());
        // The folder is optional; with null the request simply carries no to_folder_id.
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        Log.d(logTag, "copyFeedResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Releases the all-feeds and pending-invites subscriptions and removes the custom content
     * listener. The caches are left as they are.
     */
    @Override
    public void cleanup() {
        // Both unsubscribes are no-ops when their id is already null, so cleanup can be called
        // more than once.
        unsubscribeAllFeeds();
        unsubscribePendingInvites();
        customChatContentListener = null;
    }

    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        // The comment must be non-null, because its id is read directly.
        JsonRequest req = new JsonRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("comment_id", comment.getId());
        Log.d(logTag, "deleteComment(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createWebAppToken(BinderFeed feed, final Interactor.Callback<String> callback) {
        if (feed == null) {
            // Null is rejected with an exception before the request is built.
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        JsonRequest req = new JsonRequest("BOARD_CREATE_WEBAPP_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());

        Log.d(logTag, "createWebappToken(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // The token is read from the account_link_token key of the reply data and
                    // passed to the callback as a string.
                    String account_link_token = data.stringValueWithKey("account_link_token");

                    if (callback != null) {
                        callback.onCompleted(account_link_token);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private void unsubscribeAllFeeds() {
        // An empty or null id means no subscription, so nothing is unregistered. Clearing the id
        // afterwards makes a second call a no-op.
        if (StringUtils.isNotEmpty(allFeedsSubscribeId)) {
            sdk.unregisterSubscribeListener(allFeedsSubscribeId);
            allFeedsSubscribeId = null;
        }
    }

    private void unsubscribePendingInvites() {
        // Same guard-and-clear pattern as unsubscribeAllFeeds, for the delegate subscription.
        if (StringUtils.isNotEmpty(pendingInvitesSubscribeId)) {
            sdk.unregisterSubscribeListener(pendingInvitesSubscribeId);
            pendingInvitesSubscribeId = null;
        }
    }

    // Applies pushed ADD/UPDATE/DELETE feed operations and notifies the feed callback.
    private void handleFeedsUpdated(JsonResponse response) {
        Log.d(logTag, "handleRetrieveFeedsUpdated(),  response = {}", response);

        // Non-success pushes are ignored, with no callback.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data == null) {
                return;
            }

            // A BOARD_TOO_MANY_FEEDS event fires onBinderTooManyFeeds and returns at once, so any
            // feed operations in the same push are not applied.
            List<JsonResponseData> events = data.datasWithKey("event");
            if (events != null) {
                for (JsonResponseData event : events) {
                    String evtType = event.stringValueWithKey("name");
                    if (TextUtils.equals(evtType, "BOARD_TOO_MANY_FEEDS")) {
                        if (feedCallback != null) {
                            feedCallback.onBinderTooManyFeeds();
                        }
                        return;
                    }
                }
            }

            // Operations are sorted into three batches, and each list is created only when its
            // first entry arrives.
            List<JsonResponseData> feedOperations = data.datasWithKey("feeds");
            List<BinderFeed> feedsUpdated = null;
            List<BinderFeed> feedsCreated = null;
            List<BinderFeed> feedsDeleted = null;

            if (feedOperations != null) {
                for (JsonResponseData op : feedOperations) {
                    String feedId = op.stringValueWithKey("id");
                    JsonResponseData event = op.dataWithKey("event");
                    String operation = op.stringValueWithKey("operation");
                    // ADD reuses a cached instance, such as a locally created voice feed, and
                    // clears the offline flag on it and its comment. An unknown id gets a new
                    // instance, which is cached.
                    if ("ADD".equals(operation)) {
                        BinderFeed feed = feedsById.get(feedId);
                        if (feed == null) {
                            feed = BinderFeed.newInstance(feedId, binderObject.getObjectId());
                            feedsById.put(feedId, feed);
                        } else {
                            if (feed.getBinderComment() != null) {
                                feed.getBinderComment().setIsOffline(false);
                            }
                            feed.setIsOffline(false);
                        }

                        if (feedsCreated == null) {
                            feedsCreated = new ArrayList<BinderFeed>();
                        }

                        // Hidden feeds are still cached but are not reported as created. A batch
                        // holding only hidden feeds stays empty and is not sent.
                        if (!isHiddenFeed(feed)) {
                            feedsCreated.add(feed);
                        }
                    } else if ("UPDATE".equals(operation)) {
                        // UPDATE for an unknown id builds a new instance and reports it, but does
                        // not cache it.
                        BinderFeed feed = feedsById.get(feedId);
                        if (feed == null) {
                            feed = BinderFeed.newInstance(feedId, binderObject.getObjectId());
                        }

                        if (feedsUpdated == null) {
                            feedsUpdated = new ArrayList<BinderFeed>();
                        }
                        feedsUpdated.add(feed);

                        // A FILE_UPLOAD event sets the convert status: UPLOADING sets 10 plus the
                        // progress, DONE sets 30 and ERROR sets 40. Any other status leaves the
                        // feed as it was. For example, upload_status UPLOADING with progress 0.5
                        // gives status 10 and progress 0.5f.
                        if (event != null && "FILE_UPLOAD".equals(event.stringValueWithKey("name"))) {
                            String uploadStatus = event.stringValueWithKey("upload_status");
                            if ("UPLOADING".equals(uploadStatus)) {
                                // The double progress value is narrowed to float for the feed.
                                float progress = (float) event.doubleValueWithKey("progress");
                                feed.setConvertStatus(10);
                                feed.setFileUploadProgress(progress);
                            } else if ("DONE".equals(uploadStatus)) {
                                feed.setConvertStatus(30);
                            } else if ("ERROR".equals(uploadStatus)) {
                                feed.setConvertStatus(40);
                            }
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE is reported only for ids that were cached; unknown ids are
                        // dropped silently.
                        BinderFeed feed = feedsById.remove(feedId);
                        if (feed != null) {
                            if (feedsDeleted == null) {
                                feedsDeleted = new ArrayList<>();
                            }
                            feedsDeleted.add(feed);
                        }
                    }
                }
            }

            // Batches are reported in the fixed order updated, created, deleted, and empty or
            // absent batches are skipped.
            if (feedCallback != null) {
                if (feedsUpdated != null && !feedsUpdated.isEmpty()) {
                    feedCallback.onBinderFeedsUpdated(feedsUpdated);
                }

                if (feedsCreated != null && !feedsCreated.isEmpty()) {
                    feedCallback.onBinderFeedsCreated(feedsCreated);
                }

                if (feedsDeleted != null && !feedsDeleted.isEmpty()) {
                    feedCallback.onBinderFeedsDeleted(feedsDeleted);
                }
            }
        }
    }

    /**
     * Builds the initial list from an array of feed ids, reusing cached instances and caching new
     * ones.
     */
    private void handleAllFeedsResponse(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            String[] feedsArray = response.stringArrayValueWithKey("data");
            if (feedsArray != null) {
                for (String feedId : feedsArray) {
                    BinderFeed feed = feedsById.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(binderObject.getObjectId());
                        feedsById.put(feedId, feed);
                    }

                    // Hidden feeds stay in the cache but are left out of the list. For example,
                    // ids [a, b] where cached b has type 810 give the callback [a].
                    if (!isHiddenFeed(feed)) {
                        feeds.add(feed);
                    }
                }
            }

            // A success with no id array still calls onCompleted, with an empty list.
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private List<BinderFeed> parseFeeds(JsonResponse response, String oid) {
        // An empty list is returned when the reply has no data.
        List<BinderFeed> result = new ArrayList<BinderFeed>(0);
        JsonResponseData data = response.getDatas();
        if (data == null) {
            return result;
        }

        // Each entry is a JSON string. Only its id is read here; other fields in the string are
        // not copied onto the feed.
        List<String> feeds = data.stringArrayValueWithKey("feeds");
        if (feeds != null) {
            result = new ArrayList<BinderFeed>(feeds.size());
            for (String feedStr : feeds) {
                try {
                    BinderFeed feed;
                    JSONObject feedObj = new JSONObject(feedStr);
                    String feedId = feedObj.getString("id");
                    feed = feedsById.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(oid);

                        // A new feed is stamped with the oid argument and cached, so later pushes
                        // for the same id find this instance.
                        feedsById.put(feedId, feed);
                    }

                    if (!isHiddenFeed(feed)) {
                        result.add(feed);
                    }
                } catch (Exception ex) {
                    // A malformed entry is printed and skipped, and the remaining entries are
                    // still processed.
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Hidden feeds are left out of the returned feed lists.
     *
     * @param feed to check.
     * @return true if the feed is hidden.
     */
    private static boolean isHiddenFeed(@NonNull BinderFeed feed) {
        // Type 810 is the only type treated as hidden.
        if (feed.getType() == 810) {
            return true;
        }

        return false;
    }

    // Applies pushed ADD/UPDATE/DELETE delegate feed operations and notifies the feed callback.
    private void handleDelegateFeedsUpdated(JsonResponse response) {
        // The delegate list follows the same pattern as handleFeedsUpdated, but with no
        // too-many-feeds check, no hidden filtering and no upload-progress handling.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> feedOperations = data.datasWithKey("delegate_feeds");
                List<BinderFeed> feedsUpdated = null;
                List<BinderFeed> feedsCreated = null;
                List<BinderFeed> feedsDeleted = null;

                if (feedOperations != null) {
                    for (JsonResponseData op : feedOperations) {
                        String feedId = op.stringValueWithKey("id");
                        String operation = op.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = delegateFeedsById.get(feedId);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(feedId, binderObject.getObjectId());
                                delegateFeedsById.put(feedId, feed);
                            }

                            if (feedsCreated == null) {
                                feedsCreated = new ArrayList<BinderFeed>();
                            }
                            feedsCreated.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // Unlike the main list, UPDATE here is reported only for ids already
                            // cached; unknown ids are ignored.
                            BinderFeed feed = delegateFeedsById.get(feedId);
                            if (feed != null) {
                                if (feedsUpdated == null) {
                                    feedsUpdated = new ArrayList<BinderFeed>();
                                }
                                feedsUpdated.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE is reported only when the id was cached.
                            BinderFeed feed = delegateFeedsById.remove(feedId);
                            if (feed != null) {
                                if (feedsDeleted == null) {
                                    feedsDeleted = new ArrayList<>();
                                }
                                feedsDeleted.add(feed);
                            }
                        }
                    }
                }

                // Reported in the same updated, created, deleted order as the main list.
                if (feedCallback != null) {
                    if (feedsUpdated != null && !feedsUpdated.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(feedsUpdated);
                    }

                    if (feedsCreated != null && !feedsCreated.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(feedsCreated);
                    }

                    if (feedsDeleted != null && !feedsDeleted.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(feedsDeleted);
                    }
                }
            }
        }
    }

    /**
     * Builds the initial delegate list, caching each feed by id. No hidden filtering is applied
     * here.
     */
    private void handleDelegateFeedsResponse(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> delegateFeeds = data.datasWithKey("delegate_feeds");
                if (delegateFeeds != null) {
                    for (JsonResponseData df : delegateFeeds) {
                        String feedId = df.stringValueWithKey("id");
                        BinderFeed feed = delegateFeedsById.get(feedId);
                        if (feed == null) {
                            // A new delegate feed is created through newInstance with the bound
                            // binder's object id.
                            feed = BinderFeed.newInstance(feedId, binderObject.getObjectId());
                            delegateFeedsById.put(feedId, feed);
                        }
                        feeds.add(feed);
                    }
                }

                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

}
