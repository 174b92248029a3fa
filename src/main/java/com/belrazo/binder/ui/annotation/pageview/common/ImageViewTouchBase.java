package com.belrazo.binder.ui.annotation.pageview.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a bitmap fitted into the view (the base matrix) and zoomed and panned
 * on top of that (the supplementary matrix). The image is kept centred while it is smaller than
 * the view.
 */
public abstract class ImageViewTouchBase extends ImageView {
    protected final Matrix mBaseMatrix = new Matrix();
    protected final Matrix mSuppMatrix = new Matrix();
    protected final Matrix mDisplayMatrix = new Matrix();
    protected final RotateBitmap mBitmapDisplayed = new RotateBitmap();
    private final float[] mMatrixValues = new float[9];
    protected int mThisWidth = -1;
    protected int mThisHeight = -1;
    protected float mMaxScale;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        mMaxScale = maxZoom();
    }

    /**
     * The largest zoom the supplementary matrix may reach.
     */
    protected abstract float maxZoom();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
        setImageMatrix(getImageViewMatrix());
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageBitmapResetBase(bitmap, resetSupp, 0);
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, int rotation) {
        mBitmapDisplayed.bitmap = bitmap;
        mBitmapDisplayed.rotation = rotation;
        super.setImageBitmap(bitmap);
        getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        mMaxScale = maxZoom();
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Drops the bitmap; the caller recycles it.
     */
    public void clear() {
        mBitmapDisplayed.bitmap = null;
        super.setImageBitmap(null);
    }

    /**
     * Fits the (rotated) bitmap into the view, centred, scaled by at most mMaxScale.
     */
    private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
        matrix.reset();
        if (bitmap.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = Math.min(Math.min(getWidth() / w, mMaxScale), Math.min(getHeight() / h, mMaxScale));
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    public float getScale() {
        return getScale(mSuppMatrix);
    }

    /**
     * Zooms to scale (capped at mMaxScale) about (centerX, centerY).
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        if (scale > mMaxScale) {
            scale = mMaxScale;
        }
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise moves it so
     * that no gap shows at an edge.
     */
    protected void center() {
        if (mBitmapDisplayed.bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmapDisplayed.bitmap.getWidth(), mBitmapDisplayed.bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0, deltaY = 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (rect.height() < viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.width() < viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        if (deltaX != 0 || deltaY != 0) {
            panBy(deltaX, deltaY);
        }
    }

    /**
     * A bitmap shown turned by a multiple of 90 degrees.
     */
    public static class RotateBitmap {
        Bitmap bitmap;
        int rotation;

        public Bitmap getBitmap() {
            return bitmap;
        }

        private boolean isOrientationChanged() {
            return (rotation / 90) % 2 != 0;
        }

        public int getWidth() {
            if (bitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
        }

        public int getHeight() {
            if (bitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
        }

        /**
         * Turns the bitmap about its centre and moves it back to the origin.
         */
        Matrix getRotateMatrix() {
            Matrix matrix = new Matrix();
            if (bitmap != null && rotation != 0) {
                matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                matrix.postRotate(rotation);
                matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            }
            return matrix;
        }
    }
}
