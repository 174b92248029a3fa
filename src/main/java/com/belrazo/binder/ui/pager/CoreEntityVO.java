package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A binder entity as a fragment's arguments keep it: its id and its binder's object id. Its
 * kinds (CoreFileVO, CorePageVO) tell a file from a page.
 */
public abstract class CoreEntityVO implements Parcelable {
    private String id;
    private String objectId;

    protected CoreEntityVO() {
    }

    protected CoreEntityVO(Parcel in) {
        id = in.readString();
        objectId = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(objectId);
    }
}
