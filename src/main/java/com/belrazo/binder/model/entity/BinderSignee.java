/*
 * Presents one signee of a signature file as a view over stored properties: each getter reads a
 * named property through EntityBase, and the element lists are fetched with a RETRIEVE_LIST
 * request through the SDK, with light entity handles built from the returned ids. The actor and
 * the signature file are built on demand from id properties, and only the actor is cached.
 * getStatus combines this signee's submit flags with the current signature file's sign status and
 * signing order to produce a small integer code.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderSignee extends EntityBase {
    /**
     * Cached actor handle. getActor replaces it when the "actor" property names a different id,
     * and clears it when that property is empty.
     */
    public UserObject mActor;

    public UserObject getActor() {
        String strActorId = super.getProperty("actor");
        if (!StringUtils.isEmpty(strActorId)) {
            // The cached UserObject is reused only while its id still matches, so callers get the
            // same instance across calls until the actor changes.
            if (mActor == null || !StringUtils.equals(mActor.getId(), strActorId)) {
                mActor = new UserObject(mObjectId, strActorId);
            }
        } else {
            mActor = null;
        }
        return mActor;
    }

    public boolean isSubmitted() {
        return super.getPropertyBoolValue("is_submitted");
    }

    public boolean isCompleted() {
        // A signee that is submitted but has zero submitted elements falls into the declined
        // branch of getStatus, so completion needs at least one submitted element.
        return isSubmitted() && (getSubmittedElementCount() > 0);
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getElementCount() {
        return super.getPropertyIntValue("elements_count");
    }

    public int getSubmittedElementCount() {
        return super.getPropertyIntValue("submitted_elements_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getDeclineReason() {
        return getProperty("msg");
    }

    /**
     * Sends a RETRIEVE_LIST request for this item's "elements" property. The listener appends one
     * handle per returned id to the same list this method returns, so the caller sees whatever the
     * listener has added by then. A non-success response or a missing "elements" key leaves the
     * list empty.
     */
    public List<BinderSignatureElement> getElements() {
        final List<BinderSignatureElement> elements = new ArrayList<>();
        final String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "elements");

        final MxBinderSdk binderSdk = this.mBinderSdk;
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String strCookie) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS){
                    List<JsonResponseData> list = jsonResponse.getDatas().datasWithKey("elements");
                    if(list != null) {
                        for (JsonResponseData e : list) {
                            String id = e.stringValueWithKey("id");
                            BinderSignatureElement element = new BinderSignatureElement();
                            element.setId(id);
                            element.setObjectId(mObjectId);
                            elements.add(element);
                        }
                    }
                }
            }
        });
        return elements;
    }

    /**
     * Works like getElements but reads the "submitted_elements" property and the key of the same
     * name.
     */
    public List<BinderSignatureElement> getSubmittedElements() {
        final List<BinderSignatureElement> elements = new ArrayList<>();
        final String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "submitted_elements");

        final MxBinderSdk binderSdk = this.mBinderSdk;
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String strCookie) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS){
                    List<JsonResponseData> list = jsonResponse.getDatas().datasWithKey("submitted_elements");
                    if(list != null) {
                        for (JsonResponseData e : list) {
                            String id = e.stringValueWithKey("id");
                            BinderSignatureElement element = new BinderSignatureElement();
                            element.setId(id);
                            element.setObjectId(mObjectId);
                            elements.add(element);
                        }
                    }
                }
            }
        });
        return elements;
    }

    /**
     * Builds a new SignatureFile handle from "current_signature" on every call, and returns null
     * when that property is empty.
     */
    public SignatureFile getSignFile() {
        String id = getProperty("current_signature");
        if (!TextUtils.isEmpty(id)) {
            SignatureFile signFile = new SignatureFile();
            signFile.setId(id);
            signFile.setObjectId(mObjectId);
            return signFile;
        }
        return null;
    }

    /**
     * Returns 0 when there is no current signature file or this signee is not in its ordered
     * signee list. Otherwise a submitted signee gets 3 or 4, split on its submitted element count.
     * An unsubmitted one gets 5 when the file's sign status is 40, 2 or 1 under order signing
     * depending on whether it is the current signee, and 2 when order does not matter. Example:
     * unsubmitted, any other file status, order signing, another signee current → 1.
     */
    public int getStatus() {
        SignatureFile sf = getSignFile();
        // contains depends on how the signees in that list compare equal to this instance.
        if (sf == null || !sf.getOrderedSigneesToSign().contains(this)) {
            return 0;
        }
        if (isSubmitted()) {
            // submitted without any element means declined
            if (getSubmittedElementCount() == 0) {
                return 3;
            } else {
                return 4;
            }
        } else {
            // Checked before the signing-order rules, so a file with sign status 40 yields 5 for
            // every unsubmitted signee it lists.
            if (sf.getSignStatus() == 40) {
                return 5;
            }
            if (sf.isOrderSign()) {
                return sf.getCurrentSignee().equals(this) ? 2 : 1;
            } else {
                return 2;
            }
        }
    }

    public boolean isAnonymousSignee() {
        return super.getPropertyBoolValue("is_anonymous");
    }
}
