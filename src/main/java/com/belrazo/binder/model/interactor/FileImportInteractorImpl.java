/*
 * Builds and sends SDK requests that create files of several kinds, or upload an original file, in
 * the binder set by init(). Each public create or upload method first checks that init() ran. If a
 * custom chat content listener is set and no chat content was passed, the method gives the
 * listener a fresh File-type content and then re-enters itself with a clone that carries the
 * listener's custom info. The second pass builds a JsonRequest, sends it, and routes the reply
 * through handleCreateFileResponse, which turns a returned file id into a BinderFile for the
 * callback. Uploads first fetch an upload feed id pair through generateUploadFileFeed.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance works on one binder. init() must run before any create or upload method, and those
 * methods throw IllegalStateException otherwise. The listener set through
 * setCustomChatContentListener decides whether a call goes through the custom-info round trip
 * before its request is sent.
 */
public class FileImportInteractorImpl implements FileImportInteractor {
    /**
     * Log tag for request and response traces. The custom-info handlers log under their own fixed
     * tag instead.
     */
    private final static String TAG = "FileImportInteractorImpl";

    /**
     * Target binder. Its object id goes on every request here and on each BinderFile built from a
     * reply. It is null until init() runs.
     */
    private BinderObject binderObject;
    /**
     * Obtained once from SdkFactory at construction. Every request goes through its sendRequest,
     * and its isSendNotificationOff decides the silent flag of each CREATE_FILE request.
     */
    private MxBinderSdk sdk;
    /**
     * When non-null, a create or upload call made without chat content sends nothing until this
     * listener calls back its handler. When null, requests are built and sent directly.
     */
    private OnCustomChatContentListener customChatContentListener;

