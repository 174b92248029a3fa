package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgRectElement;

/**
 * A rectangle spanned by the press and release points.
 */
public class RectDrawer extends SimpleShapeDrawerBase<SvgRectElement> {

    @Override
    protected SvgRectElement newSvgElementInstance() {
        return new SvgRectElement();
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
