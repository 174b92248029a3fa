/*
 * File entity inside a binder that exposes stored properties and builds handles for related pages,
 * folder, original resource and creator. Each related handle is cached per field and rebuilt only
 * when the referenced id changes, or cleared when the id becomes empty. Progress combines a
 * locally set convert status with an upload fraction, while separate getters report the
 * server-side conversion status. getPages asks the SDK for the page list through a request and
 * fills the returned list from the response callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class BinderFile extends EntityBase {
    /**
     * Locally tracked status set through setConvertStatus, independent of the server status read
     * by getServerConvertStatus.
     */
    private int             convertStatus    = 0;
    private float           uploadProgress;

    private BinderPage      firstPage;
    private BinderFolder    parent;
    private BinderResource  originalResource;
    private UserObject      creator;

    /**
     * Falls back to the first page's name when the name property is empty; if there is no first
     * page either, the empty or null name is returned.
     */
    public String getName() {
        String name = super.getProperty("name");

        if( StringUtils.isEmpty( name )) {
            BinderPage page = getFirstPage();
            if( page != null ) {
                return page.getName();
            }
        }
        
        return name;
    }

    /**
     * Sends a RETRIEVE_LIST request for this item's pages property and returns the list that the
     * response listener appends to. That list holds pages only once a SUCCESS response has been
     * handled; other response codes leave it empty.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> list = new ArrayList<BinderPage>();
        final String requestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "pages");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                JsonResponse.ResponseCodeType type = response.getCodeType();

                if (type == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The datas result is cast through a raw List so each element is treated as
                    // response data. Null entries are skipped, and each remaining entry becomes a
                    // page handle carrying only its id and this file's object id.
                    List<JsonResponseData> listOfResult = (List<JsonResponseData>) (List) response.getDatas().datasWithKey(
                            "pages");

                    for (JsonResponseData data : listOfResult) {
                        if (data == null) {
                            continue;
                        }

                        String pageId = data.stringValueWithKey("id");

                        BinderPage page = new BinderPage();
                        page.setId(pageId);
                        page.setObjectId(mObjectId);

                        list.add(page);
                    }
                }
            }
        }

        );

        return list;
    }

    public int getPageCount() {
        return ( int ) super.getPropertyLongValue("page_count");
    }

    public BinderPage getFirstPage() {
        String pageUid = super.getProperty("first_page");
        if (!StringUtils.isEmpty(pageUid)) {
            if (firstPage == null || !StringUtils.equals(pageUid, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(pageUid);
                firstPage.setObjectId(mObjectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public BinderFolder getParent() {
        String parentId = super.getProperty("parent");
        if (!StringUtils.isEmpty(parentId)) {
            if (parent == null || !StringUtils.equals(parent.getId(), parentId)) {
                parent = new BinderFolder();
                parent.setId(parentId);
                parent.setObjectId(mObjectId);
            }
        } else {
            parent = null;
        }
        return parent;
    }

    /**
     * Prefers the extension of the original resource's name and falls back to the file name when
     * that is empty. For example, a resource named report.pdf gives pdf, and with no resource a
     * name of notes.txt gives txt.
     */
    public String getExtension() {
        String extension = null;

        BinderResource resource = getOriginalResource();
        if (resource != null) {
            extension = FilenameUtils.getExtension(resource.getName());
        }

        if (StringUtils.isEmpty(extension)) {
            extension = FilenameUtils.getExtension(getName());
        }

        return extension;
    }

    /**
     * True when the parent is the same object as the target or equal to it, so a null target
     * matches a file that has no parent.
     */
    public boolean isInFolder(BinderFolder target) {
        BinderFolder parent = getParent();
        return parent == target || (parent != null && (parent.equals(target)));
    }

    public BinderResource getOriginalResource() {
        String orgResourceUID = super.getProperty("original_resource");
        if (!StringUtils.isEmpty(orgResourceUID)) {
            if (originalResource == null
                    || !StringUtils.equals(orgResourceUID, originalResource.getId())) {
                originalResource = new BinderResource();
                originalResource.setId(orgResourceUID);
                originalResource.setObjectId(mObjectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public boolean isServerFile() {
        return super.getPropertyBoolValue("is_server_file");
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int status) {
        convertStatus = status;
    }

    public int getServerConvertStatus() {
        return super.getPropertyIntValue("file_covert_status");
    }

    public int getTotalConvertedPages() {
        return super.getPropertyIntValue("converted_page_count");
    }

    public int getTotalPages() {
        return super.getPropertyIntValue("total_page_count");
    }

    public void setFileUploadProgress(float process) {
        uploadProgress = process;
    }

    /**
     * Only local convert status 10 or 30 yields progress. Status 10 scales the upload fraction, so
     * 0.25 gives 25.0, and status 30 reports 100; any other status reports 0.
     */
    public float getTotalProgress() {
        float progress = 0.0f;

        switch (convertStatus) {
        case 10:
            progress = 100.0f * uploadProgress;
            break;
        case 30:
            progress = 100.0f;
            break;
        default:
            break;
        }

        return progress;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * The signature file carries only this file's id and object id.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setId(getId());
        file.setObjectId(getObjectId());
        return file;
    }

    /**
     * Same caching rule as the page and folder handles, but builds a UserObject from the object id
     * and the creator id.
     */
    public UserObject getCreator() {
        String value = super.getProperty("creator");

        if (StringUtils.isEmpty(value)) {
            creator = null;
        } else if (creator == null || !StringUtils.equals(creator.getId(), value)) {
            creator = new UserObject(mObjectId, value);
        }

        return creator;
    }

    public boolean isResourceInvalidPassword() {
        return getServerConvertStatus() == 80;
    }

    public boolean isResourceConverting() {
        int status = getServerConvertStatus();
        if( status == 20 ||
                status == 10 ) {
            return true;
        }
        return false;
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }
}
