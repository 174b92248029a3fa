package com.belrazo.binder.model.entity;

/**
 * A tag of a binder: a name and its value, stored under the "key" and "value" that
 * BOARD_CREATE_TAG sends.
 */
public class BinderTag extends EntityBase {

    public String getName() {
        return super.getProperty("key");
    }

    public String getValue() {
        return super.getProperty("value");
    }
}
