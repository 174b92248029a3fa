package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.graphics.RectF;

import com.am.svg.SvgElement;

/**
 * Asked by drawers and layers to select or erase the committed elements at a point or in an
 * area (view coordinates).
 */
public interface SelectCallback {
    boolean selectElementByXY(float x, float y);

    void selectElementByRect(RectF rect);

    void eraseElementByXY(float x, float y);

    void eraseElementById(String elementId);

    void doubleTapSelect(SvgElement element);

    boolean isAllElementSigned();
}
