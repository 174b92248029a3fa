/*
 * Adapts one SDK response stream into download-listener calls. Each response is routed by its code
 * type, so one request can produce several progress callbacks before a final completion or error
 * callback. The key given at construction picks which entry of the response's properties object is
 * delivered on success.
 */
package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * operation adapter: translate from BinderSdk's callback to EntityBase's
 * {@link EntityBase.OnDownloadListener}
 */
public class DownloadAdapter implements MxBinderSdk.OnResponseListener {
    private final String propertyKey;
    private final EntityBase.OnDownloadListener listener;

    public DownloadAdapter(String key, EntityBase.OnDownloadListener listener) {
        this.propertyKey = key;
        this.listener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        JsonResponse.ResponseCodeType type = response.getCodeType();
        if (type == JsonResponse.ResponseCodeType.SUCCESS) {
            // Success
            String propertyValue = null;
            // On success the value stays null when the response has no data, no properties object,
            // or no entry for the key, and onComplete still fires with that null.
            JsonResponseData data = response.getDatas();
            if (data != null) {
                JsonResponseData property = data.dataWithKey("properties");
                if (property != null) {
                    propertyValue = property.stringValueWithKey(propertyKey);
                }
            }

            // Callback
            if (listener != null) {
                listener.onComplete(requestId, propertyValue);
            }

        } else if (type == JsonResponse.ResponseCodeType.PENDING) {
            // Both counts stay 0 when a pending response carries no data, so a listener can see a
            // 0 of 0 update.
            long totalBytes = 0;
            long bytes = 0;
            // Progress
            JsonResponseData data = response.getDatas();
            if (data != null) {
                totalBytes = data.longValueWithKey("total_bytes");
                bytes = data.longValueWithKey("bytes");
            }

            // Callback
            if (listener != null) {
                listener.onProgressUpdate(requestId, bytes, totalBytes);
            }

        } else {
            // Error
            if (listener != null) {
                listener.onError(requestId, response.getErrorCode(), response.getErrorDescription());
            }

        }
    }
}
