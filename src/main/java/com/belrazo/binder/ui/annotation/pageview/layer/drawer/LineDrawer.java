/*
 * Line tool: the shared shape drawer supplies the press and current points, and onDrawing copies
 * them into the line's endpoints.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgLineElement;

/**
 * A straight line from the press point to the release point.
 */
public class LineDrawer extends SimpleShapeDrawerBase<SvgLineElement> {

    @Override
    protected SvgLineElement newSvgElementInstance() {
        return new SvgLineElement();
    }

    @Override
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
        mSvgElement.setX1(start.x);
        mSvgElement.setY1(start.y);
        mSvgElement.setX2(end.x);
        mSvgElement.setY2(end.y);
        // Regenerating the path makes the drawn shape match the new endpoints.
        mSvgElement.generatePath();
    }
}
