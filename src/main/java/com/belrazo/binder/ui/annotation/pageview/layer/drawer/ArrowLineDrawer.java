package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgArrowLineElement;
import com.am.svg.SvgElement;

/**
 * An arrow from the press point to its tip at the release point, filled with the pen colour
 * unless a fill colour is set.
 */
public class ArrowLineDrawer extends SimpleShapeDrawerBase<SvgArrowLineElement> {

    @Override
    protected SvgArrowLineElement newSvgElementInstance() {
        return new SvgArrowLineElement();
    }

    @Override
    protected void initSvgElement(SvgElement element) {
        super.initSvgElement(element);
        if (mFillColor == null) {
            element.setFillColor(mStrokeColor);
        }
    }

    @Override
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
        mSvgElement.setArrow(start.x, start.y, end.x, end.y);
    }
}
