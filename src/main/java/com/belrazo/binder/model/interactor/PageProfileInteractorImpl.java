/*
 * Drives one binder page through the binder SDK and keeps local caches of the page's elements,
 * comments, position comments and activity feeds. init stores the page and the page-level
 * callback, and most methods then read page without a check, so init must run before anything
 * else. The subscribe methods register a listener under a random id and reuse that id as the
 * request id. Pushed changes then reach handlers that update the caches and report created,
 * updated or deleted items to the page callback. Single actions build a JsonRequest, send it, and
 * turn the response code into onCompleted or onError on the caller's callback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class PageProfileInteractorImpl implements PageProfileInteractor {

    private static final String TAG = "PageProfileInteractorImpl";
    /**
     * The page every request is built from: object id is always page.getObjectId(), and item id is
     * the page id, its file id, or the id of the element, comment or signee being changed.
     * Entities created here also take this object id.
     */
    BinderPage page;
    /**
     * Page-level listener that receives pushed change events from the update handlers and from
     * handlePageUpdated. Methods that take their own callback parameter shadow this field, so
     * inside them callback means the caller's one-shot callback, not this listener.
     */
    private OnBinderPageCallback callback;
    // SDK Instance
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Listener ids for the page subscription and the four list subscriptions. Each id is also the
     * request id of its subscribe request, which ties pushes to the listener. A null or empty id
     * means no listener is registered, and the unsubscribe helpers check for that.
     */
    private String pageSubscribeId;
    private String elementsSubscribeId;
    private String commentsSubscribeId;
    private String positionCommentsSubscribeId;
    private String activitiesSubscribeId;

    /**
     * Each map holds one instance per server id, so list handlers, update handlers and create or
     * update responses hand out the same object for the same id. Only subscribeElements empties
     * its map before resubscribing. The other three keep entries across resubscriptions.
     */
    private Map<String, BinderPageElement> elementMap = new HashMap<>();
    private Map<String, BinderComment> commentMap = new HashMap<>();
    private Map<String, BinderPositionComment> positionCommentMap = new HashMap<>();
    private Map<String, BinderFeed> feedMap = new HashMap<>();

    /**
     * Optional hook. When it is set, createComment, updateComment and createPositionComment ask it
     * for custom content first, and send only after its handler answers.
     */
    private OnCustomChatContentListener customChatContentListener;

    /**
     * Only stores references and sends nothing. Calling it again points later requests at the new
     * page, but listeners already registered and entities already cached stay as they are.
     */
    @Override
    public void init(BinderPage page, OnBinderPageCallback callback) {
        this.page = page;
        this.callback = callback;
    }


    /**
     * Sends LOCAL_UPDATE_SIGNATURE_ELEMENT keyed by the element id. It is reached from
     * signElementOffline and from the upload chain when isOffline is true. A null element or page
     * returns after a warning, and the callback is never called in that case.
     */
    private void updateSignatureElementOffline(@NonNull final BinderPageElement element, final String svgTag,
                                                final boolean isSigned, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);

        if (element == null) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        // svg_tag is left out when it is null or empty, so a call without a tag sends only the
        // signed flag. Example: signElementOffline with svgTag null sends is_signed false and no
        // tag.
        if (!StringUtils.isEmpty(svgTag)) {
            req.addDataItem("svg_tag", svgTag);
        }
        req.addDataItem("is_signed", isSigned);

        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Online counterpart of the offline update. It sends UPDATE_PAGE_SIGNATURE_ELEMENT with both
     * svg_tag and is_signed. A null tag returns after a warning without calling the callback, so
     * signElement with a null tag and no resource ends silently. page is not checked here.
     */
    private void updateSignatureElementOnline(@NonNull final BinderPageElement element, @NonNull final String svgTag, final boolean isLocalSigned, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);

        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("is_signed", isLocalSigned);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Turns the full list from an elements subscription into cached objects. Each "elements"
     * entry's id is looked up in elementMap; a missing id gets a new element with this page's
     * object id and is stored, so a repeated delivery hands back the same instances. A missing
     * data root or list still yields onCompleted with an empty list, while a null response returns
     * with no callback. Example: map {a}, list [a, b] gives [cached a, new b], and the map becomes
     * {a, b}.
     */
    private void handleElementsResponse(JsonResponse resp, Interactor.Callback<List<BinderPageElement>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> elements = new ArrayList<>();
            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> dataList = root != null ? root.datasWithKey("elements") : null;
            if (dataList != null) {
                for (JsonResponseData data : dataList) {
                    String elementId = data.stringValueWithKey("id");
                    BinderPageElement element = elementMap.get(elementId);
                    if (element == null) {
                        element = new BinderPageElement();
                        element.setId(elementId);
                        element.setObjectId(page.getObjectId());
                        elementMap.put(elementId, element);
                    }
                    elements.add(element);
                }
            }
            if (callback != null) {
                callback.onCompleted(elements);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies per-item changes pushed on the elements subscription and reports them to the page
     * callback field. ADD reuses or creates and caches the element. UPDATE reports only ids
     * already cached. DELETE removes the element from the map and reports it only if it was there.
     * Other operation values are ignored. Example: map {a} with changes UPDATE a, UPDATE z, DELETE
     * a, ADD b gives created [b], updated [a], deleted [a], and the map becomes {b}. Failed
     * responses are dropped with no callback.
     */
    private void handleElementsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> updated = new ArrayList<>();
            List<BinderPageElement> created = new ArrayList<>();
            List<BinderPageElement> deleted = new ArrayList<>();

            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> datas = root != null ? root.datasWithKey("elements") : null;
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    BinderPageElement element;
                    if ("ADD".equals(operation)) {
                        element = elementMap.get(id);
                        if (element == null) {
                            element = new BinderPageElement();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                            elementMap.put(id, element);
                        }
                        created.add(element);

                    } else if ("UPDATE".equals(operation)) {
                        element = elementMap.get(id);
                        if (element != null) {
                            updated.add(element);
                        }
                    } else if ("DELETE".equals(operation)) {
                        element = elementMap.remove(id);
                        if (element != null) {
                            deleted.add(element);
                        }
                    }
                }
            }
            // Reports groups in the fixed order created, updated, deleted and skips empty ones. A
            // push whose entries are all unknown or uncached therefore produces no callback at
            // all.
            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onPageElementsCreated(created);
                }
                if (!updated.isEmpty()) {
                    callback.onPageElementsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    callback.onPageElementsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Maps each entry under "event" to a page callback by its "name". Several events in one push
     * fire in list order, unknown names are skipped, and a failed response fires nothing.
     */
    private void handlePageUpdated(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> datas = root != null ? root.datasWithKey("event") : null;
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String event = data.stringValueWithKey("name");
                    if ("PAGE_VECTOR_UPDATED".equals(event)) {
                        if (callback != null) {
                            callback.onPageVectorUpdated();
                        }
                    } else if ("PAGE_UPDATED".equals(event)) {
                        if (callback != null) {
                            callback.onPageUpdated();
                        }
                    } else if ("PAGE_DELETED".equals(event)) {
                        if (callback != null) {
                            callback.onPageDeleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same caching rule as handleElementsResponse, applied to the "page_comments" list and
     * commentMap. The caller's callback gets the list on success, or the response's error code and
     * description on failure.
     */
    private void handleCommentsResponse(JsonResponse resp, Interactor.Callback<List<BinderComment>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleCommentsResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> comments = new ArrayList<>();
            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> dataList = root != null ? root.datasWithKey("page_comments") : null;
            if (dataList != null) {
                for (JsonResponseData data : dataList) {
                    String commentId = data.stringValueWithKey("id");
                    BinderComment comment = commentMap.get(commentId);
                    if (comment == null) {
                        comment = new BinderComment();
                        comment.setId(commentId);
                        comment.setObjectId(page.getObjectId());
                        commentMap.put(commentId, comment);
                    }
                    comments.add(comment);
                }
            }
            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Same ADD, UPDATE and DELETE rules as handleElementsUpdate, applied to "page_comments"
     * entries with commentMap and the page callback's comment methods.
     */
    private void handleCommentsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> updated = new ArrayList<>();
            List<BinderComment> created = new ArrayList<>();
            List<BinderComment> deleted = new ArrayList<>();

            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> datas = root != null ? root.datasWithKey("page_comments") : null;
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    BinderComment comment;
                    if ("ADD".equals(operation)) {
                        comment = commentMap.get(id);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(id);
                            comment.setObjectId(page.getObjectId());
                            commentMap.put(id, comment);
                        }
                        created.add(comment);
                    } else if ("UPDATE".equals(operation)) {
                        comment = commentMap.get(id);
                        if (comment != null) {
                            updated.add(comment);
                        }
                    } else if ("DELETE".equals(operation)) {
                        comment = commentMap.remove(id);
                        if (comment != null) {
                            deleted.add(comment);
                        }
                    }
                }
            }
            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onPageCommentsCreated(created);
                }
                if (!updated.isEmpty()) {
                    callback.onPageCommentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    callback.onPageCommentsDeleted(deleted);
                }
            }
        }
    }


    /**
     * Same caching rule as handleElementsResponse, applied to the "file_activities" list and
     * feedMap. Feeds are stamped with the page's object id even though the subscription is keyed
     * on the page's file.
     */
    private void handleActivitiesResponse(JsonResponse resp, Interactor.Callback<List<BinderFeed>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleActivitisResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> dataList = root != null ? root.datasWithKey("file_activities") : null;
            if (dataList != null) {
                for (JsonResponseData data : dataList) {
                    String feedId = data.stringValueWithKey("id");
                    BinderFeed feed = feedMap.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(page.getObjectId());
                        feedMap.put(feedId, feed);
                    }
                    feeds.add(feed);
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Same ADD, UPDATE and DELETE rules as handleElementsUpdate, applied to "file_activities"
     * entries with feedMap and the page callback's activity methods.
     */
    private void handleActivitiesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> updated = new ArrayList<>();
            List<BinderFeed> created = new ArrayList<>();
            List<BinderFeed> deleted = new ArrayList<>();

            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> datas = root != null ? root.datasWithKey("file_activities") : null;
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    BinderFeed feed;
                    if ("ADD".equals(operation)) {
                        feed = feedMap.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(page.getObjectId());
                            feedMap.put(id, feed);
                        }
                        created.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        feed = feedMap.get(id);
                        if (feed != null) {
                            updated.add(feed);
                        }
                    } else if ("DELETE".equals(operation)) {
                        feed = feedMap.remove(id);
                        if (feed != null) {
                            deleted.add(feed);
                        }
                    }
                }
            }
            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onPageActivitiesCreated(created);
                }
                if (!updated.isEmpty()) {
                    callback.onPageActivitiesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    callback.onPageActivitiesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Same caching rule as handleElementsResponse, applied to the "page_position_comments" list
     * and positionCommentMap.
     */
    private void handlePositionCommentsResponse(JsonResponse resp, Interactor.Callback<List<BinderPositionComment>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> comments = new ArrayList<>();
            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> dataList = root != null ? root.datasWithKey("page_position_comments") : null;
            if (dataList != null) {
                for (JsonResponseData data : dataList) {
                    String commentId = data.stringValueWithKey("id");
                    BinderPositionComment comment = positionCommentMap.get(commentId);
                    if (comment == null) {
                        comment = new BinderPositionComment();
                        comment.setId(commentId);
                        comment.setObjectId(page.getObjectId());
                        positionCommentMap.put(commentId, comment);
                    }
                    comments.add(comment);
                }
            }
            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Same ADD, UPDATE and DELETE rules as handleElementsUpdate, applied to
     * "page_position_comments" entries with positionCommentMap and the position comment callbacks.
     */
    private void handlePositionCommentsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> updated = new ArrayList<>();
            List<BinderPositionComment> created = new ArrayList<>();
            List<BinderPositionComment> deleted = new ArrayList<>();

            JsonResponseData root = resp.getDatas();
            List<JsonResponseData> datas = root != null ? root.datasWithKey("page_position_comments") : null;
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    BinderPositionComment comment;
                    if ("ADD".equals(operation)) {
                        comment = positionCommentMap.get(id);
                        if (comment == null) {
                            comment = new BinderPositionComment();
                            comment.setId(id);
                            comment.setObjectId(page.getObjectId());
                            positionCommentMap.put(id, comment);
                        }
                        created.add(comment);
                    } else if ("UPDATE".equals(operation)) {
                        comment = positionCommentMap.get(id);
                        if (comment != null) {
                            updated.add(comment);
                        }
                    } else if ("DELETE".equals(operation)) {
                        comment = positionCommentMap.remove(id);
                        if (comment != null) {
                            deleted.add(comment);
                        }
                    }
                }
            }
            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onPositionCommentsCreated(created);
                }
                if (!updated.isEmpty()) {
                    callback.onPositionCommentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    callback.onPositionCommentsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Stops the page subscription by sending UNSUBSCRIBE_BOARD_PAGE with no response listener, so
     * its result is never seen, and then drops the local listener. Clearing pageSubscribeId makes
     * the next subscribe register a fresh listener under a new id. With no page it returns before
     * touching the listener.
     */
    private void unsubscribe() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "unsubscribe(), req={}", req);
        sdk.sendRequest(req, null);

        if (StringUtils.isNotEmpty(pageSubscribeId)) {
            sdk.unregisterSubscribeListener(pageSubscribeId);
            pageSubscribeId = null;
        }
    }

    /**
     * Only unregisters the local comments listener and clears its id; no request is sent to the
     * server. A second call does nothing because the id is null by then.
     */
    private void unsubscribeComments() {
        if (StringUtils.isNotEmpty(commentsSubscribeId)) {
            sdk.unregisterSubscribeListener(commentsSubscribeId);
            commentsSubscribeId = null;
        }
    }

    /**
     * Local-only, like unsubscribeComments: the activities listener is unregistered and its id
     * cleared, and no request is sent.
     */
    private void unsubscribeActivities() {
        if (StringUtils.isNotEmpty(activitiesSubscribeId)) {
            sdk.unregisterSubscribeListener(activitiesSubscribeId);
            activitiesSubscribeId = null;
        }
    }

    /**
     * Local-only: drops the position comments listener and clears its id so a repeat call does
     * nothing.
     */
    private void unsubscribePositionComments() {
        if (StringUtils.isNotEmpty(positionCommentsSubscribeId)) {
            sdk.unregisterSubscribeListener(positionCommentsSubscribeId);
            positionCommentsSubscribeId = null;
        }
    }

    /**
     * Local-only: drops the elements listener and clears its id. subscribeElements calls it before
     * registering a replacement, so at most one elements listener is active.
     */
    private void unsubscribeElements() {
        if (StringUtils.isNotEmpty(elementsSubscribeId)) {
            sdk.unregisterSubscribeListener(elementsSubscribeId);
            elementsSubscribeId = null;
        }
    }

    /**
     * Asks for the signee of the page's file, keyed by user id, or by email when the user id is
     * empty. The returned object is created before the request is sent and gets its id and object
     * id only inside the listener. A caller that reads getId() right away therefore sees an id
     * only if the response was handled by then. A failed response or missing data leaves it
     * without an id. Returns null when the page, its file or member is null.
     */
    private BinderSignee getSigneeByUser(UserObject member) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        }

        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        }

        final BinderSignee signee = new BinderSignee();
        final JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        if (StringUtils.isEmpty(member.getUserId())) {
            req.addDataItem("email", member.getEmail());
        } else {
            req.addDataItem("user_id", member.getUserId());
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    if (root != null) {
                        String signeeId = root.stringValueWithKey("signee_id");

                        signee.setId(signeeId);
                        signee.setObjectId(page.getObjectId());
                    } else {
                        Log.w(TAG, "onResponse: no data!");
                    }
                }
            }
        });

        return signee;
    }

    /**
     * Email-only form of getSigneeByUser, with the same fill-in-later result object. The email
     * check runs before the page check, so an empty email returns null even when no page is set.
     */
    private BinderSignee getSigneeByEmail(String email) {
        if (StringUtils.isEmpty(email)) {
            Log.w(TAG, "getSigneeByEmail: <email> cannot be null!");
            return null;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByEmail: cannot get file object!");
            return null;
        }

        final BinderSignee signee = new BinderSignee();
        final JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("email", email);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    if (root != null) {
                        String signeeId = root.stringValueWithKey("signee_id");

                        signee.setId(signeeId);
                        signee.setObjectId(page.getObjectId());

                    } else {
                        Log.w(TAG, "onResponse: no data!");
                    }
                }
            }
        });

        return signee;
    }

    /**
     * Sends ASSIGN_PAGE_SIGNATURE_ELEMENT with the signee's id, addressed to the element. A null
     * element, signee or page returns after a warning without calling the callback.
     */
    private void assignSignatureElement(BinderPageElement element, BinderSignee signee,
                                        final Interactor.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "assignSignatureElementTo: no element!");
            return;
        }

        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("signee_id", signee.getId());

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Passing null makes later comment calls send their request directly. cleanup sets it to null
     * as well.
     */
    @Override
    public void setCustomChatContentListener(OnCustomChatContentListener listener) {
        this.customChatContentListener = listener;
    }

    /*********************************************************************************************/
    /************************************* Subscribe ******************************************/
    /*********************************************************************************************/

    @Override
    public void subscribe() {
        // The page listener is registered once and kept; repeated calls resend the subscribe
        // request under the same id. onExecute is left empty, so only responses routed to
        // onResponse reach handlePageUpdated.
        final JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        if (StringUtils.isEmpty(pageSubscribeId)) {
            pageSubscribeId = UUID.randomUUID().toString();
            sdk.registerSubscribeListener(pageSubscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse resp, String acId) {
                    handlePageUpdated(resp);
                }
                @Override
                public void onExecute(JsonResponse resp, String acId) {
                }
            });
        }
        req.setRequestId(pageSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "subscribe(), req={}", req);
        sdk.sendLongRequest(req);
    }

    /**
     * Replaces any earlier elements subscription. The cache is emptied and the old listener
     * dropped before a new id is made, so elements from the old subscription are not reused.
     * onExecute answers go to handleElementsResponse with this caller's callback, and onResponse
     * pushes go to handleElementsUpdate and the page callback. The RETRIEVE_LIST request names the
     * "elements" property and is flagged as a subscription.
     */
    @Override
    public void subscribeElements(final Interactor.Callback<List<BinderPageElement>> callback) {
        elementMap.clear();
        unsubscribeElements();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        elementsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(elementsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String acId) {
                handleElementsUpdate(resp);
            }
            @Override
            public void onExecute(JsonResponse resp, String acId) {
                handleElementsResponse(resp, callback);
            }
        });
        req.setRequestId(elementsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "elements");
        req.setSubscribe(true);

        sdk.sendLongRequest(req);
    }

    /**
     * Same pattern as subscribeElements for the "page_comments" property. commentMap is not
     * cleared, so comments cached under an earlier subscription come back as the same instances
     * for the same ids.
     */
    @Override
    public void subscribeComments(final Interactor.Callback<List<BinderComment>> callback) {
        unsubscribeComments();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String acId) {
                handleCommentsUpdate(resp);
            }
            @Override
            public void onExecute(JsonResponse resp, String acId) {
                handleCommentsResponse(resp, callback);
            }
        });
        req.setRequestId(commentsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "page_comments");
        req.setSubscribe(true);

        sdk.sendLongRequest(req);
    }

    /**
     * Same pattern for "page_position_comments". positionCommentMap is kept, as with comments.
     */
    @Override
    public void subscribePositionComments(final Interactor.Callback<List<BinderPositionComment>> callback) {
        unsubscribePositionComments();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        positionCommentsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(positionCommentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String acId) {
                handlePositionCommentsUpdate(resp);
            }
            @Override
            public void onExecute(JsonResponse resp, String acId) {
                handlePositionCommentsResponse(resp, callback);
            }
        });
        req.setRequestId(positionCommentsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "page_position_comments");
        req.setSubscribe(true);

        sdk.sendLongRequest(req);
    }

    /**
     * Activities are requested on the page's file: the item id is the file id when the page has a
     * file, and no item id is set otherwise. With all false the request also carries this page's
     * id as page_id; with all true no page id is sent. feedMap is kept across calls.
     */
    @Override
    public void subscribeActivities(boolean all, final Interactor.Callback<List<BinderFeed>> callback) {
        unsubscribeActivities();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(activitiesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String acId) {
                handleActivitiesUpdate(resp);
            }
            @Override
            public void onExecute(JsonResponse resp, String acId) {
                handleActivitiesResponse(resp, callback);
            }
        });
        req.setRequestId(activitiesSubscribeId);
        if (page.getFile() != null) {
            req.setItemId(page.getFile().getId());
        }
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "file_activities");
        if (!all) {
            req.addDataItem("page_id", page.getId());
        }
        req.setSubscribe(true);

        sdk.sendLongRequest(req);
    }

    /*********************************************************************************************/
    /****************************************** Delete ******************************************/
    /*********************************************************************************************/

    @Override
    public void deleteElement(BinderPageElement element, final Interactor.Callback<Void> callback) {
        // Wraps the element in a one-item list so single and batch deletion share one request path
        // and its empty-list check.
        deleteElements(Arrays.asList(element), callback);
    }

    /**
     * Sends every id in a single DELETE_PAGE_ELEMENT, in list order. A null or empty list returns
     * after a warning with no callback. elementMap is not touched here; an element leaves the
     * cache only when a DELETE push arrives on the elements subscription.
     */
    @Override
    public void deleteElements(List<BinderPageElement> elements, final Interactor.Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> ids = new ArrayList<>();
        for (BinderPageElement element : elements) {
            ids.add(element.getId());
        }
        req.addDataItem("elements", ids);

        Log.i(TAG, "deleteElements(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /*********************************************************************************************/
    /******************************************** Create *****************************************/
    /*********************************************************************************************/
    @Override
    public void createElement(String svgTag, final Interactor.Callback<BinderPageElement> callback) {
        // Uses type 0 when the caller gives none.
        createElement(svgTag, 0, callback);
    }

    @Override
    public void createElement(String svgTag, int type, final Interactor.Callback<BinderPageElement> callback) {
        // The casts select the single-resource String overload; a bare null would match both that
        // overload and the List one. Both nulls flow on unchanged, so no resources are sent.
        createElement(svgTag, type, (String)null, (String)null, callback);
    }

    @Override
    public void createElement(String svgTag, int type, String resourceName, String resourcePath,
                              final Interactor.Callback<BinderPageElement> callback) {
        // A single name or path becomes a one-item list. A null stays null, which means
        // resource_names is omitted and resource_paths is sent as an empty list.
        List<String> resourceNames = null;
        if (resourceName != null) {
            resourceNames =  Arrays.asList(resourceName);
        }
        List<String> resourcePaths = null;
        if (resourcePath != null) {
            resourcePaths = Arrays.asList(resourcePath);
        }
        createElement(svgTag, type, resourceNames, resourcePaths, callback);
    }

    @Override
    public void createElement(String svgTag, int type, List<String> resourceNames,
                              List<String> resourcePaths, final Interactor.Callback<BinderPageElement> callback) {

        // An empty or null tag returns after a warning and the callback is never called.
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // When notifications are off for the page's binder the request is marked silent. The same
        // check appears in every create call in this class.
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", type);
        if (resourceNames != null) {
            req.addDataItem("resource_names", resourceNames);
        }

        // Each non-empty path is copied into the SDK resource temp folder, and the copy's absolute
        // path is sent instead of the original. Empty entries are skipped, and resource_paths is
        // sent even when the list ends up empty. Example: ["", "/a/x.png"] sends one path, the
        // temp-folder copy of x.png.
        List<String> convPaths = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }

                String convPath = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath();
                convPaths.add(convPath);
            }
        }
        req.addDataItem("resource_paths", convPaths);

        Log.i(TAG, "createElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Reads the new id from "item_id". It returns the cached element if the elements
                // subscription already added it, otherwise a new element that is not put into
                // elementMap, so a later ADD push for that id caches a different instance. Success
                // without data completes with null.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderPageElement newElement = null;
                    if (root != null) {
                        String elementId = root.stringValueWithKey("item_id");

                        newElement = elementMap.get(elementId);
                        if (newElement == null) {
                            newElement = new BinderPageElement();
                            newElement.setId(elementId);
                            newElement.setObjectId(page.getObjectId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(newElement);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only a null tag is rejected; an empty tag is still sent. No resources are attached.
     */
    @Override
    public void createSignatureElement(String svgTag, int type, final Interactor.Callback<BinderPageElement> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", type);

        Log.i(TAG, "createSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Reads the id from "element_id" and always builds a new BinderSignatureElement;
                // signature elements are never looked up in or added to elementMap.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderSignatureElement newElement = null;
                    if (root != null) {
                        String elementId = root.stringValueWithKey("element_id");

                        newElement = new BinderSignatureElement();
                        newElement.setId(elementId);
                        newElement.setObjectId(page.getObjectId());

                    }
                    if (callback != null) {
                        callback.onCompleted(newElement);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Public signature update. Unlike updateSignatureElementOnline it sends resource names and
     * temp-folder copies of the resource paths, and it sends no is_signed flag. resource_names is
     * added even when null, and resource_paths is added even when empty.
     */
    @Override
    public void updateSignatureElement(@NonNull BinderPageElement element, @NonNull String svgTag,
                                       List<String> resourceNames, List<String> resourcePaths,
                                       final Interactor.Callback<Void> callback) {

        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("resource_names", resourceNames);

        List<String> convPaths = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }

                String convPath = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath();
                convPaths.add(convPath);
            }
        }
        req.addDataItem("resource_paths", convPaths);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same batching and empty-list rule as deleteElements, but sends
     * DELETE_PAGE_SIGNATURE_ELEMENT.
     */
    @Override
    public void deleteSignatureElements(@NonNull List<BinderPageElement> elements, final Interactor.Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> ids = new ArrayList<>();
        for (BinderPageElement element : elements) {
            ids.add(element.getId());
        }
        req.addDataItem("elements", ids);

        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Assigns in up to three steps: look up the member's signee, create one when the lookup gives
     * no id, then send the assignment. Errors from creation are passed to the caller's callback. A
     * null member returns with no callback.
     */
    @Override
    public void assignSignatureElementTo(@NonNull final BinderPageElement element, UserObject member,
                                         final Interactor.Callback<Void> callback) {
        if (member == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        BinderSignee signee = getSigneeByUser(member);
        // The lookup object only carries an id if its response was handled before this check.
        // Otherwise createSignee is called, which looks the signee up again before sending
        // CREATE_SIGNATURE_SIGNEE.
        if (signee == null || TextUtils.isEmpty(signee.getId())) {
            createSignee(member, new Interactor.Callback<BinderSignee>() {
                @Override
                public void onCompleted(BinderSignee signee) {
                    Log.i(TAG, "onCompleted");
                    // A successful creation whose response had no data completes with null, and
                    // then neither the assignment nor the caller's callback runs.
                    if (signee != null) {
                        assignSignatureElement(element, signee, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        } else {
            assignSignatureElement(element, signee, callback);
        }
    }

    /**
     * Sends UNASSIGN_PAGE_SIGNATURE_ELEMENT addressed to the element. A null element or page
     * returns with no callback.
     */
    @Override
    public void unassignSignatureElement(@NonNull BinderPageElement element, final Interactor.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Chooses between two offline paths. When both a resource name and a resource path are
     * non-empty, the resource is uploaded first and the offline update follows. Otherwise only the
     * offline update is sent.
     */
    @Override
    public void signElementOffline(@NonNull BinderSignatureElement element, String svgTag,
                                   String resourceName, String resourcePath,
                                   final Interactor.Callback<Void> callback) {

        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                element, svgTag, resourceName, resourcePath, callback);

        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourcePath)) {
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, true, callback);
        } else {
            // The signed flag is true only when a tag is given and the element is already marked
            // locally signed. Example: svgTag null on a locally signed element sends is_signed
            // false.
            updateSignatureElementOffline(element, svgTag, svgTag !=null && element.isLocalSigned(), callback);
        }
    }

    @Override
    public void signElement(@NonNull BinderSignatureElement element, String svgTag,
                            String resourceName, String resourcePath, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                element, svgTag, resourceName, resourcePath, callback);

        // Same branching as signElementOffline but online. On the no-resource path the element's
        // local flag is passed as is, and a null tag makes updateSignatureElementOnline return
        // without calling back.
        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourcePath)) {
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, false, callback);
        } else {
            updateSignatureElementOnline(element, svgTag, element.isLocalSigned(), callback);
        }
    }

    /**
     * Sends UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE on the page id. The name and path are included
     * only when non-empty, and the path is sent as given rather than copied to the temp folder. On
     * success it chains to the offline or online update with the element's current isLocalSigned,
     * so the caller's callback fires only after that second request. On upload failure the update
     * is not sent and the error goes to the callback.
     */
    @Override
    public void uploadSignatureElementResource(final BinderSignatureElement element, final String svgTag, String resourceName,
                                               String resourcePath, final boolean isOffline, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}",
                element, svgTag, resourceName, resourcePath, isOffline, callback);

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        if (!StringUtils.isEmpty(resourceName)) {
            req.addDataItem("resource_name", resourceName);
        }
        if (!StringUtils.isEmpty(resourcePath)) {
            req.addDataItem("resource_path", resourcePath);
        }

        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (isOffline) {
                        updateSignatureElementOffline(element, svgTag, element.isLocalSigned(), callback);
                    } else {
                        updateSignatureElementOnline(element, svgTag, element.isLocalSigned(), callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateElement(BinderPageElement element, String svgTag, final Interactor.Callback<BinderPageElement> callback) {
        // No resources: resource_names is sent as null and resource_paths as an empty list.
        updateElement(element, svgTag, null, null, callback);
    }

    @Override
    public void updateElement(BinderPageElement element, String svgTag, List<String> resourceNames,
                              List<String> resourcePaths, final Interactor.Callback<BinderPageElement> callback) {

        // A null element or tag returns after a warning with no callback. An empty tag is
        // accepted.
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("resource_names", resourceNames);

        // Same copy rule as createElement: non-empty paths go to the temp folder, and the copies'
        // absolute paths are sent.
        List<String> convPaths = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }

                String convPath = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath();
                convPaths.add(convPath);
            }
        }
        req.addDataItem("resource_paths", convPaths);

        Log.i(TAG, "updateElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Resolves the result exactly as createElement does, from "item_id", preferring
                // the cached instance.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderPageElement newElement = null;
                    if (root != null) {
                        String elementId = root.stringValueWithKey("item_id");

                        newElement = elementMap.get(elementId);
                        if (newElement == null) {
                            newElement = new BinderPageElement();
                            newElement.setId(elementId);
                            newElement.setObjectId(page.getObjectId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(newElement);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }


    @Override
    public void createComment(String text, List<String> mentionedUserIds, String mediaPath,
                              long mediaLength, final Interactor.Callback<BinderComment> callback) {
        // No original comment and no prepared content, so the custom-content hook runs first if
        // one is set.
        this.createComment(text, mentionedUserIds, mediaPath, mediaLength, null, null, callback);
    }

    @Override
    public void createComment(String text, List<String> mentionedUserIds, String mediaPath,
                              long mediaLength, final BinderComment originalComment,
                              final ChatContent content, final Interactor.Callback<BinderComment> callback) {
        // When a hook is set and no content was prepared yet, nothing is sent here. A text or
        // voice content object is built from whether mediaPath is empty, a clone is taken before
        // the listener sees it, and the clone goes to the handler with all the comment arguments.
        // The handler decides whether the comment is created. If cloning fails the stack trace is
        // printed and the callback is never called.
        if (customChatContentListener != null && content == null) {
            final ChatContentImpl customContent = new ChatContentImpl();
            ChatContent.ChatContentType type;
            if (StringUtils.isEmpty(mediaPath)) {
                type = ChatContent.ChatContentType.TextMessage;
            } else {
                type = ChatContent.ChatContentType.VoiceMessage;
            }
            customContent.setType(type);
            try {
                final ChatContent chatContent = customContent.clone();
                customChatContentListener.onCreateCustomChatContent(customContent, new CustomContentCommentHandler(this,
                        chatContent, text, mentionedUserIds, mediaPath, mediaLength, originalComment, callback));
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;

        }
        // A media path turns the request into an upload; without one it is a plain text comment.
        String apiName;
        if (StringUtils.isEmpty(mediaPath)) {
            apiName = "CREATE_PAGE_COMMENT";
        } else {
            apiName = "UPLOAD_PAGE_COMMENT";
        }

        JsonRequest req = new JsonRequest(apiName);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // The media file is copied to the temp folder, and the copy's path and the length are
        // sent. Without media, empty text throws IllegalArgumentException instead of reporting
        // through the callback. Example: text "  hi " with no media sends "hi". Empty text with a
        // media path sends only the media.
        if (StringUtils.isNotEmpty(mediaPath)) {
            String convPath = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath();
            req.addDataItem("path", convPath);
            req.addDataItem("duration", mediaLength);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        if (originalComment != null) {
            req.addDataItem("original_comment", originalComment.getId());
        }
        // custom_info is sent only for content flagged as updating that carries non-empty old
        // custom info, which is what the hook's handler path supplies.
        if (content != null && content.isUpdating() && !android.text.TextUtils.isEmpty(content.getOldCustomInfo())) {
            req.addDataItem("custom_info", content.getOldCustomInfo());
        }
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        Log.i(TAG, "createComment(), req={}", req);
        // Sent as a bytes request. The response goes to CommentCreateResponseListener together
        // with this interactor and the caller's callback.
        sdk.sendBytesRequest(req, new CommentCreateResponseListener(this, callback));
    }

    @Override
    public void updateComment(BinderComment comment, String text, List<String> mentionedUserIds,
                               final Interactor.Callback<Void> callback) {
        // -1 for both coordinates means no position, so no index_x or index_y is sent.
        updateComment(comment, -1, -1, text, mentionedUserIds, null, callback);
    }

    @Override
    public void updateComment(@NonNull final BinderComment comment, final int x, final int y,
                              @NonNull final String text, final List<String> mentionedUserIds,
                              final ChatContent content, final Interactor.Callback<Void> callback) {

        // A null comment throws instead of calling back, and it is checked before the hook branch.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        // Hook branch for edits: the content is seeded with the comment's current custom info and
        // marked as updating before the listener sees it. Nothing is sent from this call.
        if (customChatContentListener != null && content == null) {
            final ChatContentImpl customContent = new ChatContentImpl();
            customContent.setType(ChatContent.ChatContentType.TextMessage);
            customContent.setOldCustomInfo(comment.getCustomInfo());
            customContent.setUpdating(true);
            try {
                final ChatContent chatContent = customContent.clone();
                customChatContentListener.onCreateCustomChatContent(customContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "updateComment(), result={}, customInfo={}", result, customInfo);
                        // On success the returned custom info is written onto the clone, which is
                        // marked updating. The method then calls itself with that non-null
                        // content, which skips this branch and sends the request with custom_info.
                        // A refusal reports error 403 "user cancelled". A null customInfo leaves
                        // custom_info out.
                        if (result) {
                            ((ChatContentImpl)chatContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)chatContent).setUpdating(true);
                            updateComment(comment, x, y, text, mentionedUserIds, chatContent, callback);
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

        JsonRequest req = new JsonRequest("UPDATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // The item id set just above is replaced here, so the request addresses the comment, not
        // the page.
        req.setItemId(comment.getId());

        if (!StringUtils.isEmpty(text)) {
            req.addDataItem("text", text.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        // Coordinates are sent only when non-negative. Example: x 10, y -1 sends index_x 10 and no
        // index_y.
        if (x != -1 && x >= 0) {
            req.addDataItem("index_x", x);
        }
        if (y != -1 && y >= 0) {
            req.addDataItem("index_y", y);
        }
        if (content != null && content.isUpdating() && !android.text.TextUtils.isEmpty(content.getOldCustomInfo())) {
            req.addDataItem("custom_info", content.getOldCustomInfo());
        }

        // Every request sent from here marks the comment as modified, including one that carries
        // only mentions.
        req.addDataItem("is_modified", true);

        Log.i(TAG, "updateComment(), req={}", req);
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }


    /**
     * Unlike updateComment, the request is addressed to the page and the comment id goes in the
     * data as comment_id. A null comment throws.
     */
    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        JsonRequest req = new JsonRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("comment_id", comment.getId());

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Shares UPDATE_PAGE with rename and differs only in the data key. The rotation value is sent
     * unchecked.
     */
    @Override
    public void rotate(long rotation, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("rotate", rotation);

        Log.i(TAG, "rotate(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty path returns with no callback. The file is copied to the resource temp folder
     * before the request is built, and the copy's absolute path is sent. generate_feed carries
     * isGenerateActivity.
     */
    @Override
    public void updateVector(String filePath, boolean isGenerateActivity,
                             final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        File file = CoreFileUtil.copyFileToDirectory(filePath, sdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("file_path", file.getAbsolutePath());
        req.addDataItem("generate_feed", isGenerateActivity);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks for the page editor lock. The response only maps to completion or error, and
     * removePageEditor sends the matching release.
     */
    @Override
    public void requestPageEditor(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "requestPageEditor(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removePageEditor(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty or null name returns after a warning and the callback is never called. It shares
     * UPDATE_PAGE with rotate under the new_name key.
     */
    @Override
    public void rename(String name, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("new_name", name);
        Log.i(TAG, "rename(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a comment pinned to x and y on the page, through the same hook-first flow as
     * updateComment.
     */
    @Override
    public void createPositionComment(final int x, final int y, final String text, final String mediaPath,
                                      final long mediaLength, final List<String> mentionedUserIds,
                                      final ChatContent content, final Interactor.Callback<BinderPositionComment> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}",
                x, y, text, mediaPath, mediaLength, callback);

        // The hook gets a text-typed content object even when a media path is given. It carries no
        // old info; the handler writes the returned info onto the clone and calls this method
        // again with it.
        if (this.customChatContentListener != null && content == null) {
            final ChatContentImpl customContent = new ChatContentImpl();
            customContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContent chatContent = customContent.clone();
                customChatContentListener.onCreateCustomChatContent(customContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, final String customInfo) {
                        Log.i("Geotagging", "createPositionComment(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)chatContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)chatContent).setUpdating(true);

                            createPositionComment(x, y, text, mediaPath, mediaLength, mentionedUserIds, chatContent, callback);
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

        // The request goes out as CREATE_PAGE_COMMENT whether or not a media path is given.
        final JsonRequest req = new JsonRequest("CREATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // Media is copied to the temp folder as in createComment. Without media, empty text throws
        // IllegalArgumentException.
        if (StringUtils.isNotEmpty(mediaPath)) {
            String convPath = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath();
            req.addDataItem("path", convPath);
            req.addDataItem("duration", mediaLength);

        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (content != null && content.isUpdating() && !android.text.TextUtils.isEmpty(content.getOldCustomInfo())) {
            req.addDataItem("custom_info", content.getOldCustomInfo());
        }

        // The text is sent as given; unlike createComment it is not trimmed.
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        }

        // Both coordinates are always sent, with no range check, so -1 is sent as -1.
        req.addDataItem("index_x", x);
        req.addDataItem("index_y", y);

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        Log.i(TAG, "createPositionComment(), req={}", req);
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Reads "comment_id" and builds a new BinderPositionComment that is not added to
                // positionCommentMap. A later ADD push for that id therefore caches a different
                // instance.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderPositionComment newComment = null;
                    if (root != null) {
                        String commentId = root.stringValueWithKey("comment_id");
                        newComment = new BinderPositionComment();
                        newComment.setId(commentId);
                        newComment.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(newComment);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Drops the list listeners, then unsubscribes the page, then clears the custom content
     * listener so later comment calls skip the listener round trip. The caches are not cleared.
     */
    @Override
    public void cleanup() {
        unsubscribeElements();
        unsubscribeComments();
        unsubscribeActivities();
        unsubscribePositionComments();

        // unsubscribe returns early when there is no page. Because the four list listeners are
        // dropped first, they are released even in that case.
        unsubscribe();

        customChatContentListener = null;
    }

    /**
     * Reuses an existing signee when the lookup already has an id, and otherwise sends
     * CREATE_SIGNATURE_SIGNEE on the page's file. A null member or a missing page or file returns
     * with no callback.
     */
    @Override
    public void createSignee(UserObject member, final Interactor.Callback<BinderSignee> callback) {
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        final BinderSignee signee = getSigneeByUser(member);
        // This branch calls the callback without a null check, so callers reaching it need a
        // non-null callback.
        if (signee != null && !TextUtils.isEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(signee);
            return;
        }

        final JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        // Identifies the member by user id, falling back to email when the user id is empty, the
        // same rule the lookup uses.
        if (StringUtils.isEmpty(member.getUserId())) {
            req.addDataItem("email", member.getEmail());
        } else {
            req.addDataItem("user_id", member.getUserId());
        }

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderSignee newSignee = null;
                    if (root != null) {
                        // The new signee is built from "signee_id" and not cached. Success without
                        // data completes with null.
                        String signeeId = root.stringValueWithKey("signee_id");

                        newSignee = new BinderSignee();
                        newSignee.setId(signeeId);
                        newSignee.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(newSignee);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Email form of createSignee. Unlike the member form, an empty email is reported as
     * onError(404, "Email is empty") before the page is checked.
     */
    @Override
    public void createSignee(final String email, final Interactor.Callback<BinderSignee> callback) {
        if (StringUtils.isEmpty(email)) {
            Log.w(TAG, "createSignee: email must not be empty!");
            if (callback != null) {
                callback.onError(404, "Email is empty");
            }
            return;
        }

        // A missing page or file returns with no callback.
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        // The lookup result only has an id if its response was handled before this line. Otherwise
        // a create request follows.
        final BinderSignee signee = getSigneeByEmail(email);
        if (signee != null && !TextUtils.isEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(signee);
            return;
        }

        final JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        if (!StringUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData root = resp.getDatas();
                    BinderSignee newSignee = null;
                    if (root != null) {
                        String signeeId = root.stringValueWithKey("signee_id");

                        newSignee = new BinderSignee();
                        newSignee.setId(signeeId);
                        newSignee.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(newSignee);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the JSON array as given in one CREATE_SIGNATURE_SIGNEES request on the page's file.
     * Success completes with null rather than with parsed signees. A missing page or file returns
     * with no callback.
     */
    @Override
    public void createSignees(JSONArray signees, final Interactor.Callback<BinderSignee> callback) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        final JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("signees", signees);

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<BinderSignee> newSignees = new ArrayList<>();
                    JsonResponseData root = resp.getDatas();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the initials and the clear-signature flag addressed to the signee. A null signee
     * returns with no callback. A missing page reports onError(404, "") and needs a non-null
     * callback.
     */
    @Override
    public void updateSigneeInitials(BinderSignee signee, String initials, boolean isClearSignature,
                                     final Interactor.Callback<Void> callback) {

        if (signee == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeInitials: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_SIGNEE_UPDATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("initials_text", initials);
        req.addDataItem("is_clear_signature", isClearSignature);

        Log.i(TAG, "updateSigneeInitials: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the path and name as given, even null, addressed to the signee; unlike element
     * resources the path is not copied to the temp folder. The null rules match
     * updateSigneeInitials.
     */
    @Override
    public void updateSigneeSignature(BinderSignee signee, String resourcePath,
                                      String resourceName, final Interactor.Callback<Void> callback) {

        if (signee == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("resource_path", resourcePath);
        req.addDataItem("resource_name", resourceName);

        Log.i(TAG, "updateSigneeSignature: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null signee returns with no callback. The page is read without a check, so init must have
     * run.
     */
    @Override
    public void submitSigneeViewTime(BinderSignee signee, final Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }

        JsonRequest req = new JsonRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }


}
