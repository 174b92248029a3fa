/*
 * Selects annotation elements by tapping or by dragging a rectangle, then moves or reshapes them
 * and records each edit for undo. onTouchEvent sends events to handleSelectTouch while
 * mIsFirstTimeSelected is true and to handleEditTouch after that; a successful selection sets the
 * flag to false. In edit mode, a down outside the selection clears the selection and passes that
 * down back to select handling. A tapped element is kept in mSvgElement and a rectangle selection
 * in selectedElements, with selectionBounds as the group's combined bounds; each kind of selection
 * drops the other. backupElements on down and pushUndoAction on up bracket each edit with before
 * and after clones.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import java.util.ArrayList;
import java.util.List;

public class SelectDrawer extends SimpleShapeDrawerBase<SvgElement> {
    /**
     * -1 means no single-element move is in progress; such moves are ignored until a down on the
     * element's path sets a real start.
     */
    private float lastX = -1;
    private float lastY, currentX, currentY;
    private boolean isDraggingHandle = false;

    private List<SvgElement> selectedElements = new ArrayList<>();
    /**
     * Clones of the group taken when an edit starts, used as the undo "before" state.
     */
    private List<SvgElement> originalElements = new ArrayList<>();
    private RectF selectionRect = new RectF();
    /**
     * Combined bounds of the group; null when no group is selected.
     */
    private RectF selectionBounds;

    private Paint selectionPaint;
    private boolean isSelectingRect;

    public SelectDrawer() {
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        isSelectingRect = false;
        selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectionPaint.setStrokeWidth(5);
        selectionPaint.setColor(Color.BLUE);
        // An alpha of 64 out of 255 keeps the rubber band and the group rectangle see-through.
        selectionPaint.setAlpha(64); // semi-transparent
    }

    private void handleSelectTouch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsShowSelectContextMenu = false;
        // The element is cloned on every event so drawRequired can also repaint where it used to
        // be.
        mOldSvgElement = null;

        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }

        switch (event.getAction()) {
            case ACTION_DOWN:
                // A down collapses the rectangle to the touch point; later moves stretch its right
                // and bottom corner.
                selectionRect.left = event.getX();
                selectionRect.top = event.getY();
                selectionRect.right = event.getX();
                selectionRect.bottom = event.getY();
                break;
            case ACTION_UP:
                isSelectingRect = false;
                if (!isRectLargeEnough()) {
                    // A rectangle within 20 on both sides counts as a tap. mSvgElement is checked
                    // right after this call, so the callback's choice must already be stored when
                    // it returns.
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    if (mSvgElement != null) {
                        mTouchResult.mIsHandled = true;
                    }
                    mTouchResult.mIsShowSelectContextMenu = true;

                    // A tap that selected an element drops any group state and switches to edit
                    // mode.
                    if (mSvgElement != null) {
                        selectedElements.clear();
                        originalElements.clear();
                        selectionRect = new RectF();
                        selectionBounds = null;
                        mTouchResult.mIsHandled = true;
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mIsFirstTimeSelected = false;
                        drawRequired();
                    }
                } else {
                    // selectedElements is read straight after this call, so the callback has to
                    // store what it found (for example through setSvgElements) before returning;
                    // an empty result leaves select mode on.
                    mSelectCallback.selectElementByRect(selectionRect);
                    if (selectedElements != null && selectedElements.size() > 0) {
                        mOldSvgElement = null;
                        // A group replaces any single selection, and its combined bounds are
                        // computed for drawing and hit testing.
                        mSvgElement = null;

                        updateGroupBounds();
                        mTouchResult.mIsShowSelectContextMenu = true;
                        for( SvgElement svgElement : selectedElements) {
                            //use caching
                            svgElement.setCacheLargeResourceForRedraw(true);
                        }
                        mIsFirstTimeSelected = false;
                        drawRequired();
                    }
                }
                break;
            case ACTION_MOVE:
                selectionRect.right = event.getX();
                selectionRect.bottom = event.getY();
                if (isRectLargeEnough()) {
                    // The rectangle is drawn only after it passes the size threshold, so small
                    // movement during a tap draws nothing.
                    isSelectingRect = true;
                    drawRequired();
                }
                break;
        }
    }

    private void handleEditTouch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case ACTION_DOWN:
                if (mSvgElement != null) {
                    // Handles are tested before the path, so a touch on a handle that overlaps the
                    // element reshapes the element instead of moving it.
                    if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
                        isDraggingHandle = true;
                        mTouchResult.mIsHandled = true;
                        backupElements();
                    } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
                        lastX = event.getX();
                        lastY = event.getY();
                        backupElements();
                        mTouchResult.mIsHandled = true;
                    }
                }
                else if (selectedElements != null && selectedElements.size() > 0) {
                    // For a group, any point inside the combined bounds starts a group move.
                    if (selectionBounds.contains(event.getX(), event.getY())) {
                        mTouchResult.mIsHandled = true;
                        lastX = event.getX();
                        lastY = event.getY();
                        backupElements();
                    }
                }
                // A down that hits nothing ends the current edit through the draw callback, drops
                // all selection state and hands this same down to select handling.
                if (!mTouchResult.mIsHandled) {
                    lastX = -1;
                    if (mSvgElement != null) {
                        mDrawCallback.onDrawFinished();
                    } else if (selectedElements != null && selectedElements.size() > 0) {
                        mDrawCallback.onDrawFinished();
                    }
                    mSvgElement = null;
                    mOldSvgElement = null;
                    selectedElements.clear();
                    originalElements.clear();
                    selectionRect = new RectF();
                    selectionBounds = null;
                    handleSelectTouch(event);
                }
                break;
            case ACTION_MOVE:
            case ACTION_UP:
                // The context menu is hidden while dragging and shown again on release.
                if (event.getAction() == ACTION_MOVE) {
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                if (mSvgElement != null) {
                    // Points outside the drawable area are ignored for both handle drags and
                    // moves, without ending the gesture.
                    if (isDraggingHandle && isPointValid(event)) {
                        mSvgElement.moveHandle(event.getX(), event.getY());
                        drawRequired();
                    } else if (isPointValid(event) && lastX != -1) {
                        currentX = event.getX();
                        currentY = event.getY();
                        // Deltas are taken from the previous event, not from the down, so lastX
                        // and lastY advance after each step.
                        mSvgElement.translateWithLimit(currentX - lastX, currentY - lastY);
                        lastX = currentX;
                        lastY = currentY;
                        drawRequired();
                    }
                    // The release records one undo step for the whole drag, starting from the
                    // backup taken on down.
                    if (event.getAction() == ACTION_UP) {
                        mTouchResult.mIsShowSelectContextMenu = true;
                        isDraggingHandle = false;
                        mTouchResult.mIsHandled = true;
                        pushUndoAction();
                    }
                }
                else if (selectedElements != null && selectedElements.size() > 0) {
                    if (isPointValid(event)) {
                        currentX = event.getX();
                        currentY = event.getY();
                        for( SvgElement svgElement : selectedElements) {
                            // Every member moves by the same delta, so the group keeps its layout.
                            svgElement.translateWithLimit(currentX - lastX, currentY - lastY);
                        }
                        lastX = currentX;
                        lastY = currentY;
                        drawRequired();
                    }
                    if (event.getAction() == ACTION_UP) {
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mTouchResult.mIsHandled = true;
                        pushUndoAction();
                    }
                }
                break;
        }
    }

    private void pushUndoAction() {
        // Nothing is pushed while UndoRedoManager's mIsUndoRedoAction flag is set.
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            if (mSvgElement != null) {
                // Both states are cloned so that later edits to the live element do not change the
                // recorded step.
                UndoRedoManager.getInstance().
                        pushUndo(new UndoableAction(mUndoable, 2, mOldSvgElement.cloneElement(), mSvgElement.cloneElement()));
            }
            else if (selectedElements != null && selectedElements.size() > 0) {
                // Group steps pair the backed-up originals with clones of the current members, in
                // list order.
                List<SvgElement> oldSvgElement = new ArrayList<>(originalElements.size());
                for( SvgElement svgElement : originalElements) {
                    oldSvgElement.add(svgElement.cloneElement());
                }
                List<SvgElement> newSvgElement = new ArrayList<>(selectedElements.size());
                for( SvgElement svgElement : selectedElements) {
                    newSvgElement.add(svgElement.cloneElement());
                }
                UndoRedoManager.getInstance().pushUndo(new UndoableAction(mUndoable, 2, oldSvgElement, newSvgElement));
            }
        }
    }

    /**
     * Called on a down that starts an edit, to take the before state that pushUndoAction uses.
     */
    private void backupElements() {
        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }
        if(selectedElements != null && selectedElements.size() > 0) {
            originalElements.clear();
            for( SvgElement svgElement : selectedElements) {
                originalElements.add(svgElement.cloneElement());
            }
        }
    }

    private boolean isRectLargeEnough() {
        // Math.abs covers drags up or to the left, where width or height is negative; (100,100) to
        // (85,130) gives width -15 and height 30, which passes.
        return Math.abs(selectionRect.width()) > 20 || Math.abs(selectionRect.height()) > 20;
    }

    /**
     * Starts from the first member's bounds and unions in the rest.
     */
    private void updateGroupBounds() {
        if (selectedElements != null && selectedElements.size() > 0){
            boolean isFirst = true;
            for( SvgElement svgElement : selectedElements) {
                if (isFirst) {
                    selectionBounds = svgElement.getBounds();
                    isFirst = false;
                }
                else {
                    selectionBounds.union(svgElement.getBounds());
                }
            }
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        if (mIsFirstTimeSelected) {
            handleSelectTouch(event);
        }
        else {
            handleEditTouch(event);
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        // The rubber band is shown only while a rectangle drag is past the size threshold.
        if (isSelectingRect && isRectLargeEnough()) {
            canvas.drawRect(selectionRect, selectionPaint);
        }
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
        if (selectedElements != null && selectedElements.size() > 0) {
            // The bounds are recomputed on every frame so the group rectangle follows members as
            // they move.
            updateGroupBounds();
            for( SvgElement svgElement : selectedElements) {
                svgElement.drawSelected(canvas);
            }
            canvas.drawRect(selectionBounds, selectionPaint);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return true;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return (mSvgElement != null || true);
    }

    @Override
    public boolean scaleTo(float focusX, float focusY, float spanX, float spanY) {
        // Claims scale gestures whenever a single element or a group is selected, without scaling
        // anything here.
        return (null != mSvgElement || (selectedElements != null && selectedElements.size() > 0));
    }

    public List<SvgElement> getSvgElements() {
        return selectedElements;
    }

    /**
     * Stores the given list itself, so later clears in this class also empty the caller's list.
     */
    public void setSvgElements(List<SvgElement> svgElements) {
        selectedElements = svgElements;
    }

    /**
     * Null unless a group is selected.
     */
    public RectF getDrawRectF() {
        return selectionBounds;
    }

    @Override
    public void reset() {
        // Also drops group state, while super.reset returns the drawer to select mode for the next
        // touch.
        super.reset();
        selectionBounds = null;
        selectedElements.clear();
        originalElements.clear();
        selectionRect = new RectF();
    }
}
