/*
 * Reads organization branding from the binder SDK's property store. The org tags JSON is read once
 * from the current user's org_tags property, parsed and cached in orgTags, and both getTagValue
 * overloads read from that cache until cleanup() clears it. The cover path, watermark path,
 * branding flag and logo flag are read synchronously from properties of the org id given by
 * MyProfileInteractorImpl. Each falls back to null or false when the profile, org id or SDK is
 * missing. getDefaultBrandingCoverPath instead asks the server for the cover path through
 * getPropertyValueAsync and reports back through a DownloadAdapter.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingInteractorImpl implements BrandingInteractor {
    private final static String TAG = "BrandingInteractorImpl";
    /**
     * Set once in the constructor; methods check it for null and return defaults instead of
     * calling it.
     */
    private final MxBinderSdk binderSdk;

    /**
     * A null value means not loaded yet. An empty org_tags property leaves it null, so the next
     * lookup reads the property again.
     */
    private JSONObject orgTags;

    public BrandingInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * When the SDK is missing, this returns a fresh empty object that is not cached.
     */
    private JSONObject getOrgTags() {
        if (binderSdk == null) {
            return new JSONObject();
        }
        if (orgTags == null) {
            String tags = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_tags");
            Log.d(TAG, "getOrgTags(), json={}", tags);
            try {
                // With empty tag text, orgTags stays null and null is returned; the getTagValue
                // null checks then fall back to defaultValue.
                if (!TextUtils.isEmpty(tags))
                    orgTags = new JSONObject(tags);
            } catch (JSONException e) {
                // When the JSON is malformed, an empty object is cached, so every key returns its
                // default until cleanup() and no further reads are made.
                orgTags = new JSONObject();
            }
        }
        return orgTags;
    }

    @Override
    public int getTagValue(String key, int defaultValue) {
        JSONObject tags = getOrgTags();
        // optInt also returns defaultValue when the stored value cannot be read as a number.
        if (tags != null)
            return tags.optInt(key, defaultValue);
        return defaultValue;
    }

    public String getBrandingBinderCoverPath() {

        MyProfileInteractor myprofile = MyProfileInteractorImpl.getInstance();
        if (myprofile != null) {
            String orgId = myprofile.getOrgId();
            if (!StringUtils.isEmpty(orgId) && binderSdk != null)
                return binderSdk.getPropertyStringValue(orgId, "", "branding_binder_cover_path");
        }
        return null;
    }


    public void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener) {
        final String value = "branding_binder_cover_path";
        // The id is created before branching, so the early empty-string completions below also
        // carry a request id.
        final String requestId = UUID.randomUUID().toString();
        MyProfileInteractor myprofile = MyProfileInteractorImpl.getInstance();
        if (myprofile != null) {
            String orgId = myprofile.getOrgId();
            if (!StringUtils.isEmpty(orgId)) {
                // The request asks for this org's branding_binder_cover_path; DownloadAdapter is
                // given the property name and the caller's listener, and super.onResponse passes
                // each response on to it.
                this.getPropertyValueAsync(value, requestId, orgId, new DownloadAdapter(value, listener) {
                    @Override
                    public void onResponse(JsonResponse info, String requestId) {
                        super.onResponse(info, requestId);
                        if (info.isRequestDone()) {
                        }
                    }
                });
            } else {
                // With no org id, no request is sent and the listener completes at once with an
                // empty string.
                listener.onComplete(requestId, StringUtils.EMPTY);
            }
        } else {
            listener.onComplete(requestId, StringUtils.EMPTY);
        }
    }

    /**
     * Builds a RETRIEVE_PROPERTY request for a single named property on objId. With no SDK it
     * returns without sending anything, and the listener is then never called.
     */
    protected void getPropertyValueAsync(String value, String requestId, String objId, MxBinderSdk.OnResponseListener listener) {
        if (binderSdk == null)
            return;

        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(objId);

        request.addDataItem("properties", Arrays.asList(value));

        if (listener != null) {
            // Progress reporting is turned on only when a listener is present to receive the
            // progress.
            request.setReportProgress(true);
        }
        binderSdk.sendRequest(request, listener);
    }

    @Override
    public String getBrandingClipWaterMarkPath() {
        MyProfileInteractor myprofile = MyProfileInteractorImpl.getInstance();
        if (myprofile != null) {
            String orgId = myprofile.getOrgId();
            if (!StringUtils.isEmpty(orgId) && binderSdk != null)
                return binderSdk.getPropertyStringValue(orgId, "", "branding_record_water_mark_path");
        }
        return null;
    }

    @Override
    public String getTagValue(String key, String defaultValue) {
        JSONObject tags = getOrgTags();
        if (tags != null) {
            // optString returns defaultValue for a missing key and turns a non-string value into
            // its text form.
            return tags.optString(key, defaultValue);
        }

        return defaultValue;
    }

    @Override
    public boolean hasBranding() {
        MyProfileInteractor myprofile = MyProfileInteractorImpl.getInstance();
        if (myprofile != null) {
            String orgId = myprofile.getOrgId();
            if (!StringUtils.isEmpty(orgId) && binderSdk != null)
                return binderSdk.getPropertyBoolValue(orgId, "", "org_has_branding");
        }
        return false;
    }

    @Override
    public boolean isHideBelrazoLogo() {
        MyProfileInteractor myprofile = MyProfileInteractorImpl.getInstance();
        if (myprofile != null) {
            String orgId = myprofile.getOrgId();
            if (!StringUtils.isEmpty(orgId) && binderSdk != null)
                return binderSdk.getPropertyBoolValue(orgId, "", "org_is_hide_belrazo_logo");
        }
        return false;
    }

    public void cleanup() {
        // Only the tag cache is dropped; the other getters read the SDK on every call and hold no
        // cache.
        orgTags = null;

    }

}
