/*
 * Wraps an entry item inside an object, exposing its name, type, times and length as SDK property
 * reads, and offers two request-based operations. downloadThumbnailPath starts at most one
 * thumbnail retrieval at a time, tracked by thumbnailRequestId. getEntries asks for the entries
 * list and fills a reusable list from the response, creating a child Entry for each returned id
 * that shares this entry's object id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Entry extends EntityBase {
    /**
     * Non-empty while a thumbnail request is in flight; the listener clears it once the response
     * reports the request done.
     */
    private String thumbnailRequestId;
    /**
     * Reused by every getEntries call and returned to the caller, so a held reference sees the
     * contents of the latest request.
     */
    private List<Entry> entries = new ArrayList<>();



    /**
     * Runs the no-arg EntityBase constructor, so the SDK comes from SdkFactory and both ids stay
     * empty until set.
     */
    public Entry() {
    }
    public String getName() {
        return super.getProperty("name");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public boolean hasThumbnail() {
        return true;
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public long getModifiedTime() {
        return super.getPropertyLongValue("modified");
    }

    public long getLength() {
        return super.getPropertyLongValue("length");
    }

    public long getSubItemCount() {
        return super.getPropertyLongValue("length");
    }

    public void downloadThumbnailPath(final OnDownloadListener downloadListener) {
        // While a request is pending, later calls return without sending anything, and their
        // listener is never notified.
        if(StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailRequestId,
                    new DownloadAdapter("thumbnail_path", downloadListener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if(response.isRequestDone()) {
                                // Resetting only on the final response lets the next call start a
                                // new download, while intermediate responses leave the guard in
                                // place.
                                thumbnailRequestId = null;
                            }
                        }
                    });
        }
    }

    public List<Entry> getEntries() {
        // Cleared before the request so that results from an earlier call are not mixed with the
        // new ones.
        entries.clear();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "entries");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // On a non-success code, a missing data block or a missing entries key, the list
                // stays empty.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> list = datas.datasWithKey("entries");
                        if(list != null) {
                            for(JsonResponseData d: list) {
                                String binderId = d.stringValueWithKey("id");
                                // Each child gets only an id and this entry's object id; its
                                // properties are read from the SDK when asked for.
                                Entry entry = new Entry();
                                entry.setId(binderId);
                                entry.setObjectId(mObjectId);
                                entries.add(entry);
                            }
                        }
                    }
                }
            }
        });
        return entries;
    }
}
