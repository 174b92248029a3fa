/*
 * Contract that every tool drawer fulfils. The draw layer feeds it touch events and gestures,
 * paints it through draw and wires in callbacks for selection, redraws, text editing, page actions
 * and undo. Stroke, fill and font settings come through the inherited IDrawerAttributes setters.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

/**
 * Draws, or edits, the element of one tool on the draw layer, in view coordinates.
 */
public interface IDrawer extends IDrawerAttributes {
    /**
     * The TouchResult tells the layer whether the touch was handled, whether a redraw is needed
     * and, optionally, which rectangle is dirty.
     */
    TouchResult onTouchEvent(MotionEvent event);

    void draw(Canvas canvas);

    void drawSelectedSvgElement(SvgElement element);

    SvgElement getCurrentSvgElement();

    void reset();

    void clear();

    void setDrawableRectF(RectF drawableRectF);

    void setDrawCallback(DrawCallback callback);

    void setSelectCallback(SelectCallback callback);

    void setMovableCallback(MovableCallback callback);

    void setPageControl(IPageControl pageControl);

    void setUndoable(Undoable undoable);

    void setTextTagData(TextTagData textTagData);

    void setSignFieldType(int fieldType);

    /**
     * In SignDrawer, the kind of field created here is taken from setSignFieldType, so that call
     * must come first; an unknown type adds nothing.
     */
    void addSignField(int left, int top, int width, int height);

    boolean isSupportGestureDetect();

    boolean isSupportStokeSetting();

    boolean isSelectable();

    /**
     * Like the ILayer gestures, these return true when the drawer consumed the gesture.
     */
    boolean scaleTo(float focusX, float focusY, float spanX, float spanY);

    boolean scrollBy(float x, float y);

    boolean doubleTap(float x, float y);

    boolean rotate(int rotationDegrees);
}
