/*
 * Shows a binder's pages and files as swipeable fragments through a CorePagerAdapter, with a
 * presenter supplying the data. On attach it hands its CorePagerVO tag to the presenter and
 * subscribes to the core event bus. On detach it tears the presenter down and unsubscribes. The
 * presenter pushes results back through setListItems, jumpTo and the notify methods. reload
 * fetches asynchronously, expands the viewed file into its pages and restores the selection. Touch
 * interception chooses between leaving a gesture to the current page fragment and switching pages,
 * using edge zones, page type and zoom state, while bus events for taps and media are forwarded to
 * an OnPageContainerListener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

public class BinderPager extends ViewPager implements CorePagerView {
    private static final String TAG = BinderPager.class.getSimpleName();
    protected CorePagerPresenter mPresenter;
    /**
     * Starts true and is set again by every setCurrentItem variant; each touch-down in
     * onInterceptTouchEvent clears it, so isPageChangedByCode tells code-driven page changes apart
     * from user swipes.
     */
    private boolean pageChangedByCode = true;
    private Point touchDownPoint = new Point();
    private boolean pageSwitchEnabled = true;
    /**
     * Holds dp until init converts it in place to pixels, e.g. 25 dp at density 3 becomes 75 px;
     * init must therefore run only once per instance.
     */
    private int edgeThreshold = 25;
    /**
     * Set in init to screen width in px minus edgeThreshold; a touch-down right of it counts as
     * the right edge.
     */
    private int rightEdgeThreshold = 0;

    private OnCorePagerListener onCorePagerListener;
    private OnPageContainerListener onPageContainerListener;


    public BinderPager(Context context) {
        super(context);
        // Both constructors need init, since it creates the presenter and computes the pixel edge
        // zones used by onInterceptTouchEvent.
        init(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnCorePagerListener(OnCorePagerListener listener) {
        this.onCorePagerListener = listener;
    }

    public void setOnPageContainerListener(OnPageContainerListener listener) {
        this.onPageContainerListener = listener;
    }

    protected void registerCoreBusEvent() {
        CoreBusProvider.getInstance().register(this);
    }

    protected void unregisterCoreBusEvent() {
        CoreBusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter is initialized and bound before bus events can arrive.
        // onDetachedFromWindow nulls mPresenter, so after a detach loadData does nothing unless
        // initPresenter runs again.
        loadData();
        registerCoreBusEvent();
    }

    public void loadData() {
        if (mPresenter != null) {
            Object tagObj = this.getTag();
            // The view's tag must hold a CorePagerVO before attach for initialize to run; without
            // it the presenter is only bound through onViewCreate.
            if (tagObj instanceof CorePagerVO) {
                mPresenter.initialize((CorePagerVO) tagObj);
            }
            mPresenter.onViewCreate(BinderPager.this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter.onViewDestroy();
            // With the presenter gone, later calls to loadData, reload and disableAutoReload do
            // nothing.
            mPresenter = null;
        }
        unregisterCoreBusEvent();
        super.onDetachedFromWindow();
    }

    /**
     * Called by the Otto bus only while registered, between attach and detach; ids not handled
     * here are ignored. The payload type depends on the id: a MotionEvent for taps, a map with
     * "url" and "fileName" keys for video, a URL string for audio.
     */
    @Subscribe
    public void onSubscribeEvent(CoreEvent event) {
        switch (event.getId()) {
            case 501: // single tap
                if (onPageContainerListener != null) {
                    onPageContainerListener.onSingleTapConfirmed((MotionEvent) event.obj);
                }
                break;
            case 502: { // play video
                if (this.onPageContainerListener != null) {
                    Map map = (Map) event.obj;
                    String url = (String) map.get("url");
                    String fileName = (String) map.get("fileName");
                    onPageContainerListener.onPlayVideo(url, fileName);
                }
            }
            break;
            case 503: { // play audio
                if (this.onPageContainerListener != null) {
                    onPageContainerListener.onPlayAudio((String) event.obj);
                }
            }
            break;
            case 504: // long tap
                if (this.onPageContainerListener != null) {
                    onPageContainerListener.onLongTapConfirmed((MotionEvent) event.obj);
                }
                break;
        }
    }

    public boolean isPageChangedByCode() {
        return pageChangedByCode;
    }

    public void resetPageChangedByCodeFlag() {
        pageChangedByCode = false;
    }

    public void setPageSwitchEnabled(boolean b) {
        this.pageSwitchEnabled = b;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void setListItems(List<EntityBase> pages) {
        Log.d(TAG, "setListItems pages=" + pages);
        // The listener sees the list before the adapter copies it, so any in-place reordering it
        // does is what the pager shows.
        if (onCorePagerListener != null)
            onCorePagerListener.sortFiles(pages);
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.reload(pages);
        }
    }

    @Override
    public void jumpTo(EntityBase page) {
        Log.d(TAG, "jumpTo page=" + page);
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            int pagePosition = adapter.getPagePosition(page);
            if (pagePosition == -1) {
                // A page the adapter does not hold falls back to the first position.
                pagePosition = 0;
            }
            setCurrentItem(pagePosition, true);
            // Position 0 is also reported directly, so the listener hears of it even when the
            // pager already sits at 0.
            if (pagePosition == 0 && onCorePagerListener != null) {
                onCorePagerListener.notifyPageSelected(0);
            }
        }
    }

    @Override
    public <T> void notifyItemsDeleted(List<T> items) {
        // Deletions reload with the check for a removed current file; creations and reorders
        // reload without it.
        reload(true);
    }

    @Override
    public <T> void notifyItemsCreated(List<T> items) {
        // Subclasses can return true from isStaticFileList to ignore newly created items.
        if (!isStaticFileList())
            reload(false);
    }

    protected boolean isStaticFileList() {
        return false;
    }

    @Override
    public <T> void notifyItemsUpdated(List<T> items) {
        // Only the first item is examined, and only a BinderFile is passed on.
        if (items != null && !items.isEmpty()) {
            T item = items.get(0);
            if (onCorePagerListener != null) {
                if (item instanceof BinderFile) {
                    BinderFile file = (BinderFile) item;
                    onCorePagerListener.notifyFileUpdated(file);
                }
            }
        }
    }

    @Override
    public void notifyPageUpdated(BinderPage page) {
        Log.d(TAG, "notifyPageUpdated()");
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            // A page missing from the adapter gives -1, so no position is forced and only
            // fragments whose positions moved are rebuilt.
            adapter.refreshItem(adapter.getPagePosition(page));
        }
    }

    @Override
    public void notifyItemsOrderUpdated() {
        reload(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getAdapter().getCount() == 0) {
            event.getAction();
        }

        // An IllegalArgumentException from the base touch handling is printed and the event
        // counted as consumed instead of crashing the app.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checks run in order, and any of them keeps the gesture with the page: no primary
        // fragment, switching disabled, the fragment in editing mode, or the fragment zoomed.
        if (getPrimaryFragment() == null) {
            return false;
        }

        if (!(pageSwitchEnabled && !getPrimaryFragment().isEditing())) {
            return false;
        }

        if (getPrimaryFragment().isScaled()) {
            return false;
        }


        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture clears the code-change flag, so any page change that follows is
            // treated as user-driven.
            resetPageChangedByCodeFlag();
            touchDownPoint.x = (int) ev.getX();
            touchDownPoint.y = (int) ev.getY();

            // Allow swiping when touch on the edge
            int x = touchDownPoint.x;
            // A touch-down inside either edge zone is taken at once so the user can swipe from the
            // edge, except on web or video pages, which keep it. With 75 px zones on a 1080 px
            // screen, x < 75 or x > 1005 qualifies.
            if (x < edgeThreshold || x > rightEdgeThreshold) {
                return currentPageWeb() ? false : true;
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDownPoint.x = 0;
            touchDownPoint.y = 0;
        }

        // For a single finger on a swipable page, the move is taken once horizontal travel from
        // touch-down reaches the system touch slop; vertical travel is ignored. With slop 24 and
        // touch-down at x = 300, a move to x = 276 intercepts.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {

            if (isSwipable() && ev.getPointerCount() == 1) {
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                int touchSlop = configuration.getScaledTouchSlop();
                Point movePoint = new Point((int) ev.getX(), (int) ev.getY());

                return Math.abs(movePoint.x - touchDownPoint.x) >= touchSlop;
            }
        }
        // Other events go to the base logic; its exceptions are printed and the gesture left to
        // the children.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no adapter or no entry at the current position.
     */
    private boolean currentPageWeb() {
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            return page != null && isWebPage(page);
        }
        return false;
    }

    /**
     * Returns false for web, video and map pages and for a zoomed primary fragment, and true when
     * there is no adapter or no primary fragment.
     */
    protected boolean isSwipable() {
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            if (isWebPage(page)) {
                return false;
            }

            // If this is Location item, don't swipe since user may like scroll position map.
            if (isMapPage(page)) {
                return false;
            }

            PageFragment fragment = (PageFragment) adapter.getPrimaryItem();
            if (fragment != null) {
                return !fragment.isScaled();
            }
        }
        return true;
    }

    /**
     * Null when there is no adapter or the adapter has not yet chosen a primary item.
     */
    protected PageFragment getPrimaryFragment() {
        Log.d(TAG, "getPrimaryFragment ");
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            return (PageFragment) adapter.getPrimaryItem();
        }
        return null;
    }

    /**
     * Passes the event's pixel coordinates to the primary fragment; false without an adapter or
     * fragment.
     */
    protected boolean isTouchPageCenter(MotionEvent event) {
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            PageFragment pageFragment = (PageFragment) adapter.getPrimaryItem();
            if (pageFragment != null) {
                return pageFragment.isInCenter((int) event.getX(), (int) event.getY());
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item);
        pageChangedByCode = true;
    }

    /**
     * Jumps without scroll animation, still marking the change as code-driven.
     */
    public void setCurrentItemImmediately(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item, false);
        pageChangedByCode = true;
    }

    public void notifyDataSetInvalid() {
        reload(false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.d(TAG, "setCurrentItem position=" + item + " smoothScroll=" + smoothScroll);
        // The flag is set before the switch, so page-change callbacks fired during super already
        // see a code-driven change.
        pageChangedByCode = true;
        super.setCurrentItem(item, smoothScroll);
    }

    protected void init(Context context) {
        Log.d(TAG, "init(context) ");
        // Width in dp is turned back into pixels at display density, e.g. 360 dp at density 3
        // gives 1080 px, 75 px zones and a right edge at 1005.
        int widthInDp = getScreenWidthInDp(context);
        int widthInPX = dip2px(context, widthInDp);
        edgeThreshold = dip2px(context, edgeThreshold);
        rightEdgeThreshold = widthInPX - edgeThreshold;

        initPresenter();
    }

    /**
     * Hook for subclasses that need a different presenter; init calls it once per construction.
     */
    protected void initPresenter() {
        mPresenter = new CorePagerPresenterImpl();
    }

    //获取屏幕的宽度(DP单位)
    protected int getScreenWidthInDp(Context ctx) {
        final float scale = getScreenDensity(ctx);
        // densityDpi / 160 is the density factor, so 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
        int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels / (scale / 160));
        return width;
    }

    protected int getScreenDensity(Context ctx) {
        if (ctx == null) {
            return 0;
        }
        return ctx.getResources().getDisplayMetrics().densityDpi;
    }

    protected int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 25 dp at density 2.625 is
        // 65.625, so 66 px.
        return (int) (dpValue * scale + 0.5f);
    }

    protected boolean isWebPage(EntityBase base) {
        if (base instanceof BinderPage) {
            // Any entity that is not a BinderPage, including a BinderFile or null, is never a web
            // page.
            int type = ((BinderPage) base).getType();
            // web page or video page types
            if (type == 20
                    || type == 60) {
                return true;
            }
        }
        return false;
    }

    protected boolean isMapPage(EntityBase entityBase) {
        if (entityBase instanceof BinderPage) {
            BinderPage page = (BinderPage) entityBase;
            // As with isWebPage, non-BinderPage entities never count as map pages.
            int type = page.getType();
            // map page type
            if (type == 90) {
                return true;
            }
        }
        return false;
    }

    protected boolean isUnknownPage(EntityBase entityBase) {
        // Every BinderFile entry counts, whatever its contents; pages and null do not.
        if (entityBase instanceof BinderFile) {
            return true;
        }
        return false;
    }

    /**
     * The current entry is read before the asynchronous presenter call, and the callback uses it
     * to expand its file, detect deletion and restore the position.
     */
    protected void reload(final boolean checkFileDeleted) {
        if (mPresenter != null) {
            final CorePagerAdapter oAdapter = (CorePagerAdapter) getAdapter();
            final EntityBase currentPage = oAdapter.getPage(getCurrentItem());
            mPresenter.reload(new Interactor.Callback<List<EntityBase>>() {
                @Override
                public void onCompleted(List<EntityBase> pages) {
                    // When the viewed page belongs to a file, that file's single entry in the new
                    // list is swapped for its loaded pages at the same index, so the viewed page
                    // stays present. Example: [A, F, B] with F's pages [p1, p2] becomes [A, F, p1,
                    // p2, B] after addAll, then [A, p1, p2, B] after remove. Only the first
                    // matching file is expanded, and the loop breaks right after changing the
                    // list.
                    if (currentPage != null && currentPage instanceof BinderPage) {
                        BinderFile file = ((BinderPage) currentPage).getFile();
                        if (file != null) {
                            List<BinderPage> filePages = file.getPages();
                            if (filePages != null && !filePages.isEmpty()) {
                                int i = 0;
                                for (EntityBase p : pages) {
                                    if (p instanceof BinderFile && TextUtils.equals(file.getId(), p.getId())) {
                                        pages.addAll(i + 1, filePages);
                                        pages.remove(i);
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                    } else if (currentPage != null && currentPage instanceof BinderFile) {
                        // The same expansion applies when the viewed entry is itself a file entry
                        // that has loaded pages.
                        List<BinderPage> filePages = ((BinderFile) currentPage).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            int i = 0;
                            for (EntityBase p : pages) {
                                if (p instanceof BinderFile && TextUtils.equals(((BinderFile) currentPage).getId(), p.getId())) {
                                    pages.addAll(i + 1, filePages);
                                    pages.remove(i);
                                    break;
                                }
                                i++;
                            }
                        }
                    }

                    // The adapter receives the expanded list before any position is looked up in
                    // it.
                    setListItems(pages);

                    boolean currentFileDeleted = false;
                    // With the check on, the current entry counts as deleted unless the new list
                    // holds it, or for a page its owning file, matched by identity or id.
                    if (checkFileDeleted) {
                        currentFileDeleted = true;
                        if (currentPage != null && pages != null) {
                            if (currentPage instanceof BinderPage) {
                                for (int i = 0; i < pages.size(); i++) {
                                    EntityBase p = pages.get(i);
                                    boolean isAlready = false;
                                    if (p instanceof BinderPage) {
                                        if (p == currentPage || p.getId().equals(currentPage.getId())) {
                                            isAlready = true;
                                        }
                                    } else if (p instanceof BinderFile) {
                                        BinderFile file = ((BinderPage) currentPage).getFile();
                                        if (file != null && (p == file || p.getId().equals(file.getId()))) {
                                            isAlready = true;
                                        }
                                    }
                                    if (isAlready) {
                                        currentFileDeleted = false;
                                        break;
                                    }
                                }
                            } else if (currentPage instanceof BinderFile) {
                                for (int i = 0; i < pages.size(); i++) {
                                    EntityBase p = pages.get(i);
                                    if (p instanceof BinderFile && (p == currentPage || p.getId().equals(currentPage.getId()))) {
                                        currentFileDeleted = false;
                                        break;
                                    }
                                }
                            }

                            if (currentFileDeleted) {
                                // If the listener shows the delete dialog and returns true, the
                                // callback stops there: nothing is reselected or reported.
                                // Otherwise it carries on as if nothing was deleted.
                                if (BinderPager.this.onCorePagerListener != null && BinderPager.this.onCorePagerListener.showFileDeleteDialog()) {
                                    return;
                                }
                                currentFileDeleted = false;
                            }
                        }
                    }

                    if (currentPage != null && !currentFileDeleted) {
                        // A file entry replaced by its pages is found again through its first
                        // page; the base setCurrentItem restores the position without animation
                        // and without touching the code-change flag.
                        int pagePosition = ((CorePagerAdapter) getAdapter()).getPagePosition(currentPage);
                        if (pagePosition == -1 && (currentPage instanceof BinderFile)) {
                            BinderPage firstPage = ((BinderFile) currentPage).getFirstPage();
                            if (firstPage != null)
                                pagePosition = ((CorePagerAdapter) getAdapter()).getPagePosition(firstPage);
                        }
                        if (pagePosition != -1) {
                            BinderPager.super.setCurrentItem(pagePosition, false);
                        }
                    }

                    if (BinderPager.this.onCorePagerListener != null) {
                        // An empty or null list is reported as empty; otherwise the listener gets
                        // the now-current position.
                        if (pages == null || pages.isEmpty()) {
                            if (!currentFileDeleted) {
                                BinderPager.this.onCorePagerListener.notifyPagerEmpty();
                            }
                        } else {
                            BinderPager.this.onCorePagerListener.notifyPageSelected(getCurrentItem());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (BinderPager.this.onCorePagerListener != null){
                        // Only this exact code and message open the delete dialog; every error is
                        // logged.
                        if ( errorCode == 400 && "item object not found".equals(errorMsg)){
                            BinderPager.this.onCorePagerListener.showFileDeleteDialog();
                        }
                    }
                    Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    public void dimBackground(boolean dim) {
        getPrimaryFragment().dimBackground(dim);
    }

    public void disableAutoReload() {
        // Does nothing once detach has dropped the presenter.
        if(mPresenter != null)
            mPresenter.disableAutoReload();
    }

    /**
     * Receives the tap and media events that onSubscribeEvent takes from the core bus.
     */
    public interface OnPageContainerListener {
        void onSingleTapConfirmed(MotionEvent event);
        void onLongTapConfirmed(MotionEvent event);
        void onPlayVideo(String url,String name);
        void onPlayAudio(String url);
    }
}
