package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgEllipseElement;

/**
 * An ellipse inscribed in the rectangle spanned by the press and release points; FilledEllipse
 * fills it with the pen colour.
 */
public class EllipseDrawer extends SimpleShapeDrawerBase<SvgEllipseElement> {

    public EllipseDrawer() {
        this(false);
    }

    public EllipseDrawer(boolean filled) {
        mFilled = filled;
    }

    @Override
    protected SvgEllipseElement newSvgElementInstance() {
        return new SvgEllipseElement();
    }

    @Override
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
        mSvgElement.setCx((start.x + end.x) / 2);
        mSvgElement.setCy((start.y + end.y) / 2);
        mSvgElement.setRx(Math.abs(end.x - start.x) / 2);
        mSvgElement.setRy(Math.abs(end.y - start.y) / 2);
        mSvgElement.generatePath();
    }
}
