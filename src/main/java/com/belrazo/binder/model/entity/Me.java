/*
 * Represents the signed-in user. It overrides UserObject getters with this user's property names
 * and adds organisation, signature, SIP, notification and team accessors, each a read of an SDK
 * property. Picture downloads are guarded per size by a request id field, so at most one 2x
 * request and one 4x request run at a time. Portal and subscription flags are read from the
 * organisation object named by org_id, and teams are built from the teams string array.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Me extends UserObject {

    /**
     * Each field is non-empty while a download of that picture size is pending and is cleared when
     * the response reports the request done.
     */
    private String picture2xRequestId;
    private String picture4xRequestId;

    public Me() {
        super();
    }

    public Me(String binderId, String userId) {
        super(binderId, userId);
    }

    @Override
    public String getOrgName() {
        return super.getProperty("org_name");
    }

    @Override
    public String getUserId() {
        return super.getProperty("user_id");
    }

    @Override
    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    @Override
    public String getName() {
        // The combined name comes from CoreStringUtil.getFullName, given the first name, last
        // name, email and name property in that order.
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(),
                super.getProperty("name"));
    }

    @Override
    public String getJobTitle() {
        return super.getProperty("title");
    }

    @Override
    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    @Override
    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    @Override
    public void downloadPicture2x(final OnDownloadListener downloadListener) {
        // A second call made while a download is pending returns at once, and its listener
        // receives nothing.
        if (StringUtils.isEmpty(picture2xRequestId)) {
            picture2xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture2x", picture2xRequestId,
                    new DownloadAdapter("picture2x", downloadListener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                picture2xRequestId = null;
                            }
                        }
                    });
        }
    }

    @Override
    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    @Override
    public void downloadPicture4x(final OnDownloadListener downloadListener) {
        // Same guard as the 2x download, tracked by a separate field so the two sizes do not block
        // each other.
        if (StringUtils.isEmpty(picture4xRequestId)) {
            picture4xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture4x", picture4xRequestId,
                    new DownloadAdapter("picture4x", downloadListener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                picture4xRequestId = null;
                            }
                        }
                    });
        }
    }

    @Override
    public int getType() {
        return super.getPropertyIntValue("member_type");
    }

    @Override
    public String getDivision() {
        return super.getProperty("division");
    }

    @Override
    public String getDepartment() {
        return super.getProperty("department");
    }

    @Override
    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    @Override
    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    @Override
    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public boolean isOrgMember() {
        // True only when member_type equals 3.
        return getType() == 3;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public int getLevelType() {
        return super.getPropertyIntValue("level_type");
    }

    public boolean isSipRegistered() {
        return super.getPropertyBoolValue("is_sip_registered");
    }

    public String getSipRegistrationMessage() {
        return super.getProperty("sip_registration_message");
    }
    
    public int getUnreadVoiceMailCount() {
        // The long count is narrowed with a cast, so values outside the int range wrap.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }

    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    public boolean isOrgOwner() {
        return super.getPropertyBoolValue("is_org_owner");
    }

    public boolean hasSignature() {
        return super.getPropertyBoolValue("has_signature");
    }

    public boolean hasInitialsText() {
        return super.getPropertyBoolValue("has_initials_text");
    }

    public boolean hasInitials() {
      return super.getPropertyBoolValue("has_initials");
    }

    public String getSignature() {
        return super.getProperty("signature");
    }

    @Override
    public String getInitials() {
      return super.getProperty("initials");
    }

    public String getInitialsText() {
        return super.getProperty("initials_text");
    }

    public String getOrgType() {
        // A null or empty org_type falls back to the fixed string below.
        String orgType = super.getProperty("org_type");
        if(StringUtils.isNotEmpty(orgType)) {
            return orgType;
        }else {
            return "belrazo-business-single";
        }
    }

    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    public boolean hasPortal() {
        // Without an org id there is no organisation object to query, so the result is false.
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        } else {
            // Queries the organisation object by its id with an empty item id, bypassing this
            // entity's cache.
            return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_portal");
        }
    }

    public boolean hasSubscription() {
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        } else {
            return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_subscription");
        }
    }
    
    public int getBinderNotificationLevel() {
        return getPropertyIntValue("board_notification_level");
    }
    
    public int getMeetNotificationLevel() {
        return getPropertyIntValue("session_notification_level");
    }
    
    public boolean isEmailNotificationsEnabled() {
        return getPropertyBoolValue("enable_notification_emails");
    }

    public List<UserTeam> getTeams() {
        List<UserTeam> teams = new ArrayList<UserTeam>();
        // A null array, which is what the getter returns when no SDK is set, gives an empty list.
        List<String> teamIDs = super.getPropertyStringArrayValue("teams");
        if(teamIDs != null) {
            for (String teamId : teamIDs) {
                UserTeam team = new UserTeam();
                team.setId(teamId);
                // Each team's object id is the SDK's current user id, not this entity's object id.
                team.setObjectId(mBinderSdk.getUserId());
                teams.add(team);
            }
        }
        return teams;
    }

    public long getServerTime() {
        return getPropertyLongValue("appproxy_server_time");
    }

    public long getUserLasestMentionMeTime() {
        return super.getPropertyLongValue("latest_mentionme_time");
    }
}
