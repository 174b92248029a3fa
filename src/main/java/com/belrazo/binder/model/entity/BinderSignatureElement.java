package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link BinderSignatureElement} is a page element holding a signature.
 *
 */
public class BinderSignatureElement extends BinderPageElement {
    /**
     * Cached signee handle, reused while the signee id is unchanged.
     */
    private BinderSignee signee;
    /**
     * Local flag changed only through setLocalSigned. It is independent of the stored "is_signed"
     * property.
     */
    private boolean localSigned;

    @Deprecated
    public boolean isAssignedToMe() {
        return super.getPropertyBoolValue("is_assigned_to_me");
    }

    /**
     * Get the signature element's signee.
     */
    public BinderSignee getSignee() {
        // An empty signee id clears the cache and returns null. A changed id builds a new handle
        // with this element's object id.
        String signeeId = super.getProperty("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            if (signee == null || !StringUtils.equals(signee.getId(), signeeId)) {
                signee = new BinderSignee();
                signee.setId(signeeId);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    /**
     * Check if the signature element has signed.
     */
    public boolean isSigned() {
        return super.getPropertyBoolValue("is_signed");
    }

    /**
     * Check if it is signed by me locally.
     */
    public boolean isLocalSigned() {
        return localSigned;
    }

    public void setLocalSigned(boolean signed) {
        this.localSigned = signed;
    }
}
