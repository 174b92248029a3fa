/*
 * Base for entity wrappers that read the properties of one object and item pair through an
 * MxBinderSdk, addressed by an object id and an item id. Subclasses call the protected typed
 * getters. These return a fallback when no SDK is set and otherwise query the SDK. While caching
 * is switched on, each result is memoised in a per-instance map keyed by property name.
 * getPropertyValueAsync sends a RETRIEVE_PROPERTY request for one property and hands the response
 * to a listener. Identity in equals and hashCode rests only on the item id and the object id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class EntityBase {
    protected String mId;
    protected String mObjectId;
    protected MxBinderSdk mBinderSdk;
    /**
     * Off by default, so every getter call goes to the SDK until setCacheEnabled(true) is called.
     */
    private boolean cacheEnabled = false;

    /**
     * Holds values of mixed types keyed by property name. Each typed getter casts what it finds,
     * so a name cached through one getter must be read back through the same getter or the cast
     * throws ClassCastException.
     */
    private Map<String,Object> propertyCache = new HashMap<>();

    public EntityBase(MxBinderSdk binderSdk, String objectId, String id) {
        mBinderSdk = binderSdk;
        mObjectId = objectId;
        mId = id;
    }

    /**
     * Both ids start as empty strings, and the SDK comes from SdkFactory through the two-string
     * constructor; callers fill the ids later with setObjectId and setId.
     */
    public EntityBase() {
        this("", "");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    /**
     * The no-arg and one-arg constructors both end here, so every entity built without an explicit
     * SDK gets SdkFactory.getBinderSdk().
     */
    public EntityBase(String objectId, String id) {
        this(SdkFactory.getBinderSdk(), objectId, id);
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Returns 0 without an SDK. With caching on, the first read stores the boxed result and later
     * reads return it without calling the SDK, even if the server value has changed.
     */
    protected int getPropertyIntValue(String property) {
        if (mBinderSdk == null)
            return 0;
        if (cacheEnabled) {
            if (propertyCache.containsKey(property))
                return (Integer) propertyCache.get(property);
            int v = mBinderSdk.getPropertyIntValue(mObjectId, mId, property);
            propertyCache.put(property, v);
            return v;
        } else
            return mBinderSdk.getPropertyIntValue(mObjectId, mId, property);
    }

    protected long getPropertyLongValue(String property) {
        if (mBinderSdk == null)
            return 0;
        if (cacheEnabled) {
            if (propertyCache.containsKey(property))
                return (Long) propertyCache.get(property);
            long v = mBinderSdk.getPropertyLongValue(mObjectId, mId, property);
            propertyCache.put(property, v);
            return v;
        } else
            return mBinderSdk.getPropertyLongValue(mObjectId, mId, property);
    }

    /**
     * The SDK returns the value as a string, which is parsed with Float.valueOf. A null or empty
     * string yields defaultValue, and a non-numeric string throws NumberFormatException. Example:
     * "2.5" gives 2.5f, and "" gives defaultValue.
     */
    protected float getPropertyFloatValue(String property, float defaultValue) {
        if (mBinderSdk == null)
            return defaultValue;
        if (cacheEnabled) {
            if (propertyCache.containsKey(property))
                return (Float) propertyCache.get(property);

            String s = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
            // An empty result is returned without being cached, so the next call asks the SDK
            // again.
            if (StringUtils.isEmpty(s))
                return defaultValue;
            float v = Float.valueOf(s);
            propertyCache.put(property, v);
            return v;
        } else {
        String s = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
        return StringUtils.isEmpty(s) ? defaultValue : Float.valueOf(s);
        }
    }

    /**
     * Returns null without an SDK. A null answer from the SDK is cached too, and containsKey makes
     * later calls return that null instead of retrying.
     */
    protected String getProperty(String property) {
        if (mBinderSdk == null)
            return null;
        if (cacheEnabled) {
            if (propertyCache.containsKey(property))
                return (String) propertyCache.get(property);
            String s = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
            propertyCache.put(property, s);
            return s;
        } else
            return mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
    }

    protected boolean getPropertyBoolValue(String property) {
        if (mBinderSdk == null)
            return false;
        if (cacheEnabled) {
            if (propertyCache.containsKey(property))
                return (Boolean) propertyCache.get(property);
            boolean result = mBinderSdk.getPropertyBoolValue(mObjectId, mId, property);
            propertyCache.put(property, result);
            return result;
        } else
            return mBinderSdk.getPropertyBoolValue(mObjectId, mId, property);
    }

    /**
     * Does nothing when no SDK is set, and the listener is then never called.
     */
    protected void getPropertyValueAsync(String property, String requestId,
                                         MxBinderSdk.OnResponseListener responseListener) {
        if (mBinderSdk == null)
            return;

        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_PROPERTY");
        jsonRequest.setRequestId(requestId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.setItemId(mId);
        // The properties item is a one-element list, so each request asks for exactly one
        // property.
        jsonRequest.addDataItem("properties", Arrays.asList(property));

        // Progress reporting is requested only when a listener exists to receive the updates.
        if (responseListener != null) {
            jsonRequest.setReportProgress(true);
        }

        mBinderSdk.sendRequest(jsonRequest, responseListener);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    protected boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Clears the cache on every call, whether enabling or disabling, so turning caching off and on
     * again discards values read earlier.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        propertyCache.clear();
    }

    /**
     * Objects of different subclasses never compare equal. The SDK, the cache flag and the cached
     * values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityBase that = (EntityBase) o;

        EqualsBuilder builder = new EqualsBuilder();
        return builder.append(mId, that.mId)
                      .append(mObjectId, that.mObjectId)
                      .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entities hash alike.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        return builder.append(mId)
                      .append(mObjectId)
                      .toHashCode();
    }
    /**
     * Uses the same caching scheme as the other getters. With caching on, the cached list instance
     * itself is returned to every caller.
     */
    protected ArrayList<String> getPropertyStringArrayValue(String prop) {
        if(mBinderSdk == null)
            return null;
        if(cacheEnabled) {
            if(propertyCache.containsKey(prop))
                return (ArrayList<String>)propertyCache.get(prop);
            ArrayList<String> v = mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, prop);
            propertyCache.put(prop, v);
            return v;
        } else {
            return mBinderSdk.getPropertyStringArrayValue(mObjectId,mId,prop);
        }
    }
    /**
     * Callback for file downloads. Progress reports bytes out of total, and completion and error
     * both carry the request id the download was started with.
     */
    public interface OnDownloadListener {
        void onComplete(String requestId, String filePath);
        void onProgressUpdate(String requestId, long bytes, long total);
        void onError(String requestId, int errorCode, String error);
    }
}
