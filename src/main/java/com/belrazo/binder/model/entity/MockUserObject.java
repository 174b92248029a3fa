/*
 * UserObject whose getters return constants or constructor-supplied values instead of reading SDK
 * properties. The shorter constructors pass empty strings for the arguments they omit.
 */
package com.belrazo.binder.model.entity;

import java.util.UUID;

public class MockUserObject extends UserObject {
    private final String orgId;
    private final String uniqueId;
    private final String email;

    public MockUserObject(String orgId, String uniqueId) {
        this(orgId, uniqueId, "");
    }

    public MockUserObject(String orgId, String uniqueId, String email) {
        this(orgId, uniqueId, email, "", "");
    }

    public MockUserObject(String orgId, String uniqueId, String email, String firstName, String lastName) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.email = email;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getFirstName() {
        // The unique id doubles as the first name, and the last name is always empty.
        return uniqueId;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPicture() {
        // No picture path exists, so this returns null.
        return null;
    }

    @Override
    public String getJobTitle() {
        return "";
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public void downloadPicture(OnDownloadListener downloadListener) {
        // Completes immediately with a fresh random request id and a null file path. The progress
        // and error callbacks are never called, and a null listener is ignored.
        if (downloadListener != null) {
            downloadListener.onComplete(UUID.randomUUID().toString(), null);
        }
    }
}
