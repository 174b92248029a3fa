/*
 * Hosts a shared screen: attendee views are routed into a dedicated child container, while an
 * AnnotationView draws annotations over the page. matrixChangedCallback mirrors the annotation
 * view's zoom and pan onto the first attendee view, using pageSize, containerSize and the fit
 * scale mScale, which onMeasure and OnPageSize keep current. While the view is attached, a
 * LocalAnnotator is registered with the session's screen share provider so the provider can set
 * the annotation tool, color and width. Local erasing, pointer touches and created elements are
 * sent back to that same provider. Most editing and signing calls simply delegate to the
 * annotation view.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.IAnnotationView;
import com.belrazo.binder.ui.annotation.pageview.PageViewBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.core.R;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

public class MxDSPageContainerView extends PageContainer {
    static final String TAG = MxDSPageContainerView.class.getSimpleName();
    AnnotationView annotationView;
    /**
     * Bound to the looper of the thread that constructs the view; AnnotationModelCallback posts
     * its delayed deletions on it.
     */
    Handler handler;

    /**
     * Field initializers such as annotator, modelCallback and the three callbacks run after super
     * returns and before this body, so init() registers non-null objects.
     */
    public MxDSPageContainerView(Context context) {
        super(context);
        handler = new Handler();
        this.setBackgroundColor(0xff333333);
        init();
    }

    /**
     * Size of the shared page, which stays 0x0 until OnPageSize reports a different one.
     * onAttachedToWindow reads the page from the view's tag only while this is still 0x0.
     */
    private Size pageSize = new Size(0, 0);
    private Size containerSize = new Size(0, 0);

    /**
     * Fit scale, the smaller of the two ratios. For example, a 1080x1920 container and a 1920x1080
     * page give scaleX 0.5625 and scaleY about 1.78, so 0.5625 is used.
     */
    private float computeScale(Size container, Size page) {
        float scale = 1.0f;
        // A page of 1 or less in either dimension, including the initial 0x0, keeps the scale at
        // 1.
        if (page.width > 1 && page.height > 1) {
            final float scaleX = container.width * 1.0f / page.width;
            final float scaleY = container.height * 1.0f / page.height;
            scale = scaleX > scaleY ? scaleY : scaleX;
        }
        return scale;
    }

    private ViewGroup attendeeContainer;
    /**
     * Looks up the two child views by id and wires the erase, model and matrix callbacks. Every
     * later method relies on attendeeContainer and annotationView found here.
     */
    private void init() {
        attendeeContainer = (FrameLayout)findViewById(R.id.ds_attendee_container);
        annotationView = (AnnotationView) findViewById(R.id.ds_annotation_view);
        annotationView.setEraseCallback(eraseCallback);
        annotationView.setModelCallback(modelCallback);
        annotationView.setMatrixChangedCallback(matrixChangedCallback);
        setOnTouchListener(touchListener);
    }

    /**
     * Returns null when there is no session provider, or when that provider has no screen share
     * provider; every caller checks for null and then does nothing.
     */
    final MxScreenShareProvider getMxScreenShareProvider() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            return MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
        }
        return null;
    }

    /**
     * Expects a point that the touch listener has already mapped through the annotation view.
     */
    private void sendIndicatorCommand(Point point, int color) {
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", point, color);
        MxScreenShareProvider screenShareProvider = getMxScreenShareProvider();
        if (screenShareProvider == null) {
            return;
        }
        screenShareProvider.annoIndicator(point, color);
    }

    /**
     * Receives tool settings from the provider and stores color, width and style even while not
     * started. start() applies the stored values, and later setters apply immediately only while
     * started is true.
     */
    private class LocalAnnotator implements IMxScreenShareAnnotator {
        boolean started = false;
        private int color;
        private float strokeWidth;
        private ShapeDrawStyle drawStyle;

        /**
         * UserPointer leaves the annotation view's tool, color and width unchanged. Touches in
         * that mode are turned into indicator commands by touchListener instead.
         */
        private void applyDrawTool() {
            if (drawStyle == ShapeDrawStyle.UserPointer)
                return;
            annotationView.setShapeDrawTool(drawStyle);
            annotationView.setColor(color);
            // Arrows and filled shapes always use a width of 1.0; every other style uses the
            // stored strokeWidth.
            switch (drawStyle) {
                case ArrowLine:
                case FilledRect:
                case FilledRoundRect:
                case FilledEllipse:
                    annotationView.setStrokeWidth(1.0f);
                    break;
                default:
                    annotationView.setStrokeWidth(strokeWidth);
                    break;
            }
        }

        ShapeDrawStyle getDrawStyle() {
            return drawStyle;
        }

        int getColor() {
            return color;
        }

        private LocalAnnotator() {
        }

        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");
            // Starts with no tool, then applyDrawTool switches to the stored style.
            annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
            started = true;
            applyDrawTool();
        }

        @Override
        public void setColor(int color) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + color);
            this.color = color;
            if (started) {
                annotationView.setColor(color);
            }
        }

        @Override
        public void setType(MxAnnotationToolProvider.MxAnnotationType type) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + type);
            this.drawStyle = toShapeDrawStyle(type);
            if (started) {
                applyDrawTool();
            }
        }

        @Override
        public void setStrokeWidth(float strokeWidth) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + strokeWidth);
            this.strokeWidth = strokeWidth;
            if (started) {
                applyDrawTool();
            }
        }

        @Override
        public void undo() {
            // Local SVG copies are cleared before the undo is sent, even when no provider is there
            // to receive it.
            annotationView.deleteAllSvgs();
            MxScreenShareProvider screenShareProvider = getMxScreenShareProvider();
            if (screenShareProvider == null) {
                return;
            }
            screenShareProvider.annoUndo();
        }

        @Override
        public void redo() {
            // Same order as undo: clear the local SVGs first, then forward the redo.
            annotationView.deleteAllSvgs();
            MxScreenShareProvider screenShareProvider = getMxScreenShareProvider();
            if (screenShareProvider == null) {
                return;
            }
            screenShareProvider.annoRedo();
        }

        @Override
        public void cancel() {
            Log.d(TAG, "IMxScreenShareAnnotator: cancel...");
            // Unlike stop, this leaves the drawn SVGs and the annotation mode as they are. It only
            // makes later setters store their values without applying them.
            started = false;
        }

        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");
            // Clears the local SVGs and stops annotation with save set to true.
            annotationView.deleteAllSvgs();
            annotationView.stopAnnotation(true);
            started = false;
        }
    }

    /**
     * RoundRect maps to plain Rect. Any type without its own case falls back to Points, the same
     * result as Handwriting.
     */
    private static ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType type) {
        switch (type) {
            case Line:
                 return ShapeDrawStyle.Line;
            case Arrow:
                return ShapeDrawStyle.ArrowLine;
            case Ellipse:
                return ShapeDrawStyle.Ellipse;
            case RoundRect:
                return ShapeDrawStyle.Rect;
            case Text:
                return ShapeDrawStyle.Text;
            case Handwriting:
                return ShapeDrawStyle.Points;
            case Highlight:
                return  ShapeDrawStyle.Highlight;
            case Image:
                return ShapeDrawStyle.Image;
            case AudioBubble:
                return ShapeDrawStyle.AudioBubble;
            case Signature:
                return ShapeDrawStyle.Signature;
            case LaserPointer:
                return ShapeDrawStyle.LaserPointer;
            case Eraser:
                return ShapeDrawStyle.Eraser;
            case Select:
                return ShapeDrawStyle.Select;
            case UserPointer:
                return ShapeDrawStyle.UserPointer;
            default:
                return ShapeDrawStyle.Points;
        }
    }

    /**
     * One instance per container. onAttachedToWindow hands this instance to the provider, and
     * onDetachedFromWindow clears it.
     */
    private LocalAnnotator annotator = new LocalAnnotator();
    private ModelCallback modelCallback = new AnnotationModelCallback(this);

    /**
     * Asks the provider to refresh sharing info; does nothing without a session provider or screen
     * share provider.
     */
    public void restoreScreenShareView() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
            if (screenShareProvider == null) return;
            screenShareProvider.refreshSharingInfo();
        }
    }

    /**
     * Calls the superclass removeAllViews directly, so the override below that also empties
     * attendeeContainer does not run. Nulling attendeeView stops the matrix mirroring, and it
     * makes the touch listener consume every touch.
     */
    public void releaseResource() {
        super.removeAllViews();
        attendeeView = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_ds_page;
    }

    private View attendeeView;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Keeps containerSize in step with the laid-out bounds; mScale is recomputed only in
        // onMeasure and OnPageSize.
        containerSize.height = (bottom - top);
        containerSize.width = (right - left);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken whatever their mode, and the fit scale is recomputed against
        // the current pageSize.
        containerSize.width = MeasureSpec.getSize(widthMeasureSpec);
        containerSize.height = MeasureSpec.getSize(heightMeasureSpec);
        mScale = computeScale(containerSize, pageSize);

        // The first child of attendeeContainer becomes the view that mirrors the matrix and gates
        // touches. It is null while the container is empty.
        attendeeView = attendeeContainer.getChildAt(0);
    }

    @Override
    public void addView(View child, int index) {
        // Attendee views go into attendeeContainer at the given index; all other views are added
        // directly to this view.
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Same routing as the two-argument overload, passing the layout params through.
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        // Attendee views are removed from attendeeContainer, matching where addView placed them.
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeAllViews() {
        // Clears both this view's direct children and the attendee container.
        super.removeAllViews();
        attendeeContainer.removeAllViews();
    }

    private IAnnotationView.MatrixChangedCallback matrixChangedCallback = new IAnnotationView.MatrixChangedCallback() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            // Apply the annotation view's matrix to the attendee view
            if (attendeeView != null) {
                // The attendee scale is relative to the fit scale, and its translation is measured
                // from the position that would center the scaled page. Example: a 1000x800
                // container and a 500x400 page give mScale 2. A matrix scale of 4 gives an
                // attendee scale of 2 and offsetX (1000-2000)/2 = -500, so translationX is
                // MTRANS_X+500. Only the scale and translation entries are read.
                float[] values = new float[9];
                matrix.getValues(values);
                final float sx = values[Matrix.MSCALE_X];
                final float sy = values[Matrix.MSCALE_Y];
                final float offsetX = (containerSize.width - pageSize.width * sx) / 2.0f;
                final float offsetY = (containerSize.height - pageSize.height * sy) / 2.0f;
                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetX, offsetY);
                attendeeView.setScaleX(values[Matrix.MSCALE_X]/mScale);
                attendeeView.setScaleY(values[Matrix.MSCALE_Y]/mScale);
                attendeeView.setTranslationX(values[Matrix.MTRANS_X] - offsetX);
                attendeeView.setTranslationY(values[Matrix.MTRANS_Y] - offsetY);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
            if (screenShareProvider != null) {
                Log.d(TAG,"onAttachedToWindow: attach annotator");
                screenShareProvider.setAnnotator(annotator);
            } else {
                Log.d(TAG,"onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG,"onAttachedToWindow: SessionProvider null");
        }
        // Runs only before OnPageSize has supplied a size. It takes the page from the view's tag
        // and passes its dimensions to the annotation view.
        if (pageSize.width == 0 && pageSize.height == 0) {
            Object obj = super.getTag();
            // A null tag returns before the background is shown.
            if (obj == null) {
                Log.d(TAG, "onAttachedToWindow: tag is null");
                return;
            }

            if (obj instanceof BinderPage) {
                mPage = (BinderPage)obj;
                Log.d(TAG, "Page width = " + mPage.getWidth() + ", height = " + mPage.getHeight());
            } else {
                Log.d(TAG, "onAttachedToWindow: not BinderPage");
            }

            if (annotationView != null) {
                // When the tag is not a BinderPage, mPage keeps whatever it already held.
                if (mPage != null) {
                    annotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
                }
                annotationView.showBackground("");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
            if (screenShareProvider != null) {
                Log.d(TAG,"onAttachedToWindow: detach annotator");
                // Unregisters the annotator so the provider no longer drives this view after it
                // leaves the window.
                screenShareProvider.setAnnotator(null);
            } else {
                Log.d(TAG,"onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG,"onDetachedFromWindow: SessionProvider null");
        }

        // Annotation is stopped with save set to true.
        annotationView.stopAnnotation(true);
    }

    private IAnnotationView.EraseCallback eraseCallback = new IAnnotationView.EraseCallback() {
        @Override
        public void onPointErased(float x, float y) {
            Log.d(TAG, "onPointErased: " + x + ", " + y);
            MxScreenShareProvider screenShareProvider = getMxScreenShareProvider();
            if (screenShareProvider == null) {
                return;
            }
            // Erased coordinates are truncated to ints before being sent.
            screenShareProvider.annoEraser(new Point((int)x, (int)y));
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
           // Until an attendee view exists, every touch is consumed and nothing else happens.
           if (attendeeView == null)
               return true;
           // In edit mode with the UserPointer tool, every touch event, including each move, sends
           // one indicator in the annotator's color and is consumed.
           if (isEditing() && annotator.getDrawStyle() == ShapeDrawStyle.UserPointer) {
               float[] coords = new float[2];
               coords[0] = event.getX();
               coords[1] = event.getY();
               // Maps the touch from view coordinates in place, so the indicator is sent in the
               // coordinates the annotation view maps to.
               MxDSPageContainerView.this.annotationView.mapPoint(coords, false);
               sendIndicatorCommand(new Point((int)coords[0], (int)coords[1]),
                       annotator.getColor());
               return true;
           }

           boolean handled = annotationView.handleTouchEvent(event);

            // A touch the annotation view handled is consumed only while editing; otherwise the
            // result of performClick is returned.
            if (isEditing() && handled) return true;
            return v.performClick();
        }
    };

    @Override
    public boolean onScale(ScaleGestureDetector sgd) {
        // Returning false from onScaleBegin makes ScaleGestureDetector drop the gesture, so this
        // container starts no scaling of its own.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector sgd) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector sgd) {

    }

    @Override
    public boolean isEditing() {
        boolean editing = false;
        // Outside a signing stage, edit mode alone counts as editing; during any sign stage, an
        // element must also be selected. The cast requires annotationView to be a PageViewBase.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.NONE) {
            editing = ((PageViewBase) annotationView).isEditMode();
        } else {
            editing = ((PageViewBase) annotationView).isEditMode() && annotationView.isElementSelected();
        }
        return editing;
    }

    @Override
    public boolean isScaled() {
        return annotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return annotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }

    @Override
    public void doneEdit(boolean save) {
        annotationView.stopAnnotation(save);
        super.doneEdit(save);
    }

    @Override
    public void startAssignFields() {
        super.startAssignFields();
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        annotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean signatureInput) {
        super.startSign(signatureInput);
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        annotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();
        annotationView.invalidate();
    }

    @Override
    public void addSignField(int type, int left, int top, int width, int height) {
        // The left and top arguments are ignored; the field is placed at the last single-tap
        // position instead.
        annotationView.addSignField(type, mLastSingleTapX , mLastSingleTapY, width, height);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle tool) {
        Log.d(TAG, "setAnnotationTool: " + tool);
        super.setAnnotationTool(tool);

        // The laser pointer is recorded by the superclass but not set as a drawing tool on the
        // annotation view.
        if (tool == ShapeDrawStyle.LaserPointer) {
            return;
        }
        annotationView.setShapeDrawTool(tool);
    }

    @Override
    public void setStrokeWidth(float width) {
        // Goes straight to the annotation view without changing LocalAnnotator's stored width, so
        // a later applyDrawTool can replace it.
        annotationView.setStrokeWidth(width);
    }

    @Override
    public void setColor(int color) {
        // As with setStrokeWidth, LocalAnnotator's stored color is left unchanged.
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        annotationView.doneEditText();
    }

    @Override
    public void addImage(String imagePath) {
        annotationView.addImage(imagePath);
    }

    @Override
    public void onSignatureSaved(String filePath) {
        annotationView.onSignatureSaved(filePath);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        annotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        annotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        annotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        annotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        annotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> handler) {
        annotationView.doneSelectedElement(handler);
    }

    @Override
    protected void mapPoint(float[] points, boolean bMapRect) {
        annotationView.mapPoint(points, bMapRect);
    }

    // The annotation view is always marked primary, whatever the argument
    @Override
    public void setPrimary(boolean isCurrentPage) {
        annotationView.setPrimary(true);
    }

    @Override
    public String getCurrentElementId() {
        // Falls back to the superclass only when the annotation view was never found.
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void selectElementById(String elementId) {
        if (annotationView != null) {
            annotationView.selectElementById(elementId);
        }
    }

    @Override
    public void resetSuppMatrix() {
        if (annotationView != null) {
            annotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (annotationView != null) {
            annotationView.invalidateSvgLayer();
        }
    }

    public void OnPageSize(Size page) {
        boolean isEmptyPage = false;
        // A page with either dimension 0 hides both the attendee container and the annotation
        // view. A nonzero size shows them again.
        if (page.width == 0 || page.height == 0) {
            isEmptyPage = true;
        }
        attendeeContainer.setVisibility(isEmptyPage ? GONE : VISIBLE);
        annotationView.setVisibility(isEmptyPage ? GONE : VISIBLE);
        // Only a changed size refits the page. pageSize then holds the caller's Size object
        // itself, not a copy.
        if (page.width != pageSize.width || page.height != pageSize.height) {
            pageSize = page;
            // Uses the current getWidth() and getHeight() rather than containerSize. The
            // requestLayout below leads to onMeasure, which recomputes mScale from the measured
            // size.
            mScale = computeScale(new Size(getWidth(), getHeight()), pageSize);
            annotationView.setPageSize(page.width, page.height);
            annotationView.showBackground("");
            requestLayout();
        }
    }
}
