/*
 * Backs the pager with an in-memory list of page and file entities, one fragment per entry, built
 * and state-saved by FragmentStatePagerAdapter. reload replaces the list wholesale. On each data
 * change, getItemPosition compares every live fragment's page and stored position with the list to
 * decide which fragments are rebuilt, and refreshItem forces one position. setPrimaryItem tracks
 * the visible fragment, switches its visible and primary flags, hands it the page control and
 * notifies a listener.
 */
package com.belrazo.binder.ui.pager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CorePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = CorePagerAdapter.class.getSimpleName();

    /**
     * getPages returns this list itself, so changes made through it must be followed by
     * notifyDataSetChanged, as reload does.
     */
    protected final List<EntityBase> mPagesList = new ArrayList<>();
    protected IPageControl mPageControl;

    private Fragment primaryFragment;
    private OnPrimaryItemChangedListener onPrimaryItemChangedListener;

    /**
     * Stays -1 except during refreshItem.
     */
    private int pendingRefreshPosition = -1;

    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public OnPrimaryItemChangedListener getOnPrimaryItemChangedListener() {
        return onPrimaryItemChangedListener;
    }

    public void setOnPrimaryItemChangedListener(OnPrimaryItemChangedListener onPrimaryItemChangedListener) {
        this.onPrimaryItemChangedListener = onPrimaryItemChangedListener;
    }

    public void reload(List<EntityBase> allPages) {
        Log.d(TAG, "reload allPages=" + allPages);
        // A null list is logged and leaves the current entries and fragments unchanged.
        if (allPages == null) {
            Log.e(TAG, "reload(), no pages");
            return;
        }
        mPagesList.clear();
        mPagesList.addAll(allPages);
        super.notifyDataSetChanged();
    }

    public List<EntityBase> getPages() {
        return mPagesList;
    }

    public EntityBase getPage(int position) {
        if (mPagesList.size() > position && position >= 0) {
            return mPagesList.get(position);
        }
        return null;
    }

    /**
     * Linear search by equals under the list's lock; returns the first match, or -1 for null or an
     * absent page.
     */
    public int getPagePosition(EntityBase page) {
        Log.d(TAG, "getPagePosition page=" + page);
        if (page == null) {
            return -1;
        }
        synchronized (mPagesList) {
            for (int i = 0; i < mPagesList.size(); i++) {
                EntityBase p = mPagesList.get(i);
                if (p != null && p.equals(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gives a page's 1-based number within its file by counting entries from the file's first page
     * up to and including it. With the first page at 4 and the page at 6, the count is 3. Null
     * gives -1; a non-page, a page without a file, or a missing first page gives 1.
     */
    public int getPageNumber(EntityBase file) {
        int pageNumber = 0;
        if (file == null) {
            return -1;
        }
        if (file instanceof BinderPage) {
            BinderFile f = ((BinderPage) file).getFile();
            if (f != null) {
                BinderPage page = f.getFirstPage();
                synchronized (mPagesList) {
                    // Re-entering the same lock inside getPagePosition is allowed, because Java
                    // monitors are reentrant.
                    int start = getPagePosition(page);
                    if (start != -1) {
                        for (int i = start; i < mPagesList.size(); i++) {
                            pageNumber++;
                            EntityBase p = mPagesList.get(i);
                            if (p == null) {
                                continue;
                            }

                            if (p.equals(file)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(pageNumber, 1);
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase page = getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            // Positions with no entry get an empty Fragment, which getItemPosition always reports
            // as changed.
            return new Fragment();
        }
        PageFragment pageFragment = PageFragment.newInstance(page, position);
        pageFragment.setPageControl(mPageControl);
        return pageFragment;
    }

    /**
     * @return {@link #POSITION_UNCHANGED}, {@link #POSITION_NONE} or int value for item's updated position.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // getItem gives a plain Fragment for a position without a page; it is always rebuilt.
        if (!(object instanceof PageFragment)) {
            return POSITION_NONE;
        }
        PageFragment fragment = (PageFragment) object;
        EntityBase page = fragment.getPage();
        if (page == null) {
            return POSITION_NONE;
        }

        // A fragment built at 3 whose page now sits at 4 reports POSITION_NONE and is rebuilt with
        // its new position; a page no longer in the list is dropped the same way.
        int pagePosition = mPagesList.indexOf(page);
        int fragmentPagePosition = fragment.getPagePosition();
        if (pagePosition == -1 || fragmentPagePosition != pagePosition) {
            return POSITION_NONE;
        } else {
            // A fragment still in place is rebuilt only when refreshItem is forcing its position.
            return pagePosition == pendingRefreshPosition ? POSITION_NONE : POSITION_UNCHANGED;
        }
    }

    @Override
    public int getCount() {
        return mPagesList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The base class runs first; a null object leaves the tracked primary fragment unchanged.
        if (object == null) {
            return;
        }

        Fragment newFragment = (Fragment) object;
        // The flags and listener are updated only when the primary fragment actually changes, not
        // on every call during scrolling.
        if (!newFragment.equals(primaryFragment)) {
            if (primaryFragment != null) {
                primaryFragment.setUserVisibleHint(false);
                if (primaryFragment instanceof PageFragment) {
                    ((PageFragment) primaryFragment).setPrimary(false);
                }
            }

            newFragment.setUserVisibleHint(true);
            primaryFragment = newFragment;

            if (primaryFragment instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) primaryFragment;
                // The page control is handed over again each time a fragment becomes primary, and
                // web and location pages also open the action panel.
                pageFragment.setPageControl(mPageControl);
                if (pageFragment.isWebPage() || pageFragment.isLocationPage()) {
                    mPageControl.showActionPanel();
                }
                ((PageFragment) primaryFragment).setPrimary(true);
            }

            if (onPrimaryItemChangedListener != null) {
                onPrimaryItemChangedListener.onPrimaryItemChanged();
            }
        }
    }

    public Fragment getPrimaryItem() {
        return primaryFragment;
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    public void refreshItem(int position) {
        // notifyDataSetChanged makes the pager query getItemPosition for each live fragment during
        // this call, so the marker only needs to hold until it returns; a position of -1 forces no
        // rebuild.
        pendingRefreshPosition = position;
        notifyDataSetChanged();
        pendingRefreshPosition = -1;
    }

    public interface OnPrimaryItemChangedListener {
        void onPrimaryItemChanged();
    }

}
