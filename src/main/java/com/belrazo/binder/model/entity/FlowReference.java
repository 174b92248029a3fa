/*
 * Wraps a reference item in an object and lists the files it points to, along with two deletion
 * flags read from SDK properties. getFiles sends a RETRIEVE_LIST request for reference_files. It
 * turns each returned record into a BinderFile or a BinderPage carrying this reference's object
 * id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FlowReference extends EntityBase {
    private List<EntityBase> files;

    /**
     * The list is created once and cleared before each request; the listener fills the same
     * instance, so entries appear only after the listener has run.
     */
    public List<EntityBase> getFiles() {
        if(files == null) {
            files = new ArrayList<>();
        }
        files.clear();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        // The item is addressed by object id and item id, and the property data item names which
        // list to retrieve.
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "reference_files");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only a SUCCESS code is handled; any other outcome leaves the list empty after
                // the earlier clear.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> list = datas.datasWithKey("reference_files");
                        if(list != null) {
                            for(JsonResponseData d: list) {
                                String fileId = d.stringValueWithKey("id");
                                String fileType = d.stringValueWithKey("type");
                                // Records with type FILE or PAGE become entities. Any other type,
                                // including a missing one, is skipped without error.
                                if ("FILE".equals(fileType)) {
                                    BinderFile file = new BinderFile();
                                    // Both entity kinds are built with no-arg constructors and
                                    // then given the record id and this reference's object id.
                                    file.setId(fileId);
                                    file.setObjectId(mObjectId);
                                    files.add(file);
                                } else if ("PAGE".equals(fileType)) {
                                    BinderPage page = new BinderPage();
                                    page.setId(fileId);
                                    page.setObjectId(mObjectId);
                                    files.add(page);
                                }
                            }
                        }
                    }
                }
            }
        });
        return files;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }

}
