/*
 * Exposes a binder page's stored properties through typed reads on EntityBase. It builds related
 * entities (file, signature file, original resource, creator, comments) from ids held in those
 * properties, and it starts asynchronous path downloads. Each of the four download methods keeps
 * its own request id field. That field is set to a fresh random UUID when a request starts and
 * cleared once a response reports the request done, so at most one request per path kind is
 * outstanding. Comments are fetched with a RETRIEVE_LIST request sent through the SDK, whose
 * listener fills the list that is returned.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BinderPage} represents a page of a binder.
 */

public class BinderPage extends EntityBase {
    /**
     * Id of the pending thumbnail path request; null or empty means none is pending, and
     * downloadThumbnailPath starts a new request only in that state.
     */
    private String thumbnailRequestId;
    /**
     * Same pending-request guard, used by downloadBackgroundPath.
     */
    private String backgroundRequestId;
    /**
     * Same pending-request guard, used by downloadVectorPath.
     */
    private String vectorRequestId;
    /**
     * Same pending-request guard, used by downloadOriginalImage.
     */
    private String originalImageRequestId;

    /**
     * Cached creator, reused by getCreator while the page's stored creator id stays the same.
     */
    private UserObject creatorUser;

    /**
     * Get the id of the binder which this page belongs.
     */
    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    /**
     * Get the type of the page.
     */
    public int getType() {
        return super.getPropertyIntValue("page_type");
    }

