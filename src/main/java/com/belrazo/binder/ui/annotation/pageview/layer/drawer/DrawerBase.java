/*
 * Holds the state shared by annotation drawers: the current element, the style values given to new
 * elements, the drawable area, the callbacks and one reusable TouchResult. Subclasses handle
 * touches and call drawRequired, which marks the result for redraw with a dirty rectangle covering
 * the element's current and previous bounds. drawSelectedSvgElement adopts an existing element,
 * first telling the draw callback to finish if another element was active. clear and reset both
 * drop the element, and reset also returns mIsFirstTimeSelected to true. Gesture, rotation and
 * selection hooks return false by default, so a subclass has to override them to take part.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

public abstract class DrawerBase<T extends SvgElement> implements IDrawer {
    protected Undoable mUndoable;
    protected T mSvgElement;
    /**
     * Snapshot of the element before the current change; drawRequired unions its bounds into the
     * dirty rect so the area the element left is repainted.
     */
    protected SvgElement mOldSvgElement;
    protected Integer mStrokeColor = Color.BLUE;
    protected Integer mFillColor = null;
    protected float mStrokeWidth = 3.0f;
    protected float mFontSize;
    protected RectF mDrawableRectF;
    /**
     * The same instance is returned for every touch event, so its flags keep their values between
     * events unless a handler resets them.
     */
    protected TouchResult mTouchResult = new TouchResult();
    protected DrawCallback mDrawCallback;
    protected SelectCallback mSelectCallback;
    protected MovableCallback mMovableCallback;
    /**
     * True until an element has been selected; SelectDrawer uses it to choose between select mode
     * and edit mode.
     */
    protected boolean mIsFirstTimeSelected = true;
    protected IPageControl mPageControl;
    protected TextTagData mTextTagData;
    /**
     * Stays -1 until setSignFieldType is called.
     */
    protected int mSignFieldType = -1;

    @Override
    public void drawSelectedSvgElement(SvgElement element) {
        element.generatePath();
        // When an element is already active, the draw callback is told it is finished before it is
        // replaced, so switching selection ends the previous edit.
        if (mSvgElement != null && mDrawCallback != null) {
            mDrawCallback.onDrawFinished();
        }
        mSvgElement = (T) element;
    }

    /**
     * Requires setDrawableRectF to have been called first; touches outside the drawable area are
     * rejected.
     */
    protected boolean isPointValid(MotionEvent event) {
        return mDrawableRectF.contains(event.getX(), event.getY());
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        mStrokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        mFillColor = fillColor;
    }

    @Override
    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    @Override
    public void setDrawableRectF(RectF drawableRectF) {
        mDrawableRectF = drawableRectF;
    }

    @Override
    public void setDrawCallback(DrawCallback callback) {
        mDrawCallback = callback;
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        mSelectCallback = callback;
    }

    @Override
    public void setMovableCallback(MovableCallback callback) {
        mMovableCallback = callback;
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    @Override
    public void clear() {
        mSvgElement = null;
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return mSvgElement;
    }

    @Override
    public void reset() {
        mSvgElement = null;
        // Unlike clear, this also restores first-selection mode, so the next touch starts a new
        // selection.
        mIsFirstTimeSelected = true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is regenerated on every frame, so changes to the element's geometry appear
        // without a separate rebuild step.
        if (mSvgElement != null) {
            mSvgElement.generatePath();
            mSvgElement.draw(canvas);
        }
    }

    @Override
    public boolean scaleTo(float focusX, float focusY, float spanX, float spanY) {
        return false;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int rotationDegrees) {
        return false;
    }

    @Override
    public boolean isSupportStokeSetting() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        mTextTagData = textTagData;
    }

    @Override
    public void setUndoable(Undoable undoable) {
        mUndoable = undoable;
    }

    @Override
    public void setSignFieldType(int fieldType) {
        mSignFieldType = fieldType;
    }

    @Override
    public void addSignField(int fieldType, int signId, int width, int height) {
    };

    /**
     * Marks the shared result as handled and in need of a redraw. When there is no current
     * element, the dirty rect is left as it was.
     */
    protected void drawRequired() {
        TouchResult result = mTouchResult;
        result.mIsDrawRequired = true;
        result.mIsHandled = true;

        if (mSvgElement != null) {
            result.mDirtyRect = mSvgElement.getBoundsForRedraw();
            // Union with the old bounds so both the old and the new position get repainted; for
            // example, a move from (0,0,50,50) to (30,0,80,50) dirties (0,0,80,50).
            if (mOldSvgElement != null) {
                mTouchResult.mDirtyRect.union(mOldSvgElement.getBoundsForRedraw());
            }
        }
    }

    /**
     * Copies this drawer's current stroke color, stroke width and fill color onto a newly created
     * element; text areas and audio bubbles also receive the font size as their weight.
     */
    protected void initSvgElement(SvgElement element) {
        element.setStrokeColor(mStrokeColor);
        element.setStrokeWidth(mStrokeWidth);
        element.setFillColor(mFillColor);
        if (element instanceof SVGTextareaElement) {
            ((SVGTextareaElement)element).setWeight(mFontSize);
        }
        //set initial font size while adding AudioBubbleElement
        if (element instanceof SvgAudioBubbleElement) {
            ((SvgAudioBubbleElement)element).setWeight(mFontSize);
        }
    }

    protected void mapPoint(PointF out, MotionEvent event) {
        out.x = event.getX();
        out.y = event.getY();
    }

    /**
     * Maps element type codes 60, 70, 80 and 90 to the signature, initials, date and text labels
     * from AnnotationDataMgr; any other type gets an empty string.
     */
    protected String getLabelBySvgElementType(int svgElementType) {
        switch (svgElementType) {
            case 60:
                return AnnotationDataMgr.getInstance().getLabelSignature();
            case 70:
                return AnnotationDataMgr.getInstance().getLabelInitials();
            case 80:
                return AnnotationDataMgr.getInstance().getLabelDate();
            case 90:
                return AnnotationDataMgr.getInstance().getLabelText();
        }
        return "";
    }
}
