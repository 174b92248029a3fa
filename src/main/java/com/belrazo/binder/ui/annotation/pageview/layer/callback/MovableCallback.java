package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.am.svg.SVGTextareaElement;

/**
 * Asked by the text drawer to open the text editor over an element.
 */
public interface MovableCallback {
    void startEditText(SVGTextareaElement textElement);

    void refreshEditText();

    boolean isMovableLayerVisible();

    float getScale();
}
