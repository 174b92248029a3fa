/*
 * Connects one BinderFlow to the MxBinderSdk request protocol. init stores the flow and four
 * listener objects, and later requests take their ids from that flow, so init must run first. Each
 * subscribe method registers a listener under a fresh UUID and sends a long subscribe request. The
 * first reply goes to a handle...Response method, which fills an id-keyed cache and answers the
 * caller. Later pushes go to a handle...Update method, which applies ADD, UPDATE and DELETE
 * operations to that cache. The other methods send one command each and report the outcome through
 * an Interactor.Callback, and cleanup ends all six subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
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
 * Holds per-flow state across calls: the flow, the listener objects, five entity caches and one
 * subscription id per stream. Each subscribe method overwrites its own id field, so one instance
 * tracks at most one subscription per stream at a time.
 */
public class BinderFlowInteractorImpl implements BinderFlowInteractor {
    private static final String logTag = BinderFlowInteractorImpl.class.getSimpleName();
    /**
     * Fetched from SdkFactory once per instance. Every request, listener registration and
     * unregistration in this class goes through it.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Built in init with only its object id set, to the flow's binder id. Uploads use it as the
     * request object id and hand it to FileImportInteractor.
     */
    private BinderObject binderObject;
    /**
     * Source of the binder, item and object ids placed in requests. Most methods read it without a
     * null check, so init must set it before anything else is called.
     */
    private BinderFlow flow;
    /**
     * Listener objects for pushed changes. Each may be null, and every notification site checks
     * for null before calling it.
     */
    private OnBinderFlowCallback flowCallback;
    private OnFlowActivityCallback activityCallback;
    private OnFlowChecklistCallback checklistCallback;
    private OnChecklistTaskCallback taskCallback;
    /**
     * Id-keyed caches of entities seen in list replies and pushes. A cached object is reused, so
     * repeated lists and later updates hand out the same instance. Entries are added on first
     * sight and removed only by a DELETE operation; nothing in this class clears them.
     */
    private Map<String, BinderFeed> feedMap = new HashMap<String, BinderFeed>();
    private Map<String, BinderChecklist> checklistMap = new HashMap<String, BinderChecklist>();
    /**
     * Template entries take the binder id as object id, while the other caches use the flow's
     * object id.
     */
    private Map<String, ChecklistTemplate> templateMap = new HashMap<>();
    private Map<String, ChecklistTask> taskMap = new HashMap<String, ChecklistTask>();
    private Map<String, FlowReference> referenceMap = new HashMap<String, FlowReference>();
    /**
     * One id per subscription stream, used both as listener key and as request id. It is null when
     * the stream is not subscribed and is reset to null by the matching unsubscribe method.
     */
    private String flowSubscribeId;
    private String referencesSubscribeId;
    private String activitiesSubscribeId;
    private String checklistsSubscribeId;
    private String checklistTasksSubscribeId;
    private String templatesSubscribeId;

    /**
     * Only stores references and sends nothing. Calling it again replaces the flow and listeners
     * but leaves the caches and subscription ids as they were.
     */
    @Override
    public void init(BinderFlow flow, OnBinderFlowCallback flowCallback,
            OnFlowActivityCallback activityCallback, OnFlowChecklistCallback checklistCallback,
            OnChecklistTaskCallback taskCallback) {
        this.flow = flow;
        this.binderObject = new BinderObject();
        // The binder object carries only this id; uploadFileInternal reads it back as the request
        // object id.
        binderObject.setObjectId(flow.getBinderId());

        this.flowCallback = flowCallback;
        this.activityCallback = activityCallback;
        this.checklistCallback = checklistCallback;
        this.taskCallback = taskCallback;
    }