    /**
     * Takes the SDK from the factory but sets no binder, so init() must follow before any create,
     * upload or feed call.
     */
    public FileImportInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
    }

    /**
     * Replaces the binder for all later calls. Requests already sent keep the object id they were
     * built with. handleCreateFileResponse, however, reads this field when a reply arrives, so a
     * BinderFile gets the object id of whichever binder is set at that moment.
     */
    @Override
    public void init(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    /**
     * Sets or clears (null) the hook used by every create and upload method. The field is read on
     * each call, so a change affects only calls made after it.
     */
    @Override
    public void setCustomChatContentListener(OnCustomChatContentListener customChatContentListener) {
        this.customChatContentListener = customChatContentListener;
    }

    /**
     * Sends a CREATE_FILE request of type whiteboard, and the result arrives only through
     * callback. Zero width or height fall back to fixed defaults, and a null name is sent as an
     * empty string.
     */
    @Override
    public void createWhiteboardFile(final BinderFolder folder,
                                     final int width,
                                     final int height,
                                     final String name,
                                     final boolean suppressFeed,
                                     final ChatContent chatContent,
                                     final Interactor.Callback<BinderFile> callback)
    {
        // Precondition shared by every public create and upload method: init() must have set a
        // binder, and this check runs before any argument check or listener step.
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // The listener round trip runs only on a first call made without chat content. The
        // re-entered call passes a non-null chat content, which skips this block and ends the
        // recursion after one level.
        if (customChatContentListener != null && chatContent == null) {
            // The listener receives this fresh File-type content. Whatever it changes on it does
            // not reach the request, because the re-entered call works from the copy.
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            try {
                // The clone is taken before the listener sees newContent. The re-entered call
                // uses this clone, and the only thing carried over from the handler is customInfo.
                ChatContent contentCopy = newContent.clone();
                // The handler may run during this call or later. Whenever it runs, a positive
                // result re-enters this method with the same arguments plus the prepared copy, and
                // a negative result reports error 403 to the callback.
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createWhiteboardFile(), result={}, customInfo={}", result, customInfo);
                        // The result flag alone decides between sending and cancelling; customInfo
                        // is used only on the positive path.
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // contentCopy is non-null and marked updating, so the re-entered call
                            // goes straight to building the request and adds customInfo as
                            // custom_info when it is non-empty.
                            createWhiteboardFile(folder, width, height, name, suppressFeed, contentCopy, callback);
                        } else {
                            if (callback != null) {
                                // Cancellation is reported as error 403 with a fixed message, and
                                // no request is sent. With a null callback a cancellation is
                                // silent.
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the listener is never called, so no request is sent and the
                // callback is not invoked.
                e.printStackTrace();
            }
            // Nothing is sent on this pass; any request comes from the re-entered call inside the
            // handler.
            return;
        }
        // Each request gets a new random request id, so two calls with identical arguments still
        // produce distinct requests.
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // Marked silent only when the SDK reports notifications off for this binder's object id;
        // otherwise the silent flag is left at its default.
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "whiteboard");
        // Example: width 0 and height 600 send width 768 and height 600. Negative values are not
        // zero, so they pass through unchanged.
        if (width != 0) {
            req.addDataItem("width", width);
        } else {
            req.addDataItem("width", 768);
        }
        if (height != 0) {
            req.addDataItem("height", height);
        } else {
            req.addDataItem("height", 1024);
        }
        // A null name is sent as an empty string, so the name item is always present in the
        // whiteboard request.
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        // custom_info is added only on the re-entered pass. The content must be marked updating
        // and carry non-empty custom info from the listener, so an empty or null customInfo sends
        // no custom_info item at all.
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }
        // Without a folder, no item id is set on the request.
        if (folder != null) {
            req.setItemId(folder.getId());
        }

        // The option key is spelled exactly supress_feed in every request built here.
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createWhiteboardFile(), req={}", req);
        // The reply goes to handleCreateFileResponse, which is the only place that calls the
        // callback once a request has been sent.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Shared reply handler for all create and upload requests. On SUCCESS it extracts a file id
     * and calls onCompleted with a new BinderFile, or with null when no id is found. On ERROR it
     * forwards the error code and description. Any other code type reaches neither callback
     * method.
     */
    private void handleCreateFileResponse(final JsonResponse response, final Interactor.Callback<BinderFile> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", response);
        BinderFile newBinderFile = null;
        final JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            String id = null;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                // The id may come in two shapes: a list under file_id whose first entry holds
                // item_id, or a plain string under file_id. Example: file_id as the list
                // [{item_id: F1}] gives F1, while file_id as the string F2 with no list gives F2.
                List<JsonResponseData> items = datas.datasWithKey("file_id");
                if (items == null || items.isEmpty()) {
                    id = datas.stringValueWithKey("file_id");
                } else if (items.get(0) != null) {
                    id = items.get(0).stringValueWithKey("item_id");
                }

                Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                // An empty or null id yields no BinderFile, and onCompleted still runs, with null.
                if (!StringUtils.isEmpty(id)) {
                    newBinderFile = new BinderFile();
                    newBinderFile.setId(id);
                    // The object id is read from the field now, at reply time, not when the
                    // request was built.
                    newBinderFile.setObjectId(binderObject.getObjectId());
                }
            }
            // A success whose datas are null also reaches this point, completing with a null file.
            if (callback != null) {
                callback.onCompleted(newBinderFile);
            }
        } else {
            // Response code types other than SUCCESS and ERROR fall through here without any
            // callback.
            if (codeType == JsonResponse.ResponseCodeType.ERROR) {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }

    }

    /**
     * Sends a CREATE_FILE request of type url and returns what sendRequest returns; the file
     * itself still arrives through callback. Unlike the other create methods, an empty name is
     * left out rather than sent as an empty string.
     */
    @Override
    public JsonResponse createUrlFile(final BinderFolder binderFolder,
                                      final String url,
                                      final String name,
                                      final boolean suppressFeed,
                                      final ChatContent chatContent,
                                      final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // Checked before the listener branch, so an empty or null url throws even when a listener
        // is set.
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            // Holds the re-entered call's return value from inside the handler, because the
            // anonymous class cannot assign a local variable of the enclosing method.
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createUrlFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // The inner call's return is stored so the outer call can hand it
                            // back.
                            JsonResponse jsonResponse1 = createUrlFile(binderFolder, url, name, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            // Read right after the listener returns. It holds a response only if the handler
            // already ran and re-entered during onCreateCustomChatContent. Otherwise null is
            // returned here, and any request is sent later by the handler.
            return jsonResponse.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Type url with the url itself as data. Unlike the media types, no width, height or path
        // items are sent.
        req.addDataItem("type", "url");
        req.addDataItem("url", url);
        // Empty and null names are both omitted from the url request.
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }
        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createUrlFile(), req={}", req);

        // The returned value comes straight from sendRequest; the callback is still driven only by
        // handleCreateFileResponse.
        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type web that refers to path, and the result arrives only
     * through callback. It follows the same init, argument and listener steps as the other create
     * methods.
     */
    @Override
    public void createWebFile(final BinderFolder binderFolder,
                              final String path,
                              final String name,
                              final int width,
                              final int height,
                              final String thumbnailPath,
                              final boolean suppressFeed,
                              final ChatContent chatContent,
                              final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // An empty or null path throws before the listener is consulted.
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createWebFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // Re-enters with every original argument unchanged, plus the updating
                            // copy that carries customInfo.
                            createWebFile(binderFolder, path, name, width, height, thumbnailPath, suppressFeed, contentCopy, callback);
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

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Type web with the path as data. A null name becomes an empty string, as in the
        // whiteboard request.
        req.addDataItem("type", "web");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createWebFile(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type image with progress reporting. It returns sendRequest's
     * result, or, when the listener branch runs, the re-entered call's result if the handler has
     * already run, and null otherwise.
     */
    @Override
    public JsonResponse createImageFile(final BinderFolder binderFolder,
                                        @NonNull final String path,
                                        final String name,
                                        final long width,
                                        final long height, String thumbnailPath,
                                        final String originalPath,
                                        final boolean suppressFeed,
                                        final ChatContent chatContent,
                                        final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // The path is checked at run time as well, because a null or empty path throws here
        // regardless of the annotation.
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createImageFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // The inner result is kept so the outer call can return it when the
                            // handler runs during the listener call.
                            JsonResponse jsonResponse1 = createImageFile(binderFolder, path, name, width, height, thumbnailPath, originalPath, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            return jsonResponse.get();
        }
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Progress reporting is requested for image, PDF, video, clip and upload requests, but not
        // for whiteboard, url, web, audio or location requests.
        req.setReportProgress(true);
        req.addDataItem("type", "image");
        // Width and height go out as given. Unlike the whiteboard request, zero gets no default.
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }

        // The thumbnail path and the original path are added only when non-empty, whereas the name
        // item is always present.
        if (!StringUtils.isEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }

        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        // The original path is added after the folder item id; the order of these steps does not
        // change what the request carries.
        if (!StringUtils.isEmpty(originalPath)) {
            req.addDataItem("original_path", originalPath);
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createImageFile(), req={}", req);
        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type pdf with progress reporting, and the result arrives only
     * through callback. It uses the same init, path and listener steps as the image request.
     */
    @Override
    public void createPdfFile(final BinderFolder binderFolder,
                              @NonNull final String path,
                              final String name,
                              final long numberOfPages,
                              long totalSize,
                              final String thumbnailPath,
                              final String originalPath,
                              final boolean suppressFeed,
                              final ChatContent chatContent,
                              final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createPdfFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // Re-enters with all original arguments plus the prepared copy, so the
                            // second pass skips the listener.
                            createPdfFile(binderFolder, path, name, numberOfPages, totalSize, thumbnailPath, originalPath, suppressFeed, contentCopy, callback);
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
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        // Type pdf with path and name as data; a null name becomes an empty string.
        req.addDataItem("type", "pdf");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createPdfFile(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type video with progress reporting. Like createImageFile, it
     * returns sendRequest's result, or the re-entered call's result when the handler ran during
     * the listener call.
     */
    @Override
    @Deprecated
    public JsonResponse createVideoFile(final BinderFolder binderFolder,
                                        @NonNull final String path,
                                        final String name,
                                        final long width,
                                        final long height,
                                        String backgroundPath,
                                        String thumbnailPath,
                                        final long mediaLength,
                                        final boolean suppressFeed,
                                        final ChatContent chatContent,
                                        final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createVideoFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            JsonResponse jsonResponse1 = createVideoFile(binderFolder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            return jsonResponse.get();
        }
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        // Video, clip and audio requests carry the same fields: path, name, optional thumbnail and
        // background paths, width, height and media_length. They differ in type and, for audio, in
        // progress reporting.
        req.addDataItem("type", "video");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        // Thumbnail and background paths are added only when non-empty, so null and "" both omit
        // the item.
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        // media_length goes out as given, including zero; no defaults are applied to width, height
        // or length.
        req.addDataItem("media_length", mediaLength);

        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createVideoFile(), req={}", req);

        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request whose type is note, with the same media fields as the video
     * request, and the result arrives only through callback.
     */
    @Override
    public void createClipFile(final BinderFolder binderFolder,
                               @NonNull final String path,
                               final String name,
                               final long width,
                               final long height,
                               String backgroundPath,
                               String thumbnailPath,
                               final long mediaLength,
                               final boolean suppressFeed,
                               final ChatContent chatContent,
                               final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createClipFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            createClipFile(binderFolder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, contentCopy, callback);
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
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        // Clip files are created with type note, so a reply here cannot be told apart by type from
        // other note creations.
        req.addDataItem("type", "note");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }
        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createClipFile(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type audio without progress reporting, and the result arrives
     * only through callback. Width, height and media length are sent as for video.
     */
    @Override
    public void createAudioFile(final BinderFolder binderFolder,
                                final String path,
                                final String name,
                                final long width,
                                final long height,
                                String backgroundPath,
                                String thumbnailPath,
                                final long mediaLength,
                                final boolean suppressFeed,
                                final ChatContent chatContent,
                                final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createAudioFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            createAudioFile(binderFolder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, contentCopy, callback);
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
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Type audio. Unlike video and clip, this request does not call setReportProgress.
        req.addDataItem("type", "audio");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }
        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createAudioFile(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a CREATE_FILE request of type geo_location with optional tags. It returns
     * sendRequest's result, or the re-entered call's result when the handler ran during the
     * listener call.
     */
    @Override
    public JsonResponse createLocationFile(final BinderFolder binderFolder,
                                           final String path,
                                           final String name,
                                           final long width,
                                           final long height,
                                           String thumbnailPath,
                                           final Map<String, String> tags,
                                           final boolean suppressFeed,
                                           final ChatContent chatContent,
                                           final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "createAudioFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // The tags map is passed through unchanged, so the re-entered call
                            // rebuilds the same tag list.
                            JsonResponse jsonResponse1 = createLocationFile(binderFolder, path, name, width, height, thumbnailPath, tags, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            return jsonResponse.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Type geo_location with path, name, width, height and an optional thumbnail path,
        // followed by any tags.
        req.addDataItem("type", "geo_location");
        req.addDataItem("path", path);
        if (name != null) {
            req.addDataItem("name", name);
        } else {
            req.addDataItem("name", "");
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        // Each map entry becomes an object with name and string_value. Example: {label: north}
        // sends tags [{name: label, string_value: north}]. An empty map still sends an empty tags
        // list, while a null map sends no tags item.
        if (tags != null) {
            List<JSONObject> tagList = new ArrayList<>();

            Set<String> keys = tags.keySet();
            try {
                // The order of tags follows the map's own key iteration order, so a map without
                // defined ordering yields an unspecified tag order.
                for (String key : keys) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("name", key);
                    jobj.put("string_value", tags.get(key));
                    tagList.add(jobj);

                }
            } catch (JSONException e) {
                // A JSON failure ends the loop, but the tags already collected are still sent
                // below.
                e.printStackTrace();
            }

            req.addDataItem("tags", tagList);
        }

        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "createLocationFile(), req={}", req);

        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Uploads the file at originalPath with an UPLOAD_ORIGINAL_FILE request. It first asks
     * generateUploadFileFeed for an upload feed id and file id, and returns null if either is
     * empty. Otherwise it returns sendRequest's result, with the reply going through
     * handleCreateFileResponse.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder binderFolder,
                                           final String originalPath,
                                           final String originalFileName,
                                           final boolean suppressFeed,
                                           final ChatContent chatContent,
                                           final Interactor.Callback<BinderFile> callback)
    {

        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // An empty or null originalPath throws before the listener step.
        if (StringUtils.isEmpty(originalPath)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "uploadResourceFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            JsonResponse jsonResponse1 = uploadResourceFile(binderFolder, originalPath, originalFileName, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            return jsonResponse.get();
        }
        Log.d(TAG, "uploadResourceFile(), path={}, fileName={}", originalPath, originalFileName);

        // The feed object is filled in by the response listener inside generateUploadFileFeed, not
        // by that method's return value.
        UploadFileFeed feed = new UploadFileFeed();
        generateUploadFileFeed(feed);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", feed.mFeedId, feed.mFileId);

        // The ids are checked as soon as generateUploadFileFeed returns. The upload goes ahead
        // only if that request's listener has already filled the feed. Otherwise null is returned,
        // and the callback is never called for this upload.
        if (StringUtils.isEmpty(feed.mFeedId) || StringUtils.isEmpty(feed.mFileId)) {
            // failed.
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        // Unlike the CREATE_FILE requests, the upload request is never marked silent.
        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.setReportProgress(true);

        req.addDataItem("path", originalPath);
        if (originalFileName != null) {
            req.addDataItem("name", originalFileName);
        } else {
            req.addDataItem("name", "");
        }
        // The upload carries both ids obtained from the feed request.
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);

        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        req.addOptionItem("supress_feed", suppressFeed);
        Log.i(TAG, "uploadResourceFile(), req={}", req);

        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Follows the same flow as the path variant. The path data is the Uri's string form, and the
     * request also sets use_file_descriptor.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder binderFolder,
                                           final Uri uri,
                                           final String originalFileName,
                                           final boolean suppressFeed,
                                           final ChatContent chatContent,
                                           final Interactor.Callback<BinderFile> callback)
    {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // A null uri throws before the listener step; no check is made on the Uri's contents.
        if (uri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }
        Log.d(TAG, "uploadResourceFile: uri={}, fileName={}", uri, originalFileName);
        if (customChatContentListener != null && chatContent == null) {
            ChatContentImpl newContent = new ChatContentImpl();
            newContent.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> jsonResponse = new AtomicReference<>(null);
            try {
                ChatContent contentCopy = newContent.clone();
                customChatContentListener.onCreateCustomChatContent(newContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "uploadResourceFile(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl)contentCopy).setOldCustomInfo(customInfo);
                            ((ChatContentImpl)contentCopy).setUpdating(true);
                            // Re-enters with the same Uri and file name, and its result is stored
                            // for the outer return.
                            JsonResponse jsonResponse1 = uploadResourceFile(binderFolder, uri, originalFileName, suppressFeed, contentCopy, callback);
                            jsonResponse.set(jsonResponse1);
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
            return jsonResponse.get();
        }

        UploadFileFeed feed = new UploadFileFeed();
        generateUploadFileFeed(feed);

        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", feed.mFeedId, feed.mFileId);

        // TextUtils.isEmpty treats null and empty strings alike, matching the path variant's
        // StringUtils check.
        if (TextUtils.isEmpty(feed.mFeedId) || TextUtils.isEmpty(feed.mFileId)) {
            // failed.
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.setReportProgress(true);

        // The Uri is sent in its string form under the same path key the path variant uses.
        req.addDataItem("path", uri.toString());
        if (originalFileName != null) {
            req.addDataItem("name", originalFileName);
        } else {
            req.addDataItem("name", "");
        }
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);

        if (chatContent != null) {
            if (chatContent.isUpdating()) {
                if (!TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
            }
        }

        if (binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }

        req.addOptionItem("supress_feed", suppressFeed);
        // Set only by the Uri variant, alongside the Uri string given as path.
        req.addOptionItem("use_file_descriptor", true);

        Log.i(TAG, "uploadResourceFile(), req={}", req);

        return sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends GET_UPLOAD_FEED_ID for the current binder. On SUCCESS with data, it writes
     * upload_feed_id and upload_file_id into the caller's feed object. The method returns once
     * sendRequest returns, and the fields change only when the listener runs; they stay untouched
     * on error or when no data comes back.
     */
    @Override
    public void generateUploadFileFeed(final UploadFileFeed feed) {
        // A null feed is logged and ignored, and no request is sent.
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike the public create methods, there is no init() check here, so binderObject must
        // already be set.
        req.setObjectId(binderObject.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                // Only a SUCCESS reply writes ids; other code types leave the feed as the caller
                // created it.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        // Both ids are written together from the same reply, and the upload
                        // methods require both to be non-empty.
                        feed.mFeedId = datas.stringValueWithKey("upload_feed_id");
                        feed.mFileId = datas.stringValueWithKey("upload_file_id");
                    }
                }
            }
        });
    }
}
