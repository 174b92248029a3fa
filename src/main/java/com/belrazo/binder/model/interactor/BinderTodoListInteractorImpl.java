package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.TodoFactory;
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

/**
 * Todo list management interactor.
 */
public class BinderTodoListInteractorImpl implements BinderTodoListInteractor {
    private static final String logTag = "BinderTodoListInteractorImpl";
    /**
     * Set by init and read by every request and by the parsing code for the object id.
     */
    private BinderObject binder;
    /**
     * Receives pushed change batches from the subscription; cleanup sets it to null, after which
     * changes still update the cache but are not reported.
     */
    private OnBinderTodoCallback callback;
    private Map<String, AbsTodo> todos = new HashMap<String, AbsTodo>();
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Request id of the active subscription, which is also the key its listener is registered
     * under; null when there is no subscription.
     */
    private String subscribeId;

    /**
     * Unlike the change path, this reply lists ids as a flat string array under "data" on the
     * response itself, not as objects inside getDatas().
     */
    private void handleTodoListResponse(JsonResponse resp, final Interactor.Callback<List<AbsTodo>> resultCallback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> newTodos = new ArrayList<AbsTodo>();

            String[] todoIds = resp.stringArrayValueWithKey("data");
            if (todoIds != null) {
                for (String tId : todoIds) {
                    AbsTodo todo = todos.get(tId);
                    if (todo == null) {
                        String todo_type = sdk.getPropertyStringValue(binder.getObjectId(), tId, "todo_type");
                        todo = TodoFactory.newTodo(todo_type);
                        todo.setId(tId);
                        todo.setObjectId(binder.getObjectId());
                        todos.put(tId, todo);
                    }
                    newTodos.add(todo);
                }
            }

            // A success with no id array still reports an empty list.
            if (resultCallback != null) {
                resultCallback.onCompleted(newTodos);
            }
        } else {
            // Error
            if (resultCallback != null) {
                // Errors pass the server's code and description through unchanged.
                resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles change events pushed to the subscription; a non-success event is ignored entirely.
     */
    private void handleTodoListUpdate(JsonResponse resp) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> newTodos = null;
            List<AbsTodo> updatedTodos = null;
            List<AbsTodo> deletedTodos = null;

            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> todoDatas = data.datasWithKey("todos");
                if (todoDatas != null) {
                    for (JsonResponseData json : todoDatas) {
                        String id = json.stringValueWithKey("id");
                        // The type lookup runs for every entry, whatever its operation, although
                        // only the ADD branch uses it.
                        String type = sdk.getPropertyStringValue(binder.getObjectId(), id, "todo_type");
                        String operation = json.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached keeps the existing instance and
                            // still reports it as created.
                            AbsTodo feed = todos.get(id);
                            if (feed == null) {
                                feed = TodoFactory.newTodo(type);
                                feed.setId(id);
                                feed.setObjectId(binder.getObjectId());
                                todos.put(id, feed);
                            }

                            if (newTodos == null) {
                                newTodos = new ArrayList<AbsTodo>();
                            }
                            newTodos.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            AbsTodo todo = todos.get(id);
                            if (todo != null) {
                                if (updatedTodos == null) {
                                    updatedTodos = new ArrayList<AbsTodo>();
                                }
                                updatedTodos.add(todo);
                            }
                        } else if ("DELETE".equals(operation)) {
                            AbsTodo todo = todos.remove(id);
                            if (todo != null) {
                                if (deletedTodos == null) {
                                    deletedTodos = new ArrayList<AbsTodo>();
                                }
                                deletedTodos.add(todo);
                            }
                        }
                    }
                }
            }

