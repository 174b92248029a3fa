/*
 * Declares the operations a drawing layer offers the page view: registering drawer callbacks,
 * choosing the drawing tool, editing selected elements, routing touch events and adding images,
 * audio bubbles, text data and sign fields. Layer and drawer-attribute methods come from ILayer
 * and IDrawerAttributes.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

public interface IDrawLayer extends ILayer, IDrawerAttributes {
    //APIs for annotation drawer callback
    public void setDrawCallback(DrawCallback callback);

    public void setSelectCallback(SelectCallback callback);

    public void setMovableCallback(MovableCallback callback);

    //APIs for set DrawStyle.
    void setShapeDrawTool(ShapeDrawStyle style);

    /**
     * In DrawLayer, a true flag stops the Image tool from opening the image picker.
     */
    void setShapeDrawTool(ShapeDrawStyle style, boolean isDoubleTapTriggered);

    ShapeDrawStyle getShapeDrawTool();

    void editSelectedElement(SvgElement svgElement);

    void editSelectedElement(List<SvgElement> svgElements);

    void clear();

    void setPageControl(IPageControl pageControl);

    void resetDrawer();

    void addImage(String path);

    SvgElement getCurrentSvgElement();

    /**
     * In DrawLayer, this returns null unless the Select tool is active.
     */
    List<SvgElement> getCurrentSvgElements();

    boolean isSupportGestureDetect();

    /**
     * @return Handled : true for event consumed, false for event will be processed by the underlying
     * view
     */
    boolean handleTouchEvent(MotionEvent event);

    void onAudioBubbleSaved(BubbleTagData tagData);

    void setTextTagData(TextTagData tagData);

    /**
     * In DrawLayer, this switches to the Sign tool before the field is added.
     */
    void addSignField(int signType, int l, int t, int w, int h);
}
