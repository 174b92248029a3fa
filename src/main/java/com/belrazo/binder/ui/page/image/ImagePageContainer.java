/*
 * Hosts one binder page as an image with an annotation layer on top, and routes page-view calls
 * from a presenter into the annotation view and into an action layer that shows progress. On
 * attach it takes the page from the view tag (either a page, or a file's first page), hands it to
 * the presenter and asks for the background. On detach it tears the presenter down and drops it,
 * so the next attach builds a fresh one. Touches go first to the annotation view, and whether they
 * are consumed depends on edit mode and the shared sign stage from the annotation data manager. A
 * long press outside any sign stage maps the touch into page coordinates and creates a position
 * comment kept away from the page edges.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

/**
 * This class represents a Image Page Container
 */
public class ImagePageContainer extends PageContainer implements ImagePageView, View.OnClickListener {
    private static final String TAG = ImagePageContainer.class.getSimpleName();

    /**
     * Looked up from the layout in initViews; nearly every view call below delegates to it.
     */
    protected AnnotationView mAnnotationView;

    /**
     * Null between a detach and the next attach; showOriginalImage checks for null for that
     * reason.
     */
    private ImagePagePresenter presenter;
    private Context context;
    private ActionLayer actionLayer;
    private ImageButton playButton;

    /**
     * Gates long-press creation of position comments and is toggled through
     * setPositionCommentEnable.
     */
    private boolean positionCommentEnabled = true;
    /**
     * Minimum distance, in dp, that a new position comment keeps from each page edge;
     * clampToBounds converts it to pixels on each use.
     */
    private int edgeMarginDp = 20;

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Always true here, so every attach requests the background and the four-argument
     * showBackground always forwards; a subclass can override it to skip both.
     */
    public boolean isShowBackground() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    /**
     * Runs from each constructor after the superclass constructor returns, and relies on the
     * children of layout_image_page being findable by id at that point.
     */
    private void initViews(Context context) {
        // Force dark exists only from API 29; opting out stops the system from darkening the page
        // image and annotations.
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }
        this.context = context;
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        mAnnotationView = (AnnotationView) findViewById(R.id.annotation_view);

        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        // Taps on the play button come back to onClick below.
        playButton.setOnClickListener(this);

        // The presenter is created here, and again on reattach after a detach, and registered as
        // the annotation view's model callback before the view is attached.
        presenter = new ImagePagePresenterImpl();
        mAnnotationView.setModelCallback(presenter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (presenter == null) {
            presenter = new ImagePagePresenterImpl();
            mAnnotationView.setModelCallback(presenter);
        }
        // The tag decides the page: a BinderPage is used directly, a BinderFile contributes its
        // first page, and any other tag leaves mPage as it was, possibly null.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }
        // Without a page the presenter is not initialized, but it still gets the context and the
        // view below. The order is initialize, then setContext, then onViewCreate, then the
        // background request.
        if (mPage != null) {
            presenter.initialize(mPage);
        }
        if (mAnnotationView != null && mPage != null) {
            mAnnotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
        }
        presenter.setContext(context);
        presenter.onViewCreate(this);

        if (isShowBackground()) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // onViewDestroy runs before cleanup. Nulling the field afterwards is what makes the
            // next onAttachedToWindow create a new presenter.
            presenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // In laser-pointer mode the annotation view never sees the touch; only the superclass
        // handles it.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            return super.onTouchEvent(e);
        }
        if (mAnnotationView != null) {
            // The annotation view always gets the event first, even outside edit mode, but its
            // result only matters while editing.
            boolean handled = mAnnotationView.handleTouchEvent(e);
            if (isEditing() && handled) {
                //If we are in editing mode, consume the touch event after PageView handled it.
                return true;
            }
        }
        // When editing with no sign stage, the event is consumed even if the annotation view did
        // not handle it, so the superclass never receives it. For example, in edit mode at stage
        // NONE an unhandled touch still returns true here. During a sign stage the event falls
        // through to the superclass.
        if (isEditing()) {
            int signStep = com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
                    .getInstance().getSignStage();
            if (signStep == AnnotationDataMgr.SignStage.NONE) {
                return true;
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int pageWidth = right - left;
        int pageHeight = bottom - top;

        // Rotation is reduced modulo 360, and only the action layer is positioned here.
        long rotation = mPage == null ? 0 : mPage.getRotation() % 360;
        if (rotation == 0 || (rotation % 180) == 0) {
            // we don't need to restructure view layout
        } else if ((rotation % 180) != 0) {
            int xOffset = (pageWidth - pageHeight) / 2;
            int yOffset = (pageHeight - pageWidth) / 2;
        }

        // The bounds are relative to this view, so the action layer covers the whole container
        // wherever the container sits in its parent.
        actionLayer.layout(0, 0, right - left, bottom - top);
    }

    /**
     * Progress calls all go to the action layer that onLayout stretches over the page.
     */
    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void setProgress(int currentPosition, int contentLength) {
        if (actionLayer != null) {
            actionLayer.setProgress(currentPosition, contentLength);
        }
    }

    @Override
    public void showBackground(String path) {
        mAnnotationView.showBackground(path);
    }

    @Override
    public void showWhiteBoardBackground() {
        Log.i(TAG, "width==" + mPage.getWidth() + " ,height==" + mPage.getHeight());
        // A non-positive width or height falls back to 1024 pixels, so a page stored as 0 x 600
        // gets a 1024 x 600 white bitmap.
        int width = (int) mPage.getWidth() > 0 ? (int) mPage.getWidth() : 1024;
        int height = (int) mPage.getHeight() > 0 ? (int) mPage.getHeight() : 1024;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 0xffffffff is opaque white in ARGB and replaces the transparent pixels that a new
        // ARGB_8888 bitmap starts with.
        bitmap.eraseColor(0xffffffff);
        mAnnotationView.showBackground(bitmap);
    }

    /**
     * Adds one SVG per element, keyed by the element id; addElements below has the same body.
     */
    @Override
    public void showElements(List<BinderPageElement> elements) {
        for (BinderPageElement pageElement : elements) {
            mAnnotationView.addSvg(pageElement.getId(), pageElement.getType(), pageElement.getSvgTag());
        }
    }

    @Override
    public void addElements(List<BinderPageElement> elements) {
        for (BinderPageElement pageElement : elements) {
            mAnnotationView.addSvg(pageElement.getId(), pageElement.getType(), pageElement.getSvgTag());
        }
    }

    @Override
    public void updateElements(List<BinderPageElement> elements) {
        for (BinderPageElement pageElement : elements) {
            // Each element is deleted by id and then added again with its current type and SVG, so
            // an update acts as a replace.
            mAnnotationView.deleteSvg(pageElement.getId());
            mAnnotationView.addSvg(pageElement.getId(), pageElement.getType(), pageElement.getSvgTag());
        }
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements) {
        for (BinderPageElement pageElement : elements) {
            mAnnotationView.deleteSvg(pageElement.getId());
        }
    }

    @Override
    public void idMap(String oldId, String newId) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        mAnnotationView.idMap(oldId, newId);
    }

