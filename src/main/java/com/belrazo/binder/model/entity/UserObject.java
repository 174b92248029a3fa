/*
 * Wraps a user record held by EntityBase, reading each attribute by property key through the base
 * getters, and adds a few fields stored only on this object for signing colors and anonymous
 * users. Some values are derived from several properties. getName hands the name parts, the email
 * and the name property to CoreStringUtil.getFullName. getSubtitle joins organization, job title
 * and email. getOrgName prefers the profile interactor's organization name when the ids match.
 * Each of the three picture downloads keeps a request id that blocks another request for the same
 * size until the first one reports it is done. Two users count as equal through the base check, a
 * shared email, or a shared unique id in the same organization.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserObject extends EntityBase {
    /**
     * Each id is non-empty only while a download of that picture size is pending, and is set back
     * to null once a response reports the request done.
     */
    private String pictureDownloadId;
    private String picture2xDownloadId;
    private String picture4xDownloadId;

    /**
     * These are held only in this object and are not read from entity properties, so they start at
     * 0 and keep whatever the setters last stored.
     */
    private int signFieldColor;
    private int signFieldHandlerColor;

    // for anonymous user
    private String anonymousEmail;
    /**
     * Like anonymousEmail, these are set directly through the setters rather than loaded from
     * properties; the boolean starts false.
     */
    private String initials;
    private boolean anonymousUser;

    public UserObject() {
        super();
    }

    public UserObject(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk, objectId, id);
    }

    public UserObject(String id, String objectId) {
        super(id, objectId);
    }

    public int getType() {
        return super.getPropertyIntValue("member_type");
    }

    public int getLoginType() {
        return super.getPropertyIntValue("user_type");
    }

    public String getFirstName() {
        return super.getProperty("first_name");
    }

    public String getLastName() {
        return super.getProperty("last_name");
    }

    public String getName() {
        // Both name parts, the email and the raw name property are all passed to
        // CoreStringUtil.getFullName, which builds the displayed name from them.
        String name = CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), super.getProperty("name"));
        return name;
    }

    public String getPhoneNum() {
        return super.getProperty("phone_number");
    }

    public String getWorkPhoneNum() {
        return super.getProperty("work_phone_number");
    }

    public String getExtPhoneNum() {
        return super.getProperty("extension_phone_number");
    }

    public String getJobTitle() {
        return super.getProperty("title");
    }

    public String getEmail() {
        return super.getProperty("email");
    }

    public String getFacebookId() {
        return super.getProperty("facebook_id");
    }

    public String getTimezone() {
        return super.getProperty("timezone");
    }

    public String getDivision() {
        return super.getProperty("division");
    }

    public String getDepartment() {
        return super.getProperty("department");
    }

    public String getUserId() {
        return super.getProperty("user_id");
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public String getOrgId() {
        return super.getProperty("group_id");
    }

    public List<String> getUnits() {
        return super.getPropertyStringArrayValue("user_all_units");
    }

    public String getOrgName() {
        // When this user's group id equals the org id of the MyProfileInteractorImpl instance, the
        // name comes from that instance instead of the group_name property. getOrgId must return a
        // non-null value here, because equals is called on it.
        if (getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
            return MyProfileInteractorImpl.getInstance().getOrgName();
        }
        return super.getProperty("group_name");
    }

    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public String getPicture() {
        return super.getProperty("picture");
    }

    public void downloadPicture(final OnDownloadListener listener) {
        // Only one download per size runs at a time: while pictureDownloadId is set, this call
        // returns without sending a request and without using the given listener.
        if (StringUtils.isEmpty(pictureDownloadId)) {
            // A fresh random id both tags the request and marks the download as pending.
            pictureDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture", pictureDownloadId, new DownloadAdapter("picture", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String s) {
                    // The DownloadAdapter's own handling runs first. The id is cleared only when
                    // the response says the request is done, so earlier partial replies keep later
                    // calls blocked.
                    super.onResponse(jsonResponse, s);
                    if (jsonResponse.isRequestDone()) {
                        pictureDownloadId = null;
                    }
                }
            });
        }
    }

    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    public void downloadPicture2x(final OnDownloadListener listener) {
        // Follows the same one-pending-request rule as downloadPicture, using picture2xDownloadId
        // and the picture2x property.
        if (StringUtils.isEmpty(picture2xDownloadId)) {
            picture2xDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture2x", picture2xDownloadId, new DownloadAdapter("picture2x", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String s) {
                    super.onResponse(jsonResponse, s);
                    if (jsonResponse.isRequestDone()) {
                        picture2xDownloadId = null;
                    }
                }
            });
        }
    }

    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    public void downloadPicture4x(final OnDownloadListener listener) {
        // Follows the same one-pending-request rule as downloadPicture, using picture4xDownloadId
        // and the picture4x property.
        if (StringUtils.isEmpty(picture4xDownloadId)) {
            picture4xDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture4x", picture4xDownloadId, new DownloadAdapter("picture4x", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String s) {
                    super.onResponse(jsonResponse, s);
                    if (jsonResponse.isRequestDone()) {
                        picture4xDownloadId = null;
                    }
                }
            });
        }
    }

    public String getSubtitle() {
        // Joins the org name and job title with " | " and falls back to the email only when both
        // are empty. For example, org "Sales" with title "Engineer" gives "Sales | Engineer", a
        // title alone gives "Engineer", and neither gives the email.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(getOrgName())) {
            builder.append(getOrgName());
        }

        if (!TextUtils.isEmpty(getJobTitle())) {
            // The separator is added only when the org name was already written, so a title alone
            // has no leading bar.
            if (!TextUtils.isEmpty(builder)) {
                builder.append(" | ");
            }
            builder.append(getJobTitle());
        }

        if (TextUtils.isEmpty(builder)) {
            builder.append(getEmail());
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + mId + '\'' +
                ", mObjectId='" + mObjectId + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object object) {
        // The base entity's equality is tried first; the email and unique id rules below apply
        // only when it fails.
        if (super.equals(object)) {
            return true;
        }
        boolean res = false;
        if ( object != null && object instanceof UserObject) {
            UserObject other = (UserObject) object;
            String thisEmail = getEmail();
            String thatEmail = other.getEmail();
            String myUniqueId = getUniqueId();
            String thatUniqueId =  other.getUniqueId();
            String thisOrgId = getOrgId();
            String thatOrgId =  other.getOrgId();
            // Matching non-empty emails decide equality on their own, whatever the unique ids or
            // organizations are; two empty emails never match this way.
            if (StringUtils.isNotEmpty(thisEmail) && StringUtils.isNotEmpty(thatEmail) &&
                    thisEmail.equals(thatEmail))
                return true;

            // Equal non-empty unique ids count only together with the org ids: both must be empty,
            // or both set and equal. For example, unique id "u1" in orgs "g1" and "g1" is equal,
            // in "g1" and "g2" is not, and in "g1" and no org is not.
            if (!TextUtils.isEmpty(myUniqueId) && !TextUtils.isEmpty(thatUniqueId) &&
                    myUniqueId.equals(thatUniqueId)) {
                if (TextUtils.isEmpty(thisOrgId) && TextUtils.isEmpty(thatOrgId)) {
                    return true;
                }
                if (!TextUtils.isEmpty(thisOrgId) && !TextUtils.isEmpty(thatOrgId) &&
                        thisOrgId.equals(thatOrgId)) {
                    return true;
                }
            }
        }
        return res;
    }

    /**
     * Users may be equal through the base entity, the email or the unique id, so all users share
     * one hash code to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }


    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public int getSignFieldColor() {
        return signFieldColor;
    }

    public void setSignFieldColor(int signFieldColor) {
        this.signFieldColor = signFieldColor;
    }

    public int getSignFieldHandlerColor() {
        return signFieldHandlerColor;
    }

    public void setSignFieldHandlerColor(int signFieldHandlerColor) {
        this.signFieldHandlerColor = signFieldHandlerColor;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getAnonymousEmail() {
        return anonymousEmail;
    }

    public void setAnonymousEmail(String anonymousEmail) {
        this.anonymousEmail = anonymousEmail;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

}
