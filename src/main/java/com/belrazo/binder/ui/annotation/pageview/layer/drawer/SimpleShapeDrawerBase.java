package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

/**
 * Touch handling shared by the shape tools. A drag that starts beside the current element draws
 * a new one (see newSvgElementInstance and onDrawing); on release the drawing is handed to the
 * draw callback, which commits it. While an existing element is being edited, a drag on one of
 * its handles reshapes it and a drag inside it moves it, each recorded as one update for undo; a
 * press anywhere else finishes the edit.
 */
public abstract class SimpleShapeDrawerBase<T extends SvgElement> extends DrawerBase<T> {
    protected PointF mStartPoint = new PointF();
    protected PointF mEndPoint = new PointF();
    private boolean mIsDrawing = false;
    private boolean mIsDraggingHandle = false;
    private float mLastX = -1;
    private float mLastY = -1;
    /** Whether new elements are filled with the pen colour (the filled shape tools). */
    protected boolean mFilled = false;

    /**
     * A new element for a drag on an empty spot, or null when the tool draws none.
     */
    protected T newSvgElementInstance() {
        return null;
    }

    /**
     * Shapes the new element for a drag from start to end (view coordinates). Called on press,
     * on every move and on release.
     */
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
    }

    /**
     * Whether a finished drawing is kept; by default it must have some extent.
     */
    protected boolean isDrawingValid(PointF start, PointF end) {
        return start.x != end.x || start.y != end.y;
    }

    @Override
    protected void initSvgElement(SvgElement element) {
        super.initSvgElement(element);
        if (mFilled) {
            element.setFillColor(mStrokeColor);
        }
    }

    /**
     * A tap that neither drew nor edited anything.
     */
    protected void onTap(float x, float y) {
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mDirtyRect = null;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case ACTION_DOWN:
                mTouchResult.mIsHandled = false;
                mIsDrawing = false;
                mIsDraggingHandle = false;
                mLastX = -1;
                mOldSvgElement = null;
                if (mSvgElement != null) {
                    if (mSvgElement.testPointInHandles(new PointF(x, y))) {
                        mIsDraggingHandle = true;
                    } else if (mSvgElement.testPointInPath(x, y)) {
                        mLastX = x;
                        mLastY = y;
                    }
                    if (mIsDraggingHandle || mLastX != -1) {
                        mOldSvgElement = mSvgElement.cloneElement();
                        mTouchResult.mIsHandled = true;
                        mTouchResult.mIsShowSelectContextMenu = false;
                        break;
                    }
                    // a press beside the element finishes its editing
                    mDrawCallback.onDrawFinished();
                    mTouchResult.mIsDrawRequired = true;
                }
                if (isPointValid(event)) {
                    T element = newSvgElementInstance();
                    if (element != null) {
                        initSvgElement(element);
                        mSvgElement = element;
                        mStartPoint.set(x, y);
                        mEndPoint.set(x, y);
                        mIsDrawing = true;
                        onDrawing(mStartPoint, mEndPoint, event);
                        drawRequired();
                    }
                    mTouchResult.mIsHandled = true;
                }
                break;
            case ACTION_MOVE:
                mTouchResult.mIsShowSelectContextMenu = false;
                if (mIsDrawing) {
                    // the drawing stays inside the page
                    mEndPoint.set(Math.max(mDrawableRectF.left, Math.min(x, mDrawableRectF.right)),
                            Math.max(mDrawableRectF.top, Math.min(y, mDrawableRectF.bottom)));
                    onDrawing(mStartPoint, mEndPoint, event);
                    drawRequired();
                } else if (mIsDraggingHandle && isPointValid(event)) {
                    mSvgElement.moveHandle(x, y);
                    drawRequired();
                } else if (mLastX != -1 && isPointValid(event)) {
                    mSvgElement.translateWithLimit(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    drawRequired();
                }
                break;
            case ACTION_UP:
                if (mIsDrawing) {
                    mIsDrawing = false;
                    // a tap gets its end point too, so a freehand tap leaves a dot
                    if (mStartPoint.equals(mEndPoint.x, mEndPoint.y)) {
                        onDrawing(mStartPoint, mEndPoint, event);
                    }
                    mTouchResult.mIsHandled = true;
                    mTouchResult.mIsDrawRequired = true;
                    if (isDrawingValid(mStartPoint, mEndPoint)) {
                        mDrawCallback.onDrawFinished();
                    } else {
                        mSvgElement = null;
                    }
                } else if (mIsDraggingHandle || mLastX != -1) {
                    mIsDraggingHandle = false;
                    mLastX = -1;
                    if (!UndoRedoManager.getInstance().mIsUndoRedoAction && mOldSvgElement != null) {
                        UndoRedoManager.getInstance().pushUndo(new UndoableAction(mUndoable, 2,
                                mOldSvgElement.cloneElement(), mSvgElement.cloneElement()));
                    }
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                } else if (isPointValid(event)) {
                    onTap(x, y);
                    mTouchResult.mIsHandled = true;
                    mTouchResult.mIsDrawRequired = true;
                    mTouchResult.mIsShowSelectContextMenu = mSvgElement != null;
                }
                break;
            default:
                break;
        }
        return mTouchResult;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportStokeSetting() {
        return true;
    }
}
