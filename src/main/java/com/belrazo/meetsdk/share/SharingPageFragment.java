/*
 * Hosts the pager for a shared binder in a meeting and serves as its page control. Pages come from
 * MeetPagerAdapter. Annotation, bubble, laser pointer, undo/redo, image and signature callbacks
 * are forwarded to the OnSharingViewEventListener when one is set, while many other IPageControl
 * calls do nothing or return fixed defaults. The object id, sharing page id and file-share flag
 * are set through setters before creation and survive recreation through the saved state bundle.
 * Presenter status decides whether pages can be swiped and whether video playback is reported. For
 * file shares, the session's file presenting provider is told when this fragment is created and
 * destroyed.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CoreDeviceUtil;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.core.R;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

public class SharingPageFragment extends Fragment implements IPageControl {
    private static final String TAG = SharingPageFragment.class.getSimpleName();

    public static final String ARGS_OBJECT_ID = "objectId";
    public static final String ARGS_PAGE_ID = "pageId";
    public static final String ARGS_IS_FILE_SHARE = "is_file_share";

    protected View mRootView;
    protected MeetBinderPager mPager;
    protected String mObjectId;
    /**
     * Identifies the shared page in video status reports and is saved and restored with the
     * instance state.
     */
    protected String mSharingPageId;
    private boolean isFileShare;
    /**
     * Starts false, so page switching is off until setPresenter(true) is called.
     */
    private boolean isPresenter = false;

    /**
     * May be null at any time. Every forward checks it first, and it is cleared in onDestroyView,
     * so callbacks that arrive later are dropped.
     */
    private OnSharingViewEventListener sharingViewEventListener;

    protected CorePagerVO mPagerVO;
    protected MeetPagerAdapter mPagerAdapter;


    private void clearSharingViewEventListener() {
        if (sharingViewEventListener != null){
            sharingViewEventListener = null;
        }
    }

    /**
     * Walks the view tree depth-first. It detaches each background's drawable callback and clears
     * ImageView drawables. Each ViewGroup has its children released before it is emptied.
     */
    private void releaseViews(View v) {
        if (v != null) {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }
            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }
            // An AdapterView still has its own background released above; only its children are
            // skipped, because AdapterView.removeAllViews throws UnsupportedOperationException.
            boolean isAdav = v instanceof AdapterView<?>;
            // AdapterView children are left alone
            if (v instanceof ViewGroup && !isAdav) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    releaseViews(vg.getChildAt(i));
                }
                // Removal comes after the loop, so the walk over getChildCount and getChildAt sees
                // a stable child list.
                vg.removeAllViews();
            }
        }
    }

    /**
     * Returns null when the session has no provider, so callers must check before use.
     */
    private MxFilePresentingProvider getFilePresentingProvider() {
        if (MxSessionManager.getInstance().getSessionProvider() == null)
            return null;

        return MxSessionManager.getInstance().getSessionProvider().getFilePresentingProvider();
    }

    public void setObjectId(String mObjectId) {
        this.mObjectId = mObjectId;
    }

    public void setSharingPageId(String mSharingPageId) {
        this.mSharingPageId = mSharingPageId;
    }

    public void setIsFileShare(boolean is) {
        this.isFileShare = is;
    }

    public void setOnSharingUIEventListener(OnSharingViewEventListener l) {
        this.sharingViewEventListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation the fields keep whatever the setters stored; on recreation they come
        // from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mObjectId = savedInstanceState.getString(ARGS_OBJECT_ID);
            mSharingPageId = savedInstanceState.getString(ARGS_PAGE_ID);
            isFileShare = savedInstanceState.getBoolean(ARGS_IS_FILE_SHARE);
        }
        // The provider is told only for file shares and only when a session provider exists;
        // onDestroy applies the same test.
        if (isFileShare && getFilePresentingProvider() != null) {
            getFilePresentingProvider().onSharingFragmentCreated(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain R.id.pager as a MeetBinderPager, or the cast below fails.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        mPager = (MeetBinderPager) mRootView.findViewById(R.id.pager);
        // Applies the presenter flag stored so far; setPresenter updates the pager directly once
        // it exists.
        mPager.setPageSwitchEnabled(isPresenter);
        mPager.setOffscreenPageLimit(0);
        // The child fragment manager makes the page fragments belong to this fragment, and passing
        // this as the page control routes page events back here.
        mPagerAdapter = new MeetPagerAdapter(getChildFragmentManager(), this);
        mPagerVO = new CorePagerVO();
        // The pager's tag carries a CorePagerVO whose binder is a BinderObject holding only
        // mObjectId.
        BinderObject object = new BinderObject();
        object.setObjectId(mObjectId);
        mPagerVO.setBinder(object);
        mPager.setTag(mPagerVO);
        mPager.setAdapter(mPagerAdapter);
        // The delete dialog is always declined by returning false, and an empty pager is only
        // logged.
        mPager.setOnCorePagerListener(new CorePagerView.OnCorePagerListener() {
            @Override
            public boolean showFileDeleteDialog() {
                return false;
            }

            @Override
            public void notifyFileUpdated(BinderFile binderFile) {

            }

            @Override
            public void sortFiles(List<EntityBase> list) {

            }

            @Override
            public void notifyPageSelected(int position) {

            }

            @Override
            public void notifyPagerEmpty() {
                Log.w(TAG, "notifyPagerEmpty");
            }
        });
        mPager.setOnPageContainerListener(new BinderPager.OnPageContainerListener() {

            @Override
            public void onPlayVideo(String url, String token) {
                // Playback always starts. Only a presenter with a listener also reports status 10
                // at timestamp 0, and the report names mSharingPageId rather than the URL that was
                // played.
                CoreDeviceUtil.playVideo(getActivity(), Uri.parse(url), token, true);
                if (isPresenter && sharingViewEventListener != null) {
                    sharingViewEventListener.setVideoStatus(mSharingPageId, 10, 0);
                }
            }

            @Override
            public void onPlayAudio(String url) {
                CoreDeviceUtil.playAudio(getActivity(), Uri.parse(url));
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event){
                // no action
            }

            @Override
            public void onLongTapConfirmed(MotionEvent event){
                // no action
            }
        });

        // notify the listener of the selected page
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // no action
            }

            @Override
            public void onPageSelected(int i) {
                // The adapter's entry at the new index is cast to BinderPage and handed to the
                // listener.
                BinderPage curPage = (BinderPage) mPagerAdapter.getPage(i);
                if (sharingViewEventListener != null)
                    sharingViewEventListener.onPageSelected(curPage);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // no action
            }
        });

        return mRootView;
    }

    /**
     * Safe to call before onCreateView. The flag is stored and later applied when the pager is
     * built.
     */
    public void setPresenter(boolean presenter) {
        if (mPager != null)
            mPager.setPageSwitchEnabled(presenter);

        isPresenter = presenter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are the ones onCreate reads back.
        outState.putString(ARGS_OBJECT_ID, mObjectId);
        outState.putString(ARGS_PAGE_ID, mSharingPageId);
        outState.putBoolean(ARGS_IS_FILE_SHARE, isFileShare);
    }

    @Override
    public void onDestroyView() {
        // Views are released and the listener is dropped before super. The provider is told in
        // onDestroy, and only for file shares, mirroring the check in onCreate.
        releaseViews(mRootView);
        clearSharingViewEventListener();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // super runs first, then the provider is notified under the same file-share check used in
        // onCreate.
        super.onDestroy();

        if (isFileShare && getFilePresentingProvider() != null) {
            getFilePresentingProvider().onSharingFragmentDestroyed(this);
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_filesharing_view;
    }

    /**
     * Returns the adapter's current primary item, which is the page on screen. It returns null
     * before onCreateView has created the adapter.
     */
    public PageFragment getPrimaryFragment() {
        if (mPagerAdapter == null)
            return null;

        return (PageFragment) mPagerAdapter.getPrimaryItem();
    }

    //move laser pointer to target postion
    public void moveLaserPointerTo(BinderPage page, long time, long rotate) {
        // Forwards time and rotation to the primary page fragment. Nothing happens when there is
        // none.
        if (getPrimaryFragment() != null)
            getPrimaryFragment().moveLaserPointerTo(time, rotate);
    }

    //Clear laser pointer
    public void clearLaserPointer(BinderPage page) {
        // Clears the pointer on the primary page fragment only.
        if (getPrimaryFragment() != null)
            getPrimaryFragment().clearLaserPointer();
    }

    public void doneAnnotation() {
        // Ends editing on the primary page fragment, passing true to doneEdit.
        if (getPrimaryFragment() != null)
            getPrimaryFragment().doneEdit(true);
    }

    public EntityBase getCurrentPage() {
        // Pager and adapter are both set in onCreateView. When getCurrentItem returns -1 the
        // adapter is also null, so null is returned.
        int pos = getCurrentItem();
        if (mPagerAdapter != null)
            return mPagerAdapter.getPage(pos);

        return null;
    }

    public BinderPage getSharingPage() {
        // The shared page comes from the listener, not from the pager. It is null once the
        // listener has been cleared.
        if (sharingViewEventListener != null)
            return sharingViewEventListener.getSharingPage();

        return null;
    }

    protected int getCurrentItem() {
        if (mPager != null)
            return mPager.getCurrentItem();

        // -1 marks that no pager exists yet.
        return -1;
    }

    @Override
    public void showTextStyleSelectView(TextTagData data, float x, float y) {
        //no action
    }

    @Override
    public void editAudioBubble(BubbleTagData data){
        // Audio bubble edits and creations go to the listener's matching onEditAudioBubble and
        // onCreateAudioBubble calls.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onEditAudioBubble(data);
    }

    @Override
    public void createAudioBubble(BubbleTagData data){
        if (sharingViewEventListener != null)
            sharingViewEventListener.onCreateAudioBubble(data);
    }

    /**
     * showBubbleText
     *
     * @param text                text
     * @param x                   x
     * @param y                   y
     * @param textColor           textColor
     * @param textSizeDelta       textSizeDelta
     * @param bkgColor            bkgColor
     * @param borderSize          borderSize
     * @param typeface            typeface
     */
    @Override
    public void showBubbleText(String text, float x, float y, Integer textColor, float textSizeDelta, Integer bkgColor, float borderSize, Typeface typeface){

    }

    @Override
    public void showBubblePlayIndicator(boolean show, RectF rect){
        // The show flag and bounds of the bubble play indicator pass unchanged to the listener.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onShowBubblePlayIndicator(show, rect);
    }

    @Override
    public void addPositionComment(float x, float y){
        //Do nothing
    }

    @Override
    public void hideTextStyleSelectView(){

    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element){
        //Do nothing
    }

    @Override
    public void showActionPanel(){

    }

    @Override
    public void showPositionComment(BinderPositionComment comment){
        //Do nothing
    }

    @Override
    public void showSelectContextMenu(RectF rect, ShapeDrawStyle style, boolean enabled){
        // The selection menu's bounds, style and enabled flag pass unchanged to the listener;
        // hiding goes through onHideSelectContextMenu.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onShowSelectContextMenu(rect, style, enabled);
    }

    @Override
    public void hideSelectContextMenu(){
        if (sharingViewEventListener != null)
            sharingViewEventListener.onHideSelectContextMenu();
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle style){
        //Do nothing
    }

    @Override
    public void showStrokeSettingButton(Integer color, float width){

    }

    @Override
    public RectF adjustRectF(RectF rect) {
        // Always returns null.
        return null;
    }

    @Override
    public void getSelectElement(SvgElement element){
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        // Undo and redo availability from the page reaches the listener so it can update its
        // controls.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onSetUndoEnabled(enabled);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (sharingViewEventListener != null)
            sharingViewEventListener.onSetRedoEnabled(enabled);
    }

    @Override
    public boolean isAttachmentViewMode(){

        // Always false.
        return false;
    }

    @Override
    public void updateSigner(){
        //Do nothing
    }

    @Override
    public boolean isAllElementSigned(String id){

        // Always false, whatever id is given.
        return false;
    }

    @Override
    public void showActionBarRightButton(boolean show){

    }

    @Override
    public void pickImage() {
        // Image picking and signature editing are handed to the listener; editInitials does
        // nothing.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onPickImage();
    }

    @Override
    public void editSignature() {
        if (sharingViewEventListener != null)
            sharingViewEventListener.onEditSignature();
    }

    @Override
    public void editInitials(){

    }

    @Override
    public void hideActionPanel(){

    }

    @Override
    public boolean isMeetInProgress(){

        // Always false.
        return false;
    }

    @Override
    public String getSignaturePath() {
        String path = null;
        // Reads the path from the "belrazo_cfg" preferences; the result is null when the key is
        // unset.
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        // An unset key yields the null default.
        if (sp != null) {
            path = sp.getString("KEY_SIGNATURE_PATH", null);
        }
        return path;
    }

    @Override
    public String getInitialsPath(){
        // Always null.
        return null;
    }

    @Override
    public void showGenericError(){

    }

    @Override
    public void notifyPageSetInvalid(){

    }

    @Override
    public void onLaserPointerMoved(String sessionKey, long time, long rotate) {
        // Laser pointer moves and clears from a page go to the listener with their session key.
        if (sharingViewEventListener != null)
            sharingViewEventListener.onLaserPointerMoved(sessionKey, time, rotate);
    }

    @Override
    public void onLaserPointerCleared(String sessionKey) {
        if (sharingViewEventListener != null)
            sharingViewEventListener.onLaserPointerCleared(sessionKey);
    }

    @Override
    public void showNetworkError(){

    }

    @Override
    public void onEnterPassword(BinderFile file){

    }

    @Override
    public int getBrandingColor(){

        // Always 0.
        return 0;
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimeType, String fileName){

    }

    @Override
    public String formatDate(Date date){

        // Always null.
        return null;
    }

    /**
     * Auto call when video status changed
     *
     * @param page       The video page
     * @param eStatus    The changed video Status
     * @param timestamp  occur in video timestamp
     */
    public void onVideoStatusUpdate(BinderPage page, int eStatus, long timestamp) {
        // Applied to the primary page fragment only; dropped when no page is showing.
        if (getPrimaryFragment() != null)
            getPrimaryFragment().onVideoStatusUpdate(page, eStatus, timestamp);
    }

}
