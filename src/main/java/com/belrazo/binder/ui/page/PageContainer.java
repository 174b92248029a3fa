/*
 * Abstract touch-handling frame for one binder page. It routes touches either to a laser-pointer
 * mode or to the scale, rotation and general gesture detectors, and it posts confirmed single taps
 * as CoreEvents on the shared bus. It also sets the global signing stage on AnnotationDataMgr.
 * Subclasses supply the layout, the coordinate mapping and most editing hooks, which are empty
 * here. The laser pointer is a lazily added ImageView that follows local touches or server
 * coordinates, and local moves and clears are reported through the IPageControl passed to
 * setPageControl.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public abstract class PageContainer extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationGestureListener {

    /**
     * Created on the first showLaserPoint call and then reused; hiding sets it to GONE rather than
     * removing it.
     */
    private ImageView laserPointerView;
    /**
     * Half the pointer size in pixels, set once when the view is created and used to centre the
     * view on a point.
     */
    private float laserHalfWidth;
    private float laserHalfHeight;
    private FrameLayout.LayoutParams laserPointerParams;
    /**
     * May be null, in which case laser moves and clears are not reported anywhere.
     */
    protected IPageControl mPageControl;
    protected ShapeDrawStyle mShapeDrawStyle;
    /**
     * Not assigned in this class; while it is null, touches in laser mode move the local pointer
     * but report nothing.
     */
    protected BinderPage mPage;
    /**
     * Cumulative pinch scale, multiplied by each scale factor the detector reports.
     */
    protected float mScale = 1.0f;
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;
    /**
     * Position of the last confirmed single tap, truncated to whole pixels.
     */
    protected int mLastSingleTapX;
    protected int mLastSingleTapY;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    protected GestureDetector mGestureDetector;

    public PageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageContainer(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from every constructor after the FrameLayout constructor. It turns long-click on so
     * GestureListener's long-press check passes by default, and it inflates the subclass layout,
     * if any, before the detectors are created.
     */
    private void init() {
        super.setLongClickable(true);

        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Return 0 to inflate nothing. This is called during construction, before the subclass's own
     * field initializers run, so implementations should return a constant rather than read
     * instance fields.
     */
    protected abstract int getLayoutRes();

    protected void onLongPressed(MotionEvent e) {
    }

    protected void onDoubleTapped() {
    }

    /**
     * Sends the MotionEvent itself as the payload, with both int arguments at 0; receivers tell
     * pages apart by the event source.
     */
    private void postSingleTap(MotionEvent e) {
        mLastSingleTapX = (int) e.getX();
        mLastSingleTapY = (int) e.getY();
        CoreEvent event = CoreEvent.obtain(this, CoreEvent.EVENT_SINGLE_TAP_CONFIRMED, e);

        CoreBusProvider.getInstance().post(event);
    }

    public void onCreate(Bundle bundle) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Posting queues the layout request on the UI thread so that it runs after the current
        // size change and layout pass have finished, rather than inside them.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });

    }

    public String getCurrentElementId() {
        return null;
    }

    public void selectElementById(String elemId) {

    }

    public void setPrimary(boolean set) {
    }

    public boolean isEditing() {
        return false;
    }

    public boolean isScaled() {
        return false;
    }

    public boolean isElementSelected() {
        return false;
    }

    public void startEdit() {

    }

    /**
     * The affirm flag is not read here. Ending an edit turns the tool off, reports the current
     * page's pointer as cleared when a page is set, and hides the local pointer view.
     */
    public void doneEdit(boolean affirm) {
        mShapeDrawStyle = ShapeDrawStyle.None;
        if (mPage != null) {
            clearLaserPoint(mPage.getId());
        }
        hideLaserPoint();
    }

    public void resetSuppMatrix() {
    }

    public void invalidateSvgLayer() {
    }

    /**
     * The start and done sign-stage methods all write one global stage on the AnnotationDataMgr
     * singleton, so each done method resets to NONE whichever stage is active, not only the one
     * its matching start method set.
     */
    public void startAssignFields() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.ASSIGN_FIELD);
    }

    public void doneAssignFields() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    public void startSign(boolean signature) {
        // A true flag selects SIGN_NOW and false selects SIGN.
        if (signature) {
            AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.SIGN_NOW);
        } else {
            AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.SIGN);
        }
    }

    public void doneSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    public void startBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.PREVIEW_SIGN);
    }

    public void doneBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    public void addSignField(int fxType, int fyType, int shortSide, int longSide, int type) {
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    /**
     * Choosing the laser pointer shows it at the view centre, computed with integer division; a
     * 1080 by 1920 view puts it at (540, 960). If this is called before layout, both sizes are 0
     * and the pointer appears at the top-left corner.
     */
    public void setAnnotationTool(ShapeDrawStyle tool) {
        mShapeDrawStyle = tool;
        if (tool != ShapeDrawStyle.LaserPointer) {
            hideLaserPoint();
        } else {
            showLaserPoint(PageContainer.this.getWidth() / 2, PageContainer.this.getHeight() / 2);
        }
    }

    public void setStrokeWidth(float px) {
    }

    public void setColor(int color) {
    }

    public void setPageControl(IPageControl callback) {
        this.mPageControl = callback;
    }

    public void setTextTagData(TextTagData data) {
    }

    public void doneEditText() {
    }

    public void addImage(String path) {
    }


    public void onSignatureSaved(String stampId) {
    }

    public void setPositionCommentEnable(boolean enable) {
    }

    public void onAudioBubbleSaved(BubbleTagData data) {
    }

    public void bringSelectedElementToFront() {
    }

    public void editSelectedElement() {
    }

    public void deleteSelectedElement() {
    }

    public void doneSelectedElement() {
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
    }

    public void showOriginalImage() {
    }

    /**
     * The mapping uses direction true, the same direction used for showing points, and it updates
     * the array in place. With the default no-op mapPoint, the server coordinates are used as view
     * pixels unchanged. Nothing is reported back to the page control.
     */
    public void showLaserPointFromServer(float x, float y) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        this.mapPoint(points, true);
        showLaserPoint(points[0], points[1]);
    }

    public void clearLaserPointFromServer() {
        hideLaserPoint();
    }


    private void showLaserPoint(float x, float y) {
        // The pointer is 15 dp square; at a density of 1.5 this gives 22 pixels after truncating
        // 22.5, and the half size becomes 11 because wh / 2 is integer division.
        int wh = (int) (15 * getResources().getDisplayMetrics().density);
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);

            laserPointerParams = new FrameLayout.LayoutParams(wh, wh);
            // These first margins only serve the initial addView, because every call then sets the
            // margins again below from x and y.
            laserPointerParams.leftMargin = (int) (x - wh / 2);
            laserPointerParams.topMargin = (int) (x - wh / 2);
            FrameLayout.LayoutParams params = laserPointerParams;
            laserHalfWidth = wh / 2;
            laserHalfHeight = wh / 2;
            addView(laserPointerView, params);
        }
        // Each call makes the view visible and recentres it. Reassigning the layout params is what
        // makes the margin change take effect, and bringToFront keeps the pointer above any page
        // content added later.
        laserPointerView.setVisibility(VISIBLE);
        ((LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserHalfWidth);
        ((LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserHalfHeight);

        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    /**
     * Converts the touch point with direction false, the opposite of the direction used for server
     * points, and truncates the result to ints before reporting it with the page id.
     */
    private void moveLaserPoint(String id, float x, float y) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        this.mapPoint(points, false);
        if (this.mPageControl != null) {
            this.mPageControl.onLaserPointerMoved(id, (int) points[0], (int) points[1]);
        }

    }

    private void clearLaserPoint(String id) {
        if (this.mPageControl != null) {
            this.mPageControl.onLaserPointerCleared(id);
        }
    }

    /**
     * Does nothing if the pointer was never shown.
     */
    public void hideLaserPoint() {
        if (laserPointerView != null) {
            laserPointerView.setVisibility(GONE);
            laserPointerView.invalidate();
        }
    }


    /**
     * Default is a no-op that leaves the points unchanged. Subclasses convert between view and
     * page coordinates in place: true for points about to be shown and false for touch points
     * about to be reported.
     */
    protected void mapPoint(float[] points, boolean mapToView) {
    }


    /**
     * In laser mode every event is consumed without reaching the scale, rotation or gesture
     * detectors. Only down and move reposition the pointer, so after the finger lifts the pointer
     * stays where it was last placed. In every other mode this method also returns true, so the
     * view keeps receiving the rest of each gesture.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                showLaserPoint(ev.getX(), ev.getY());
                if (mPage != null) {
                    moveLaserPoint(mPage.getId(), ev.getX(), ev.getY());
                }
            }
            return true;
        }
        if (mScaleGestureEnabled)
            scaleDetector.onTouchEvent(ev);
        if (mRotateGestureEnabled)
            rotationDetector.onTouchEvent(ev);

        detectGeneralGesture(ev);
        return true;
    }

    protected void detectGeneralGesture(MotionEvent ev) {
        // Events are held back from the gesture detector during a pinch, so two-finger scaling
        // does not also produce taps, long presses or scrolls.
        if (!scaleDetector.isInProgress()) {
            Log.d("PageDebug","detectGeneralGesture: "+ev);
            mGestureDetector.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is applied on top of the running value, so factors of 1.2 and then 0.9 take
        // the scale from 1.0 to 1.2 to 1.08.
        mScale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void onRotation(RotationGestureDetector rotationDetector) {

    }

    public void setValidatingPassword(BinderFile binderFile) {

    }

    public void notifyFileUpdated(BinderFile binderFile) {

    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }


    public void onVideoStatusUpdate(BinderPage binderPage, int status, long playtime) {
    }

    /**
     * Turns raw gestures into the page's long-press, double-tap and single-tap hooks and consumes
     * scrolls.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {

        }

        @Override
        public void onLongPress(MotionEvent ev) {
            // Subclasses can switch long-click off to turn long-press handling off.
            if (isLongClickable()) {
                onLongPressed(ev);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            onDoubleTapped();
            return true;
        }

        /**
         * Scroll movement is consumed and given no action here.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return true;
        }

        /**
         * GestureDetector calls this only once the double-tap window has passed without a second
         * tap, so a double tap never also posts a single-tap event.
         */
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            postSingleTap(ev);
            return true;
        }
    }

}
