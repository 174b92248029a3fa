package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgRectElement;

/**
 * A rectangle spanned by the press and release points; the filled tools fill it with the pen
 * colour, and round its corners for FilledRoundRect.
 */
public class RectDrawer extends SimpleShapeDrawerBase<SvgRectElement> {
    /** The corner radius of FilledRoundRect's rectangles. */
    public static final float ROUND_CORNER_RADIUS = 10f;
    private final float mCornerRadius;

    public RectDrawer() {
        this(false, 0);
    }

    public RectDrawer(boolean filled, float cornerRadius) {
        mFilled = filled;
        mCornerRadius = cornerRadius;
    }

    @Override
    protected SvgRectElement newSvgElementInstance() {
        SvgRectElement element = new SvgRectElement();
        element.setRx(mCornerRadius);
        element.setRy(mCornerRadius);
        return element;
    }

    @Override
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
        mSvgElement.setX(Math.min(start.x, end.x));
        mSvgElement.setY(Math.min(start.y, end.y));
        mSvgElement.setWidth(Math.abs(end.x - start.x));
        mSvgElement.setHeight(Math.abs(end.y - start.y));
        mSvgElement.generatePath();
    }
}
