/*
 * Represents a binder reference whose getFiles call sends a RETRIEVE_LIST request for
 * reference_files. It turns each returned entry into a BinderFile or a BinderPage, both carrying
 * this reference's object id. The result list is a single field reused across calls.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * {@link BinderReference} represents a reference in a binder.
 *
 */
public class BinderReference extends EntityBase {
    /**
     * One list shared by every getFiles call; callers holding an earlier result see it cleared and
     * refilled.
     */
    private List<EntityBase> files;

    /**
     * Get the file list of this reference.
     */
    public List<EntityBase> getFiles() {
        if (files == null) {
            files = new ArrayList<EntityBase>();
        }
        // Cleared before the request so entries from a previous call are not repeated; a failed
        // response returns it empty.
        files.clear();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "reference_files");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String user_data) {
                if ((response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS)) {
                    return;
                }

                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    List<JsonResponseData> list = datas.datasWithKey("reference_files");

                    if (list != null) {
                        for (JsonResponseData data : list) {
                            String id = data.stringValueWithKey("id");
                            String type = data.stringValueWithKey("type");
                            // Entries of type FILE become BinderFile and entries of type PAGE
                            // become BinderPage. Any other type is skipped, so the list can be
                            // shorter than the response.
                            if ("FILE".equals(type)) {
                                BinderFile file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(mObjectId);
                                files.add(file);
                            } else if ("PAGE".equals(type)) {
                                BinderPage page = new BinderPage();
                                page.setId(id);
                                page.setObjectId(mObjectId);
                                files.add(page);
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
