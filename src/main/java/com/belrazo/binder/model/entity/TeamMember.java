/*
 * Represents a user's membership in a team, reading owner status, the team's name and id, and the
 * organization's id and name from this member's stored properties.
 */
package com.belrazo.binder.model.entity;

/**
 * Team member instance
 */
public class TeamMember extends UserObject {

    public TeamMember() {
    }

    public TeamMember(String objectId, String id) {
        super(objectId, id);
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    public String getTeamId() {
        return super.getProperty("team_id");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    @Override
    public String getOrgName() {
        return super.getProperty("org_name");
    }

}
