/*
 * Contract for the layer that holds committed SVG elements. Elements are added, removed, hidden
 * and looked up by id, and hit-tested by point or rectangle. Changes reach the page model through
 * the ModelCallback set here.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

/**
 * The layer that draws the page's committed SVG elements and keeps the model in step.
 */
public interface ISvgLayer extends ILayer {
    void addSvg(SvgElement svgElement);

    void addSvg(List<SvgElement> svgElements);

    /**
     * Builds an element from an SVG tag string for the given target and layer type, and reports
     * success as a boolean.
     */
    boolean addSvg(String targetId, int layerType, String svgTag);

    void removeSvg(String id);

    void removeSvg(String id, boolean onlyFromView);

    void removeSvg(List<String> ids);

    void hideSvg(String id, boolean hide);

    void hideSvg(List<String> ids, boolean hide);

    void hideSvgElements(List<SvgElement> elements, boolean hide);

    /**
     * The current tool's style is passed in, so the same point can give different hits for
     * different tools.
     */
    SvgElement selectElementByXY(float x, float y, ShapeDrawStyle shapeDrawStyle);

    List<SvgElement> selectElementsByRect(RectF selectedArea, ShapeDrawStyle shapeDrawStyle);

    void unapplyMatrix(SvgElement element);

    void setSelectCallback(SelectCallback callback);

    void bringToFront(String elementId);

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback callback);

    void idMap(String oldId, String newId);

    void onSignatureSaved(String filePath);

    SvgElement getElementById(String id);

    float getScale();

    /**
     * Lets the select callback answer isAllElementSigned for drawers.
     */
    boolean isAllElementSigned();

    void loadResourceForElement(String uniqueId, Interactor.Callback<String> callback);
}
