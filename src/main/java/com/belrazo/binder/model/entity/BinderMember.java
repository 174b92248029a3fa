/*
 * Extends the user view with binder membership data read from properties. Role checks compare the
 * access_type value, kind checks compare getType(), and the team is a cached UserTeam that is
 * rebuilt whenever the group id changes.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class BinderMember extends UserObject {

    private UserTeam team;

    private int getAccessType() {
        return getPropertyIntValue("access_type");
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    /**
     * @return whether this bot user or not.
     */
    public boolean isBot() {
        // Uses the same login type value 100 that BinderObject.getMembers(true) filters out.
        return getLoginType() == 100;
    }

    public boolean isOrg() {
        return getType() == 2;
    }

    public boolean isTeam() {
        return getType() == 1;
    }

    public boolean isOrgMember() {
        return getType() == 3;
    }

    /**
     * Any type other than 1 or 2 counts as personal, including type 3, for which isOrgMember is
     * true.
     */
    public boolean isPersonal() {
        return !isTeam() && !isOrg();
    }

    /**
     * Get the name of team.
     */
    public String getTeamName() {
        return getProperty("team_name");
    }

    @Override
    public String getOrgId() {
        String orgId;
        // Type 4 reads org_id; every other type reads board_user_group_id.
        if (getType() == 4) {
            orgId = getProperty("org_id");
        } else {
            orgId = getProperty("board_user_group_id");
        }
        return orgId;
    }

    /**
     * isViewer, isEditor and isOwner test the one access_type value against 100, 200 and 300, so
     * at most one of them is true.
     */
    public boolean isViewer() {
        return getAccessType() == 100;
    }

    public boolean isEditor() {
        return getAccessType() == 200;
    }

    public long getAccessedTime() {
        return getPropertyLongValue("accessed_time");
    }

    public long getCreateTime() {
        return getPropertyLongValue("created_time");
    }

    public boolean isDelegate() {
        return getPropertyBoolValue("is_owner_delegate");
    }

    public boolean isOwner() {
        return getAccessType() == 300;
    }

    public UserTeam getTeam() {
        String teamId = getProperty("group");
        if (!StringUtils.isEmpty(teamId)) {
            if (team == null || !StringUtils.equals(team.getId(), teamId)) {
                team = new UserTeam();
                team.setId(teamId);
                // The team is scoped to the current user's id from the SDK, not to this binder's
                // object id. An empty group id clears the cache and returns null.
                team.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            team = null;
        }
        return team;
    }

    public int getNotificationLevel() {
        return getPropertyIntValue("push_notification_level");
    }

    public long getPictureSequence() {
        return getPropertyLongValue("picture_sequence");
    }

    public long getPicture2xSequence() {
        return getPropertyLongValue("picture2x_sequence");
    }
}
