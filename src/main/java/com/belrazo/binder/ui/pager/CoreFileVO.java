package com.belrazo.binder.ui.pager;

import android.os.Parcel;

/**
 * A binder file as a fragment's arguments keep it: its id and its binder's object id.
 */
public class CoreFileVO extends CoreEntityVO {

    public CoreFileVO() {
    }

    protected CoreFileVO(Parcel in) {
        super(in);
    }

    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}
