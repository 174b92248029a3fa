/*
 * Supplies the fragments for a meeting's share pager. Every position whose page is found becomes a
 * LivePageFragment built from that page and position, and the page control passed in is stored in
 * the inherited mPageControl field.
 */
package com.belrazo.meetsdk.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.util.Log;

public class MeetPagerAdapter extends CorePagerAdapter {
    private static final String TAG = MeetPagerAdapter.class.getSimpleName();

    public MeetPagerAdapter(FragmentManager fm, IPageControl pageControl) {
        super(fm);
        mPageControl = pageControl;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase entity = getPage(position);
        if (entity == null) {
            Log.e(TAG, "getItem fail to get Page!");
            // A plain empty Fragment stands in when the page lookup fails, so the pager never
            // receives null.
            return new Fragment();
        }
        if (entity instanceof BinderPage) {
            BinderPage page = (BinderPage) entity;
            boolean isScreenShare = page.isScreenShare();
        }
        return LivePageFragment.newInstance(entity, position);
    }
}
