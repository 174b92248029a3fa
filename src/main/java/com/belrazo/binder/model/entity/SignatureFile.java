/*
 * Represents a signature document whose fields are read from stored properties under its object id
 * and id. Related signees, pages, creator and converted PDF are built as small entities that hold
 * just an id and the same object id. Signee and page lists come from RETRIEVE_LIST requests,
 * collecting the ids from each successful response. setSignStatus sends a SIGNATURE_SET_SIGNING
 * request whose result is only logged. The file travels in a Parcel as its id and object id.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SignatureFile extends BinderFile implements Parcelable {
    private static final String TAG = SignatureFile.class.getSimpleName();
    /**
     * Cached creator, replaced when the stored creator id changes and cleared when that id is
     * empty.
     */
    private BinderMember creator;

    public int getSignStatus() {
        return super.getPropertyIntValue("status");
    }

    @Override
    public BinderMember getCreator() {

        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // update cached item if we have a new one
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                creator = new BinderMember();
                creator.setId(creatorId);
                creator.setObjectId(mObjectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    @Override
    public String getName() {
        return super.getProperty("name");
    }

    public String getOrderNumber() {
        return super.getProperty("order_number");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public BinderSignee mySignee() {
        // Builds a new signee on each call from the my_signee property, or returns null when that
        // property is null or empty.
        String id = super.getProperty("my_signee");

        if (!StringUtils.isEmpty(id)) {
            BinderSignee signee = new BinderSignee();
            signee.setId(id);
            signee.setObjectId(mObjectId);
            return signee;
        }

        return null;
    }

    /**
     * For ordered doc, find the current signee (first unsigned)
     * otherwise just return the mySignee if not signed yet
     */
    public BinderSignee getCurrentSignee() {
        // When signing is not ordered, the user's own unsubmitted signee is preferred. Otherwise,
        // or when that signee is missing or already submitted, the first unsubmitted signee in
        // list order is returned, and null if all are submitted or the list is empty.
        if (!isOrderSign()) {
            // check if mySignee
            BinderSignee signee = mySignee();
            if (signee != null && !signee.isSubmitted()) {
                return signee;
            }
        }

        // find the first unsigned signee
        for (BinderSignee signee : getOrderedSignees()) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }
        return null;
    }

    public boolean isOrderSign() {
        return super.getPropertyBoolValue("sign_by_order");
    }

    /**
     * Keeps only signees with at least one element, in their original order.
     */
    public List<BinderSignee> getOrderedSigneesToSign() {
        List<BinderSignee> signees = new ArrayList<>();
        for (BinderSignee signee : getOrderedSignees()) {
            if (signee.getElementCount() > 0) {
                signees.add(signee);
            }
        }
        return signees;
    }

    public List<BinderSignee> getOrderedSignees() {
        // Each call sends a new request, and the returned list is the same one the response
        // listener appends to, so it holds whatever that listener has added by the time the caller
        // reads it.
        final List<BinderSignee> datas = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "signee");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // A non-success response adds nothing to the list, and null entries are
                    // skipped.
                    List<JsonResponseData> signees = (List<JsonResponseData>) (List) response.getDatas()
                            .datasWithKey("signee");
                    for (JsonResponseData data : signees) {
                        if (data == null) {
                            continue;
                        }
                        String id = data.stringValueWithKey("id");
                        BinderSignee signee = new BinderSignee();
                        signee.setId(id);
                        signee.setObjectId(mObjectId);
                        datas.add(signee);
                    }
                }
            }
        });

        return datas;
    }

    @Override
    public int getPageCount() {
        // Each call issues a fresh page request through getPages, as does getFirstPage.
        return getPages().size();
    }

    @Override
    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        // Returns null when no pages were collected.
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    @Override
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "pages");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> p = (List<JsonResponseData>) (List) response.getDatas()
                            .datasWithKey("pages");
                    for (JsonResponseData data : p) {
                        if (data == null) {
                            continue;
                        }
                        String id = data.stringValueWithKey("id");
                        BinderPage page = new BinderPage();
                        page.setId(id);
                        page.setObjectId(mObjectId);
                        pages.add(page);
                    }
                }
            }
        });

        return pages;
    }

    public boolean isSigning() {
        return super.getPropertyBoolValue("is_signing");
    }

    public void setSignStatus(boolean isSigning) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("SIGNATURE_SET_SIGNING");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("is_signing", isSigning);

        // The outcome is only logged; callers are not notified.
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    Log.i(TAG, "setSignStatus: completed");
                } else {
                    Log.e(TAG, "setSignStatus: errorCode={}, errorMsg={}", response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    public BinderResource getConvertedPdf() {
        String id = super.getProperty("converted_pdf_resource");
        // An absent or empty property means there is no converted PDF, so the result is null.
        if (id == null || id.equals("")) {
            return null;
        }
        BinderResource resource = new BinderResource();
        resource.setId(id);
        resource.setObjectId(mObjectId);
        return resource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id and then the object id; createFromParcel reads them back in the same
        // order, so the two must change together.
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    public static final Parcelable.Creator<SignatureFile> CREATOR = new Parcelable.Creator<SignatureFile>() {

        @Override
        public SignatureFile createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            // Only the two ids are restored; nothing else travels in the parcel.
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(id);
            signatureFile.setObjectId(objectId);
            return signatureFile;
        }

        @Override
        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };
}
