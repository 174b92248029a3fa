/*
 * Manages one binder's folders, files, pages and signature files by sending JSON requests through
 * the MxBinderSdk that SdkFactory returns. After init supplies the binder object and the two event
 * callbacks, each subscribe method registers a listener under a fresh UUID and sends a long
 * RETRIEVE_LIST request with that id. The listener routes onExecute to a list handler that answers
 * the caller, and onResponse to an update handler that sorts ADD, UPDATE and DELETE items into the
 * event callbacks. The maps filesById and signatureFilesById, filled by those handlers, decide
 * which later update items are reported at all. One-shot actions such as create, rename, copy,
 * move, delete, rotate and public links each build a request with a new UUID and turn the reply
 * into onCompleted or onError, while cleanup unregisters the subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {
    private static final String LOG_TAG = "BinderFileFolderInteractorImpl";

    /**
     * SDK handle fetched once in the constructor; every request, listener registration and
     * unregistration in this class goes through it.
     */
    private MxBinderSdk binderSdk;
    /**
     * Binder whose object id is stamped on most requests and on every entity built from a reply;
     * it is set only by init, so a method that reads it before init throws NullPointerException.
     */
    private BinderObject binderObject;
    /**
     * Receives folder, file, page and order events from the update handlers; every use checks for
     * null, so after cleanup sets it to null those events are dropped.
     */
    private OnBinderFileFolderCallback fileFolderCallback;
    /**
     * Receives signature file events from handleSignatureFilesUpdate; while null, those events are
     * dropped.
     */
    private OnSignatureFileCallback signatureFileCallback;
    /**
     * Id under which the current file subscription listener is registered and which the request
     * also carries; null once unsubscribed, so unsubscribeFiles can be called again without
     * effect.
     */
    private String fileSubscribeId;
    /**
     * Same role as fileSubscribeId, for the folder subscription.
     */
    private String folderSubscribeId;
    /**
     * Same role as fileSubscribeId, for the signature subscription.
     */
    private String signatureSubscribeId;
    /**
     * Folder passed to the latest subscribeSubFiles call; null means the file request carries no
     * item id. It also decides which ADD items are cached and supplies the item id for
     * deleteFolder.
     */
    private BinderFolder currentFolder;

    /**
     * Files by id, filled by the initial file list and by cached ADD updates; UPDATE, DELETE and
     * page operations are reported only for ids found here, so other ids are silently skipped. It
     * is cleared when subscribeSubFiles switches to a different folder object.
     */
    private Map<String, BinderFile> filesById = new HashMap<String, BinderFile>();
    /**
     * Signature files by id, filled by the initial signature list and by ADD updates and cleared
     * by subscribeSignatureFiles; UPDATE and DELETE items are reported only for ids found here.
     */
    private Map<String, SignatureFile> signatureFilesById = new HashMap<String, SignatureFile>();
    /**
     * When set, every copy method asks it for custom chat content for each file before any request
     * is sent; when null, that step is skipped and all files are copied.
     */
    private OnCustomChatContentListener customChatContentListener;

    public BinderFileFolderInteractorImpl() {
        // Only the SDK is obtained here; binderObject and both callbacks stay null until init.
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setCustomChatContentListener(OnCustomChatContentListener listener) {
        // The copy methods read this field anew on each of their recursive steps, so a change
        // takes effect even for a copy already waiting on the listener.
        customChatContentListener = listener;
    }

    @Override
    public void init(BinderObject binderObject, OnBinderFileFolderCallback fileFolderCallback,
                     OnSignatureFileCallback signatureFileCallback) {
        // Must run before any method that reads binderObject; renameFile and the rotate methods
        // take the object id from their argument instead. Null callbacks are accepted, since every
        // handler checks them before use.
        this.binderObject = binderObject;
        this.fileFolderCallback = fileFolderCallback;
        this.signatureFileCallback = signatureFileCallback;
    }

    /**
     * Turns the initial folder list into BinderFolder objects: the reply's data key holds an array
     * of folder ids, each wrapped with this binder's object id. Unlike the file and signature
     * handlers, it caches nothing.
     */
    private void handleFoldersResponse(JsonResponse resp, final Interactor.Callback<List<BinderFolder>> callback) {
        // With a null response the callback is never called, so a caller waiting on it gets
        // neither completion nor error.
        if (resp == null) {
            Log.w(LOG_TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        // Any code other than SUCCESS goes to onError with the reply's error code and description.
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFolder> arr = new ArrayList<BinderFolder>();
            String[] folderIds = resp.stringArrayValueWithKey("data");
            // A missing data array yields an empty list rather than an error; for example, SUCCESS
            // with no data completes with an empty list.
            if (folderIds != null) {
                for (String folderId : folderIds) {
                    BinderFolder folder = new BinderFolder();
                    folder.setId(folderId);
                    folder.setObjectId(binderObject.getObjectId());
                    arr.add(folder);
                }
            }
            if (callback != null) {
                callback.onCompleted(arr);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Builds a new BinderFolder for each item of the folders list and sorts it by its operation,
     * ignoring items with any other operation. Each non-empty group is then delivered in the order
     * created, updated, deleted. A non-SUCCESS update is dropped without a log line.
     */
    private void handleFoldersUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFolder> updated = new ArrayList<BinderFolder>();
            List<BinderFolder> created = new ArrayList<BinderFolder>();
            List<BinderFolder> deleted = new ArrayList<BinderFolder>();

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> folderDatas = datas.datasWithKey("folders");
                if (folderDatas != null) {
                    for (JsonResponseData i : folderDatas) {
                        String folderId = i.stringValueWithKey("id");
                        BinderFolder folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(this.binderObject.getObjectId());

                        String operation = i.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            created.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            updated.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            deleted.add(folder);
                        }
                    }
                }
            }

            // Example: items ADD f1, DELETE f2, ADD f3 give onBinderFoldersCreated with f1 and f3,
            // then onBinderFoldersDeleted with f2; onBinderFoldersUpdated is skipped because its
            // list is empty.
            if (fileFolderCallback != null) {
                if (!created.isEmpty()) {
                    fileFolderCallback.onBinderFoldersCreated(created);
                }
                if (!updated.isEmpty()) {
                    fileFolderCallback.onBinderFoldersUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    fileFolderCallback.onBinderFoldersDeleted(deleted);
                }
            }
        }
    }

    /**
     * Reads a signatures list of objects with an id key rather than a plain id array, and records
     * each SignatureFile in signatureFilesById so later UPDATE and DELETE items can find it. A
     * repeated id replaces the earlier map entry, while both objects stay in the returned list.
     */
    private void handleSignatureFilesResponse(JsonResponse resp, final Interactor.Callback<List<SignatureFile>> callback) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SignatureFile> arr = new ArrayList<SignatureFile>();
            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> sigDatas = datas.datasWithKey("signatures");
                if (sigDatas != null) {
                    for (JsonResponseData i : sigDatas) {
                        String signatureFileId = i.stringValueWithKey("id");
                        SignatureFile file = new SignatureFile();
                        file.setId(signatureFileId);
                        file.setObjectId(binderObject.getObjectId());
                        arr.add(file);
                        signatureFilesById.put(signatureFileId, file);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(arr);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Sorts signatures items by operation into lists that are created only when needed, hence the
     * null checks before each callback. ADD reuses the cached object or creates and caches one, so
     * every ADD is reported, while UPDATE and DELETE report only ids already cached and ignore the
     * rest.
     */
    private void handleSignatureFilesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SignatureFile> updated = null;
            List<SignatureFile> created = null;
            List<SignatureFile> deleted = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> sigDatas = datas.datasWithKey("signatures");
                if (sigDatas != null) {
                    for (JsonResponseData i : sigDatas) {
                        String signatureFileId = i.stringValueWithKey("id");
                        String operation = i.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // Reusing the cached object hands listeners the same instance that the
                            // initial list gave the caller.
                            SignatureFile signatureFile = signatureFilesById.get(signatureFileId);
                            if (signatureFile == null) {
                                signatureFile = new SignatureFile();
                                signatureFile.setId(signatureFileId);
                                signatureFile.setObjectId(binderObject.getObjectId());
                                signatureFilesById.put(signatureFileId, signatureFile);
                            }

                            if (created == null) {
                                created = new ArrayList<>();
                            }
                            created.add(signatureFile);
                        } else if ("UPDATE".equals(operation)) {
                            SignatureFile signatureFile = signatureFilesById.get(signatureFileId);
                            if (signatureFile != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(signatureFile);
                            }
                        } else if ("DELETE".equals(operation)) {
                            SignatureFile file = signatureFilesById.get(signatureFileId);
                            if (file != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(file);
                            }
                        }
                    }
                }
            }

            if (signatureFileCallback != null) {
                if (created != null && !created.isEmpty()) {
                    signatureFileCallback.onSignatureFilesCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    signatureFileCallback.onSignatureFilesUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    signatureFileCallback.onSignatureFilesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Same shape as the folder list handler, but every file id is also stored in filesById; that
     * is what makes later UPDATE, DELETE and page items for these files reportable.
     */
    private void handleFilesResponse(JsonResponse resp, final Interactor.Callback<List<BinderFile>> callback) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> arr = new ArrayList<BinderFile>();
            String[] fileIds = resp.stringArrayValueWithKey("data");
            if (fileIds != null) {
                for (String fileId : fileIds) {
                    BinderFile file = new BinderFile();
                    file.setId(fileId);
                    file.setObjectId(binderObject.getObjectId());
                    arr.add(file);
                    filesById.put(fileId, file);
                }
            }
            if (callback != null) {
                callback.onCompleted(arr);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Walks the files list of an update, each item keyed by id and operation, into six lists
     * created only when needed: created, updated and deleted files, plus created, updated and
     * deleted pages. Only ADD can introduce a new id; every other operation looks the file up in
     * filesById and drops the item if it is absent. After the loop, the order flags are reported
     * first, then each non-empty list.
     */
    private void handleFilesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> updated = null;
            List<BinderFile> created = null;
            List<BinderFile> deleted = null;
            List<BinderPage> updatedPages = null;
            List<BinderPage> addedPages = null;
            List<BinderPage> deletedPages = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> fileDatas = datas.datasWithKey("files");
                if (fileDatas != null) {
                    for (JsonResponseData item : fileDatas) {
                        JsonResponseData i = item;
                        String fileId = i.stringValueWithKey("id");
                        String operation = i.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            // An ADD for an unknown id builds a new file that is always reported
                            // as created. It is cached only when isInFolder(currentFolder) accepts
                            // it, so later UPDATE, DELETE or page items for a file it rejects are
                            // skipped.
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binderObject.getObjectId());
                                if (file.isInFolder(currentFolder)){
                                    filesById.put(fileId, file);
                                }
                            }
                            if (created == null) {
                                created = new ArrayList<BinderFile>();
                            }
                            created.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (updated == null) {
                                    updated = new ArrayList<BinderFile>();
                                }
                                updated.add(file);
                                // An update item may carry an event object, and only FILE_UPLOAD
                                // events change the cached file; the file is reported as updated
                                // whether or not an event is present.
                                JsonResponseData event = i.dataWithKey("event");
                                if (event != null) {
                                    if ("FILE_UPLOAD".equals(event.stringValueWithKey("name"))) {
                                        String uploadStatus = event.stringValueWithKey("upload_status");
                                        // Each upload status maps to a fixed convert status
                                        // number. UPLOADING also copies the progress, narrowed
                                        // from double to float, and DONE forces progress to 100;
                                        // an unrecognised status leaves the file untouched.
                                        if ("UPLOADING".equals(uploadStatus)) {
                                            float uploadProgress = (float) event.doubleValueWithKey("progress");
                                            file.setConvertStatus(10);
                                            file.setFileUploadProgress(uploadProgress);
                                        } else if ("DONE".equals(uploadStatus)) {
                                            file.setConvertStatus(30);
                                            file.setFileUploadProgress(100f);
                                        } else if ("ERROR".equals(uploadStatus)) {
                                            // ERROR and CONVERT_INVALID_PASSWORD change only the
                                            // convert status and keep the last progress value.
                                            file.setConvertStatus(40);
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                            file.setConvertStatus(80);
                                        }
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<BinderFile>();
                                }
                                deleted.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // Page operations need the parent file in the cache, but they build a
                            // fresh BinderPage from page_id with this binder's object id, and the
                            // page is not attached to the file object.
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (addedPages == null) {
                                    addedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = i.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(this.binderObject.getObjectId());
                                addedPages.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (updatedPages == null) {
                                    updatedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = i.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(this.binderObject.getObjectId());
                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (deletedPages == null) {
                                    deletedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = i.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(this.binderObject.getObjectId());
                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }

            // Order changes are signalled by the mere presence of file_order_update or
            // page_order_update in the data, whatever their values, and these fire before the
            // per-item callbacks.
            if (fileFolderCallback != null) {
                if (datas != null && datas.hasKey("file_order_update")) {
                    fileFolderCallback.onBinderFileOrderUpdated(null);
                }
                if (datas != null && datas.hasKey("page_order_update")) {
                    fileFolderCallback.onBinderPageOrderUpdated();
                }
                if (created != null && !created.isEmpty()) {
                    fileFolderCallback.onBinderFilesCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    fileFolderCallback.onBinderFilesUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    fileFolderCallback.onBinderFilesDeleted(deleted);
                }
                if (addedPages != null && !addedPages.isEmpty()) {
                    fileFolderCallback.onBinderPagesCreated(addedPages);
                }
                if (updatedPages != null && !updatedPages.isEmpty()) {
                    fileFolderCallback.onBinderPagesUpdated(updatedPages);
                }
                if (deletedPages != null && !deletedPages.isEmpty()) {
                    fileFolderCallback.onBinderPagesDeleted(deletedPages);
                }
            }
        }
    }

    /**
     * Replaces any earlier folder subscription and registers the new listener before sending the
     * request that carries its id. A null folder sends no item id. The caller's callback receives
     * only the initial list; later changes go to fileFolderCallback.
     */
    @Override
    public void subscribeSubFolders(BinderFolder folder, final Interactor.Callback<List<BinderFolder>> callback) {
        // Unregistering first keeps at most one folder listener registered by this object.
        unsubscribeFolders();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        folderSubscribeId = UUID.randomUUID().toString();
        // onExecute delivers the initial folder list to the caller's callback, and onResponse
        // feeds later changes into handleFoldersUpdate.
        binderSdk.registerSubscribeListener(folderSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse rsp, String eid) {
                handleFoldersResponse(rsp, callback);
            }

            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                handleFoldersUpdate(rsp);
            }
        });
        // The request reuses the listener's id as its request id.
        req.setRequestId(folderSubscribeId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        // Apart from the item id, the property value is the only request field that differs from
        // the file and signature subscriptions.
        req.addDataItem("property", "folders");
        Log.i(LOG_TAG, "subscribeSubFolders(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeSubFiles(BinderFolder folder, final Interactor.Callback<List<BinderFile>> callback) {
        // The file cache is cleared when the requested folder is a different object from
        // currentFolder, so files of the previous folder no longer match update items; passing the
        // same instance again keeps the cache.
        if (folder != currentFolder || (folder != null && !folder.equals(currentFolder))) {
            filesById.clear();
        }
        // Set before the request goes out, so ADD updates for the new subscription are checked
        // against this folder.
        currentFolder = folder;
        unsubscribeFiles();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        fileSubscribeId = UUID.randomUUID().toString();
        // onExecute fills filesById and answers the caller, and onResponse feeds later changes
        // into handleFilesUpdate.
        binderSdk.registerSubscribeListener(fileSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse rsp, String eid) {
                handleFilesResponse(rsp, callback);
            }

            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                handleFilesUpdate(rsp);
            }
        });
        req.setRequestId(fileSubscribeId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "files");
        Log.i(LOG_TAG, "subscribeSubFolders(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeSignatureFiles(final Interactor.Callback<List<SignatureFile>> callback) {
        // clear the sig file set
        signatureFilesById.clear();

        unsubscribeSignatureFiles();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        signatureSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(signatureSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse rsp, String eid) {
                handleSignatureFilesResponse(rsp, callback);
            }

            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                handleSignatureFilesUpdate(rsp);
            }
        });
        req.setRequestId(signatureSubscribeId);
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "signatures");
        Log.i(LOG_TAG, "subscribeSignatureFiles(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * A null or empty name throws IllegalArgumentException before any request, and a null parent
     * sends no item id. On success the callback gets a folder built from folder_id, or null when
     * the reply has no data.
     */
    @Override
    public void createFolder(String folderName, BinderFolder parent, final Interactor.Callback<BinderFolder> callback) {
        if (StringUtils.isEmpty(folderName)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", folderName);
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFolder newFolder = null;
                    JsonResponseData datas = rsp.getDatas();
                    if (datas != null) {
                        String folderId = datas.stringValueWithKey("folder_id");
                        BinderFolder folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binderObject.getObjectId());
                        newFolder = folder;
                    }
                    if (callback != null) {
                        callback.onCompleted(newFolder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null folder or an empty name throws IllegalArgumentException synchronously; otherwise
     * UPDATE_FOLDER is sent with the folder as item id, and success is reported with null.
     */
    @Override
    public void renameFolder(BinderFolder folder, String newName, final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", newName);
        req.setItemId(folder.getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The folder to delete travels as folder_id in the data, while the item id comes from
     * currentFolder, the folder last passed to subscribeSubFiles. If none was set, no item id is
     * sent, and the recursively flag is passed through as given.
     */
    @Override
    public void deleteFolder(BinderFolder folder, boolean recursively, final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }
        JsonRequest req = new JsonRequest("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("folder_id", folder.getId());
        req.addDataItem("recursively", recursively);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Delegates with suppressFeed set to false.
     */
    @Override
    public void copyFiles(List<BinderFile> files, UserBinder binder, BinderFolder destFolder, final Interactor.Callback<List<BinderFile>> callback) {
        copyFiles(files, binder, destFolder, false, callback);
    }

    /**
     * A null binder makes the current binder's own object id the destination. No custom chat
     * content is passed, so when a listener is set, prompting starts from the first file.
     */
    @Override
    public void copyFiles(List<BinderFile> files, UserBinder binder, BinderFolder destFolder, boolean suppressFeed,
                          final Interactor.Callback<List<BinderFile>> callback) {
        if (binder != null) {
            copyFilesWithBinderId(files, binder.getBinderId(), destFolder, suppressFeed, null, callback);
        } else {
            copyFilesWithBinderId(files, binderObject.getObjectId(), destFolder, suppressFeed, null, callback);
        }

    }

    /**
     * Copies files into another existing binder, first asking customChatContentListener for a
     * custom info per file when one is set. In that case the method calls itself once per file,
     * each time appending one answer to customChatContents, and sends BOARD_COPY_FILE only once
     * that list holds as many entries as there are files. Unlike copyFilesWithBinderId, it sends
     * both feed options and no copy_annotations or copy_comments items.
     */
    @Override
    public void copyFiles(@NonNull final List<BinderFile> files, final UserBinder binder, final BinderFolder destFolder, final boolean enableSupressFeedNew, final boolean isSupressFeed, List<ChatContent> customChatContents, final Interactor.Callback<List<BinderFile>> callback) {
        // Empty input and a missing destination id both return after a log line without calling
        // the callback.
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "copyFiles: <files> cannot be empty!");
            return;
        }

        if (binder == null || StringUtils.isEmpty(binder.getBinderId())) {
            Log.w(LOG_TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        final int size = files.size();
        // The request branch runs when no listener is set or when every file has an answer; with 3
        // files and a listener, it is reached on the fourth call, after customChatContents has
        // grown from 0 to 3 entries.
        if (customChatContentListener == null || (customChatContents != null && customChatContents.size() == size)) {
            List<String> fileIds = new ArrayList<>();
            List<String> customInfos = new ArrayList<>();
            if (customChatContentListener != null) {
                int index = 0;
                if (customChatContents != null) {
                    // Answers line up with files by position, so entry i belongs to files.get(i).
                    // Only answers marked updating contribute a file id and its custom info, which
                    // keeps fileIds and customInfos in the same order. Example: answers true,
                    // false, true for files a, b, c send files a and c.
                    for (ChatContent chatContent : customChatContents) {
                        if (chatContent.isUpdating()) {
                            fileIds.add(files.get(index).getId());
                            customInfos.add(chatContent.getOldCustomInfo());
                        }
                        index ++;
                    }
                }
                // If every answer declined, nothing is sent and the callback gets error 403 with
                // "user cancelled".
                if (customInfos.isEmpty()) {
                    Log.w(LOG_TAG, "copyFiles: no custom info!");
                    if (callback != null) {
                        callback.onError(403, "user cancelled");
                    }
                    return;
                }
            } else {
                // Without a listener, every non-null file is copied and no custom_info is sent.
                for (BinderFile file : files) {
                    if (file != null) {
                        fileIds.add(file.getId());
                    }
                }
            }

            // A BinderInteractorImpl is loaded for the source binder while the copy is pending and
            // cleaned up in the response listener, on success and on error alike.
            final BinderInteractorImpl interactor = new BinderInteractorImpl();
            interactor.load(this.binderObject.getObjectId(), null);

            JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binderObject.getObjectId());
            if (destFolder != null) {
                req.addDataItem("to_folder_id", destFolder.getId());
            }
            req.addDataItem("to_board_id", binder.getBinderId());
            req.addOptionItem("supress_feed", isSupressFeed);
            req.addOptionItem("enable_supress_feed_new", enableSupressFeedNew);
            req.addDataItem("files", fileIds);
            if (!customInfos.isEmpty()) {
                req.addDataItem("custom_info", customInfos);
            }

            Log.i(LOG_TAG, "copyFiles: req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse rsp, String eid) {
                    // The result holds one BinderFile per id in the reply's files list, stamped
                    // with this binder's object id.
                    if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        List<BinderFile> arr = new ArrayList<BinderFile>();
                        JsonResponseData data = rsp.getDatas();
                        if (data != null) {
                            List<JsonResponseData> filesData = data.datasWithKey("files");
                            if (filesData != null) {
                                for (JsonResponseData i : filesData) {
                                    String fileId = i.stringValueWithKey("id");
                                    BinderFile file = new BinderFile();
                                    file.setId(fileId);
                                    file.setObjectId(binderObject.getObjectId());
                                    arr.add(file);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(arr);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                        }
                    }
                    interactor.cleanup();
                }
            });
        } else {
            // Prompting step: the list is created on the first call, and the file asked about next
            // is the one at position customChatContents.size().
            if (customChatContents == null) {
                customChatContents = new ArrayList<>(size);
            }
            ChatContentImpl customChatContent = new ChatContentImpl();
            customChatContent.setType(ChatContent.ChatContentType.File);
            // Seeds the offered content with the current custom info of the file being asked
            // about.
            if (customChatContents.size() < size) {
                BinderFile file = files.get(customChatContents.size());
                customChatContent.setOldCustomInfo(file.getCustomInfo());
            }
            try {
                // The clone is taken before the listener runs and is the object that gets stored;
                // the handler writes its result onto it, so changes the listener makes to the
                // object it received are not kept.
                final ChatContent contents = customChatContent.clone();
                final List<ChatContent> finalCustomData = customChatContents;
                customChatContentListener.onCreateCustomChatContent(customChatContent, new
                        CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "copyFiles: result={}, customInfo={}", result, customInfo);
                        // A true result stores the returned custom info and marks the entry
                        // updating; false stores null and marks it not updating, which leaves that
                        // file out of the copy.
                        if (result) {
                            ((ChatContentImpl) contents).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) contents).setUpdating(true);
                        } else {
                            ((ChatContentImpl) contents).setOldCustomInfo(null);
                            ((ChatContentImpl) contents).setUpdating(false);
                        }
                        // Appending and then re-entering moves on to the next file. The chain
                        // continues only when the listener calls handle, and a second handle call
                        // for the same prompt would append a second entry and shift every later
                        // answer.
                        finalCustomData.add(contents);
                        copyFiles(files,
                                binder,
                                destFolder,
                                enableSupressFeedNew,
                                isSupressFeed,
                                finalCustomData,
                                callback);
                    }
                });
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the stack trace is printed and the copy stops without calling
                // the callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same prompting and request logic as the UserBinder copy, but it takes the destination binder
     * id directly. It sends a single supress_feed option and always asks for annotations to be
     * copied and comments not.
     */
    @Override
    public void copyFilesWithBinderId(@NonNull final List<BinderFile> files, @NonNull final String binderId, final BinderFolder destFolder, final boolean isSuppressFeed, List<ChatContent> customChatContents, final Interactor.Callback<List<BinderFile>> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "copyFilesWithBinderId(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(binderId)) {
            Log.w(LOG_TAG, "copyFilesWithBinderId: destBinderId cannot be empty!");
            return;
        }

        final int size = files.size();

        // Entered without a listener, or once one answer per file has been collected.
        if (customChatContentListener == null || (customChatContents != null && customChatContents.size() == size)) {
            List<String> fileIds = new ArrayList<>();
            List<String> customInfos = new ArrayList<>();
            if (customChatContentListener != null) {
                int index = 0;
                if (customChatContents != null) {
                    // Answers are matched to files by position, and declined entries drop their
                    // file from the request.
                    for (ChatContent chatContent : customChatContents) {
                        if (chatContent.isUpdating()) {
                            fileIds.add(files.get(index).getId());
                            customInfos.add(chatContent.getOldCustomInfo());
                        }
                        index ++;
                    }
                }
                // When every answer declined, the copy ends with error 403 "user cancelled" and no
                // request is sent.
                if (customInfos.isEmpty()) {
                    Log.w(LOG_TAG, "copyFiles: no custom info!");
                    if (callback != null) {
                        callback.onError(403, "user cancelled");
                    }
                    return;
                }
            } else {
                for (BinderFile file : files) {
                    if (file != null) {
                        fileIds.add(file.getId());
                    }
                }
            }

            // Kept loaded until the reply arrives, then cleaned up whether the copy succeeded or
            // failed.
            final BinderInteractorImpl interactor = new BinderInteractorImpl();
            interactor.load(this.binderObject.getObjectId(), null);

            JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binderObject.getObjectId());
            if (destFolder != null) {
                req.addDataItem("to_folder_id", destFolder.getId());
            }
            req.addDataItem("to_board_id", binderId);
            req.addOptionItem("supress_feed", isSuppressFeed);
            req.addDataItem("files", fileIds);
            if (!customInfos.isEmpty()) {
                req.addDataItem("custom_info", customInfos);
            }
            req.addDataItem("copy_annotations", true);
            req.addDataItem("copy_comments", false);
            Log.i(LOG_TAG, "copyFilesWithBinderId(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse rsp, String eid) {
                    if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        List<BinderFile> arr = new ArrayList<BinderFile>();
                        JsonResponseData data = rsp.getDatas();
                        if (data != null) {
                            List<JsonResponseData> filesData = data.datasWithKey("files");
                            if (filesData != null) {
                                for (JsonResponseData i : filesData) {
                                    String fileId = i.stringValueWithKey("id");
                                    BinderFile file = new BinderFile();
                                    file.setId(fileId);
                                    file.setObjectId(binderObject.getObjectId());
                                    arr.add(file);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(arr);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                        }
                    }
                    interactor.cleanup();
                }
            });
        } else {
            // Asks the listener about the file at position customChatContents.size(), seeded with
            // that file's custom info; each handle call appends one entry and re-enters this
            // method.
            if (customChatContents == null) {
                customChatContents = new ArrayList<>(size);
            }
            ChatContentImpl customChatContent = new ChatContentImpl();
            customChatContent.setType(ChatContent.ChatContentType.File);
            if (customChatContents.size() < size) {
                BinderFile file = files.get(customChatContents.size());
                customChatContent.setOldCustomInfo(file.getCustomInfo());
            }
            try {
                final ChatContent contents = customChatContent.clone();
                final List<ChatContent> finalCustomData = customChatContents;
                customChatContentListener.onCreateCustomChatContent(customChatContent, new
                        CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "copyFilesWithBinderId: result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) contents).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) contents).setUpdating(true);
                        } else {
                            ((ChatContentImpl) contents).setOldCustomInfo(null);
                            ((ChatContentImpl) contents).setUpdating(false);
                        }
                        finalCustomData.add(contents);
                        copyFilesWithBinderId(files,
                                binderId,
                                destFolder,
                                isSuppressFeed,
                                finalCustomData,
                                callback);
                    }
                });
            } catch (CloneNotSupportedException e) {
                // A failed clone prints the stack trace and ends the copy with no callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies files into a newly named binder. Empty files return silently, while an empty name
     * throws. With a listener it prompts once per file like the other copies, but the content it
     * offers carries no existing custom info, and on success the callback gets null rather than
     * the copied files.
     */
    @Override
    public void copyFiles(final List<BinderFile> files, @NonNull final String newBinderName, final BinderFolder destFolder, List<ChatContent> customChatContents, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        final int size = files.size();
        if (customChatContentListener == null || (customChatContents != null && customChatContents.size() == size)) {
            List<String> fileIds = new ArrayList<>();
            List<String> customInfos = new ArrayList<>();
            if (customChatContentListener != null) {
                int index = 0;
                if (customChatContents != null) {
                    for (ChatContent chatContent : customChatContents) {
                        if (chatContent.isUpdating()) {
                            fileIds.add(files.get(index).getId());
                            customInfos.add(chatContent.getOldCustomInfo());
                        }
                        index ++;
                    }
                }
                if (customInfos.isEmpty()) {
                    Log.w(LOG_TAG, "copyFiles: no custom info!");
                    if (callback != null) {
                        callback.onError(403, "user cancelled");
                    }
                    return;
                }
            } else {
                // Without a listener, every file id is sent and no custom_info is added.
                for (BinderFile file : files) {
                    fileIds.add(file.getId());
                }
            }

            JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binderObject.getObjectId());
            if (destFolder != null) {
                req.addDataItem("to_folder_id", destFolder.getId());
            }
            req.addDataItem("to_new_board_name", newBinderName);
            req.addDataItem("files", fileIds);
            if (!customInfos.isEmpty()) {
                req.addDataItem("custom_info", customInfos);
            }
            req.addDataItem("copy_annotations", true);
            req.addDataItem("copy_comments", false);
            Log.i(LOG_TAG, "copyFiles(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse rsp, String eid) {
                    if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            if (customChatContents == null) {
                customChatContents = new ArrayList<>(size);
            }
            // The content handed to the listener gets only its type here; the file's own custom
            // info is not copied in.
            ChatContentImpl customChatContent = new ChatContentImpl();
            customChatContent.setType(ChatContent.ChatContentType.File);
            try {
                final ChatContent contents = customChatContent.clone();
                final List<ChatContent> finalCustomData = customChatContents;
                customChatContentListener.onCreateCustomChatContent(customChatContent, new
                        CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "copyFiles: result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) contents).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) contents).setUpdating(true);
                        } else {
                            ((ChatContentImpl) contents).setOldCustomInfo(null);
                            ((ChatContentImpl) contents).setUpdating(false);
                        }
                        // Each answer is appended and the method re-enters until there is one
                        // answer per file.
                        finalCustomData.add(contents);
                        copyFiles(files, newBinderName, destFolder, finalCustomData, callback);
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signature files and ordinary files use different request types and name keys. The object id
     * comes from the file itself, so this path does not read binderObject. A null file returns
     * after a log line without a callback, while an empty name throws.
     */
    @Override
    public void renameFile(@NonNull BinderFile file, @NonNull String newName, final Interactor.Callback<Void> callback) {
        if (file == null) {
            Log.w(LOG_TAG, "renameFile(), < file> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        // The instanceof check means a SignatureFile passed in as a BinderFile still takes the
        // signature request.
        final boolean isSignature = file instanceof SignatureFile;

        JsonRequest req;
        if (isSignature) {
            req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new JsonRequest("FILE_PAGE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(file.getObjectId());
        if (isSignature) {
            req.addDataItem("name", newName);
        } else {
            req.addDataItem("new_name", newName);
        }

        Log.i(LOG_TAG, "renameFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends all ids in one DELETE_FILE request; null or empty input returns after a log line
     * without calling the callback.
     */
    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // When the SDK reports notifications off for this binder, the request is marked silent.
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        Log.i(LOG_TAG, "deleteFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cancelUploadingFile(@NonNull BinderFile file, final Interactor.Callback<Void> callback) {
        // Wraps the single file id in a one-element files list, the same shape deleteFiles sends.
        JsonRequest req = new JsonRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        List<String> fileIds = new ArrayList<String>();
        fileIds.add(file.getId());
        req.addDataItem("files", fileIds);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Move files on current binder to destFolder on DstBinder
     *
     * @param files      The list of BinderFile to be moved
     * @param destFolder The destination folder of the destBinder to move files.
     * @param destBinder The destination binder to move files. If the value is null,
     *                   It will move files to destFolder on current Binder.
     */
    @Override
    public void moveFiles(@NonNull List<BinderFile> files, BinderFolder destFolder, @NonNull UserBinder destBinder, final Interactor.Callback<Void> callback) {
        // Empty or null input returns after a log line without a callback. Without destFolder no
        // to_folder_id is sent, and success is reported with null.
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        if (destBinder != null) {
            req.addDataItem("to_board_id", destBinder.getBinderId());
        } else {
            req.addDataItem("to_board_id", binderObject.getObjectId());
        }
        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);

        Log.i(LOG_TAG, "moveFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Move files on current binder to a newly created binder
     *
     * @param files         The list of BinderFile to be moved
     * @param newBinderName The name to be set to created user space
     */
    @Override
    public void moveFiles(@NonNull List<BinderFile> files, BinderFolder rootFolder, @NonNull String newBinderName, final Interactor.Callback<Void> callback) {
        // Empty files return after a log line without a callback, while an empty name throws
        // before anything is sent.
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // When given, rootFolder becomes the to_folder_id; null leaves that item out.
        if (rootFolder != null) {
            req.addDataItem("to_folder_id", rootFolder.getId());
        }
        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);

        Log.i(LOG_TAG, "moveFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveFile(BinderFile srcFile, BinderFile beforeFile, final Interactor.Callback<Void> callback) {
        if (srcFile == null) {
            Log.w(LOG_TAG, "moveFile(), <srcFile> cannot be null!");
            return;
        }

        // Reorders one file within this binder by sending srcFile and, if given, beforeFile as the
        // reference file; a null beforeFile omits before_file.
        JsonRequest req = new JsonRequest("BOARD_REORDER_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("src_file", srcFile.getId());
        if (beforeFile != null) {
            req.addDataItem("before_file", beforeFile.getId());
        }
        Log.i(LOG_TAG, "moveFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Shared by the public URL requests. On success it reads url, picture_url and download_url,
     * each null when absent or when the reply has no data, and passes all three even if some are
     * null.
     */
    private void handlePublicViewUrlResponse(JsonResponse rsp, OnRequestPublicViewUrlCallback callback) {
        if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String publicUrl = null;
            String pictureUrl = null;
            String downloadUrl = null;
            JsonResponseData data = rsp.getDatas();
            if (data != null) {
                publicUrl = data.stringValueWithKey("url");
                pictureUrl = data.stringValueWithKey("picture_url");
                downloadUrl = data.stringValueWithKey("download_url");
            }
            if (callback != null) {
                callback.onRequestPublicViewUrlSuccess(publicUrl, pictureUrl, downloadUrl);
            }
        } else {
            if (callback != null) {
                callback.onRequestPublicViewUrlFailed(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public void requestPublicViewUrl(BinderFolder folder, final OnRequestPublicViewUrlCallback callback) {
        if (folder == null) {
            Log.w(LOG_TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        // A single folder is wrapped in a one-element list and sent through the list overload.
        requestPublicViewUrl(Arrays.asList(folder), callback);
    }

    @Override
    public void requestPublicViewUrl(@NonNull List<BinderFolder> folders, final OnRequestPublicViewUrlCallback callback) {
        if (folders == null) {
            Log.w(LOG_TAG, "requestPublicViewUrl(), <folders> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // An empty list still sends the request, just without a folders item.
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }
        Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String s) {
                handlePublicViewUrlResponse(rsp, callback);
            }
        });
    }

    @Override
    public void requestPublicViewUrl(@NonNull BinderFile file, final OnRequestPublicViewUrlCallback callback) {
        // Pages are passed as null, so the request carries only this one file id.
        requestPublicViewUrl(Arrays.asList(file), null, callback);
    }

    @Override
    public void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderObject.getObjectId());
        // Null lists are left out, while empty lists are sent as empty arrays; with both null, the
        // request names no items.
        if (files != null) {
            List<String> fileIds = new ArrayList<String>();
            for (BinderFile i : files) {
                fileIds.add(i.getId());
            }
            req.addDataItem("files", fileIds);
        }
        if (pages != null) {
            List<String> pageIds = new ArrayList<String>();
            for (BinderPage i : pages) {
                pageIds.add(i.getId());
            }
            req.addDataItem("pages", pageIds);
        }
        Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                handlePublicViewUrlResponse(rsp, callback);
            }
        });

    }

    @Override
    public void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files,
            List<BinderPage> pages, List<String> emails,
            String message, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderObject.getObjectId());
        // Folders, files and pages are each included only when non-empty; emails is always added
        // as given, and message only when it is not empty.
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }
        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }
        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }
        req.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }
        Log.i(LOG_TAG, "emailPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    // Pages of types 40, 20 and 60 cannot be rotated
    private boolean isPageRotatable(BinderPage page) {
        // A null page counts as not rotatable.
        return page != null
                && page.getType() != 40
                && page.getType() != 20
                && page.getType() != 60;
    }

    /**
     * Rotates every page of the file through rotatePages; a file whose getPages returns null or an
     * empty list ends in rotatePages' warning with nothing sent.
     */
    @Override
    public void rotateFile(@NonNull BinderFile file, long degrees) {
        if (file == null) {
            Log.w(LOG_TAG, "rotateFile(), < file> cannot be null!");
            return;
        }

        List<BinderPage> pages = file.getPages();
        rotatePages(pages, degrees);
    }

    /**
     * There is no callback: a failed reply is only logged. The degrees value is sent unchanged,
     * and the object id comes from the page rather than from binderObject.
     */
    @Override
    public void rotatePage(@NonNull BinderPage page, long degrees) {
        if (page == null) {
            Log.w(LOG_TAG, "rotatePage(), <page> cannot be null!");
            return;
        }

        if (!isPageRotatable(page)) {
            Log.w(LOG_TAG, "rotatePage(), the page cannot be rotatable.");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("rotate", degrees);

        Log.i(LOG_TAG, "rotatePage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String eid) {
                if (rsp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    Log.e(LOG_TAG, "rotatePage(), errorCode={}, message={}",
                            rsp.getErrorCode(), rsp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void rotatePages(@NonNull List<BinderPage> pages, long degrees) {
        if (pages == null || pages.isEmpty()) {
            Log.w(LOG_TAG, "rotatePages(), <pages> cannot be empty!");
            return;
        }

        // One UPDATE_PAGE request per page; a null or unrotatable page is skipped with a warning
        // and does not stop the others.
        for (BinderPage page : pages) {
            rotatePage(page, degrees);
        }
    }

    private void unsubscribeFolders() {
        // Unregisters only when an id is held and then forgets it, so calling this with no active
        // subscription does nothing.
        if (!StringUtils.isEmpty(folderSubscribeId)) {
            binderSdk.unregisterSubscribeListener(folderSubscribeId);
            folderSubscribeId = null;
        }
    }

    private void unsubscribeFiles() {
        // Same guard as unsubscribeFolders, applied to the file listener.
        if (!StringUtils.isEmpty(fileSubscribeId)) {
            binderSdk.unregisterSubscribeListener(fileSubscribeId);
            fileSubscribeId = null;
        }
    }

    private void unsubscribeSignatureFiles() {
        // Same guard, applied to the signature listener.
        if (!StringUtils.isEmpty(signatureSubscribeId)) {
            binderSdk.unregisterSubscribeListener(signatureSubscribeId);
            signatureSubscribeId = null;
        }
    }

    /**
     * Ends all three subscriptions and drops fileFolderCallback; signatureFileCallback, the custom
     * chat listener and both caches are left as they are.
     */
    @Override
    public void cleanup() {
        unsubscribeFolders();
        unsubscribeFiles();
        unsubscribeSignatureFiles();
        fileFolderCallback = null;
    }
}