    /**
     * Get name of this page.
     */
    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Get create time of this page.
     */
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /**
     * Get update time of this page.
     */
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Get the file item of this page.
     */
    public BinderFile getFile() {
        // Returns a new BinderFile on each call, carrying this page's object id; returns null when
        // the page has no file id.
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    /**
     * Reads the same file id as getFile but wraps it as a SignatureFile; it is a new object on
     * each call, and null when the id is empty.
     */
    public SignatureFile getSignatureFile() {
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    /**
     * Get the URL of this page.
     */
    public String getUrl() {
        return super.getProperty("url");
    }

    /**
     * Get the page number of this page.
     */
    public int getPageNumber() {
        return super.getPropertyIntValue("page_number");
    }

    /**
     * Check if this page is from server.
     */
    public boolean isServerPage() {
        return super.getPropertyBoolValue("is_server_page");
    }

    /**
     * Get the drawing canvas width of this page.
     */
    public long getWidth() {
        return super.getPropertyLongValue("width");
    }

    /**
     * Get the drawing canvas height of this page.
     */
    public long getHeight() {
        return super.getPropertyLongValue("height");
    }

    /**
     * Get the background image rotated angle of this page.
     */
    public long getRotation() {
        return super.getPropertyLongValue("rotate");
    }

    /***
     * Get the thumbnail image rotated angle of this page.
     */
    public long getThumbnailRotation() {
        return super.getPropertyLongValue("thumbnail_rotate");
    }

    /**
     * Check if this page is a empty white board.
     */
    public boolean isEmptyWhiteboard() {
        return super.getPropertyBoolValue("is_empty_whiteBoard");
    }

    /**
     * Get the element count in this page.
     */
    public int getElementCount() {
        // The stored long is narrowed to int, so only its low 32 bits survive.
        return (int) super.getPropertyLongValue("elements_count");
    }

    /**
     * Get the position type comments count in this page.
     */
    public int getPositionCommentCount() {
        return (int) super.getPropertyLongValue("position_comments_count");
    }

    /**
     * Check if there has a thumbnail for this page.
     */
    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    /**
     * Get the thumbnail path of this page.
     */
    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    /**
     * Request to download thumbnail for this page. Ignored while a previous request is pending.
     *
     * @param listener
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        // A call made while a request is pending returns at once and its listener is never
        // registered, so that listener gets no callbacks.
        if (StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailRequestId, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    super.onResponse(response, user_data);
                    // Only a response marked done clears the id; earlier responses still reach the
                    // listener through the adapter but keep later calls blocked.
                    if (response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Requests the background path the same way downloadThumbnailPath does, with its own guard
     * field, and logs the call and each response.
     */
    public void downloadBackgroundPath(OnDownloadListener listener) {
        Log.d("BinderPage", "downloadBackgroundPath()");
        if (StringUtils.isEmpty(backgroundRequestId)) {
            backgroundRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("background_path", backgroundRequestId, new DownloadAdapter("background_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    Log.d("BinderPage", "downloadBackgroundPath() response={}", response);
                    super.onResponse(response, user_data);
                    if (response.isRequestDone()) {
                        backgroundRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Requests the vector path with the same one-pending-request guard, using vectorRequestId.
     */
    public void downloadVectorPath(OnDownloadListener listener) {
        if (StringUtils.isEmpty(vectorRequestId)) {
            vectorRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("vector_path", vectorRequestId, new DownloadAdapter("vector_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    super.onResponse(response, user_data);
                    if (response.isRequestDone()) {
                        vectorRequestId = null;
                    }
                }
            });
        }
    }

    public boolean hasVector() {
        return super.getPropertyBoolValue("has_vector");
    }

    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    public String getVectorUrl() {
        return super.getProperty("vector_url");
    }

    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

    public long getVectorSize() {
        return super.getPropertyLongValue("vector_size");
    }

    public boolean hasBackground() {
        return super.getPropertyBoolValue("has_background");
    }

    public String getBackgroundPath() {
        return super.getProperty("background_path");
    }

    public boolean isGif() {
        // Builds the original resource from its id and compares its content type with image/gif;
        // with no original resource id the answer is false.
        BinderResource original = getOriginalResource();
        if (original != null && StringUtils.equals("image/gif", original.getContentType())) {
            return true;
        }
        return false;
    }

    public boolean existOriginalImage() {
        return super.getPropertyBoolValue("original_image_exist");
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    /**
     * Requests the original image path, guarded by originalImageRequestId in the same way as the
     * other downloads.
     */
    public void downloadOriginalImage(OnDownloadListener listener) {
        if (StringUtils.isEmpty(originalImageRequestId)) {
            originalImageRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("original_image_path", originalImageRequestId, new DownloadAdapter("original_image_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    super.onResponse(response, user_data);
                    if (response.isRequestDone()) {
                        originalImageRequestId = null;
                    }
                }
            });
        }
    }

    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    public boolean hasOriginalResource() {
        return super.getPropertyBoolValue("has_original_resource");
    }

    public BinderResource getOriginalResource() {
        // A new BinderResource is built on each call, sharing this page's object id; null is
        // returned when no original resource id is stored.
        String resourceId = super.getProperty("original_resource");
        if (StringUtils.isNotEmpty(resourceId)) {
            BinderResource resource = new BinderResource();
            resource.setId(resourceId);
            resource.setObjectId(mObjectId);
            return resource;
        }
        return null;
    }

    public Map<String, String> getPageTags() {
        // Parses the page_tags property as a JSON object into a new map; an empty or absent
        // property gives an empty map. For example, the tag string {"k":"v"} yields the single
        // entry k=v.
        Map<String, String> pageTags = new HashMap<String, String>();
        String tagStr = super.getProperty("page_tags");
        if (!StringUtils.isEmpty(tagStr)) {
            try {
                JSONObject json = new JSONObject(tagStr);
                Iterator<?> keys = json.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = json.getString(key);
                        pageTags.put(key, value);
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only printed. The map keeps whatever entries were put before
                // the exception, which is none when the string itself is not valid JSON.
                e.printStackTrace();
            }
        }
        return pageTags;
    }

    public boolean isPlayable() {
        int pageType = getType();
        // Page types 30, 40 and 70 count as playable; every other type does not.
        if (pageType == 30 || pageType == 40 ||
                pageType == 70) {
            return true;
        }
        return false;
    }

    public boolean isScreenShare() {
        return 80 == getType();
    }

    public boolean isWhiteBoard() {
        // Only page type 0 counts as a whiteboard here.
        if (getType() == 0) {
            return true;
        }

        return false;
    }

    public boolean hasAnnotation() {
        // True only when the narrowed element count is positive; zero or a negative value gives
        // false.
        if (getElementCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Get this page sequence.
     */
    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public long getThumbnailSequence() {
        // Reads the long stored under thumbnail, a separate property from the has_thumbnail flag
        // and thumbnail_path.
        return super.getPropertyLongValue("thumbnail");
    }

    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }

    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    public boolean isSignature() {
        return super.getPropertyBoolValue("is_signature");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public UserObject getCreator() {
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // The cached UserObject is kept while the stored creator id matches its id, and it is
            // replaced when the id changes; an empty id clears the cache and returns null.
            if (creatorUser == null || !StringUtils.equals(creatorUser.getId(), creatorId)) {
                creatorUser = new UserObject(mObjectId, creatorId);
            }
        } else {
            creatorUser = null;
        }
        return creatorUser;
    }

    public List<BinderComment> getComments() {

        // Filled by the response listener below; the method returns this list as it stands when
        // sendRequest returns.
        final List<BinderComment> list = new ArrayList<BinderComment>();
        String requestId = UUID.randomUUID().toString();
        // Asks the SDK for the page_comments list, naming this page as the item within its binder
        // object.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "page_comments");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String user_data) {
                // On any non-success response nothing is added, so the returned list stays empty.
                if ((response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS)) {
                    return;

                }

                List<JsonResponseData> dataList = response.getDatas().datasWithKey("page_comments");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String commentId = data.stringValueWithKey("id");

                        // Each comment is built from its id alone, plus this page's object id.
                        BinderComment comment = new BinderComment();
                        comment.setId(commentId);
                        comment.setObjectId(mObjectId);
                        list.add(comment);
                    }
                }
            }

        });
        return list;
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comments_count");
    }

    @Override
    public String toString() {
        // Appends page type and width:height to the base text. For example, a type 0 page of 800
        // by 600 adds " pageType=0 size=(800:600)".
        return super.toString() + " pageType=" + getType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }
}