            // Batches go out in the order created, updated, deleted, each only when non-empty.
            if (callback != null) {
                if (newTodos != null && !newTodos.isEmpty()) {
                    callback.onTodoListCreated(newTodos);
                }
                if (updatedTodos != null && !updatedTodos.isEmpty()) {
                    callback.onTodoListUpdated(updatedTodos);
                }
                if (deletedTodos != null && !deletedTodos.isEmpty()) {
                    callback.onTodoListDeleted(deletedTodos);
                }
            }
        }
    }

    private void unsubscribe() {
        // subscribeId is set back to null after unregistering, so a second call does nothing.
        if (!StringUtils.isEmpty(subscribeId)) {
            sdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void init(BinderObject binder, OnBinderTodoCallback cb) {
        // Only stores references; nothing is sent until a subscribe or retrieve method is called.
        this.binder = binder;
        this.callback = cb;
    }

    @Override
    public void cleanup() {
        unsubscribe();
        callback = null;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<AbsTodo>> resultCallback) {
        // Any earlier subscription is dropped first, so a second subscribe replaces the first and
        // one listener stays registered per interactor.
        unsubscribe();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh random id names both the listener registration and the request.
        subscribeId = UUID.randomUUID().toString();
        // Registering before sending means the listener is in place when replies for this id come
        // back; onExecute routes the initial sync to resultCallback, and onResponse routes later
        // change events to the update path.
        sdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // initial sync response
                handleTodoListResponse(response, resultCallback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // todo list entity update event
                handleTodoListUpdate(response);
            }
        });

        // Using subscribeId as the request id ties the server's replies to the listener registered
        // under it.
        req.setRequestId(subscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "todos");

        Log.i(logTag, "subscribe(), req={}", req);
        // sendLongRequest takes no per-request listener, so every reply for this request arrives
        // through the subscribe listener above.
        sdk.sendLongRequest(req);
    }

    @Override
    public void retrieveAllTodoList(final Interactor.Callback<List<AbsTodo>> resultCallback) {
        // One-off fetch with no filter; it fills the cache but does not subscribe to changes.
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");

        Log.i(logTag, "retrieveAllTodoList(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleTodoListResponse(resp, resultCallback);
            }
        });
    }

    @Override
    public void retrieveOpenedTodoList(final Interactor.Callback<List<AbsTodo>> resultCallback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");
        req.addFilter("is_open");

        Log.i(logTag, "retrieveOpenedTodoList(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleTodoListResponse(resp, resultCallback);
            }
        });
    }

    @Override
    public void retrieveCompletedTodoList(final Interactor.Callback<List<AbsTodo>> resultCallback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");
        // Same as the opened variant but filtered by is_complete.
        req.addFilter("is_complete");

        Log.i(logTag, "retrieveCompletedTodoList(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleTodoListResponse(resp, resultCallback);
            }
        });
    }


    @Override
    @Deprecated
    public void createTodo(String title, String content, List<String> user_ids, final Interactor.Callback<BinderTodo> resultCallback) {
        // Throws before any request is built when title is null or empty; content and user ids are
        // optional and sent only when non-empty.
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        final JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);
        if (!StringUtils.isEmpty(content)) {
            req.addDataItem("note", content);
        }
        if (user_ids != null && !user_ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", user_ids);
        }

        Log.i(logTag, "createTodo(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        String tId = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(tId);
                        todo.setObjectId(binder.getObjectId());
                    }
                    if (resultCallback != null) {
                        resultCallback.onCompleted(todo);
                    }
                } else {
                    // Error
                    if (resultCallback != null) {
                        resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveTodo(AbsTodo srcTodo, AbsTodo beforeTodo, final Interactor.Callback<Void> resultCallback) {
        // A null srcTodo logs and returns without sending or invoking resultCallback.
        if (srcTodo == null) {
            Log.w(logTag, "moveTodo(), <todo> cannot be null");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_REORDER_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("src_todo", srcTodo.getId());
        // With no beforeTodo, the before_todo item is left out of the request entirely.
        if (beforeTodo != null) {
            req.addDataItem("before_todo", beforeTodo.getId());
        }
        Log.i(logTag, "moveTodo(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        // Success carries no payload, so the Void callback receives null.
                        resultCallback.onCompleted(null);
                    }
                } else {
                    // Error
                    if (resultCallback != null) {
                        resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveTodo(BinderTodo todo, UserBinder dstBinder, Interactor.Callback<Void> resultCallback) {
        // TODO: not support yet!
    }
}
