/*
 * Displays the page bitmap as a zoomable, pannable background and passes its transform to
 * registered matrix listeners. A fit-to-view base matrix is rebuilt from the stored page size when
 * the size is set, on layout and before a new bitmap is installed. Gestures through scaleTo,
 * doubleTap and scrollBy then change the inherited supplementary matrix, and pans are clamped to
 * the view. Whenever the image matrix is requested, the base matrix combined with the
 * supplementary one goes to every listener. The gesture methods do nothing and return false until
 * a bitmap is displayed.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.belrazo.binder.ui.annotation.pageview.common.ImageViewTouchBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLayer extends ImageViewTouchBase implements IBackgroundLayer {
    private float pageWidth;
    private float pageHeight;
    /**
     * Current gesture zoom factor: scaleTo keeps it at 1 or above, and doubleTap steps it through
     * 2, 4 and back to 1.
     */
    public float mScale;
    private List<ILayer.MatrixListener> matrixListeners = new ArrayList<>();

    /**
     * The original base matrix without zoom or pan applied
     */
    private Matrix baseMatrix = new Matrix();
    /**
     * Reused buffer for base times supplementary matrix, so listeners receive this same instance
     * on every notification.
     */
    private Matrix listenerMatrix = new Matrix();

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean scaleTo(float scale, float focusX, float focusY, float deltaScale) {
        if (mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scale + "], "
                + "focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = [" + deltaScale + "]");
        // Zooming below the fitted size is refused: a pinch to 0.6 is stored and applied as 1.0.
        if (scale >= 1.0) {
            mScale = scale;
        } else {
            mScale = 1.0f;
        }
        zoomTo(mScale, focusX, focusY);
        return true;
    }

    @Override
    public boolean scrollBy(float diffX, float diffY) {
        if (mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + diffX + "],"
                + " dy = [" + diffY + "]");
        panBy(diffX, diffY);
        return true;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        if (mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        // Cycles the zoom: anything under 2 goes to 2, anything from 2 up to under 4 goes to 4,
        // and 4 or more returns to 1; at 3 a tap goes to 4, and the next tap goes back to 1.
        if (mScale < 2.0f) {
            mScale = 2.0f;
        } else if (mScale < 4.0f) {
            mScale = 4.0f;
        } else {
            mScale = 1.0f;
        }
        // Routed through scaleTo so the same bitmap check and minimum-scale rule apply, zooming
        // around the tapped point.
        scaleTo(mScale, x, y, 0);
        return true;
    }

    @Override
    public boolean rotate(int degree) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        // The view size is only known at layout, so the base matrix is rebuilt here before the
        // parent lays out with it.
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
    }

    /**
     * Fits a width by height page into the view and centers it: scale is the smaller of the two
     * view/page ratios, each capped at mMaxScale. For a 1000x2000 page in a 500x800 view, the
     * ratios are 0.5 and 0.4, so scale is 0.4 and the 400x800 result is offset by (50, 0).
     */
    protected void getProperBaseMatrix(float width, float height, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = width;
        float h = height;
        matrix.reset();

        float widthScale = Math.min(viewWidth / w, mMaxScale);
        float heightScale = Math.min(viewHeight / h, mMaxScale);
        float scale = Math.min(widthScale, heightScale);

        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h
                * scale) / 2F);
    }

    /**
     * Pans the image, keeping it within the view bounds.
     */
    @Override
    protected void panBy(float dx, float dy) {
        float transX = getValue(mDisplayMatrix, Matrix.MTRANS_X);
        float transY = getValue(mDisplayMatrix, Matrix.MTRANS_Y);
        float scale = getValue(mDisplayMatrix, Matrix.MSCALE_X);
        float bitmapScaledWidth = mBitmapDisplayed.getWidth() * scale;
        float bitmapScaledHeight = mBitmapDisplayed.getHeight() * scale;
        float left;
        float right;
        float top;
        float bottom;

        // If the scaled bitmap fits the view width, dx is clamped to 0; otherwise it is limited so
        // no gap opens at either side. With a view of 500, a bitmap of 800 and transX of -100, dx
        // stays within [-200, 100].
        if (mThisWidth >= bitmapScaledWidth) {
            left = 0;
            right = 0;
        } else {
            left = mThisWidth - bitmapScaledWidth - transX;
            right = -transX;
        }

        if (dx < left) {
            dx = left;
        }
        if (dx > right) {
            dx = right;
        }

        // Same clamping vertically, using the view height and transY.
        if (mThisHeight >= bitmapScaledHeight) {
            top = 0;
            bottom = 0;
        } else {
            top = mThisHeight - bitmapScaledHeight - transY;
            bottom = -transY;
        }

        if (dy < top) {
            dy = top;
        }
        if (dy > bottom) {
            dy = bottom;
        }
        super.panBy(dx, dy);
    }

    @Override
    protected Matrix getImageViewMatrix() {
        // The parent call is kept for what it does to mDisplayMatrix, which is what is returned;
        // listeners get their own concatenation of the base and supplementary matrices.
        super.getImageViewMatrix();
        listenerMatrix.set(baseMatrix);
        listenerMatrix.postConcat(mSuppMatrix);
        for(ILayer.MatrixListener l:matrixListeners) {
            l.onDisplayMatrixChanged(listenerMatrix);
        }
        return mDisplayMatrix;
    }

    @Override
    public void addMatrixListener(ILayer.MatrixListener l) {
        matrixListeners.add(l);
    }

    @Override
    public boolean isScaled() {
        // Checks only the gesture zoom, not the base fit; the 1% margin keeps rounding after
        // zooming back out from counting as scaled.
        float scale = getScale(mSuppMatrix);
        if (scale > 1.01) {
            return true;
        }
        return false;
    }

    @Override
    protected float maxZoom() {
        return 8f;
    }

    @Override
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp,
                                        int resetRotation) {
        // The base matrix comes from the stored page size rather than the bitmap's own size, and
        // is rebuilt before the parent installs the bitmap.
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
        super.setImageBitmapResetBase(bitmap, resetSupp, resetRotation);
    }

    public void resetSuppMatrix() {
        // Drops all gesture zoom and pan; reapplying the matrix also tells listeners about the
        // reset position.
        mSuppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }
}
