/*
 * Models a folder inside a binder as reads of entity properties, keyed by the folder id (mId)
 * within the binder (mObjectId). Scalar getters read one property each. getSubFolders and
 * getSubFiles send a RETRIEVE_LIST request and fill a list kept on this instance, calling
 * findSubFolder or findSubFile so that ids already present are skipped. The parent folder and each
 * child are new instances carrying only an id and the same object id, so any further data comes
 * from their own getters.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A folder in a binder.
 *
 */
public class BinderFolder extends EntityBase {

    /**
     * Reserved folder id; isSignFolder compares this instance's id with it, not any property.
     */
    public static final String SIGN_FOLDER_ID = "sign_folder";

    /**
     * Caches filled by getSubFolders and getSubFiles. Each is null until the first call; after
     * that it only grows, because no code here removes entries.
     */
    private List<BinderFolder> subFolders = null;
    private List<BinderFile> subFiles = null;

    /**
     * Linear search by id used for deduplication. Null entries are skipped, and a null list, an
     * empty list or no match returns null, which tells the caller to add a new folder.
     */
    private BinderFolder findSubFolder(String folderId) {
        if (subFolders != null && !subFolders.isEmpty()) {
            for (BinderFolder binderFolder : subFolders) {
                if (binderFolder != null && StringUtils.equals(binderFolder.getId(), folderId)) {
                    return binderFolder;
                }
            }
        }
        return null;
    }

    private BinderFile findSubFile(String fileId) {
        if (subFiles != null && !subFiles.isEmpty()) {
            for (BinderFile binderFile : subFiles) {
                if (binderFile != null && StringUtils.equals(binderFile.getId(), fileId)) {
                    return binderFile;
                }
            }
        }
        return null;
    }

    /**
     * Get the folder's name.
     */
    public String getName() {
        return getProperty("name");
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    /**
     * sub folders in this folder.
     *
     * @return a list of BinderFolder
     */
    public List<BinderFolder> getSubFolders() {
        // The list is created once and reused, so every call returns the same list object and each
        // response appends only ids not already in it.
        if (subFolders == null) subFolders = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "folders");
        // Entries are added inside the listener, so whether they are present when the list is
        // returned below depends on when sendRequest invokes it. A non-success response leaves the
        // list unchanged.
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> folders = datas.datasWithKey("folders");
                    for (JsonResponseData data : folders) {
                        String folderId = data.stringValueWithKey("id");
                        // Example: if an earlier call added folder a and a response now lists a
                        // and b, only b is appended.
                        if (findSubFolder(folderId) == null) {
                            BinderFolder binderFolder = new BinderFolder();
                            binderFolder.setObjectId(mObjectId);
                            binderFolder.setId(folderId);
                            subFolders.add(binderFolder);
                        }
                    }
                }
            }
        });

        return subFolders;
    }

    /**
     * sub files in this folder.
     *
     * @return a list of BinderFile
     */
    public List<BinderFile> getSubFiles() {

        // Same pattern as getSubFolders, using the files property and the subFiles cache.
        if (subFiles == null) subFiles = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "files");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> files = datas.datasWithKey("files");
                    for (JsonResponseData data : files) {
                        String fileId = data.stringValueWithKey("id");
                        // Deduplicates against files gathered by earlier calls as well as earlier
                        // entries in this response.
                        if (findSubFile(fileId) == null) {
                            BinderFile binderFile = new BinderFile();
                            binderFile.setObjectId(mObjectId);
                            binderFile.setId(fileId);
                            subFiles.add(binderFile);
                        }
                    }
                }
            }
        });

        return subFiles;
    }

    /**
     * This folder's parent folder
     */
    public BinderFolder getParent() {
        BinderFolder bindEntity = null;

        String parent = getProperty("parent");
        // An empty or missing parent property returns null rather than an empty folder; a new
        // instance is built on every call, with no caching.
        if (!StringUtils.isEmpty(parent)) {
            bindEntity = new BinderFolder();
            bindEntity.setId(parent);
            bindEntity.setObjectId(mObjectId);
        }

        return bindEntity;
    }

    /**
     * Whether this folder is deleted.
     */
    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    /**
     * Get the sequence of the folder.
     */
    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public boolean isSignFolder() {
        return SIGN_FOLDER_ID.equals(mId);
    }

    /**
     * Reads folder_type as an int; isSignFolder does not use it, because it checks the id instead.
     */
    public int getType() {
        return getPropertyIntValue("folder_type");
    }
}
