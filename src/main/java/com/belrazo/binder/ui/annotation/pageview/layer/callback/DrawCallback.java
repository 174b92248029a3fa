package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * Told by drawers and the text editor when an element is finished or needs redrawing.
 */
public interface DrawCallback {
    void onDrawFinished();

    void invalidateDrawLayer();
}
