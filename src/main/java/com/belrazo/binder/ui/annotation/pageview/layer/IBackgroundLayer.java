package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Bitmap;

/**
 * The page bitmap, zoomed and panned; it owns the display matrix the other layers follow.
 */
public interface IBackgroundLayer extends ILayer {
    void addMatrixListener(ILayer.MatrixListener listener);

    boolean isScaled();

    /**
     * The current zoom, 1 when the page just fits.
     */
    float getScale();

    void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, int rotation);
}
