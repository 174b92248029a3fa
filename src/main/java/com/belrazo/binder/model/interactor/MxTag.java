package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * A tag of the user: a key and its value, read from the user object's tag item.
 */
public class MxTag extends EntityBase {

    public String getKey() {
        return getProperty("key");
    }

    public String getValue() {
        return getProperty("value");
    }
}