    /**
     * Unlike the one-argument overload, this overload honours isShowBackground.
     */
    @Override
    public void showBackground(String path, int index, boolean forceNewController, boolean isCachedFile) {
        if (isShowBackground()) {
            mAnnotationView.showBackground(path, index, forceNewController, isCachedFile);
        }
    }

    /**
     * With no sign stage, editing just means edit mode. During any sign stage it also needs a
     * selected element, so edit mode with nothing selected counts as not editing.
     */
    @Override
    public boolean isEditing() {
        if (com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
                .getInstance().getSignStage() == AnnotationDataMgr.SignStage.NONE) {
            return mAnnotationView.isEditMode();
        }

        return mAnnotationView.isEditMode() && mAnnotationView.isElementSelected();
    }

    @Override
    public boolean isScaled() {
        return mAnnotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return mAnnotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        // Editing starts with no drawing tool chosen; setAnnotationTool picks one later.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }

    @Override
    public void doneEdit(boolean cleanup) {
        mAnnotationView.stopAnnotation(cleanup);
        super.doneEdit(cleanup);
    }

    /**
     * The start methods call the superclass first and then set the annotation tool. The matching
     * done methods finish the drawing first and call the superclass last.
     */
    @Override
    public void startAssignFields() {
        super.startAssignFields();
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        mAnnotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean signElementSelected) {
        super.startSign(signElementSelected);
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        mAnnotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        // Only the superclass is notified of the stage change; the invalidate asks the annotation
        // view to redraw.
        super.startBeforeSign();
        mAnnotationView.invalidate();
    }

    @Override
    public void addSignField(int x, int y, int width, int height, int fieldStyle) {
        mAnnotationView.addSignField(x, y, width, height, fieldStyle);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle tool) {
        super.setAnnotationTool(tool);
        // The laser pointer reaches only the superclass and never becomes the annotation view's
        // tool. This matches onTouchEvent, which sends laser-pointer touches straight to the
        // superclass.
        if (tool != ShapeDrawStyle.LaserPointer) {
            mAnnotationView.setShapeDrawTool(tool);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mAnnotationView.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setColor(int color) {
        mAnnotationView.setColor(color);
    }

    @Override
    public void setPageControl(IPageControl controller) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + controller);
        // The superclass and the annotation view receive the same controller.
        super.setPageControl(controller);
        mAnnotationView.setPageControl(controller);
    }

    @Override
    public void setTextTagData(TextTagData data) {
        mAnnotationView.setTextTagData(data);
    }

    @Override
    public void doneEditText() {
        mAnnotationView.doneEditText();
    }


    @Override
    public void addImage(String realPath) {
        mAnnotationView.addImage(realPath);
    }

    @Override
    public void onSignatureSaved(String realPath) {
        mAnnotationView.onSignatureSaved(realPath);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData data) {
        mAnnotationView.onAudioBubbleSaved(data);
    }

    @Override
    public void bringSelectedElementToFront() {
        mAnnotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        mAnnotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        mAnnotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        mAnnotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        mAnnotationView.doneSelectedElement(callback);
    }

    @Override
    public void showOriginalImage() {
        // Does nothing while detached, because the presenter is null then.
        if (presenter != null) {
            presenter.downloadOriginalPath();
        }
    }

    @Override
    protected void mapPoint(float[] pointF, boolean isMapFromTouchEvent) {
        mAnnotationView.mapPoint(pointF, isMapFromTouchEvent);
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        mAnnotationView.setPrimary(isPrimary);
    }

    /**
     * A tap requests the original image and hides the play button; showPlayButton(true) can bring
     * it back.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btn_play) {
            showOriginalImage();
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlayButton(boolean show) {
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void loadResourceForElement(String url) {
        if (mAnnotationView != null) {
            mAnnotationView.loadResourceForElement(url);
        }
    }

    @Override
    public void showNetworkError() {
        mPageControl.showNetworkError();
    }

    @Override
    public void showGenericError() {
        mPageControl.showGenericError();
    }

    /**
     * Returns true only when an active network exists and is in the CONNECTED state; no active
     * network, or any other state such as connecting, gives false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return netInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        mAnnotationView.showPositionComments(positionComments);
    }

    /**
     * Falls back to the superclass answer only when there is no annotation view.
     */
    @Override
    public String getCurrentElementId() {
        if (mAnnotationView != null) {
            return mAnnotationView.getCurrentElementId();
        } else {
            return super.getCurrentElementId();
        }
    }

    @Override
    public void selectElementById(String elementId) {
        if (mAnnotationView != null) {
            mAnnotationView.selectElementById(elementId);
        }
    }

    @Override
    public void resetSuppMatrix() {
        if (mAnnotationView != null) {
            mAnnotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (mAnnotationView != null) {
            mAnnotationView.invalidateSvgLayer();
        }
    }

    @Override
    protected void onLongPressed(MotionEvent e) {
        // Position comments are never created during any sign stage.
        if (AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.NONE) {
            return;
        }

        if (mAnnotationView != null && positionCommentEnabled) {
            float[] position = new float[2];
            position[0] = e.getX();
            position[1] = e.getY();

            // Converts the view-space touch into page space, writing the result back into the same
            // array.
            mAnnotationView.mapPoint(position, false);

            long pageWidth = mPage.getWidth();
            long pageHeight = mPage.getHeight();

            // For a page turned by 90 or 270 degrees the bounds swap: an 800 x 600 page rotated by
            // 90 accepts x below 600 and y below 800.
            if (mPage.getRotation() % 180 != 0) {
                pageWidth = mPage.getHeight();
                pageHeight = mPage.getWidth();
            }

            // Points on or beyond an edge are dropped; only strictly interior points get a
            // comment.
            if (position[0] > 0 && position[0] < pageWidth
                    && position[1] > 0 && position[1] < pageHeight) {
                clampToBounds(position, pageWidth, pageHeight);
                // add position comment at (x, y) position on the page
                mAnnotationView.showCreatePositionComment(position[0], position[1]);
                // The annotation view shows the new marker, and the page control receives the same
                // clamped coordinates.
                mPageControl.addPositionComment(position[0], position[1]);
            }
        }
    }

    /**
     * Moves a point at least the edge margin inside every edge. The left and top checks run before
     * the right and bottom ones, so on a page narrower than twice the margin the right-hand rule
     * wins. If the margin converts to 40 pixels on a page 1000 pixels wide, x = 10 becomes 40 and
     * x = 980 becomes 960.
     */
    private void clampToBounds(float[] position, long pageWidth, long pageHeight) {
        if (position[0] < GraphicsUtil.dip2px(context, edgeMarginDp))
            position[0] = GraphicsUtil.dip2px(context, edgeMarginDp);
        if (position[1] < GraphicsUtil.dip2px(context, edgeMarginDp))
            position[1] = GraphicsUtil.dip2px(context, edgeMarginDp);
        if (pageWidth - position[0] < GraphicsUtil.dip2px(context, edgeMarginDp)) {
            position[0] = pageWidth - GraphicsUtil.dip2px(context, edgeMarginDp);
        }
        if (pageHeight - position[1] < GraphicsUtil.dip2px(context, edgeMarginDp)) {
            position[1] = pageHeight - GraphicsUtil.dip2px(context, edgeMarginDp);
        }
    }

    @Override
    public void hiddenNewPositionCommets() {
        if (mAnnotationView != null) {
            // The point (-1, -1) lies outside the range that onLongPressed ever passes, since it
            // only sends strictly positive points.
            mAnnotationView.showCreatePositionComment(-1, -1);
        }
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
    }

    /**
     * Does nothing when there is no annotation view; the listener is not stored here.
     */
    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (mAnnotationView != null) {
            mAnnotationView.setPositionCommentDragListener(listener);
        }
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        mPageControl.checkSigneeHasElement(element);
    }

}
