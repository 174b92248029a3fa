/*
 * Displays one page of a meeting share inside the pager. For container type 80 it builds an
 * MxDSPageContainerView, keeps it, and hands it to the session's screen share provider as the
 * attendee view container; other types come from the shared page container factory. Once the view
 * exists it asks the container to restore the screen share view when this fragment is
 * user-visible, and turns position comments off. onDestroyView undoes the pairing by clearing the
 * provider's container, releasing the container and dropping both references.
 */
package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.Log;

public class LivePageFragment extends PageFragment {
    private static final String TAG = LivePageFragment.class.getSimpleName();

    private MxScreenShareProvider screenShareProvider;
    private MxDSPageContainerView pageContainerView;

    /**
     * Restores only when this fragment is the user-visible page and getPageContainer has built a
     * live container; otherwise nothing happens.
     */
    private void restoreScreenShareView() {
        if(getUserVisibleHint() && pageContainerView != null){
            pageContainerView.restoreScreenShareView();
        }
    }

    /**
     * The arguments always carry the position. Only a BinderPage also gets an "entity" CorePageVO,
     * which holds just its id and object id.
     */
    public static LivePageFragment newInstance(EntityBase page, int pos) {
        LivePageFragment fragment = new LivePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", pos);
        if (page instanceof BinderPage) {
            CorePageVO pageVO = new CorePageVO();
            pageVO.setId(page.getId());
            pageVO.setObjectId(page.getObjectId());
            bundle.putParcelable("entity", pageVO);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected PageContainer getPageContainer(int type) {

        switch (type) {
            // live share page
            case 80:
                MxDSPageContainerView pageCtn = new MxDSPageContainerView(getContext());
                pageContainerView = pageCtn;
                // With no session provider the container is still returned, but no provider is
                // registered and screenShareProvider keeps its earlier value.
                if (MxSessionManager.getInstance().getSessionProvider() != null) {
                    MxScreenShareProvider mScreenShareProvider  = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
                    screenShareProvider = mScreenShareProvider;
                    if(mScreenShareProvider != null){
                        mScreenShareProvider.setAttendeeViewContainer(pageCtn);
                    }
                }
                return pageCtn;
        }
        return PageContainerProvider.getPageContainerFactory().create(getContext(), type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreScreenShareView();
        setPositionCommentEnable(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider="+screenShareProvider);
        // Clearing the provider's container stops it pointing at this fragment's view. Nulling
        // both fields makes a repeated call skip this cleanup.
        if(screenShareProvider != null){
            screenShareProvider.setAttendeeViewContainer(null);
            screenShareProvider = null;
        }
        if (pageContainerView != null) {
            pageContainerView.releaseResource();
            pageContainerView = null;
        }
    }

    @Override
    public void setPositionCommentEnable(boolean enable){
        if(mPageContainer != null){
            mPageContainer.setPositionCommentEnable(false);
        }
    }
}
