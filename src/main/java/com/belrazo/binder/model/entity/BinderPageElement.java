/*
 * Wraps a page element with typed reads of its stored properties, a cached creator, conversion to
 * a signature element, and two SDK requests sent with the element id and object id. hasResource
 * and getResourcePath return values written inside their response listeners, so their results are
 * whatever those listeners stored by the time sendRequest returns. fetchResourcePath reports only
 * through its callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link BinderPageElement} represents an element on a binder page.
 */
public class BinderPageElement extends EntityBase {
    /**
     * Result slot for hasResource, written by its response listener and reset before each request.
     */
    private boolean resourceAvailable;
    private UserObject creatorUser;

    /**
     * Get the element's type.
     */
    public int getType() {
        return (int) super.getPropertyLongValue("svg_tag_type");
    }

    /**
     * Get element's created time.
     */
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /**
     * Get element's svg content.
     */
    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    public boolean hasResource(String resourceName) {
        // An empty name returns false without sending a request.
        if (StringUtils.isEmpty(resourceName)) {
            return false;
        }

        // Reset first so a result from an earlier call cannot be returned for this name; a failed
        // response or missing data leaves it false.
        resourceAvailable = false;
        JsonRequest request = new JsonRequest("HAS_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String user_data) {
                if ((response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS)) {
                    return;
                }

                JsonResponseData datas = response.getDatas();
                if (datas == null) {
                    return;
                }

                resourceAvailable = datas.boolValueWithKey("result");

            }
        });

        return resourceAvailable;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Get a direct resource path for input resource name.
     */
    public void fetchResourcePath(final String resourceAddress, final Interactor.Callback<String> callback) {
        // An empty address returns without sending anything, and the callback is never called,
        // neither completed nor errored.
        if (StringUtils.isEmpty(resourceAddress)) {
            return;
        }

        JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceAddress);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String user_data) {

                // On success the path is read from properties.resource_path; missing data or
                // missing properties still complete the callback, with null.
                if ((response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS)) {
                    JsonResponseData datas = response.getDatas();
                    String path = null;
                    if (datas != null) {
                        JsonResponseData propertyD = datas.dataWithKey("properties");
                        if (propertyD != null) {
                            path = propertyD.stringValueWithKey("resource_path");
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(path);
                    }
                } else {
                    if (callback != null) {
                        // Any non-success response goes to onError with the response's error code
                        // and description.
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }

            }
        });

    }

    /**
     * The local path of a resource of this element, such as an image's href. The core answers
     * inside sendRequest, so the path is known when fetchResourcePath returns; null when it has
     * none.
     */
    public String getResourcePath(String resourceName) {
        // A one-element array lets the anonymous callback store the result, because captured
        // locals must be effectively final.
        final String[] path = new String[1];
        fetchResourcePath(resourceName, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String result) {
                path[0] = result;
            }

            // Errors are dropped, so a failed lookup returns null just as a missing path does.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return path[0];
    }

    public BinderSignatureElement toSignatureElement() {
        // Creates a new signature element sharing only the id and object id; its own cached signee
        // and local-signed flag start unset.
        BinderSignatureElement element = new BinderSignatureElement();
        element.setId(getId());
        element.setObjectId(getObjectId());
        return element;
    }

    public UserObject getCreator() {
        // Same creator caching as on BinderPage: the UserObject is reused while the id is
        // unchanged, replaced when it changes, and cleared to null when the id is empty.
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorUser == null || !StringUtils.equals(creatorUser.getId(), creatorId)) {
                creatorUser = new UserObject(mObjectId, creatorId);
            }
        } else {
            creatorUser = null;
        }
        return creatorUser;
    }
}