    /**
     * Subscribes to flow-level events. The caller's callback hears only the first reply: success,
     * or the error code and description. Later pushes are decoded by handleFlowEvents and reach
     * flowCallback instead.
     */
    @Override
    public void subscribe(final Interactor.Callback<Void> callback) {
        // Cancel previous subscription first.
        unsubscribeFlow();

        // A new UUID per call keys both the listener and the request. It is kept so that
        // unsubscribeFlow can unregister the listener later.
        flowSubscribeId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so a reply that arrives as soon
        // as sendLongRequest runs already finds a listener under this id.
        binderSdk.registerSubscribeListener(flowSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                // onExecute carries the reply to this request. Only SUCCESS counts as completion;
                // any other code type goes to onError with the response's own code and
                // description.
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

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                // onResponse carries later pushes for the same subscription, and these bypass the
                // caller's callback.
                handleFlowEvents(response);
            }
        });
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_FLOW");
        req.setRequestId(flowSubscribeId);
        // Sets the subscribe flag. unsubscribeFlow later sends the matching UNSUBSCRIBE_BOARD_FLOW
        // request with the same item and object ids.
        req.setSubscribe(true);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        Log.i(logTag, "subscribe(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Lists the flow's attachment references and keeps listening. handleReferencesResponse turns
     * the first reply into the caller's list. Later ADD, UPDATE and DELETE pushes go through
     * handleReferencesUpdate to the onFlowAttachments... methods of flowCallback.
     */
    @Override
    public void subscribeReferences(final Interactor.Callback<List<FlowReference>> callback) {
        Log.i(logTag, "subscribeReferences");
        // Cancel previous subscription first.
        unsubscribeReferences();

        // RETRIEVE_LIST is shared by the five list subscriptions; the property data item chooses
        // which collection is listed.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        referencesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(referencesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                // The reply is not checked here; handleReferencesResponse deals with the null,
                // success and error cases.
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleReferencesUpdate(response);
            }
        });
        req.setRequestId(referencesSubscribeId);
        req.setObjectId(flow.getObjectId());
        req.setItemId(flow.getId());
        req.setSubscribe(true);
        // The same key that handleReferencesResponse and handleReferencesUpdate read back with
        // datasWithKey.
        req.addDataItem("property", "references");
        Log.i(logTag, "subscribeReferences(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Lists the flow's activity feed and keeps listening. The first reply becomes a list of cached
     * BinderFeed objects for the caller, and later pushes reach activityCallback through
     * handleActivitiesUpdate.
     */
    @Override
    public void subscribeActivities(final Interactor.Callback<List<BinderFeed>> callback) {
        Log.i(logTag, "subscribeActivities");
        // Cancel previous subscription first.
        unsubscribeActivities();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(activitiesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleActivitiesUpdate(response);
            }
        });
        req.setRequestId(activitiesSubscribeId);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        // activities is also the key that both activity handlers read from the reply data.
        req.addDataItem("property", "activities");
        Log.i(logTag, "subscribeActivities(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Lists the flow's checklists in the same way. The caller gets the initial cached list, and
     * checklistCallback gets later batches of created, updated and deleted checklists.
     */
    @Override
    public void subscribeChecklists(final Interactor.Callback<List<BinderChecklist>> callback) {
        Log.i(logTag, "subscribeChecklists");
        // Cancel previous subscription first.
        unsubscribeChecklists();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        checklistsSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(checklistsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleChecklistsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleChecklistsUpdate(response);
            }
        });
        req.setRequestId(checklistsSubscribeId);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "checklists");
        Log.i(logTag, "subscribeChecklists(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Subscribes to the tasks of one checklist, taking the request ids from the checklist rather
     * than the flow. There is a single task subscription id, so subscribing to a second checklist
     * first drops the listener of the first.
     */
    @Override
    public void subscribeChecklistTasks(BinderChecklist checklist,
            final Interactor.Callback<List<ChecklistTask>> callback) {
        Log.i(logTag, "subscribeChecklistTasks");
        // A null checklist returns before any subscription is touched and without calling the
        // callback, so the caller hears nothing. Any existing task subscription stays active.
        if (checklist == null) {
            Log.w(logTag, "subscribeChecklistTasks: <checklist> must not be null!");
            return;
        }
        // Cancel previous subscription first.
        unsubscribeChecklistTasks();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        checklistTasksSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(checklistTasksSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleChecklistTasksResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleChecklistTasksUpdate(response);
            }
        });
        req.setRequestId(checklistTasksSubscribeId);
        // The request uses the checklist's own item and object ids. The cached ChecklistTask
        // objects built from the reply take the flow's object id instead.
        req.setItemId(checklist.getId());
        req.setObjectId(checklist.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "checklist_tasks");
        Log.i(logTag, "subscribeChecklistTasks(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Subscribes to checklist templates at binder level rather than flow level. The first reply
     * becomes the caller's template list, and later pushes update templateMap.
     */
    @Override
    public void subscribeChecklistTemplates(final Interactor.Callback<List<ChecklistTemplate>> callback) {
        Log.i(logTag, "subscribeChecklistTemplates");
        // Cancel previous subscription first.
        unsubscribeChecklistTemplates();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        templatesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(templatesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleTemplatesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleTemplatesUpdate(response);
            }
        });
        req.setRequestId(templatesSubscribeId);
        // Only the binder id is set, with no item id. The templates built from the reply use the
        // same binder id as their object id.
        req.setObjectId(flow.getBinderId());
        req.setSubscribe(true);
        req.addDataItem("property", "checklist_templates");
        Log.i(logTag, "subscribeChecklistTemplates(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Creates a template in the binder and records this flow's id as flow_item_id. It uses a
     * one-off request id and a plain sendRequest, so there is no listener to unregister
     * afterwards.
     */
    @Override
    public void createChecklistTemplate(@NonNull String name, String[] subTasks,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "createChecklistTemplate: name={}, subTasks={}", name, subTasks);

        JsonRequest req = new JsonRequest("CREATE_CHECKLIST_TEMPLATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(flow.getBinderId());

        // An empty or null name leaves the name item out of the request.
        if (StringUtils.isNotEmpty(name)) {
            req.addDataItem("name", name);
        }
        req.addDataItem("flow_item_id", flow.getId());
        // A null or zero-length array leaves subtasks out entirely; for example, new String[0] and
        // null produce the same request.
        if (subTasks != null && subTasks.length > 0) {
            req.addDataItem("subtasks", subTasks);
        }

        Log.i(logTag, "createChecklistTemplate: req={}", req);
        // The response listener runs once per reply and hands the caller null on SUCCESS, or the
        // response's error code and description otherwise.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Deletes one template by its id within the flow's binder. getId is called on the template
     * without a check, so it must be non-null.
     */
    @Override
    public void deleteChecklistTemplate(@NonNull ChecklistTemplate template,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "deleteChecklistTemplate: template={}", template);

        JsonRequest req = new JsonRequest("DELETE_CHECKLIST_TEMPLATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(template.getId());
        req.setObjectId(flow.getBinderId());

        Log.i(logTag, "deleteChecklistTemplate: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Sends only the fields that change. The name goes out when it differs from the template's
     * current name, and subtasks when the array has at least one entry. If the name matches and
     * there are no subtasks, the request carries no data items but is still sent.
     */
    @Override
    public void updateChecklistTemplate(@NonNull ChecklistTemplate template,
            String name,String[] subTasks, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateChecklistTemplate: template={}, name={}, subTasks={}", template, name, subTasks);

        JsonRequest req = new JsonRequest("UPDATE_CHECKLIST_TEMPLATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(template.getId());
        req.setObjectId(flow.getBinderId());

        // StringUtils.equals is null-safe, so a null name against a non-null current name counts
        // as a change and is passed on. For example, current name "Weekly" with name "Weekly" adds
        // nothing.
        if (!StringUtils.equals(name, template.getName())) {
            req.addDataItem("name", name);
        }
        if (subTasks != null && subTasks.length > 0) {
            req.addDataItem("subtasks", subTasks);
        }

        Log.i(logTag, "updateChecklistTemplate: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Posts a text comment on the flow. Text and rich text are each optional and trimmed before
     * sending. No check stops the request when both are empty and no ids are given.
     */
    @Override
    public void sendTextMessage(String text, String richText, List<String> ids, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendTextMessage: text={}, richText={}", text, richText);

        JsonRequest req = new JsonRequest("CREATE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            // The trimmed value is what the server receives; for example, "  hi " is sent as "hi".
            req.addDataItem("text", text.trim());
        }
        if (!StringUtils.isEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }
        // Mentions are sent only for a non-empty list; null and an empty list both leave
        // mentioned_user_ids out.
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }

        Log.i(logTag, "sendTextMessage: req={}", req);
        // The comment, bookmark and due-date requests go through sendBytesRequest. Checklist,
        // template, to-do, reference and upload requests use sendRequest.
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Edits an existing comment by using the comment's id as the item id. deleteTextMessage
     * addresses the comment differently: the flow is the item and the comment id is a data item.
     */
    @Override
    public void updateTextMessage(@NonNull BinderComment comment, String text, String richText, List<String> ids,
                                  final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateTextMessage: text={}, richText={}", text, richText);

        // The null guard reports code 404 and returns before any request is built.
        if (comment == null) {
            Log.w(logTag, "updateTextMessage: no comment object!");

            if (callback != null) {
                callback.onError(404, "No comment");
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(flow.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            req.addDataItem("text", text.trim());
        }
        if (!StringUtils.isEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }
        // is_modified is always true here. It is sent alongside whichever of text, rich text and
        // mentions are present.
        req.addDataItem("is_modified", true);

        Log.i(logTag, "updateTextMessage: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Removes one comment from the flow. It reports only success, or the error carried by the
     * response.
     */
    @Override
    public void deleteTextMessage(@NonNull BinderComment comment,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "deleteTextMessage");

        if (comment == null) {
            Log.w(logTag, "deleteTextMessage: no comment object!");

            if (callback != null) {
                callback.onError(404, "No comment");
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        // The comment is named by comment_id in the data, with the flow as item, the reverse of
        // the addressing in updateTextMessage.
        req.addDataItem("comment_id", comment.getId());

        Log.i(logTag, "deleteTextMessage: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Posts a recorded file as a flow comment. An empty or null path fails with 404 before any
     * request is built.
     */
    @Override
    public void sendVoiceMessage(String filePath, long duration, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "sendVoiceMessage: filePath={}, duration={}", filePath, duration);
        if (StringUtils.isEmpty(filePath)) {
            Log.w(logTag, "sendVoiceMessage: <filePath> must not be null!");

            if (callback != null) {
                callback.onError(404, "No file path");
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPLOAD_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        if (StringUtils.isNotEmpty(filePath)) {
            req.addDataItem("path", filePath);
        }
        // A duration of zero or below is left out. For example, 3500 is sent as given, and 0 or -1
        // produce a request without duration.
        if (duration > 0) {
            req.addDataItem("duration", duration);
        }

        Log.i(logTag, "sendVoiceMessage: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Sends is_bookmarked with the requested value, whether or not it matches the flow's current
     * state. No local state is changed here.
     */
    @Override
    public void setBookmarked(boolean bookmarked, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "setBookmarked: bookmarked={}", bookmarked);

        JsonRequest req = new JsonRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("is_bookmarked", bookmarked);

        Log.i(logTag, "setBookmarked: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Passes dueTime unchanged as due_time with no range check, so zero or negative values reach
     * the server as given.
     */
    @Override
    public void setDueDate(long dueTime, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "setDueDate: dueTime={}", dueTime);

        JsonRequest req = new JsonRequest("FLOW_SET_DUE_DATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("due_time", dueTime);

        Log.i(logTag, "setDueDate: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Turns the flow into a to-do or back again. A name is required in both directions: an empty
     * or null name throws IllegalArgumentException before anything is sent, and the callback is
     * not called.
     */
    @Override
    public void makeTodo(boolean isTodo, String name, List<String> ids,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "makeTodo: isTodo={}, name={}", isTodo, name);

        JsonRequest req = new JsonRequest("BASIC_FLOW_REQUEST_SET_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("is_todo", isTodo);
        // Worked cases: isTodo true with "Review" sends the name. isTodo false with "Review" sends
        // is_todo false and no name. Either value with "" throws.
        if (isTodo && !StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        } else if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name must be specified!");
        }
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }

        Log.i(logTag, "makeTodo: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Edits a to-do flow's name, note and flag, sending only what differs from the flow's current
     * values. Mentions go whenever the list is non-empty. A null flow, or one without the to-do
     * flag, fails with code 500 and nothing is sent.
     */
    @Override
    public void update(String name, List<String> ids, String description,
            boolean flagged, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "update: name={}, description={}, marked={}", name, description, flagged);

        if (flow == null || !flow.hasTodoFlag()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }
        JsonRequest req = new JsonRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        // For example, flow name "Plan" with name "Plan" leaves name out. A null description
        // against a non-null note counts as a change.
        if (!StringUtils.equals(name, flow.getName())) {
            req.addDataItem("name", name);
        }
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }
        if (!StringUtils.equals(description, flow.getNote())) {
            req.addDataItem("note", description);
        }
        // Compared against the flow object held here. flagged true with isMarked false adds
        // is_marked true; flagged false with isMarked false adds nothing.
        if (flagged != flow.isMarked()) {
            req.addDataItem("is_marked", flagged);
        }

        Log.i(logTag, "makeTodo: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Creates a checklist on the flow and returns a minimal BinderChecklist built from the reply's
     * item_id. An empty name fails with 404 before sending.
     */
    @Override
    public void createCheckList(String checklistName, List<String> ids,
            final Interactor.Callback<BinderChecklist> callback) {
        Log.i(logTag, "createCheckList: checklistName={}", checklistName);

        if (StringUtils.isEmpty(checklistName)) {
            Log.w(logTag, "createCheckList: <checklistName> must not be empty!");

            if (callback != null) {
                callback.onError(404, "No checklist name");
            }
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("name", checklistName);
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }

        Log.i(logTag, "createCheckList: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
                // Stays null when the reply has no data, so onCompleted can deliver null even on
                // SUCCESS and callers must allow for that.
                BinderChecklist checklist = null;
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("item_id");
                        checklist = new BinderChecklist();
                        checklist.setId(id);
                        // Gets the same object id that handleChecklistsResponse gives cached
                        // checklists, but it is not added to checklistMap here.
                        checklist.setObjectId(flow.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(checklist);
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
     * Renames a checklist, with three early exits. A null checklist or an empty name each report
     * 404. A name equal to the current one returns without calling the callback at all.
     */
    @Override
    public void updateChecklist(@NonNull BinderChecklist checklist, String newChecklistName, List<String> ids,
                                final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateChecklist: newChecklistName={}", newChecklistName);

        if (checklist == null) {
            Log.w(logTag, "updateChecklist: <checklist> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        if (StringUtils.isEmpty(newChecklistName)) {
            Log.w(logTag, "updateChecklist: <newChecklistName> must not be empty!");

            if (callback != null) {
                callback.onError(404, "No task name");
            }
            return;
        }
        // No-change case: for example, current name "Packing" and new name "Packing" logs a
        // warning and returns, and the callback never fires.
        if (StringUtils.equals(newChecklistName, checklist.getName())) {
            Log.w(logTag, "updateChecklist: no changes, ignore it!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(checklist.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("name", newChecklistName);
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }

        Log.i(logTag, "updateChecklist: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Deletes a checklist by naming it in checklist_id, with the flow itself as the item. A null
     * checklist reports 404.
     */
    @Override
    public void deleteChecklist(@NonNull BinderChecklist checklist,
            final Interactor.Callback<Void> callback) {
        Log.i(logTag, "deleteChecklist");

        if (checklist == null) {
            Log.w(logTag, "deleteChecklist: <checklist> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FLOW_CHECKLIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("checklist_id", checklist.getId());

        Log.i(logTag, "deleteChecklist: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Adds a task to a checklist; the checklist is the request item and the flow supplies the
     * object id. A null checklist or an empty task name each report 404 before anything is sent.
     */
    @Override
    public void createChecklistTask(@NonNull BinderChecklist checklist, String taskName, List<String> ids,
                                    final Interactor.Callback<Void> callback) {
        Log.i(logTag, "createChecklistTask: taskName={}", taskName);

        if (checklist == null) {
            Log.w(logTag, "createChecklistTask: <checklist> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        if (StringUtils.isEmpty(taskName)) {
            Log.w(logTag, "createChecklistTask: <taskName> must not be empty!");

            if (callback != null) {
                callback.onError(404, "No task name");
            }
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(checklist.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("name", taskName);
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }

        Log.i(logTag, "createChecklistTask: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Updates a task's name, mentions and completion in one request, and rejects only a null task.
     * An empty name is simply omitted, so a call can change completion alone.
     */
    @Override
    public void updateChecklistTask(@NonNull ChecklistTask task, String newTaskName,
                                    List<String> ids, boolean completed, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateChecklistTask: newTaskName={}", newTaskName);

        if (task == null) {
            Log.w(logTag, "updateChecklistTask: <checklistTask> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist task");
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(task.getId());
        req.setObjectId(flow.getObjectId());
        if (StringUtils.isNotEmpty(newTaskName)) {
            req.addDataItem("name", newTaskName);
        }
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("mentioned_user_ids", ids);
        }
        // is_completed is always sent, so every call sets completion explicitly. Passing false
        // marks the task not completed even when only the name was meant to change.
        req.addDataItem("is_completed", completed);

        Log.i(logTag, "updateChecklistTask: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Removes a task: the checklist is the item and the task is named by task_id. Both arguments
     * are checked for null, and each null reports 404.
     */
    @Override
    public void deleteChecklistTask(@NonNull BinderChecklist checklist,
                                    @NonNull ChecklistTask task,
                                    final Interactor.Callback<Void> callback) {
        if (checklist == null) {
            Log.w(logTag, "deleteChecklistTask: <checklist> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist");
            }
            return;
        }
        if (task == null) {
            Log.w(logTag, "deleteChecklistTask: <task> must not be null!");

            if (callback != null) {
                callback.onError(404, "No checklist task");
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FLOW_CHECKLIST_TASK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(checklist.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("task_id", task.getId());

        Log.i(logTag, "deleteChecklistTask: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Attaches existing files and pages to the flow by id, skipping null entries; for example,
     * files [A, null, B] send the ids of A and B. A list holding only nulls still sends an empty
     * id list. With both arguments null or empty, the request goes out with neither key.
     */
    @Override
    public void createReferences(List<BinderFile> addedFiles,
            List<BinderPage> addedPages, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("FLOW_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        if (addedFiles != null && !addedFiles.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : addedFiles) {
                if (file != null) {
                    fileIds.add(file.getId());
                }
            }

            req.addDataItem("files", fileIds);
        }
        if (addedPages != null && !addedPages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : addedPages) {
                if (page != null) {
                    pageIds.add(page.getId());
                }
            }

            req.addDataItem("pages", pageIds);
        }

        Log.i(logTag, "createReferences: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Detaches one reference. The request takes an array under references, which here always holds
     * exactly one id.
     */
    @Override
    public void deleteReference(FlowReference reference, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "deleteReference");

        if (reference == null) {
            Log.w(logTag, "deleteReference: <reference> must not be null!");

            if (callback != null) {
                callback.onError(404, "No deleted file list");
            }
            return;
        }

        JsonRequest req = new JsonRequest("FLOW_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("references", new String[]{ reference.getId() });

        Log.i(logTag, "deleteReference: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Clip upload from a file path. It works like uploadResourceFile with a path, except that
     * attach_clip is true.
     */
    @Override
    public void uploadClipFile(BinderFolder folder, String path, String fileName, Interactor.Callback<BinderReference> callback) {
        uploadFileInternal(folder, null, path, fileName, false, true, callback);
    }

    @Override
    public void uploadResourceFile(BinderFolder folder, String path, String fileName, Interactor.Callback<BinderReference> callback) {
        uploadFileInternal(folder, null, path, fileName, false, false, callback);
    }

    /**
     * Uri variant: the uri's string form is sent as the path and use_file_descriptor is set to
     * true.
     */
    @Override
    public void uploadResourceFile(BinderFolder folder, @NonNull Uri uri, String fileName, Interactor.Callback<BinderReference> callback) {
        uploadFileInternal(folder, uri, null, fileName, true, false, callback);
    }

    /**
     * Marks a to-do flow done or not done. Like update, it refuses a null flow or one without the
     * to-do flag, with code 500.
     */
    @Override
    public void setCompleted(boolean completed, final Interactor.Callback<Void> callback) {
        if (flow == null || !flow.hasTodoFlag()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }

        JsonRequest req = new JsonRequest("FLOW_REQUEST_SET_COMPLETE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("is_completed", completed);

        Log.i(logTag, "setCompleted: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Uses the same FLOW_REQUEST_UPDATE_FLOW_INFO request as update but can carry only is_marked,
     * and it does not check the to-do flag that update checks.
     */
    @Override
    public void setFlagged(boolean flagged, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "setFlagged: flagged={}", flagged);

        JsonRequest req = new JsonRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        // When flagged already equals the flow's isMarked, the request still goes out, but with no
        // is_marked item.
        if (flagged != flow.isMarked()) {
            req.addDataItem("is_marked", flagged);
        }
        Log.i(logTag, "setFlagged: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * reminderTime is forwarded unchanged as reminder_time, with no range check.
     */
    @Override
    public void setReminderMe(long reminderTime, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("FLOW_REQUEST_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("reminder_time", reminderTime);

        Log.i(logTag, "setReminderMe(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Assigns the flow to a user, a team, a user within a team, or nobody. The branch depends on
     * the runtime type of object.
     */
    @Override
    public void assignTo(UserObject object, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_REQUEST_ASSIGN_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());

        if (object != null) {
            // check for team
            if (object instanceof BinderMember && ((BinderMember)object).isTeam()) {
                // Team case: only the team id, taken from the member's team, is sent, and there is
                // no assignee_id.
                BinderMember member = (BinderMember)object;
                req.addDataItem("assignee_team_id", member.getTeam().getTeamId());
            } else {
                // Plain user case: assignee_id carries the user's id.
                req.addDataItem("assignee_id", object.getId());
                // For handling assign to user in a team case
                if (object instanceof TeamMember) {
                    // A TeamMember adds its team id next to the user id, so the request names both
                    // the user and the team.
                    req.addDataItem("assignee_team_id", ((TeamMember) object).getTeamId());
                }
            }
        } else {
            // A null object clears the assignment through the is_null option rather than a data
            // item.
            req.addOptionItem("is_null", true);
        }

        Log.i(logTag, "assignTo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String type) {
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
     * Ends every stream this instance may hold. Each unsubscribe method does nothing when its id
     * is empty, so calling cleanup twice, or before any subscribe, sends nothing extra.
     */
    @Override
    public void cleanup() {
        unsubscribeFlow();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribeChecklists();
        unsubscribeChecklistTasks();
        unsubscribeChecklistTemplates();
    }

    /**
     * Decodes pushed flow events. One response may carry several entries under event, and each is
     * dispatched in order. Non-success responses, missing data and unknown event names are
     * ignored.
     */
    private void handleFlowEvents(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                if (data.hasKey("event")) {
                    List<JsonResponseData> datas = data.datasWithKey(
                            "event");
                    if (datas != null) {
                        for (JsonResponseData jrd : datas) {
                            String name = jrd
                                    .stringValueWithKey("name");
                            // FLOW_UPDATED and FLOW_SET_BOOKMARK_UPDATE both lead to
                            // onBinderFlowUpdated. FLOW_DELETED calls onBinderFlowDeleted, and
                            // FLOW_TODO_UPDATED calls onFlowTodoUpdated.
                            if ("FLOW_UPDATED".equals(name)) {
                                if (flowCallback != null) {
                                    flowCallback.onBinderFlowUpdated();
                                }
                            } else if ("FLOW_DELETED".equals(name)) {
                                if (flowCallback != null) {
                                    flowCallback.onBinderFlowDeleted();
                                }
                            } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                                if (flowCallback != null) {
                                    flowCallback.onBinderFlowUpdated();
                                }
                            } else if ("FLOW_TODO_UPDATED".equals(name)) {
                                if (flowCallback != null) {
                                    flowCallback.onFlowTodoUpdated();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the caller's initial reference list. It reuses cached FlowReference objects by id and
     * creates missing ones with the flow's object id. A null response returns without calling the
     * callback.
     */
    private void handleReferencesResponse(JsonResponse response, Interactor.Callback<List<FlowReference>> callback) {
        if (response == null) {
            Log.w(logTag, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<FlowReference> refList = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("references");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        FlowReference reference = referenceMap.get(id);
                        if (reference == null) {
                            reference = new FlowReference();
                            reference.setId(id);
                            reference.setObjectId(flow.getObjectId());
                            referenceMap.put(id, reference);
                        }

                        // Only references whose getFiles list is non-null and non-empty reach the
                        // caller; the rest stay cached but are not returned. For example, three
                        // ids where one has no files give a list of two.
                        List<EntityBase> fileList = reference.getFiles();
                        if (fileList != null && !fileList.isEmpty()) {
                            refList.add(reference);
                        }
                    }
                }
            }

            // On SUCCESS an empty list is delivered even when the reply has no data or no
            // references key.
            if (callback != null) {
                callback.onCompleted(refList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts pushed reference changes by operation. ADD reuses or creates the cached object. UPDATE
     * reports only references that are already cached. DELETE removes from the cache and reports
     * only if an entry was there. Unknown operations are ignored.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<FlowReference> newList = new ArrayList<>();
            List<FlowReference> updatedList = new ArrayList<>();
            List<FlowReference> deletedList = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("references");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            FlowReference reference = referenceMap.get(id);
                            if (reference == null) {
                                reference = new FlowReference();
                                reference.setId(id);
                                reference.setObjectId(flow.getObjectId());
                                referenceMap.put(id, reference);
                            }
                            newList.add(reference);
                        } else if ("UPDATE".equals(operation)) {
                            FlowReference reference = referenceMap.get(id);
                            if (reference != null) {
                                updatedList.add(reference);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both drops the entry and returns it, so a DELETE for an
                            // unknown id gives null and is not reported.
                            FlowReference reference = referenceMap.remove(id);
                            if (reference != null) {
                                deletedList.add(reference);
                            }
                        }
                    }
                }
            }

            // Each non-empty batch is reported once, in the order created, updated, deleted. For
            // example, pushes [ADD x, DELETE y] with y cached give onFlowAttachmentsCreated([x])
            // and then onFlowAttachmentsDeleted([y]), leaving x cached and y gone.
            if (flowCallback != null) {
                if (!newList.isEmpty()) {
                    flowCallback.onFlowAttachmentsCreated(newList);
                }
                if (!updatedList.isEmpty()) {
                    flowCallback.onFlowAttachmentsUpdated(updatedList);
                }
                if (!deletedList.isEmpty()) {
                    flowCallback.onFlowAttachmentsDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Turns the activity list reply into cached BinderFeed objects, one per id, in reply order.
     * Unlike the references handler, every entry is returned.
     */
    private void handleActivitiesResponse(JsonResponse response,
            Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feedList = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData
                        .datasWithKey("activities");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data
                                .stringValueWithKey("id");
                        // An id already in feedMap returns the same instance; for example, listing
                        // again after resubscribing gives the caller the same BinderFeed objects.
                        BinderFeed feed = feedMap.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(flow.getObjectId());
                            feedMap.put(id, feed);
                        }
                        feedList.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feedList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies the same ADD, UPDATE and DELETE sorting as for references to feedMap, and reports
     * the non-empty batches to activityCallback.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> newList = new ArrayList<>();
            List<BinderFeed> updatedList = new ArrayList<>();
            List<BinderFeed> deletedList = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("activities");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = feedMap.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(flow.getObjectId());
                                feedMap.put(id, feed);
                            }
                            newList.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = feedMap.get(id);
                            if (feed != null) {
                                updatedList.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = feedMap.remove(id);
                            if (feed != null) {
                                deletedList.add(feed);
                            }
                        }
                    }
                }
            }

            if (activityCallback != null) {
                if (!newList.isEmpty()) {
                    activityCallback.onActivitiesCreated(newList);
                }
                if (!updatedList.isEmpty()) {
                    activityCallback.onActivitiesUpdated(updatedList);
                }
                if (!deletedList.isEmpty()) {
                    activityCallback.onActivitiesDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Builds the caller's checklist list from cached BinderChecklist objects, creating missing
     * ones with the flow's object id. A null response ends without a callback.
     */
    private void handleChecklistsResponse(JsonResponse response,
            Interactor.Callback<List<BinderChecklist>> callback) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderChecklist> checklists = new ArrayList<BinderChecklist>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklists");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        BinderChecklist checklist = checklistMap.get(id);
                        if (checklist == null) {
                            checklist = new BinderChecklist();
                            checklist.setId(id);
                            checklist.setObjectId(flow.getObjectId());
                            checklistMap.put(id, checklist);
                        }
                        checklists.add(checklist);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(checklists);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed checklist changes to checklistMap and reports the non-empty batches to
     * checklistCallback.
     */
    private void handleChecklistsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderChecklist> newList = new ArrayList<BinderChecklist>();
            List<BinderChecklist> updatedList = new ArrayList<BinderChecklist>();
            List<BinderChecklist> deletedList = new ArrayList<BinderChecklist>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklists");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderChecklist checklist = checklistMap.get(id);
                            if (checklist == null) {
                                checklist = new BinderChecklist();
                                checklist.setId(id);
                                checklist.setObjectId(flow.getObjectId());
                                checklistMap.put(id, checklist);
                            }
                            newList.add(checklist);
                        } else if ("UPDATE".equals(operation)) {
                            BinderChecklist checklist = checklistMap.get(id);
                            if (checklist != null) {
                                updatedList.add(checklist);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderChecklist checklist = checklistMap.remove(id);
                            if (checklist != null) {
                                deletedList.add(checklist);
                            }
                        }
                    }
                }
            }

            if (checklistCallback != null) {
                if (!newList.isEmpty()) {
                    checklistCallback.onChecklistsCreated(newList);
                }
                if (!updatedList.isEmpty()) {
                    checklistCallback.onChecklistsUpdated(updatedList);
                }
                if (!deletedList.isEmpty()) {
                    checklistCallback.onChecklistsDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Builds the task list for the subscribed checklist. Tasks of every checklist share taskMap,
     * keyed only by task id.
     */
    private void handleChecklistTasksResponse(JsonResponse response,
            Interactor.Callback<List<ChecklistTask>> callback) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTask> tasks = new ArrayList<ChecklistTask>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklist_tasks");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        ChecklistTask task = taskMap.get(id);
                        if (task == null) {
                            task = new ChecklistTask();
                            task.setId(id);
                            task.setObjectId(flow.getObjectId());
                            taskMap.put(id, task);
                        }
                        tasks.add(task);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(tasks);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed task changes to taskMap. An UPDATE or DELETE for an id that was never cached
     * is dropped without notice.
     */
    private void handleChecklistTasksUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTask> newList = new ArrayList<ChecklistTask>();
            List<ChecklistTask> updatedList = new ArrayList<ChecklistTask>();
            List<ChecklistTask> deletedList = new ArrayList<ChecklistTask>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklist_tasks");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            ChecklistTask task = taskMap.get(id);
                            if (task == null) {
                                task = new ChecklistTask();
                                task.setId(id);
                                task.setObjectId(flow.getObjectId());
                                taskMap.put(id, task);
                            }
                            newList.add(task);
                        } else if ("UPDATE".equals(operation)) {
                            ChecklistTask task = taskMap.get(id);
                            if (task != null) {
                                updatedList.add(task);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ChecklistTask task = taskMap.remove(id);
                            if (task != null) {
                                deletedList.add(task);
                            }
                        }
                    }
                }
            }

            if (taskCallback != null) {
                if (!newList.isEmpty()) {
                    taskCallback.onChecklistTasksCreated(newList);
                }
                if (!updatedList.isEmpty()) {
                    taskCallback.onChecklistTasksUpdated(updatedList);
                }
                if (!deletedList.isEmpty()) {
                    taskCallback.onChecklistTasksDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Builds the template list, creating missing ChecklistTemplate objects with the binder id as
     * object id.
     */
    private void handleTemplatesResponse(JsonResponse response, Interactor.Callback<List<ChecklistTemplate>> callback) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTemplate> templates = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklist_templates");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        ChecklistTemplate template = templateMap.get(id);
                        if (template == null) {
                            template = new ChecklistTemplate();
                            template.setId(id);
                            template.setObjectId(flow.getBinderId());
                            templateMap.put(id, template);
                        }
                        templates.add(template);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(templates);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Keeps templateMap in step with pushed ADD, UPDATE and DELETE operations for templates.
     */
    private void handleTemplatesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTemplate> newList = new ArrayList<>();
            List<ChecklistTemplate> updatedList = new ArrayList<>();
            List<ChecklistTemplate> deletedList = new ArrayList<>();

            JsonResponseData responseData = response.getDatas();
            if (responseData != null) {
                List<JsonResponseData> datas = responseData.datasWithKey("checklist_templates");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            ChecklistTemplate template = templateMap.get(id);
                            if (template == null) {
                                template = new ChecklistTemplate();
                                template.setId(id);
                                template.setObjectId(flow.getBinderId());
                                templateMap.put(id, template);
                            }
                            newList.add(template);
                        } else if ("UPDATE".equals(operation)) {
                            ChecklistTemplate template = templateMap.get(id);
                            if (template != null) {
                                updatedList.add(template);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ChecklistTemplate template = templateMap.remove(id);
                            if (template != null) {
                                deletedList.add(template);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the three upload methods. It needs either a uri or a non-empty path, asks a new
     * FileImportInteractor for upload ids, and sends FLOW_UPLOAD_ATTACHMENT. The reply goes to
     * handleUploadResourceResponse.
     */
    private void uploadFileInternal(BinderFolder folder, Uri uri, String path, String fileName,
                                    boolean attachByUri, boolean attachClip, final Interactor.Callback<BinderReference> callback) {
        Log.i(logTag, "uploadResourceFile: path={}, fileName={}", path, fileName);
        // Fails with 404 only when both sources are missing. Which source is sent depends on
        // attachByUri, not on which argument is set.
        if (uri == null && StringUtils.isEmpty(path)) {
            Log.w(logTag, "uploadResourceFile: no file uri or path!");

            if (callback != null) {
                callback.onError(404, "no file uri or path");
            }
            return;
        }

        // A fresh import interactor is made for each upload and initialised with the binder object
        // built in init.
        FileImportInteractor importInteractor = new FileImportInteractorImpl();
        importInteractor.init(binderObject);

        FileImportInteractor.UploadFileFeed feed = new FileImportInteractor.UploadFileFeed();
        // Fills mFeedId and mFileId in place, and both must come back non-empty for the upload to
        // continue.
        importInteractor.generateUploadFileFeed(feed);

        Log.i(logTag, "uploadResourceFile(), uploadId={}, uploadFileId={}",
                feed.mFeedId, feed.mFileId);
        // Missing ids report 500 and stop before the request is built.
        if (StringUtils.isEmpty(feed.mFeedId) || StringUtils.isEmpty(feed.mFileId)) {
            Log.w(logTag, "uploadResourceFile(), generate upload id failed.");

            if (callback != null) {
                callback.onError(500, "generate upload id failed");
            }
            return;
        }

        JsonRequest req = new JsonRequest("FLOW_UPLOAD_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(binderObject.getObjectId());
        // Asks for progress reporting on this request. handleUploadResourceResponse acts only on
        // SUCCESS and ERROR codes.
        req.setReportProgress(true);

        // The uri variant passes a null path, so the guard above already ensures uri is non-null
        // whenever attachByUri is true.
        req.addDataItem("path", attachByUri ? uri.toString() : path);
        // A null file name is sent as an empty string.
        req.addDataItem("name", fileName != null ? fileName : "");
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);
        req.addOptionItem("attach_clip", attachClip);
        req.addOptionItem("use_file_descriptor", attachByUri);
        Log.i(logTag, "uploadResourceFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleUploadResourceResponse(response, callback);
            }
        });
    }

    /**
     * Turns the upload reply into a BinderReference holding the new item_id and the binder id. A
     * SUCCESS reply without data, or with an empty item_id, completes with null. Code types other
     * than SUCCESS and ERROR call neither callback method.
     */
    private void handleUploadResourceResponse(JsonResponse response, Interactor.Callback<BinderReference> callback) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            BinderReference reference = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                String id = data.stringValueWithKey("item_id");
                Log.d(logTag, "handleUploadResourceResponse(), id={}", id);
                if (!StringUtils.isEmpty(id)) {
                    reference = new BinderReference();
                    reference.setId(id);
                    reference.setObjectId(binderObject.getObjectId());
                }
            }

            if (callback != null) {
                callback.onCompleted(reference);
            }
        } else if (codeType == JsonResponse.ResponseCodeType.ERROR) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Unlike the other unsubscribe methods, this one also sends a request: UNSUBSCRIBE_BOARD_FLOW
     * with no reply listener, before the local listener is dropped.
     */
    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(flowSubscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setItemId(flow.getId());
            req.setObjectId(flow.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());

            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(flowSubscribeId);
            // Clearing the id turns a second call into a no-op and lets subscribe start fresh.
            flowSubscribeId = null;
        }
    }

    /**
     * List subscriptions are ended only locally, by unregistering their listener; no request is
     * sent.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    private void unsubscribeActivities() {
        if (StringUtils.isNotEmpty(activitiesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(activitiesSubscribeId);
            activitiesSubscribeId = null;
        }
    }

    private void unsubscribeChecklists() {
        if (StringUtils.isNotEmpty(checklistsSubscribeId)) {
            binderSdk.unregisterSubscribeListener(checklistsSubscribeId);
            checklistsSubscribeId = null;
        }
    }

    /**
     * Serves whichever checklist's task subscription is current, since only one task stream is
     * tracked.
     */
    private void unsubscribeChecklistTasks() {
        if (StringUtils.isNotEmpty(checklistTasksSubscribeId)) {
            binderSdk.unregisterSubscribeListener(checklistTasksSubscribeId);
            checklistTasksSubscribeId = null;
        }
    }

    private void unsubscribeChecklistTemplates() {
        if (StringUtils.isNotEmpty(templatesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(templatesSubscribeId);
            templatesSubscribeId = null;
        }
    }
}
