/*
 * Drives a page pager for a live session's shared documents. initialize takes binder, folder and
 * page from the CorePagerVO. If a session provider exists, it registers this presenter for file
 * and page events and switches the opened page to the session's current sharing page. It also
 * subscribes to document-share events so that a sharing switch makes the view jump to the new
 * page. onViewCreate must come after initialize, since its reload reads all pages from the
 * interactor; cleanup unsubscribes both event sources.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetPagerPresenterImpl extends CorePagerPresenterImpl implements LiveSessionInteractor.OnFilePageEventListener {
    static final String TAG = "MeetPagerPresenterImpl";

    private LiveSessionInteractor liveSessionInteractor;
    private LiveSessionEvents liveSessionEvents;

    @Override
    public void initialize(CorePagerVO value) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize " + "value=" + value + " " + TAG);
        BinderObject binder = value.getBinder();
        mBinder = binder;
        // A missing binder or binder id is only logged; initialization continues, and the event
        // subscription below is skipped when mBinder is null.
        if (binder == null || binder.getObjectId() == null) {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();

        // Without a session provider no interactor is obtained, so reload never calls back and the
        // opened page stays the one from the value object.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            liveSessionInteractor = MxSessionManager.getInstance().getSessionProvider().getLiveSessionInteractor();
            liveSessionInteractor.addOnFilePageEventListener(MeetPagerPresenterImpl.this);
            // The interactor's current sharing page replaces the page from the value object, so
            // the pager opens wherever the session is sharing.
            mOpenedPage = liveSessionInteractor.getSharingPage();
        }

        // The null check keeps a repeated initialize from subscribing twice; the interactor is
        // required because onPageSharingSwitched reads the sharing page from it.
        if (liveSessionEvents == null && liveSessionInteractor != null && mBinder != null) {
            liveSessionEvents = new LiveSessionEvents(SdkFactory.getBinderSdk(), mBinder.getObjectId());
            liveSessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                @Override
                public void onLaserPointerMoved(String userId, long x, long y) {
                }

                @Override
                public void onLaserPointerCleared(String userId) {

                }

                @Override
                public void onPageSharingSwitched() {
                    Log.d(TAG, "onPageSharingSwitched " + TAG);
                    // Reads the sharing page fresh from the interactor on each switch; the jump is
                    // skipped while no view is attached or nothing is shared.
                    mOpenedPage = liveSessionInteractor.getSharingPage();
                    if (mView != null && mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onVideoStatusUpdate(String videoId, int status, long timestamp) {

                }
            });
            liveSessionEvents.subscribeEvents();
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        Log.d(TAG, "onViewCreate");
        // mView must be set before reload, because the reload callback uses it without a null
        // check.
        mView = view;
        mView.showProgress();
        reload();
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        super.cleanup();
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;

        }

        if (liveSessionInteractor != null) {
            // Unregisters this presenter as file and page listener; the interactor reference
            // itself stays, so a later reload would still read pages from it.
            liveSessionInteractor.removeOnFilePageEventListener(this);
        }
    }

    @Override
    public void disableAutoReload() {

    }

    @Override
    public void reload(final Interactor.Callback<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        if (liveSessionInteractor != null) {
            callback.onCompleted(liveSessionInteractor.getAllPages());
        }
    }


    @Override
    public void onFileCreated(BinderFile file) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileDeleted(BinderFile file) {
        Log.d(TAG, "onFileDeleted");
    }

    @Override
    public void onFileConvertFailed(BinderFile binderFile) {

    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {
        Log.d(TAG, "onFileUpdated(), binderFile={}", binderFile);
        if (binderFile == null) {
            return;
        }
        // Only the file's first page is passed to the view for refresh; a null file or a file
        // without a first page is ignored.
        final BinderPage firstPage = binderFile.getFirstPage();

        Log.d(TAG, "onFileUpdated(), firstPage={}", firstPage);
        if (firstPage == null) {
            return;
        }

        if (mView != null) {
            mView.notifyPageUpdated(firstPage);
        }
    }

    @Override
    public void onPageCreated(List<BinderPage> pages) {
        // The view is told only that items were created, with null in place of the list; a null
        // pages list would throw at size().
        Log.d(TAG, "onPageCreated page=" + pages.size());
        if (mView != null) {
            mView.notifyItemsCreated(null);
        }
    }

    @Override
    public void onPageDeleted(List<BinderPage> pages) {
        Log.d(TAG, "onPageDeleted page=" + pages.size());
        if (mView != null) {
            mView.notifyItemsDeleted(null);
        }
    }

    /**
     * Puts all pages into the view and jumps to mOpenedPage; onError does nothing, so a failed
     * load leaves the view as it was.
     */
    public void reload() {
        reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> binderPages) {
                mView.setListItems(binderPages);
                Log.d(TAG, "reload() mOpenedPage=" + mOpenedPage);
                mView.jumpTo(mOpenedPage);

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }
}
