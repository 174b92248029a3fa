/*
 * Wraps a UserObject as a contact search result. It copies only the id and object id into this
 * subclass and adds three flags for whether the phone, extension phone or work phone number
 * matched. Each flag stays false until its setter is called.
 */
package com.belrazo.binder.model.vo;

import com.belrazo.binder.model.entity.UserObject;

public class UserContactSearchItem extends UserObject {
    private boolean phoneNumMatched;
    private boolean extPhoneNumMatched;
    private boolean workPhoneNumMatched;

    public UserContactSearchItem(UserObject user) {
        super.setId(user.getId());
        super.setObjectId(user.getObjectId());
    }

    public boolean isPhoneNumMatched() {
        return phoneNumMatched;
    }

    public void setIsPhoneNumMatched(boolean isMatched) {
        this.phoneNumMatched = isMatched;
    }

    public boolean isExtPhoneNumMatched() {
        return extPhoneNumMatched;
    }

    public void setIsExtPhoneNumMatched(boolean isMatched) {
        this.extPhoneNumMatched = isMatched;
    }

    public boolean isWorkPhoneNumMatched() {
        return workPhoneNumMatched;
    }

    public void setIsWorkPhoneNumMatched(boolean isMatched) {
        this.workPhoneNumMatched = isMatched;
    }
}
