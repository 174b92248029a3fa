package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.meetsdk.fileshare.MeetPagerPresenterImpl;

/**
 * The pager of SharingPageFragment: a BinderPager whose pages come from the live session and
 * which follows the page being shared (see MeetPagerPresenterImpl).
 */
public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context) {
        super(context);
    }

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initPresenter() {
        mPresenter = new MeetPagerPresenterImpl();
    }
}
