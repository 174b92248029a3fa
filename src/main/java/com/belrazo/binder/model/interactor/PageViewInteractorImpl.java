/*
 * Keeps one live subscription to either a binder object's files or a signature file's pages, and
 * sends one-shot to-do and local-mode requests for the same object. init must run first, because
 * each request reads the object id from the stored BinderObject. A subscription registers an SDK
 * listener under a random id that is also the request id. The listener's onExecute result fills
 * the initial list, and in the files case its onResponse batches are applied as adds, updates and
 * deletes. Both paths share fileMap and pageMap, so an id keeps mapping to the same entity
 * instance until a delete removes it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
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

public class PageViewInteractorImpl implements PageViewInteractor {
    private static final String TAG = "PageViewInteractorImpl";
    private BinderObject binderObject;
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Non-null only while a subscription listener is registered; unsubscribePages clears it, so a
     * second unsubscribe does nothing.
     */
    private String subscribeListenerId;
    /**
     * Cache of file entities by id, shared by the initial list and the update stream so callers
     * keep receiving the same instances; entries are removed only on DELETE, and unsubscribing
     * does not clear the map.
     */
    private Map<String, BinderFile> fileMap = new HashMap();
    /**
     * Same role for pages, keyed by page id; PAGE_DELETE is the only removal.
     */
    private Map<String, BinderPage> pageMap = new HashMap();
    /**
     * Receives incremental file and page events and is set by init; when it is null, update
     * batches still change the caches but nothing is reported.
     */
    private BinderFileFolderInteractor.OnBinderFilePageCallback callback;

    /**
     * Builds the initial page list from the "pages" array, reusing cached pages by id and caching
     * new ones with the bound object's id. A null response only logs, so the callback is never
     * invoked in that case. A success without data yields an empty list rather than null.
     */
    private void handlePagesListResponse(JsonResponse response, Interactor.Callback<List<BinderPage>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        List<BinderPage> list;
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            list = new ArrayList();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("pages");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String id = data.stringValueWithKey("id");
                        BinderPage binderPage = this.pageMap.get(id);
                        if (binderPage == null) {
                            binderPage = new BinderPage();
                            binderPage.setId(id);
                            binderPage.setObjectId(this.binderObject.getObjectId());
                            this.pageMap.put(id, binderPage);
                        }
                        list.add(binderPage);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(list);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private void handlePagesSubscribeResponse(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        }
    }

    /**
     * Works like the page list handler but reads a flat string array under "data" on the response
     * itself, not on its datas. Example: data ["f1","f2"] with f1 already cached returns [cached
     * f1, new f2], and f2 is cached from then on.
     */
    private void handleFilesListResponse(JsonResponse response, Interactor.Callback<List<EntityBase>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        List<EntityBase> list;
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            list = new ArrayList();
            String[] ids = response.stringArrayValueWithKey("data");
            if (ids != null) {
                for (String id : ids) {
                    BinderFile binderFile = this.fileMap.get(id);
                    if (binderFile == null) {
                        binderFile = new BinderFile();
                        binderFile.setId(id);
                        binderFile.setObjectId(this.binderObject.getObjectId());
                        this.fileMap.put(id, binderFile);
                    }
                    list.add(binderFile);
                }
            }
            if (callback != null) {
                callback.onCompleted(list);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies one batch of file and page changes from the subscription. Each item is dispatched on
     * its "operation": file operations use "id", while page operations use "page_id". Results are
     * gathered in lists created on first use and reported afterwards, so each callback fires at
     * most once per batch and only with a non-empty list. A non-success response is ignored
     * without any callback.
     */
    private void handleFilesAndPagesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePagesUpdate(), no response content!");
            return;
        }
        Log.d(TAG, "handlePagesUpdate(),  response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List updatedFiles = null;
            List createdFiles = null;
            List deletedFiles = null;
            List updatedPages = null;
            List createdPages = null;
            List deletedPages = null;
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> dataList;
            if (datas != null && (dataList = datas.datasWithKey("files")) != null) {
                for (JsonResponseData item : dataList) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    BinderFile binderFile;
                    BinderPage binderPage;
                    String pageId;
                    if ("ADD".equals(operation)) {
                        // An added file reuses the cached instance when there is one; otherwise a
                        // fresh one is cached and reported.
                        binderFile = this.fileMap.get(id);
                        if (binderFile == null) {
                            binderFile = new BinderFile();
                            binderFile.setId(id);
                            binderFile.setObjectId(this.binderObject.getObjectId());
                            this.fileMap.put(id, binderFile);
                        }
                        if (createdFiles == null) {
                            createdFiles = new ArrayList();
                        }
                        createdFiles.add(binderFile);
                    } else if ("UPDATE".equals(operation)) {
                        // An update for an uncached id is dropped, so a file must first arrive
                        // through the list or an ADD.
                        binderFile = this.fileMap.get(id);
                        if (binderFile != null) {
                            if (updatedFiles == null) {
                                updatedFiles = new ArrayList();
                            }
                            updatedFiles.add(binderFile);
                            JsonResponseData event = item.dataWithKey("event");
                            if (event != null) {
                                String eventName = event.stringValueWithKey("name");
                                if ("FILE_UPLOAD".equals(eventName)) {
                                    // Upload states map to fixed convert status codes: UPLOADING
                                    // gives 10 with the reported progress, DONE gives 30 with
                                    // progress forced to 100, ERROR gives 40, and
                                    // CONVERT_INVALID_PASSWORD gives 80. Any other state leaves
                                    // the status untouched, but the file is still reported as
                                    // updated.
                                    String uploadStatus = event.stringValueWithKey("upload_status");
                                    if ("UPLOADING".equals(uploadStatus)) {
                                        float progress = (float) event.doubleValueWithKey("progress");
                                        binderFile.setConvertStatus(10);
                                        binderFile.setFileUploadProgress(progress);
                                    } else if ("DONE".equals(uploadStatus)) {
                                        binderFile.setConvertStatus(30);
                                        binderFile.setFileUploadProgress(100.0f);
                                    } else if ("ERROR".equals(uploadStatus)) {
                                        binderFile.setConvertStatus(40);
                                    } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                        binderFile.setConvertStatus(80);
                                    }
                                } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                    // Here the status code is taken straight from the event
                                    // instead of from the fixed table above.
                                    binderFile.setConvertStatus(event.intValueWithKey("file_convert_status"));
                                }
                            }
                        }
                    } else if ("DELETE".equals(operation)) {
                        // remove both evicts and fetches, so a delete for an uncached id reports
                        // nothing.
                        binderFile = this.fileMap.remove(id);
                        if (binderFile != null) {
                            if (deletedFiles == null) {
                                deletedFiles = new ArrayList();
                            }
                            deletedFiles.add(binderFile);
                        }
                    } else if ("PAGE_CREATE".equals(operation)) {
                        // Page creation mirrors ADD: a cached page is reused, so the same page
                        // created twice in one batch appears twice in the created list as the same
                        // instance.
                        pageId = item.stringValueWithKey("page_id");
                        binderPage = this.pageMap.get(pageId);
                        if (binderPage == null) {
                            binderPage = new BinderPage();
                            binderPage.setId(pageId);
                            binderPage.setObjectId(this.binderObject.getObjectId());
                            this.pageMap.put(pageId, binderPage);
                        }
                        if (createdPages == null) {
                            createdPages = new ArrayList();
                        }
                        createdPages.add(binderPage);
                    } else if ("PAGE_UPDATE".equals(operation)) {
                        // Page updates carry nothing to apply; a cached page is simply reported.
                        pageId = item.stringValueWithKey("page_id");
                        binderPage = this.pageMap.get(pageId);
                        if (binderPage != null) {
                            if (updatedPages == null) {
                                updatedPages = new ArrayList();
                            }
                            updatedPages.add(binderPage);
                        }
                    } else if ("PAGE_DELETE".equals(operation)) {
                        pageId = item.stringValueWithKey("page_id");
                        binderPage = this.pageMap.remove(pageId);
                        if (binderPage != null) {
                            if (deletedPages == null) {
                                deletedPages = new ArrayList();
                            }
                            deletedPages.add(binderPage);
                        }
                    }
                }
            }
            // Reporting order is fixed: file order, then page order, then created, updated and
            // deleted files, then created, updated and deleted pages. Example: a batch of {id f1,
            // ADD} followed by {id f1, UPDATE, FILE_UPLOAD DONE} gives onBinderFilesCreated([f1])
            // and then onBinderFilesUpdated([f1]). f1 is already at status 30 with progress 100
            // when both fire, because changes are applied before any callback.
            if (this.callback != null) {
                // Order changes are signalled only by the presence of these keys; their values are
                // not read, and the file order callback receives null.
                if (datas != null && datas.hasKey("file_order_update")) {
                    this.callback.onBinderFileOrderUpdated(null);
                }
                if (datas != null && datas.hasKey("page_order_update")) {
                    this.callback.onBinderPageOrderUpdated();
                }
                if (!(createdFiles == null || createdFiles.isEmpty())) {
                    this.callback.onBinderFilesCreated(createdFiles);
                }
                if (!(updatedFiles == null || updatedFiles.isEmpty())) {
                    this.callback.onBinderFilesUpdated(updatedFiles);
                }
                if (!(deletedFiles == null || deletedFiles.isEmpty())) {
                    this.callback.onBinderFilesDeleted(deletedFiles);
                }
                if (!(createdPages == null || createdPages.isEmpty())) {
                    this.callback.onBinderPagesCreated(createdPages);
                }
                if (!(updatedPages == null || updatedPages.isEmpty())) {
                    this.callback.onBinderPagesUpdated(updatedPages);
                }
                if (deletedPages != null && !deletedPages.isEmpty()) {
                    this.callback.onBinderPagesDeleted(deletedPages);
                }
            }
        }
    }

    private void unsubscribePages() {
        // isEmpty is true for both a null and an empty id.
        if (!StringUtils.isEmpty(this.subscribeListenerId)) {
            this.binderSdk.unregisterSubscribeListener(this.subscribeListenerId);
            this.subscribeListenerId = null;
        }
    }

    /**
     * Must come before every other call, because the stored object supplies the object id for all
     * requests and for new entities. It does not subscribe by itself.
     */
    @Override
    public void init(BinderObject binderObject, BinderFileFolderInteractor.OnBinderFilePageCallback callback) {
        this.binderObject = binderObject;
        this.callback = callback;
    }

    /**
     * Replaces any current subscription with one on the binder's files, limited to the given
     * folder when it is non-null. The initial id list goes to the given callback, and later change
     * batches go to the init callback through handleFilesAndPagesUpdate.
     */
    @Override
    public void subscribePages(BinderFolder folder, final Interactor.Callback<List<EntityBase>> callback) {
        // Dropping the old listener first keeps a single subscription, since the id field is
        // overwritten just after.
        unsubscribePages();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        this.subscribeListenerId = UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.subscribeListenerId, new MxBinderSdk.OnSubscribeListener() {
            public void onResponse(JsonResponse response, String requestId) {
                PageViewInteractorImpl.this.handleFilesAndPagesUpdate(response);
            }

            public void onExecute(JsonResponse response, String requestId) {
                PageViewInteractorImpl.this.handleFilesListResponse(response, callback);
            }
        });
        // Listener and request share one id, and the listener is registered before the request is
        // sent.
        jsonRequest.setRequestId(this.subscribeListenerId);
        if (folder != null) {
            jsonRequest.setItemId(folder.getId());
        }
        jsonRequest.setObjectId(this.binderObject.getObjectId());
        jsonRequest.setSubscribe(true);
        jsonRequest.addDataItem("property", "files");
        Log.i(TAG, "subscribePages(), req={}", jsonRequest);
        this.binderSdk.sendLongRequest(jsonRequest);
    }

    /**
     * Unlike the folder variant, a null signature file returns early without touching the current
     * subscription or calling back. The initial page list goes to the callback, and change events
     * are routed to handlePagesSubscribeResponse.
     */
    @Override
    public void subscribePages(SignatureFile signatureFile, final Interactor.Callback<List<BinderPage>> callback) {
        if (signatureFile == null) {
            Log.w(TAG, "subscribePages: no signature file");
            return;
        }
        unsubscribePages();
        final JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        this.subscribeListenerId = UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.subscribeListenerId, new MxBinderSdk.OnSubscribeListener() {
            public void onResponse(JsonResponse response, String requestId) {
                PageViewInteractorImpl.this.handlePagesSubscribeResponse(response);
            }

            public void onExecute(JsonResponse response, String requestId) {
                PageViewInteractorImpl.this.handlePagesListResponse(response, callback);
            }
        });
        jsonRequest.setRequestId(this.subscribeListenerId);
        jsonRequest.setItemId(((EntityBase) signatureFile).getId());
        jsonRequest.setObjectId(this.binderObject.getObjectId());
        jsonRequest.setSubscribe(true);
        jsonRequest.addDataItem("property", "pages");
        Log.i(TAG, "subscribePages(), req={}", jsonRequest);
        this.binderSdk.sendLongRequest(jsonRequest);
    }

    @Override
    public void createTodo(String todoTitle, List<String> mentionedUserIds, final Interactor.Callback<BinderTodo> callback) {
        if (StringUtils.isEmpty(todoTitle)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        JsonRequest jsonRequest = new JsonRequest("CREATE_TODO");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.binderObject.getObjectId());
        jsonRequest.addDataItem("name", todoTitle);
        if (!(mentionedUserIds == null || mentionedUserIds.isEmpty())) {
            jsonRequest.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        Log.i(TAG, "createTodo(), req={}", jsonRequest);
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo binderTodo = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String todoId = datas.stringValueWithKey("todo_id");
                        binderTodo = new BinderTodo();
                        binderTodo.setId(todoId);
                        binderTodo.setObjectId(PageViewInteractorImpl.this.binderObject.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binderTodo);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends the flag under "is_local_mode" and completes with null on success; no local state is
     * changed.
     */
    @Override
    public void setLocalMode(boolean toggle, final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("SET_LOCAL_MODE");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.binderObject.getObjectId());
        jsonRequest.addDataItem("is_local_mode", toggle);
        Log.i(TAG, "setLocalMode(), req={}", jsonRequest);
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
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
     * Only drops the subscription listener; the init values and the entity caches are kept, so the
     * instance can subscribe again.
     */
    @Override
    public void cleanup() {
        unsubscribePages();
    }
}
