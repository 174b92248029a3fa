/*
 * Contact entry built on UserObject that adds accessors for deletion, email contact status and a
 * display name.
 */
package com.belrazo.binder.model.entity;

public class UserContact extends UserObject {
    public UserContact() {
    }

    public UserContact(String objectId, String id) {
        super(objectId, id);
    }

    public UserContact(UserContact other) {
        // Copies only the other contact's object id and id, so other must be non-null.
        this(other.getObjectId(), other.getId());
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getStatus() {
        return super.getPropertyIntValue("email_contact_status");
    }

    public String getDisplayName() {
        // Joins the first and last name with one space; an empty last name leaves a trailing
        // space.
        return getFirstName() + " " + getLastName();
    }
}
