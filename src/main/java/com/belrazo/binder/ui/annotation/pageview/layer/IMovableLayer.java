/*
 * Contract for the text-editing layer: startEditText opens the editor over a textarea element,
 * refreshEditText updates it and doneEdit closes it. The page control and callbacks are handed in
 * through the setters.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

/**
 * The layer that holds the text editor of a text annotation.
 */
public interface IMovableLayer {
    void startEditText(SVGTextareaElement element);

    void refreshEditText();

    void doneEdit();

    void setPageControl(IPageControl pageControl);

    void setSelectCallback(SelectCallback callback);

    void setDrawCallback(DrawCallback callback);
}
