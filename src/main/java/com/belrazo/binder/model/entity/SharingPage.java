/*
 * Wraps a shared page and exposes its stored page_type value, which callers compare against the
 * TYPE_ constants declared here.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;

public class SharingPage extends EntityBase {

    public static final int TYPE_WHITEBOARD = 0;
    public static final int TYPE_IMAGE = 10;
    public static final int TYPE_WEB = 20;
    public static final int TYPE_NOT_SUPPORTED = 1;
    public static final int TYPE_SCREENSHARE = 80;

    public SharingPage(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk, objectId, id);
    }

    public int getPageType() {
        return getPropertyIntValue("page_type");
    }

}
