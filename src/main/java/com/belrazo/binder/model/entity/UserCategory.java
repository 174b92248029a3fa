/*
 * Reads a category's name, type, flags and sequence from the property store. The binder count is
 * held locally and set by callers rather than read from properties.
 */
package com.belrazo.binder.model.entity;

/**
 * UserCategory represent category in server.
 */
public class UserCategory extends EntityBase {
    private int binderCount;

    public String getName() {
        return super.getProperty("name");
    }

    public boolean isDefault() {
        // category_type 0 means default, 20 means team and 30 means org; any other value matches
        // none of these three checks.
        return super.getPropertyIntValue("category_type") == 0;
    }

    public boolean isOrg() {
        return super.getPropertyIntValue("category_type") == 30;
    }

    public boolean isTeam() {
        return super.getPropertyIntValue("category_type") == 20;
    }

    public String getTeamId() {
        // The team id is the category's own id property.
        return super.getProperty("id");
    }

    public int getBinderCount() {
        return binderCount;
    }

    public void setBinderCount(int count) {
        binderCount = count;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
