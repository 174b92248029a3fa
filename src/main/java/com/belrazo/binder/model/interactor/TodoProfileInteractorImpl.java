package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TodoProfileInteractorImpl implements TodoProfileInteractor {
    private static final String TAG = "TodoProfileInteractorImpl";

    /**
     * The SDK handle is fetched once per instance; createComment still asks SdkFactory again for
     * the temp folder.
     */
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Package-private so CommentCreatedListener can read the object id. It is null until init, and
     * most methods dereference it without a check.
     */
    BinderTodo todo;
    private OnTodoProfileCallback callback;

    /**
     * Caches keyed by server id. The initial list reply and ADD pushes fill them, and DELETE
     * pushes remove entries, so callers get the same object across notifications. Nothing in this
     * class clears them, not even cleanup.
     */
    private Map<String, BinderComment> comments = new HashMap<>();
    private Map<String, BinderFeed> feeds = new HashMap<>();
    private Map<String, BinderReference> references = new HashMap<>();

    /**
     * Null while no subscription of that kind is active. Each id serves both as the long request's
     * id and as the listener key, so unsubscribing needs only this value.
     */
    private String commentsSubscriptionId;
    private String activitiesSubscriptionId;
    private String referencesSubscriptionId;
    /**
     * Only this subscription sends an explicit UNSUBSCRIBE request when released; the other three
     * just drop their listener.
     */
    private String boardTodoSubscriptionId;

    @Override
    public void init(BinderTodo todo, OnTodoProfileCallback callback) {
        this.todo = todo;
        this.callback = callback;

        if (todo != null && callback != null) {
            subscribe();
        }
    }

    @Override
    public void copyTodo(UserBinder destBinder, final Interactor.Callback<Void> callback) {
        if (destBinder == null) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());

        Log.d(TAG, "copyTodo(), req={}", req);

        // Success completes with null because this call produces no value. Any other code type
        // goes to onError with the reply's code and description. A null callback still sends the
        // request.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only the server request is made here; the caches and subscriptions stay as they are until
     * cleanup.
     */
    @Override
    public void deleteTodo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());

        Log.d(TAG, "deleteTodo(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier comments subscription. Replies arriving through onExecute go to
     * handleCommentsResponse, which completes this callback with the full list. Replies through
     * onResponse go to handleCommentsUpdate, which reports per-operation changes to the profile
     * callback instead.
     */
    @Override
    public void subscribeComments(final Interactor.Callback<List<BinderComment>> callback) {
        // This must run before the new UUID is assigned: once the field is overwritten, the old id
        // is lost and its listener cannot be unregistered.
        unsubscribeComments();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsSubscriptionId = UUID.randomUUID().toString();

        // The listener is registered before sendLongRequest, so the request id already has a
        // listener when the request goes out.
        sdk.registerSubscribeListener(commentsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(final JsonResponse res, final String requestId) {
                handleCommentsResponse(res, callback);
            }

            @Override
            public void onResponse(final JsonResponse res, final String requestId) {
                handleCommentsUpdate(res);
            }
        });

        req.setRequestId(commentsSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_comments");

        Log.d(TAG, "subscribeComments(), req={}", req);

        // No listener is passed here; replies are taken by the one registered above under the same
        // id.
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeActivities(final Interactor.Callback<List<BinderFeed>> callback) {
        unsubscribeActivities();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscriptionId = UUID.randomUUID().toString();

        sdk.registerSubscribeListener(activitiesSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(final JsonResponse res, final String requestId) {
                handleActivitiesResponse(res, callback);
            }

            @Override
            public void onResponse(final JsonResponse res, final String requestId) {
                handleActivitiesUpdate(res);
            }
        });

        req.setRequestId(activitiesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_activities");

        Log.d(TAG, "subscribeActivities(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeReferences(final Interactor.Callback<List<BinderReference>> callback) {
        unsubscribeReferences();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        referencesSubscriptionId = UUID.randomUUID().toString();

        sdk.registerSubscribeListener(referencesSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(final JsonResponse res, final String requestId) {
                handleReferencesResponse(res, callback);
            }

            @Override
            public void onResponse(final JsonResponse res, final String requestId) {
                handleReferencesUpdate(res);
            }
        });

        req.setRequestId(referencesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_references");

        Log.d(TAG, "subscribeReferences(), req={}", req);

        sdk.sendLongRequest(req);
    }

    /**
     * Attaches files and pages in one request, sorted by runtime type. BinderFile ids go under
     * files, BinderPage ids under pages, and any other entity is skipped. For example, [file f1,
     * page p1, file f2] sends files=[f1,f2] and pages=[p1]. A null or empty list logs and returns
     * without calling the callback.
     */
    @Override
    public void createReferences(final List<EntityBase> refs, final Interactor.Callback<Void> callback) {
        if (refs == null || refs.isEmpty()) {
            Log.w(TAG, "createReferences(), no pages or files!");
            return;
        }

        List<String> pages = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (EntityBase ref : refs) {
            if (BinderFile.class.isInstance(ref)) {
                files.add(ref.getId());
            } else if (BinderPage.class.isInstance(ref)) {
                pages.add(ref.getId());
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        // Empty groups are left out of the data. If no entry was a file or a page, the request is
        // still sent, with neither key.
        if (!files.isEmpty()) {
            req.addDataItem("files", files);
        }
        if (!pages.isEmpty()) {
            req.addDataItem("pages", pages);
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteReference(BinderReference ref, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        // An array is sent even for one id, matching the list-shaped key.
        req.addDataItem("todo_references", new String[]{ref.getId()});

        Log.d(TAG, "deleteReference(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateName(String name, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("name", name);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The note is sent exactly as given, with no validation, unlike updateName.
     */
    @Override
    public void updateNote(String note, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("note", note);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends one update carrying only the fields that were supplied: a null name, a null note or a
     * dueDate of -1 means leave that field unchanged. For example, name=null, note="x", dueDate=-1
     * sends only note. With all three unset it logs "no change" and never calls the callback.
     */
    @Override
    public void update(String name, List<String> mentionedUserIds, String note, long dueDate, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        boolean bUpdate = false;
        if(name != null) {
            req.addDataItem("name", name);
            bUpdate = true;

            // Mentions sit inside the name branch, so mentionedUserIds are dropped when name is
            // null.
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", mentionedUserIds);
            }
        }

        if(note != null) {
            req.addDataItem("note", note);
            bUpdate = true;
        }


        // -1 is the only sentinel; 0 and every other value, including other negatives, are sent as
        // due_time.
        if(dueDate != -1) {
            req.addDataItem("due_time", dueDate);
            bUpdate = true;
        }

        if(bUpdate) {
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(final JsonResponse response, final String requestId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "update: no change!");
        }
    }

    /**
     * Unlike update, this has no sentinel: any value, -1 included, is sent as due_time.
     */
    @Override
    public void setDueDate(long dueDate, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("due_time", dueDate);

        Log.d(TAG, "setDueDate(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * remindTime is sent unchanged under reminder_time; this method does not check its range.
     */
    @Override
    public void setReminderMe(long remindTime, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("reminder_time", remindTime);

        Log.d(TAG, "setReminderMe(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null assignee sends the request with no assignee fields at all. For a TeamMember the team
     * id is added next to the item id; any other UserObject sends only its id.
     */
    @Override
    public void assignTo(UserObject assignee, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        if (assignee != null) {
            req.addDataItem("assignee_item_id", assignee.getId());
            if (TeamMember.class.isInstance(assignee)) {
                req.addDataItem("team_id", ((TeamMember) assignee).getTeamId());
            }
        }

        Log.d(TAG, "assignTo(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a text comment, or uploads a file as a comment when filePath is non-empty. At least
     * one of filePath and text must be non-empty, otherwise IllegalArgumentException is thrown.
     * For example, filePath=null with text="hi" sends CREATE_TODO_COMMENT with text only;
     * filePath="/tmp/x" with text="" sends UPLOAD_TODO_COMMENT with path and duration. The reply
     * goes to CommentCreatedListener.
     */
    @Override
    public void createComment(String text, List<String> mentionedUserIds, String filePath, long voiceDur,
                              final Interactor.Callback<BinderComment> callback) {

        String reqType;
        if (StringUtils.isEmpty(filePath)) {
            reqType = "CREATE_TODO_COMMENT";
        } else {
            reqType = "UPLOAD_TODO_COMMENT";
        }

        JsonRequest req = new JsonRequest(reqType);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        // The file is first copied into the SDK's resource temp folder, and the copy's absolute
        // path is sent, not the caller's path. voiceDur is sent only in this branch.
        if (StringUtils.isNotEmpty(filePath)) {
            req.addDataItem("path",
                    CoreFileUtil.copyFileToDirectory(filePath, SdkFactory.getBinderSdk().getResourceTempFolder())
                    .getAbsolutePath());
            req.addDataItem("duration", voiceDur);
        } else if(StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.d(TAG, "createComment(), req={}", req);

        // The new comment is not added to the comments map here; it enters the map when a list
        // reply or an ADD push carries its id.
        sdk.sendBytesRequest(req, new CommentCreatedListener(this, callback));
    }

    @Override
    public void updateComment(BinderComment comment, String text, List<String> mentionedUserIds, final Interactor.Callback<Void> callback) {
        if (comment == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(text)) {
            Log.w(TAG, "<text> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());

        req.addDataItem("text", text);

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        // is_modified is set to true on every edit this method sends.
        req.addDataItem("is_modified", true);

        Log.d(TAG, "updateComment(), req={}", req);

        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteComment(@NonNull BinderComment comment, final Interactor.Callback<Void> callback) {
        if (comment == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("comment_id", comment.getId());

        Log.d(TAG, "deleteComment(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Both true and false are sent as is_favorite, so this call both sets and clears the flag.
     */
    @Override
    public void markFlagged(boolean flag, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("is_favorite", flag);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Works like markFlagged, using the is_complete key.
     */
    @Override
    public void markCompleted(boolean flag, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("is_complete", flag);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribeComments();
        unsubscribeActivities();
        unsubscribeReferences();

        unsubscribe();
    }

    private void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        // Reusing an existing id avoids registering a second listener when init runs again before
        // cleanup.
        if (StringUtils.isEmpty(boardTodoSubscriptionId)) {
            boardTodoSubscriptionId = UUID.randomUUID().toString();

            sdk.registerSubscribeListener(boardTodoSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse response, String requestId) {
                }

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleTodoUpdate(response);
                }
            });
        }

        // The subscription id doubles as the request id, so replies match the listener registered
        // above.
        req.setRequestId(boardTodoSubscriptionId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        Log.d(TAG, "subscribe(), req={}", req);

        sdk.sendLongRequest(req);
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(boardTodoSubscriptionId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            // The unsubscribe request gets its own UUID, and with a null listener its reply is not
            // observed here.
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d(TAG, "unsubscribe(), req={}", req);

            sdk.sendRequest(req, null);

            // The listener is dropped and the id cleared, so a later subscribe registers a fresh
            // listener.
            sdk.unregisterSubscribeListener(boardTodoSubscriptionId);
            boardTodoSubscriptionId = null;
        }
    }

    /**
     * Local only: no request is sent, just the listener and id are dropped. It does nothing when
     * no subscription is active.
     */
    private void unsubscribeComments() {
        if (!StringUtils.isEmpty(commentsSubscriptionId)) {
            sdk.unregisterSubscribeListener(commentsSubscriptionId);
            commentsSubscriptionId = null;
        }
    }

    private void unsubscribeActivities() {
        if (!StringUtils.isEmpty(activitiesSubscriptionId)) {
            sdk.unregisterSubscribeListener(activitiesSubscriptionId);
            activitiesSubscriptionId = null;
        }
    }

    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            sdk.unregisterSubscribeListener(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    private void handleTodoUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }

        if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> events = datas.datasWithKey("event");
                if (events != null) {
                    for (JsonResponseData event : events) {
                        String eventType = event.stringValueWithKey("name");
                        if ("TODO_UPDATED".equals(eventType)) {
                            if (callback != null) {
                                callback.onTodoUpdated();
                            }
                        } else if ("TODO_DELETED".equals(eventType)) {
                            if (callback != null) {
                                callback.onTodoDeleted();
                            }
                        } else if("TODO_REMINDER_UPDATED".equals(eventType)) {
                            if(callback != null) {
                                callback.onTodoReminderUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    private void handleCommentsResponse(JsonResponse response, Interactor.Callback<List<BinderComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCommentsResponse(), no response content!");
            return;
        }

        if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            //handle response for RETRIEVE_LIST
            List<BinderComment> updated = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> commentsList = datas.datasWithKey("todo_comments");
                if (commentsList != null) {
                    for (JsonResponseData comment : commentsList) {
                        String commentId = comment.stringValueWithKey("id");

                        // Lookup by id keeps object identity stable across this reply and earlier
                        // pushes. Comments absent from this reply stay in the map.
                        BinderComment e = comments.get(commentId);
                        if (e == null) {
                            e = new BinderComment();
                            e.setId(commentId);
                            e.setObjectId(todo.getObjectId());
                            comments.put(commentId, e);
                        }
                        updated.add(e);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(updated);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts one push into created, updated and deleted groups by each entry's operation, then
     * fires at most one callback per group, in that order. ADD creates or reuses a cached object;
     * UPDATE and DELETE ignore ids not in the map; other operations are skipped. For example, [ADD
     * c1, UPDATE c9 uncached, DELETE c2 cached] yields onCommentsCreated([c1]) then
     * onCommentsDeleted([c2]).
     */
    private void handleCommentsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        // A failed push is ignored entirely; only the initial list reply forwards errors.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // The lists start null and are created on first use, so the checks below test for null
            // as well as empty.
            List<BinderComment> created = null, updated = null, deleted = null;

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> commentsList = datas.datasWithKey("todo_comments");
                if (commentsList != null) {
                    for (JsonResponseData comment : commentsList) {
                        String commentId = comment.stringValueWithKey("id");
                        String operation = comment.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderComment e = comments.get(commentId);
                            if (e == null) {
                                e = new BinderComment();
                                e.setId(commentId);
                                e.setObjectId(todo.getObjectId());
                                comments.put(commentId, e);
                            }

                            if (created == null) {
                                created = new ArrayList<>();
                            }
                            created.add(e);
                        } else if ("UPDATE".equals(operation)) {
                            BinderComment e = comments.get(commentId);
                            if (e != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(e);
                            }
                        } else if ("DELETE".equals(operation)) {
                            //delete
                            BinderComment e = comments.remove(commentId);
                            // remove returns the cached object, so the deleted callback receives
                            // the same instance that earlier notifications delivered.
                            if (e != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(e);
                            }
                        }
                    }
                }
            }

            // The map changes above happen whether or not a profile callback is set; only delivery
            // depends on it.
            if (callback != null) {
                if (created != null && !created.isEmpty()) {
                    callback.onCommentsCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    callback.onCommentsUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    callback.onCommentsDeleted(deleted);
                }
            }
        }
    }

    private void handleActivitiesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }

        if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            //handle response for RETRIEVE_LIST
            List<BinderFeed> updated = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> activitiesList = datas.datasWithKey("todo_activities");
                if (activitiesList != null) {
                    for (JsonResponseData activity : activitiesList) {
                        String activityId = activity.stringValueWithKey("id");

                        BinderFeed feed = feeds.get(activityId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(activityId);
                            feed.setObjectId(todo.getObjectId());

                            feeds.put(activityId, feed);
                        }

                        updated.add(feed);
                    }
                }
            }

            if(callback != null) {
                callback.onCompleted(updated);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts a push into created, updated and deleted groups like handleCommentsUpdate, but with
     * lists created up front. Results go to onActivitiesCreated, onActivitiesUpdated and
     * onActivitiesDeleted.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> created = new ArrayList<>();
            List<BinderFeed> updated = new ArrayList<>();
            List<BinderFeed> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> activitiesList = datas.datasWithKey("todo_activities");
                if (activitiesList != null) {
                    for (JsonResponseData activity : activitiesList) {
                        String activityId = activity.stringValueWithKey("id");
                        String operation = activity.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderFeed feed = feeds.get(activityId);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(activityId);
                                feed.setObjectId(todo.getObjectId());

                                feeds.put(activityId, feed);
                            }

                            created.add(feed);
                        } else  if ("UPDATE".equals(operation)) {
                            BinderFeed feed = feeds.get(activityId);
                            if (feed != null) {
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Only ids already cached are reported as deleted; an unknown id is
                            // dropped silently.
                            BinderFeed feed = feeds.remove(activityId);
                            if (feed != null) {
                                deleted.add(feed);
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onActivitiesCreated(created);
                }
                if (!updated.isEmpty()) {
                    callback.onActivitiesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    callback.onActivitiesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Caches every reference id in the reply, but passes to the callback only references whose
     * getFiles() list is non-empty. An entry whose list is null or empty stays cached yet is left
     * out of the result.
     */
    private void handleReferencesResponse(JsonResponse response, Interactor.Callback<List<BinderReference>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            //handle response for RETRIEVE_LIST
            List<BinderReference> updated = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> referencesList = datas.datasWithKey("todo_references");
                if (referencesList != null) {
                    for (JsonResponseData reference : referencesList) {
                        String refId = reference.stringValueWithKey("id");

                        BinderReference ref = references.get(refId);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(refId);
                            ref.setObjectId(todo.getObjectId());

                            references.put(refId, ref);
                        }

                        // Nothing in this method fills the file list, so inclusion depends only on
                        // what the BinderReference already holds.
                        List<EntityBase> files = ref.getFiles();
                        if (files != null && !files.isEmpty()) {
                            updated.add(ref);
                        }
                    }
                }
            }

            if(callback != null) {
                callback.onCompleted(updated);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles ADD, UPDATE and DELETE like the other update handlers and reports them as
     * onAttachmentsCreated, onAttachmentsUpdated and onAttachmentsDeleted. Unlike the initial
     * reply, no file-list filter is applied, so an ADD is reported even for a reference with no
     * files.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> created = new ArrayList<>();
            List<BinderReference> updated = new ArrayList<>();
            List<BinderReference> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> referencesList = datas.datasWithKey("todo_references");
                if (referencesList != null) {
                    for (JsonResponseData reference : referencesList) {
                        String refId = reference.stringValueWithKey("id");
                        String operation = reference.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderReference ref = references.get(refId);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(refId);
                                ref.setObjectId(todo.getObjectId());

                                references.put(refId, ref);
                            }
                            created.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            BinderReference ref = references.get(refId);
                            if (ref != null) {
                                updated.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removing from the cache here keeps later UPDATE pushes for this id
                            // from reporting the old object.
                            BinderReference ref = references.remove(refId);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                if (!created.isEmpty()) {
                    callback.onAttachmentsCreated(created);
                }
                if(!updated.isEmpty()) {
                    callback.onAttachmentsUpdated(updated);
                }
                if(!deleted.isEmpty()) {
                    callback.onAttachmentsDeleted(deleted);
                }
            }
        }
    }
}
