package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager presenter implementation
 */
public class CorePagerPresenterImpl implements CorePagerPresenter,
        BinderInteractor.OnBinderCallback, BinderFileFolderInteractor.OnBinderFilePageCallback,
        BinderFileFolderInteractor.OnBinderFileFolderCallback, BinderFlowInteractor.OnBinderFlowCallback,
        BinderFlowInteractor.OnFlowActivityCallback, BinderTransactionInteractor.OnBinderTransactionCallback {
    private final static String TAG = "CorePagerPresenterImpl";

    /**
     * Created in initialize and used by onViewCreate to load the binder; its load success drives
     * reload.
     */
    protected BinderInteractor mBinderInteractor;
    /**
     * Created lazily, either in the opened-page branch of reload or after transaction references
     * resolve; it subscribes to a folder's pages and reports page changes back to this presenter.
     */
    protected PageViewInteractor mInteractor;
    protected CorePagerView mView;

    protected BinderObject mBinder;
    protected BinderFolder mOpenedFolder;
    /**
     * Either a BinderFile or a BinderPage; openFirstPage swaps a file for its first page when the
     * file has one.
     */
    protected EntityBase mOpenedPage;

    private BinderTransaction mTransaction;
    private BinderFlow mFlow;
    private BinderTodo mTodo;

    /**
     * Starts true; once disableAutoReload clears it, reload and the binder-load success path stop
     * before touching the view.
     */
    private boolean mAutoReload = true;

    /**
     * These three are created lazily by reload and reused on later reloads; cleanup releases and
     * nulls them.
     */
    private BinderTransactionInteractor mTransactionInteractor;
    private BinderFlowInteractor mFlowInteractor;
    private TodoProfileInteractor mTodoProfileInteractor;

    private BinderFileFolderInteractor mFileFolderInteractor;

    //move mOpenedPage to the first page position.
    private void openFirstPage() {
        // Only a file is replaced. For example, a file with pages p1 and p2 becomes p1; a file
        // whose getFirstPage returns null stays as the file; a page is left unchanged.
        if (mOpenedPage instanceof BinderFile) {
            BinderFile openedFile = (BinderFile) mOpenedPage;
            BinderPage pg = openedFile.getFirstPage();
            if (null != pg) {
                mOpenedPage = pg;
            }
        }
    }

    /**
     * Load pages attached to flow activities
     *
     * @param callback Function<List<EntityBase>> to be called after load completed
     */
    private void loadActivityPages(final Interactor.Callback<List<EntityBase>> callback) {
        // Returns without calling the callback when no flow interactor exists; reload creates one
        // before it calls this method.
        if (null == mFlowInteractor) {
            return;
        }

        // Each feed contributes the pages of its attachment, and the pages are collected in feed
        // order into one list passed to the callback.
        mFlowInteractor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> feeds) {
                List<EntityBase> pages = new ArrayList<>();
                if (null != feeds) {
                    for (BinderFeed feed : feeds) {
                        int feedType = feed.getType();
                        // 606: todo attachment feed; 640-647 and 720-726: flow attachment feeds
                        if (606 == feedType) {
                            if (!feed.isTodoAttachmentDeleted()) {
                                BinderReference ref = feed.getTodoReference();
                                final List<EntityBase> new_pages = getReferencePages(ref);
                                pages.addAll(new_pages);
                            }
                        } else if ((feedType >= 640
                                && feedType <= 647) ||
                                (feedType >= 720
                                        && feedType <= 726)) {
                            if (!feed.isFlowAttachmentDeleted()) {
                                FlowReference ref = feed.getFlowReference();
                                final List<EntityBase> new_pages = getFlowReferencePages(ref);
                                pages.addAll(new_pages);
                            }
                        }
                    }
                }

                // A null or empty feed list still completes the callback, with an empty page list.
                if (null != callback) {
                    callback.onCompleted(pages);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (null != callback) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * @param ref reference of todo or transaction
     * @return list of pages of attachment
     */
    private List<EntityBase> getReferencePages(BinderReference ref) {
        // Only the first entry of the reference's files is used. A file with pages p1 and p2
        // yields [p1, p2]; a file with no pages yields [file]; a bare page yields [page]; any
        // other entity, or a null, deleted or empty reference, yields an empty list.
        List<EntityBase> pages = new ArrayList<>();
        if (null != ref && !ref.isDeleted()) {
            final List<EntityBase> files = ref.getFiles();
            if (null != files && !files.isEmpty()) {
                EntityBase file = files.get(0);
                if (file instanceof BinderFile) {
                    List<BinderPage> new_pages = ((BinderFile) file).getPages();
                    if (null != new_pages && !new_pages.isEmpty()) {
                        pages.addAll(new_pages);
                    } else {
                        pages.add(file);
                    }
                } else if (file instanceof BinderPage) {
                    pages.add(file);
                }
            }
        }
        return pages;
    }

    /**
     * @param ref reference of flow
     * @return list of pages of attachment
     */
    private List<EntityBase> getFlowReferencePages(FlowReference ref) {
        // Same expansion as getReferencePages, applied to a flow reference: only the first file
        // entry counts, a file becomes its pages or itself, and a deleted or null reference yields
        // an empty list.
        List<EntityBase> pages = new ArrayList<>();
        if (null != ref && !ref.isDeleted()) {
            final List<EntityBase> files = ref.getFiles();
            if (null != files && !files.isEmpty()) {
                EntityBase file = files.get(0);
                if (file instanceof BinderFile) {
                    List<BinderPage> new_pages = ((BinderFile) file).getPages();
                    if (null != new_pages && !new_pages.isEmpty()) {
                        pages.addAll(new_pages);
                    } else {
                        pages.add(file);
                    }
                } else if (file instanceof BinderPage) {
                    pages.add(file);
                }
            }
        }
        return pages;
    }

    /**
     * Determines whether the specified feed belongs to deleted file
     *
     * @param feed to be checked
     * @return <tt>true</tt> if the file belongs to specified feed has been deleted, or <tt>false</tt> otherwise
     */
    private boolean isFeedFileDeleted(BinderFeed feed) {
        BinderReference ref = feed.getTodoReference();
        if (null != ref) {
            return ref.isOriginalFileDeleted();
        }

        FlowReference flowRef = feed.getFlowReference();
        if (null != flowRef) {
            return flowRef.isOriginalFileDeleted();
        }

        // A feed with neither reference is treated as not pointing at a deleted file.
        return false;
    }

    @Override
    public void initialize(CorePagerVO data) {
        Log.w(TAG, "initialize value=" + data);
        // mBinder must be set before the file/folder interactor is initialized below, because that
        // interactor is bound to it.
        mBinder = data.getBinder();
        mOpenedFolder = data.getOpenedFolder();
        mOpenedPage = data.getOpenedPage();
        // Converts an opened file into its first page right away, so later code sees a page
        // whenever the file already has pages.
        openFirstPage();

        mTransaction = data.getTransaction();
        mFlow = data.getFlow();
        mTodo = data.getTodo();

        // Both interactors report back to this presenter; the binder interactor's
        // onBinderLoadSuccess is what starts the first reload.
        mBinderInteractor = new BinderInteractorImpl();
        mBinderInteractor.init(this);

        mFileFolderInteractor = new BinderFileFolderInteractorImpl();
        mFileFolderInteractor.init(mBinder, this, null);
    }

    @Override
    public void cleanup() {

        Log.w(TAG, "cleanup");

        // cleanup interactor
        if (null != mInteractor) {
            // Each interactor is cleaned up and then nulled, so the null checks here skip it on a
            // repeated call and the lazy creation in reload builds a new one.
            mInteractor.cleanup();
            mInteractor = null;
        }

        if (null != mFlowInteractor) {
            mFlowInteractor.cleanup();
            mFlowInteractor = null;
        }

        if (null != mTransactionInteractor) {
            mTransactionInteractor.cleanup();
            mTransactionInteractor = null;
        }

        if (null != mFileFolderInteractor) {
            mFileFolderInteractor.cleanup();
            mFileFolderInteractor = null;
        }

        if (null != mBinderInteractor) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }

        if (null != mTodoProfileInteractor) {
            mTodoProfileInteractor.cleanup();
            mTodoProfileInteractor = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        mView = view;

        // The progress indicator stays up until the reload callback in onBinderLoadSuccess hides
        // it on success or error.
        mView.showProgress();

        // load the binder content
        if (!TextUtils.isEmpty(mBinder.getObjectId())) {
            mBinderInteractor.load(mBinder.getObjectId(), null);
        }
    }

    @Override
    public void onViewDestroy() {
        // Only the view reference is dropped; callbacks still arriving check mView for null and do
        // nothing.
        mView = null;
    }

    @Override
    public void reload(final Interactor.Callback<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}, mFlow={}", mAutoReload, mFlow);
        // When auto reload is disabled, the callback is never invoked.
        if (!mAutoReload) {
            return;
        }

        if (null != mTransaction) {
            if (null == mTransactionInteractor) {
                mTransactionInteractor = new BinderTransactionInteractorImpl();
            }
            // init is called again on every reload, even when the interactor is reused from an
            // earlier call.
            mTransactionInteractor.init(mTransaction, this);
            mTransactionInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> references) {
                    List<EntityBase> pages = new ArrayList<>();
                    if (null != references) {
                        for (BinderReference ref : references) {
                            // References whose original file was deleted are left out before
                            // expansion, so they add nothing to the list.
                            if (!ref.isOriginalFileDeleted()) {
                                final List<EntityBase> new_pages = getReferencePages(ref);
                                pages.addAll(new_pages);
                            }
                        }
                    }
                    // The callback gets the page list first; the folder subscription below only
                    // adds live change updates afterwards.
                    if (null != callback) {
                        callback.onCompleted(pages);
                    }

                    //Subscribe pages in the folder of the first item
                    if (!pages.isEmpty()) {
                        // The parent folder comes from the first entry only: a file gives its own
                        // parent, a page gives the parent of its file.
                        EntityBase firstPage = pages.get(0);
                        BinderFolder parent = null;
                        if (firstPage instanceof BinderFile) {
                            parent = ((BinderFile) firstPage).getParent();
                        } else if (firstPage instanceof BinderPage) {
                            parent = ((BinderPage) firstPage).getFile().getParent();
                        }
                        if (null != parent) {
                            //subscribe content in parent folder
                            if (mInteractor == null) {
                                // The page interactor reports to this presenter, so page and file
                                // changes in that folder reach the onBinderPages and onBinderFiles
                                // methods.
                                mInteractor = new PageViewInteractorImpl();
                                mInteractor.init(mBinder, CorePagerPresenterImpl.this);
                            }
                            // No callback is passed here because the list has already been
                            // delivered above.
                            mInteractor.subscribePages(parent, null);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (null != callback) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else if (null != mFlow) {
            Log.i(TAG, "reload: show flow attachments");
            if (null == mFlowInteractor) {
                mFlowInteractor = new BinderFlowInteractorImpl();
            }
            // The presenter serves as both the flow callback and the activity callback, so
            // activity changes reach onActivitiesCreated and onActivitiesDeleted.
            mFlowInteractor.init(mFlow, this, this, null, null);
            mFlowInteractor.subscribe(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    // Pages come from the flow's activities, not its references, so they can only
                    // be loaded once the flow subscription completes.
                    loadActivityPages(callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (null != callback) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else if (null != mTodo) {
            Log.i(TAG, "reload: show todo attachments");
            if (null == mTodoProfileInteractor) {
                mTodoProfileInteractor = new TodoProfileInteractorImpl();
            }
            mTodoProfileInteractor.init(mTodo, new TodoProfileInteractor.OnTodoProfileCallback() {
                @Override
                public void onCommentsCreated(List<BinderComment> comments) {
                }

                @Override
                public void onCommentsUpdated(List<BinderComment> comments) {
                }

                @Override
                public void onCommentsDeleted(List<BinderComment> comments) {
                }

                @Override
                public void onActivitiesCreated(List<BinderFeed> feeds) {
                }

                @Override
                public void onActivitiesUpdated(List<BinderFeed> feeds) {
                }

                @Override
                public void onActivitiesDeleted(List<BinderFeed> feeds) {
                    CorePagerPresenterImpl.this.onActivitiesDeleted(feeds);
                }

                @Override
                public void onAttachmentsCreated(List<BinderReference> references) {
                }

                @Override
                public void onAttachmentsUpdated(List<BinderReference> references) {
                }

                @Override
                public void onAttachmentsDeleted(List<BinderReference> references) {
                }

                @Override
                public void onTodoUpdated() {
                }

                @Override
                public void onTodoDeleted() {
                }

                @Override
                public void onTodoReminderUpdated() {
                }
            });
            // Subscribing to activities is what makes activity deletions arrive through the
            // callback above; its result is not needed, so no callback is passed.
            mTodoProfileInteractor.subscribeActivities(null);
            mTodoProfileInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> references) {

                    List<EntityBase> pages = new ArrayList<>();
                    if (null != references) {
                        for (BinderReference ref : references) {
                            // Same filtering as the transaction branch: references whose original
                            // file was deleted are skipped, and the rest are expanded by
                            // getReferencePages.
                            if (!ref.isOriginalFileDeleted()) {
                                final List<EntityBase> new_pages = getReferencePages(ref);
                                pages.addAll(new_pages);
                            }
                        }
                    }
                    if (null != callback) {
                        callback.onCompleted(pages);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (null != callback) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else if (null != mOpenedPage) {
            Log.i(TAG, "reload: show normal pages");
            if (null == mInteractor) {
                mInteractor = new PageViewInteractorImpl();
                mInteractor.init(mBinder, this);
            }

            // The caller's callback is passed straight through, so it receives the folder's
            // content exactly as the page interactor reports it.
            mInteractor.subscribePages(mOpenedFolder, callback);
        } else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    @Override
    public void onBinderFlowUpdated() {

    }

    @Override
    public void onBinderFlowDeleted() {

    }

    @Override
    public void onFlowAttachmentsCreated(List<FlowReference> references) {

    }

    @Override
    public void onFlowAttachmentsUpdated(List<FlowReference> references) {

    }

    @Override
    public void onFlowAttachmentsDeleted(List<FlowReference> references) {

    }

    @Override
    public void onFlowTodoUpdated() {

    }

    @Override
    public void onActivitiesCreated(List<BinderFeed> feeds) {
        // Uses the same feed-type ranges as loadActivityPages; each matching feed whose attachment
        // is not deleted sends one notification, so a batch of three such feeds notifies the view
        // three times.
        if (feeds != null && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                int feedType = feed.getType();
                if (606 == feedType) {
                    if (null != mView && !feed.isTodoAttachmentDeleted()) {
                        // Null is passed instead of the created items, leaving the view to work
                        // out what changed.
                        mView.notifyItemsCreated(null);
                    }
                } else if ((feedType >= 640
                        && feedType <= 647) ||
                        (feedType >= 720
                                && feedType <= 726)) {
                    if (null != mView && !feed.isFlowAttachmentDeleted()) {
                        mView.notifyItemsCreated(null);
                    }
                }
            }
        }
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> feeds) {

    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> feeds) {
        if (null != feeds && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                int feedType = feed.getType();
                if (606 == feedType) {

                    // A feed counts as a deletion when its attachment is marked deleted or when
                    // the original file behind its reference was deleted, as decided by
                    // isFeedFileDeleted.
                    if (null != mView && (feed.isTodoAttachmentDeleted() || isFeedFileDeleted(feed))) {
                        mView.notifyItemsDeleted(null);
                    }
                } else if ((feedType >= 640
                        && feedType <= 647) ||
                        (feedType >= 720
                                && feedType <= 726)) {
                    if (null != mView && (feed.isFlowAttachmentDeleted() || isFeedFileDeleted(feed))) {
                        mView.notifyItemsDeleted(null);
                    }
                }
            }
        }
    }

    @Override
    public void disableAutoReload() {
        // Also stops the reload result in onBinderLoadSuccess from being applied if the load is
        // still in flight.
        mAutoReload = false;

    }

    @Override
    public void onBinderLoadSuccess(boolean completed) {
        // The completed flag is not consulted; every success while auto reload is on subscribes
        // subfolders and reloads again.
        if (!mAutoReload) {
            return;
        }

        // A null folder is passed; the subfolder result is only logged, and the page list comes
        // from reload.
        mFileFolderInteractor.subscribeSubFolders(null, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> response) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> response) {
                // Checked again because disableAutoReload may have been called between starting
                // reload and this callback.
                if (!mAutoReload) { // A condition for the flag mAutoReload while the binder loading.
                    return;
                }
                Log.i(TAG, "reload - onCompleted called with: response = {}", response);
                // Replaces the opened page's file entry in the list with that file's pages, so the
                // pager shows individual pages and jumpTo can find the opened page.
                if (mOpenedPage != null && mOpenedPage instanceof BinderPage) {
                    BinderFile openedFile = ((BinderPage) mOpenedPage).getFile();
                    if (openedFile != null) {
                        List<BinderPage> openedPages = openedFile.getPages();
                        if (openedPages != null && !openedPages.isEmpty()) {
                            int removedIndex = 0;
                            for (EntityBase file : response) {
                                if (file instanceof BinderFile && TextUtils.equals(openedFile.getId(), file.getId())) {
                                    // Example: response [A, F, B] with F's pages p1 and p2;
                                    // inserting at index 2 gives [A, F, p1, p2, B], then removing
                                    // index 1 gives [A, p1, p2, B].
                                    response.addAll(removedIndex + 1, openedPages);
                                    response.remove(removedIndex);
                                    // The loop must stop right after the list is modified, because
                                    // continuing to iterate a changed ArrayList throws
                                    // ConcurrentModificationException.
                                    break;
                                }
                                removedIndex++;
                            }
                        }
                    }
                } else if (mOpenedPage != null && mOpenedPage instanceof BinderFile) {
                    // This branch covers an opened file that openFirstPage left unchanged, because
                    // getFirstPage returned null when it ran; the same splice applies when the
                    // file's page list is now non-empty.
                    List<BinderPage> openedPages = ((BinderFile) mOpenedPage).getPages();
                    if (openedPages != null && !openedPages.isEmpty()) {
                        int removedIndex = 0;
                        for (EntityBase file : response) {
                            if (file instanceof BinderFile && TextUtils.equals(((BinderFile) mOpenedPage).getId(), file.getId())) {
                                response.addAll(removedIndex + 1, openedPages);
                                response.remove(removedIndex);
                                break;
                            }
                            removedIndex++;
                        }
                    }
                }
                if (null != mView) {
                    mView.hideProgress();
                    mView.setListItems(response);
                    // Run again so an opened file that now has a first page is swapped for it
                    // before jumpTo.
                    openFirstPage();
                    if (null != mOpenedPage) {
                        mView.jumpTo(mOpenedPage);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                // On error only the progress indicator is hidden; the list is left as it was.
                if (null != mView) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long typingExpiredInterval) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    @Override
    public void onBinderLoadError(int errCode, String errMsg) {

    }

    @Override
    public void onBinderUpToDateFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> files) {
        if (null != mView) {
            // File and page callbacks below are passed to the view unchanged whenever a view is
            // attached.
            mView.notifyItemsCreated(files);
        }
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        if (null != mView) {
            mView.notifyItemsUpdated(files);
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        if (null != mView) {
            mView.notifyItemsDeleted(files);
        }
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        if (null != mView) {
            // The folder argument is not used; any file order change in a subscribed folder
            // refreshes the order.
            mView.notifyItemsOrderUpdated();
        }
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {
        if (null != mView) {
            mView.notifyItemsCreated(pages);
        }
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pages) {
        if (null != mView) {
            mView.notifyItemsUpdated(pages);
        }
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        if (null != mView) {
            mView.notifyItemsDeleted(pages);
        }
    }

    @Override
    public void onBinderPageOrderUpdated() {
        if (null != mView) {
            mView.notifyItemsOrderUpdated();
        }
    }

    @Override
    public void onTransStepsCreated(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onTransStepsUpdated(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onTransStepsDeleted(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onAttachmentsCreated(List<BinderReference> references) {
        if (null != mView) {
            // Null is passed instead of the references, as in the activity-created path, while
            // updates and deletions pass the references themselves.
            mView.notifyItemsCreated(null);
        }
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> references) {
        if (null != mView) {
            mView.notifyItemsUpdated(references);
        }
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> references) {
        if (null != mView) {
            mView.notifyItemsDeleted(references);
        }
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> folders) {
    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> folders) {
        // Only the deletion of the opened folder is reported; the whole deleted list is passed,
        // and the break means one notification even if that folder appears more than once.
        if (null != folders && null != mOpenedFolder) {
            for (BinderFolder folder : folders) {
                if (folder.getObjectId().equals(mOpenedFolder.getObjectId())) {
                    if (null != mView) {
                        mView.notifyItemsDeleted(folders);
                    }
                    break;
                }
            }
        }
    }
}
