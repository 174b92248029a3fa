package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * A layer of the page view. The view hands each gesture to its layers; a layer returns true when
 * it handled it.
 */
public interface ILayer {
    boolean scaleTo(float scale, float focusX, float focusY, float deltaScale);

    boolean scrollBy(float dx, float dy);

    boolean doubleTap(float x, float y);

    boolean rotate(int degrees);

    boolean onSingleTapConfirmed(float x, float y);

    void onScaleBegin();

    void onScaleEnd();

    void setPageSize(float width, float height);

    /**
     * Told the matrix that maps page coordinates to view coordinates whenever it changes.
     */
    interface MatrixListener {
        void onDisplayMatrixChanged(Matrix matrix);
    }
}
