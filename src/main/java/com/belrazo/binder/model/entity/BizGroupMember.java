/*
 * Extends a user with group-membership properties (sequence, pending status and order number) plus
 * a checked flag kept in a plain field rather than in stored properties.
 */
package com.belrazo.binder.model.entity;

public class BizGroupMember extends UserObject {
    private boolean checked;

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isPending() {
        int status = super.getPropertyIntValue("status");
        return status == 30;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public float getOrderNumber() {
        // A missing order_number becomes Float.MAX_VALUE, so such members come after all others in
        // an ascending sort.
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}
