/*
 * Hosts one binder page or file inside a pager, rebuilding a light entity from the id and object
 * id that newInstance packs into its arguments. When its view is created it asks the
 * PageContainerProvider factory for a container that matches the page type and puts it in a
 * full-size RelativeLayout. Most public methods forward to that container and do nothing while it
 * is null. Lifecycle callbacks are passed on to the container. A presenter is made only when a
 * page control in attachment view mode was set before onCreate, and activity feed notifications
 * just invalidate the page set through that control.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;

import java.util.List;

public class PageFragment extends Fragment implements PageProfileContract.View {
    /**
     * Argument keys shared by newInstance, onCreate and getPagePosition; the entity key holds a
     * CoreFileVO or CorePageVO parcelable.
     */
    public final static String ARGS_KEY_POSITION = "position";
    private final static String logTag = PageFragment.class.getSimpleName();
    public final static String ARGS_KEY_ENTITY = "entity";

    /**
     * Rebuilt in onCreate from the arguments with only id and object id restored; stays null if
     * the arguments carried neither VO type.
     */
    private EntityBase entity;
    /**
     * Set only by setPageControl; it must be set before onCreate for a presenter to be made, and
     * before onCreateView for the container to get it when built, though setPageControl also
     * updates a container that already exists.
     */
    private IPageControl pageControl;

    /**
     * Built in createRootView; null before the view is created or when the factory returns null,
     * which is why every forwarding method checks it.
     */
    public PageContainer mPageContainer;

    /**
     * Exists only if the page control was in attachment view mode during onCreate; the view
     * callbacks and onDestroy all allow it to be null.
     */
    private PageProfileContract.Presenter presenter;

    /**
     * Only id and object id travel, wrapped in a VO that can be parcelled into the arguments; an
     * entity that is neither a BinderFile nor a BinderPage, null included, stores no entity, so
     * onCreate leaves entity null. The position is always stored.
     */
    public static PageFragment newInstance(EntityBase entity, int position) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_POSITION, position);
        if (entity instanceof BinderFile) {
            CoreFileVO vo = new CoreFileVO();
            vo.setId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable(ARGS_KEY_ENTITY, vo);
        } else if (entity instanceof BinderPage) {
            CorePageVO vo = new CorePageVO();
            vo.setId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable(ARGS_KEY_ENTITY, vo);
        }

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment needs arguments, as
        // newInstance provides.
        Parcelable parcelable = getArguments().getParcelable(ARGS_KEY_ENTITY);
        if (parcelable instanceof CoreFileVO) {
            CoreFileVO vo = (CoreFileVO) parcelable;
            BinderFile file = new BinderFile();
            entity = file;
            entity.setId(vo.getId());
            entity.setObjectId(vo.getObjectId());
        } else if (parcelable instanceof CorePageVO) {
            CorePageVO vo = (CorePageVO) parcelable;
            BinderPage page = new BinderPage();
            entity = page;
            entity.setId(vo.getId());
            entity.setObjectId(vo.getObjectId());
        }

        // This check depends on setPageControl having run before this point; a control set later
        // never creates a presenter.
        if (pageControl != null && pageControl.isAttachmentViewMode()) {
            presenter = new PageProfilePresenterImpl();
            presenter.initialize(entity);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The container was built in onCreateView, which runs before this callback, so the saved
        // state reaches an existing container.
        if (mPageContainer != null) {
            mPageContainer.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageContainer != null) {
            mPageContainer.onResume();
            // Resends the visibility hint because setUserVisibleHint may have run before the
            // container existed, when forwarding was skipped.
            mPageContainer.setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageContainer != null) {
            mPageContainer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (mPageContainer != null) {
            mPageContainer.onDestroy();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRootView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        Log.w(logTag, "onDestroyView");
    }

    @Override
    public void notifyActivitiesCreated(List<BinderFeed> updateFeeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    @Override
    public void notifyActivitiesUpdated(List<BinderFeed> updateFeeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    @Override
    public void notifyActivitiesDeleted(List<BinderFeed> deleteFeeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    private View createRootView() {
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);

        // Stays 1 when the entity is neither a page nor a file, or a file has no first page; a
        // file whose first page has type 3 gets the container made for type 3.
        int pageType = 1;
        if (this.entity instanceof BinderPage) {
            Log.i(logTag, "createRootView(), it is a page.");
            pageType = ((BinderPage) entity).getType();
        } else if (this.entity instanceof BinderFile) {
            Log.i(logTag, "createRootView(), it is a file.");
            BinderPage firstPage = ((BinderFile) this.entity).getFirstPage();
            if (firstPage != null) {
                pageType = firstPage.getType();
            }
        }

        Log.i(logTag, "createRootView(), page type = " + pageType);

        // The factory chooses the concrete container for the type; a null result leaves the root
        // layout empty and makes every forwarding method do nothing.
        mPageContainer = getPageContainer(pageType);
        if (mPageContainer == null) {
            Log.e(logTag, "createRootView mPageContainer is null!");
        } else {
            // Applies any control set before the view was built; later changes arrive through
            // setPageControl.
            mPageContainer.setPageControl(pageControl);
            ((FrameLayout) mPageContainer).setTag(entity);
            rootLayout.addView(mPageContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return rootLayout;
    }

    public boolean isInCenter(int x, int y) {
        return false;
    }

    public boolean isEditing() {
        if (mPageContainer != null) {
            return mPageContainer.isEditing();
        }

        return false;
    }

    public boolean isScaled() {
        if (mPageContainer != null) {
            return mPageContainer.isScaled();
        }

        return false;
    }

    public boolean isElementSelected() {
        if (mPageContainer != null) {
            return mPageContainer.isElementSelected();
        }
        return false;
    }

    public EntityBase getPage() {
        return entity;
    }

    /**
     * Returns -1 when there are no arguments or the position key is absent.
     */
    public int getPagePosition() {
        if (getArguments() == null) {
            return -1;
        } else {
            return getArguments().getInt(ARGS_KEY_POSITION, -1);
        }
    }

    public void onLaserSelected() {
    }

    public void onLaserDeselected() {
    }

    public void doneButtonPressed() {
    }

    /**
     * Protected so a subclass can supply its own container; createRootView calls it with the page
     * type it worked out.
     */
    protected PageContainer getPageContainer(int pageType) {
        return PageContainerProvider.getPageContainerFactory().create(getContext(), pageType);
    }


    public void startEdit() {
        if (mPageContainer != null) {
            mPageContainer.startEdit();
        }
    }

    public void doneEdit(boolean commit) {
        if (mPageContainer != null) {
            mPageContainer.doneEdit(commit);
        }
    }

    public void startAssignFields() {
        if (mPageContainer != null) {
            mPageContainer.startAssignFields();
        }
    }

    public void doneAssignFields() {
        if (mPageContainer != null) {
            mPageContainer.doneAssignFields();
        }
    }

    public void startSign(boolean forAssign) {
        if (mPageContainer != null) {
            mPageContainer.startSign(forAssign);
        }
    }

    public void doneSign() {
        if (mPageContainer != null) {
            mPageContainer.doneSign();
        }
    }

    public void startPreviewBeforeSign() {
        if (mPageContainer != null) {
            mPageContainer.startBeforeSign();
        }
    }

    public void donePreviewBeforeSign() {
        if (mPageContainer != null) {
            mPageContainer.doneBeforeSign();
        }
    }

    public void addSignField(int x, int y, int width, int height, int assignedTo) {
        if (mPageContainer != null) {
            mPageContainer.addSignField(x, y, width, height, assignedTo);
        }
    }

    /**
     * Stays null when no container exists.
     */
    public ShapeDrawStyle getCurrentAnnotationTool() {
        ShapeDrawStyle result = null;
        if (mPageContainer != null) {
            result = mPageContainer.getAnnotationTool();
        }
        return result;
    }

    public void setAnnotationTool(ShapeDrawStyle tool) {
        // The tool is pushed only when it differs from the current one, except Image, which is
        // pushed even when already selected, so choosing Image again applies it again.
        if (mPageContainer != null && (mPageContainer.getAnnotationTool() != tool || tool ==
          ShapeDrawStyle.Image)) {
            mPageContainer.setAnnotationTool(tool);
        }
        // Text and AudioBubble always get fresh text defaults: black font, no outline and size 50;
        // like the tool itself, these reach the container only if one exists.
        if (tool == ShapeDrawStyle.Text || tool == ShapeDrawStyle.AudioBubble) {
            TextTagData textTagData = new TextTagData();
            textTagData.mFontColor = Color.BLACK;
            textTagData.mOutlineColor = null;
            textTagData.mFontSize = 50.0F;
            setTextTagData(textTagData);
        }
    }

    public void setStrokeWidth(float width) {
        if (mPageContainer != null) {
            mPageContainer.setStrokeWidth(width);
        }
    }

    public void setColor(int color) {
        if (mPageContainer != null) {
            mPageContainer.setColor(color);
        }
    }

    public void setPageControl(IPageControl control) {
        // Updates the container at once if it exists. Otherwise createRootView applies this
        // control when the container is built.
        Log.w(logTag, "setPageControl pageControl=" + control);
        this.pageControl = control;
        if (mPageContainer != null) {
            mPageContainer.setPageControl(control);
        }
    }

    public void setTextTagData(TextTagData data) {
        if (mPageContainer != null) {
            mPageContainer.setTextTagData(data);
        }
    }

    public void doneEditText() {
        if (mPageContainer != null) {
            mPageContainer.doneEditText();
        }
    }

    public void addImage(String localPath) {
        if (mPageContainer != null) {
            mPageContainer.addImage(localPath);
        }
    }

    public void onSignatureSaved(String localPath) {
        if (mPageContainer != null) {
            mPageContainer.onSignatureSaved(localPath);
        }
    }

    public void onAudioBubbleSaved(BubbleTagData data) {
        if (mPageContainer != null) {
            mPageContainer.onAudioBubbleSaved(data);
        }
    }


    public void getLocationOnScreen(int[] location) {
        if (mPageContainer != null) {
            mPageContainer.getLocationOnScreen(location);
        }
    }

    public void bringSelectedElementToFront() {
        if (mPageContainer != null) {
            mPageContainer.bringSelectedElementToFront();
        }
    }

    public void editSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.editSelectedElement();
        }
    }

    public void deleteSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.deleteSelectedElement();
        }
    }

    public void doneSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.doneSelectedElement();
        }
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        if (mPageContainer != null) {
            mPageContainer.doneSelectedElement(callback);
        }
    }

    public void showOriginalImage() {
        if (mPageContainer != null) {
            mPageContainer.showOriginalImage();
        }
    }

    public void setPrimary(boolean primary) {
        if (mPageContainer != null) {
            mPageContainer.setPrimary(primary);
        }
    }

    public void dimBackground(boolean dim) {
        if (mPageContainer != null) {
            // Half opacity when dimmed, full opacity otherwise.
            mPageContainer.setAlpha(dim ? 0.5f : 1);
        }
    }

    public void moveLaserPointerTo(long x, long y) {
        if (mPageContainer != null) {
            mPageContainer.showLaserPointFromServer(x, y);
        }
    }

    public void clearLaserPointer() {
        if (mPageContainer != null) {
            mPageContainer.clearLaserPointFromServer();
        }
    }

    public boolean isWebPage() {
        // Both type checks return false when no container exists, since instanceof is false for
        // null.
        return mPageContainer instanceof WebPageContainer;
    }

    public boolean isLocationPage() {
        return mPageContainer instanceof AbsLocationPageContainer;
    }

    public String getCurrentElementId() {
        if (mPageContainer != null) {
            return mPageContainer.getCurrentElementId();
        }
        return null;
    }

    public void selectElementById(String elementId) {
        if (mPageContainer != null) {
            mPageContainer.selectElementById(elementId);
        }
    }

    public void resetSuppMatrix() {
        if (mPageContainer != null) {
            mPageContainer.resetSuppMatrix();
        }
    }

    public void invalidateSvgLayer() {
        if (mPageContainer != null) {
            mPageContainer.invalidateSvgLayer();
        }
    }

    public PageContainer getPageContainer() {
        return mPageContainer;
    }

    public void setPositionCommentEnable(boolean enable) {
        if (mPageContainer != null) {
            mPageContainer.setPositionCommentEnable(enable);
        }
    }

    public void showValidatingPassword(BinderFile binderFile) {
        if (mPageContainer != null) {
            mPageContainer.setValidatingPassword(binderFile);
        }
    }

    public void notifyFileUpdated(BinderFile binderFile) {
        if (mPageContainer != null) {
            mPageContainer.notifyFileUpdated(binderFile);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The fragment's own state is updated first; the container gets the hint only if already
        // built, and onResume resends it otherwise.
        super.setUserVisibleHint(isVisibleToUser);

        if (mPageContainer != null) {
            mPageContainer.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void onVideoStatusUpdate(BinderPage binderPage, int status, long timestamp) {
        if (mPageContainer != null) {
            mPageContainer.onVideoStatusUpdate(binderPage, status, timestamp);
        }
    }
}
