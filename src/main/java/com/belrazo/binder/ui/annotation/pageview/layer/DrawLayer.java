/*
 * Provides the annotation drawing surface as an Android View that hands drawing, touch handling
 * and gesture steps to one swappable IDrawer, chosen by tool style through DrawerFactory.
 * Callbacks, stroke, fill, font size, page control and drawable rectangle are cached in fields,
 * pushed into each newly created drawer, and forwarded to the current drawer whenever they change.
 * Touch and gesture results decide how much of the view is invalidated and whether the page
 * control's selection context menu is shown or hidden. setPageSize must come before
 * onDisplayMatrixChanged, which maps the page into the rectangle that bounds drawing. Undo and
 * redo restore state by showing clones of history elements as the current selection.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.AudioBubbleDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerFactory;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.IDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.ImageDrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SelectDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TouchResult;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawLayer extends View
        implements IDrawLayer, ILayer.MatrixListener, Undoable {
    /**
     * Current tool; null after setShapeDrawTool(None), and every method checks it or casts it
     * before use.
     */
    private IDrawer drawer;
    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;
    private IPageControl pageControl;

    private StringBuilder textBuffer;

    /**
     * Defaults are blue at width 3 until a setter replaces them; a drawer created later receives
     * these cached values.
     */
    private Integer strokeColor = Color.BLUE;
    private float strokeWidth = 3f;
    private Integer fillColor;
    private float fontSize;
    private ShapeDrawStyle shapeDrawStyle;

    private float pageWidth;
    private float pageHeight;
    /**
     * Page rectangle mapped into view coordinates by the display matrix; stays empty until the
     * first matrix change.
     */
    private RectF drawableRectF = new RectF();

    public DrawLayer(Context context) {
        super(context);
        textBuffer = new StringBuilder();
    }

    public DrawLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBuffer = new StringBuilder();
    }

    public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textBuffer = new StringBuilder();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        textBuffer = new StringBuilder();
    }

    /**
     * Hides the menu first, redraws the drawer from scratch with only this element, then rebuilds
     * the menu from the element's new bounds.
     */
    private void drawSelectedElement(SvgElement element) {
        pageControl.hideSelectContextMenu();
        drawer.reset();
        drawer.drawSelectedSvgElement(element);
        invalidate();

        updateSelectContextMenu();
    }

    /**
     * Swaps in a Select drawer only when the current one is of another kind, so an existing
     * multi-selection drawer keeps its state apart from the reset below.
     */
    private void setSelectedElements(List<SvgElement> svgElements) {
        pageControl.hideSelectContextMenu();
        if (!(drawer instanceof SelectDrawer)) {
            drawer = DrawerFactory.getDrawer(ShapeDrawStyle.Select);
            drawer.setUndoable(this);
        }
        drawer.reset();
        ((SelectDrawer) drawer).setSvgElements(svgElements);
        invalidate();

        updateSelectContextMenu();
    }

    /**
     * Builds a new list of cloneElement() results in the same order, so the drawer gets its own
     * elements rather than the history's list and items.
     */
    private List<SvgElement> cloneElements(List<SvgElement> svgElements) {
        List<SvgElement> cloneElements = new ArrayList<>(svgElements.size());
        for (SvgElement element : svgElements) {
            cloneElements.add(element.cloneElement());
        }
        return cloneElements;
    }

    // Shows the context menu for the current element, or for the multiple selection area
    private void updateSelectContextMenu() {
        // Can run before setPageControl or after the tool is set to None, so both are guarded.
        if (pageControl == null || drawer == null) {
            return;
        }

        if (drawer.getCurrentSvgElement() != null) {
            RectF bound = drawer.getCurrentSvgElement().getBounds();
            // A bounds rectangle of all zeros, such as (0,0,0,0) for an element not yet sized,
            // shows no menu.
            if (bound.left != 0 || bound.top != 0 || bound.right != 0 || bound.bottom != 0) {
                AnnotationDataMgr.getInstance().setCurrentElement(drawer.getCurrentSvgElement());
                pageControl.hideSelectContextMenu();
                pageControl.showSelectContextMenu(
                        drawer.getCurrentSvgElement().getBounds(),
                        drawer.getCurrentSvgElement().getShapeDrawStyle(),
                        false);
            }
        } else if (drawer instanceof SelectDrawer) {
            // With no single current element, a Select drawer shows the multi-selection menu
            // around its whole selection rectangle.
            pageControl.showSelectContextMenu(((SelectDrawer) drawer).getDrawRectF(), ShapeDrawStyle.Select, true);
        }
    }

    /**
     * Gesture detection, such as zoom, scroller, double tap, and rotation
     */
    @Override
    public boolean scaleTo(float x, float y, float scaleFactor, float pivotScaleFactor) {
        // Gesture methods act only when the drawer supports gesture detection; a true result
        // repaints just the current element's redraw bounds.
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean scale = drawer.scaleTo(x, y, scaleFactor, pivotScaleFactor);
            if (scale && drawer.getCurrentSvgElement() != null) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return scale;
        }
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean scroll = drawer.scrollBy(dx, dy);
            // A Select drawer skips the partial repaint here.
            if (scroll && !(drawer instanceof SelectDrawer)) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return scroll;
        }
        return false;
    }

    @Override
    public boolean doubleTap(final float x, final float y) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean select = drawer.doubleTap(x, y);
            if (select) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return select;
        }
        return false;
    }

    @Override
    public boolean rotate(int angle) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean rotate = drawer.rotate(angle);
            if (rotate) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return rotate;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // Consumes the tap whenever the layer is visible, whatever the current tool.
        if (getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void onScaleBegin() {
        // The menu is hidden while a scale gesture runs and rebuilt from the new bounds in
        // onScaleEnd.
        if (drawer != null && drawer.isSupportGestureDetect() && drawer.getCurrentSvgElement() != null) {
            pageControl.hideSelectContextMenu();
        }
    }

    @Override
    public void onScaleEnd() {
        if (drawer != null && drawer.isSupportGestureDetect() && drawer.getCurrentSvgElement() != null) {
            updateSelectContextMenu();
        }
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        // Only stored; takes effect at the next onDisplayMatrixChanged.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    public void setDrawCallback(DrawCallback callback) {
        drawCallback = callback;
        if (drawer != null) {
            drawer.setDrawCallback(callback);
        }
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        selectCallback = callback;
        if (drawer != null) {
            drawer.setSelectCallback(callback);
        }
    }

    @Override
    public void setMovableCallback(MovableCallback callback) {
        movableCallback = callback;
        if (drawer != null) {
            drawer.setMovableCallback(callback);
        }
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        setShapeDrawTool(shapeDrawStyle, false);
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle, boolean isDoubleTapTriggered) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle
                + "], isDoubleTapTriggered = [" + isDoubleTapTriggered + "]");
        // None drops the drawer but leaves shapeDrawStyle unchanged, so getShapeDrawTool still
        // returns the previous style.
        if (shapeDrawStyle == ShapeDrawStyle.None) {
            drawer = null;
            return;
        }
        this.shapeDrawStyle = shapeDrawStyle;
        // A fresh drawer is made on every call, so all cached settings are pushed into it below.
        drawer = DrawerFactory.getDrawer(shapeDrawStyle);

        drawer.setDrawCallback(drawCallback);
        drawer.setSelectCallback(selectCallback);
        drawer.setMovableCallback(movableCallback);
        drawer.setStrokeColor(strokeColor);
        drawer.setStrokeWidth(strokeWidth);
        drawer.setFillColor(fillColor);
        drawer.setPageControl(pageControl);
        drawer.setFontSize(fontSize);
        drawer.setUndoable(this);
        if (drawableRectF != null) {
            drawer.setDrawableRectF(drawableRectF);
        }
        // The stroke button appears only for tools that take stroke settings and only when a page
        // control exists.
        if (drawer.isSupportStokeSetting() && pageControl != null) {
            pageControl.showStrokeSettingButton(strokeColor, strokeWidth);
        }
        // Picking the Image tool directly opens the image picker; a double-tap-triggered switch
        // does not. pageControl must be set by then.
        if (!isDoubleTapTriggered && this.shapeDrawStyle == ShapeDrawStyle.Image) {
            pageControl.pickImage();
        }
    }

    @Override
    public ShapeDrawStyle getShapeDrawTool() {
        return shapeDrawStyle;
    }

    /**
     * SVG element related
     */
    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        if (drawer != null) {
            drawer.setStrokeColor(strokeColor);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (drawer != null) {
            drawer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (drawer != null) {
            drawer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if (drawer != null) {
            drawer.setFontSize(fontSize);
        }
    }

    @Override
    public void editSelectedElement(SvgElement svgElement) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + svgElement + "]");
        // The layer is made visible before drawing so the edited element can be seen.
        setVisibility(VISIBLE);
        // Sign elements rebuild their sign content before the drawer draws them.
        if (svgElement != null && SignUtils.isSignElement(svgElement.getElementType())) {
            svgElement.generateSvgSignElement();
        }

        if (drawer != null) {
            drawer.drawSelectedSvgElement(svgElement);
        }
        if (pageControl != null) {
            pageControl.getSelectElement(svgElement);
            updateSelectContextMenu();
        }

        // Repaints only the element's redraw bounds, not the whole view.
        invalidate(svgElement.getBoundsForRedraw());
    }

    @Override
    public void editSelectedElement(List<SvgElement> svgElements) {
        // Multi-element editing works only with the Select tool; any other drawer just logs a
        // warning.
        if (drawer instanceof SelectDrawer) {
            setVisibility(VISIBLE);
            ((SelectDrawer) drawer).setSvgElements(svgElements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    @Override
    public void clear() {
        // With no drawer nothing happens, including the text buffer, which is emptied only
        // together with the drawer.
        if (drawer != null) {
            drawer.clear();
            textBuffer.setLength(0);
            invalidate();
        }
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
        if (drawer != null) {
            drawer.setPageControl(pageControl);
        }
    }

    @Override
    public void resetDrawer() {
        if (drawer != null) {
            drawer.reset();
        }
        invalidate();
    }

    @Override
    public void addImage(String imagePath) {
        Log.d("DrawLayer", "addImage() called with: path = [" + imagePath + "]");
        // The drawer is cast by style: Sign tools get a resource path, any other style is treated
        // as an image drawer, and only that branch rebuilds the context menu.
        if (shapeDrawStyle == ShapeDrawStyle.Sign) {
            ((SignDrawer) drawer).setResourcePath(imagePath);
            invalidate();
        } else {
            ((ImageDrawerBase)drawer).addImage(imagePath);
            invalidate();
            updateSelectContextMenu();
        }
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        if (drawer != null) {
            return drawer.getCurrentSvgElement();
        }
        return null;
    }

    @Override
    public List<SvgElement> getCurrentSvgElements() {
        if (drawer instanceof SelectDrawer) {
            return ((SelectDrawer) drawer).getSvgElements();
        }
        return null;
    }

    @Override
    public boolean isSupportGestureDetect() {
        if (drawer != null) {
            return drawer.isSupportGestureDetect();
        }
        return false;
    }

    /**
     * @return Handled : true for event consumed, false for event will be processed by the underlying
     * view
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Without a drawer the event is never consumed and falls through to the view below.
        if (drawer != null) {
            TouchResult touchResult = drawer.onTouchEvent(event);
            if (touchResult != null && touchResult.mIsDrawRequired) {
                // The menu is updated only when there is a current element or a non-empty
                // multi-selection, and only for selectable drawers.
                if ((drawer.getCurrentSvgElement() != null) || ((drawer instanceof SelectDrawer)
                        && (((SelectDrawer) drawer).getSvgElements() != null)
                        && (((SelectDrawer) drawer).getSvgElements().size() > 0))) {
                    if (pageControl != null && drawer.isSelectable()) {
                        if (touchResult.mIsShowSelectContextMenu) {
                            updateSelectContextMenu();
                        } else {
                            pageControl.hideSelectContextMenu();
                        }
                    }
                }

                // A dirty rectangle from the drawer limits the repaint; otherwise the whole view
                // is redrawn.
                if (touchResult.mDirtyRect != null) {
                    invalidate(touchResult.mDirtyRect);
                } else {
                    invalidate();
                }
            }

            return touchResult != null && touchResult.mIsHandled;
        }
        return false;
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData tagData) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tagData.mResId);
        // Each save writes a new PNG in the cache directory, named with the current time in
        // milliseconds, at quality 100.
        String cache = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis() + ".png";
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(cache);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
        } catch (Exception e) {
            Log.e("DrawLayer", "Error when save picture.", e);
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Passes the cached file path and the bitmap's pixel size to the drawer, which is cast to
        // AudioBubbleDrawer; the bitmap is recycled only after its size has been read.
        if (drawer != null) {
            ((AudioBubbleDrawer) drawer).updateBubble(tagData, cache, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.recycle();
        invalidate();
    }

    @Override
    public void setTextTagData(TextTagData tagData) {
        if (drawer != null) {
            drawer.setTextTagData(tagData);
        }

        // For the Text tool the tag data is also applied straight to the current element, cast to
        // a text area element.
        if (drawer != null && drawer.getCurrentSvgElement() != null &&
                shapeDrawStyle == ShapeDrawStyle.Text) {
            ((SVGTextareaElement)drawer.getCurrentSvgElement()).applyTextTagData(tagData);
        }
    }

    @Override
    public void addSignField(int signType, int l, int t, int w, int h) {
        // Switches to the Sign tool first so the calls below reach a Sign drawer, then sets font
        // size 12 through setFontSize so it is cached as well.
        setShapeDrawTool(ShapeDrawStyle.Sign);
        drawer.setSignFieldType(signType);
        drawer.setDrawCallback(drawCallback);
        setFontSize(12f);
        if (signType == 100) {
            drawer.addSignField(l, t, w, h);
        } else if (signType == 60
                || signType == 70) {
            drawer.addSignField(l, t, w, h);
        } else {
            drawer.addSignField(l, t, w, h);
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix togo) {
        // Maps the page rectangle through the matrix; for a 600x800 page with scale 2 and
        // translation (10,20) the result is (10,20,1210,1620).
        togo.mapRect(drawableRectF, new RectF(0, 0, pageWidth, pageHeight));
        if (drawer != null) {
            drawer.setDrawableRectF(drawableRectF);
        }
    }

    @Override
    public void undo(int type, SvgElement svgElement) {
        // Types 0 and 1 are only logged; type 2 redraws a clone of the stored element as the
        // current selection.
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                drawSelectedElement(svgElement.cloneElement());
                break;
        }
    }

    @Override
    public void undo(int type, List<SvgElement> svgElements) {
        // Same rules as the single-element undo, with the clones shown as a multi-selection
        // through a Select drawer.
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                setSelectedElements(cloneElements(svgElements));
                break;
        }
    }

    @Override
    public void redo(int type, SvgElement svgElement) {
        // Follows the same steps as undo for the same type values.
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                drawSelectedElement(svgElement.cloneElement());
                break;
        }
    }

    @Override
    public void redo(int type, List<SvgElement> svgElements) {
        // Follows the same steps as the list undo.
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                setSelectedElements(cloneElements(svgElements));
                break;
        }
    }
}
