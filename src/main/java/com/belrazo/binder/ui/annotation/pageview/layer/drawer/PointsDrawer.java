/*
 * Freehand tool: the first onDrawing call only places a move-to at the press point. Later calls
 * append line-to segments for each batched sample and the current point.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;

/**
 * Freehand drawing: a path through every touch point. A tap leaves a dot.
 */
public class PointsDrawer extends SimpleShapeDrawerBase<SvgPathElement> {

    @Override
    protected SvgPathElement newSvgElementInstance() {
        return new SvgPathElement();
    }

    @Override
    protected void onDrawing(PointF start, PointF end, MotionEvent event) {
        if (mSvgElement.getSegments().isEmpty()) {
            mSvgElement.addSegment(new SvgPathSegMoveTo(start.x, start.y));
            return;
        }
        // A move event carries batched intermediate samples; adding them keeps fast strokes from
        // turning into straight chords.
        for (int i = 0; i < event.getHistorySize(); i++) {
            mSvgElement.addSegment(new SvgPathSegLineTo(event.getHistoricalX(i), event.getHistoricalY(i)));
        }
        mSvgElement.addSegment(new SvgPathSegLineTo(end.x, end.y));
    }

    /**
     * Accepting every pair of points keeps strokes of any length, even those whose ends coincide.
     */
    @Override
    protected boolean isDrawingValid(PointF start, PointF end) {
        return true;
    }
}
