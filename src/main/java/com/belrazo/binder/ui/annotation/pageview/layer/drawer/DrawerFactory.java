/*
 * Maps each tool style to a new drawer object, so no drawer state carries over from one call to
 * the next. Several tools share one class and differ only in constructor arguments.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A new drawer for a tool; null for None.
 */
public class DrawerFactory {

    public static IDrawer getDrawer(ShapeDrawStyle shapeDrawStyle) {
        switch (shapeDrawStyle) {
            case Points:
                return new PointsDrawer();
            case Highlight:
                return new HighlightDrawer();
            case Line:
                return new LineDrawer();
            case ArrowLine:
                return new ArrowLineDrawer();
            case Rect:
                return new RectDrawer();
            case Ellipse:
                return new EllipseDrawer();
            // Corner radius 0 gives square corners; FilledRoundRect below uses
            // ROUND_CORNER_RADIUS, which is 10.
            case FilledRect:
                return new RectDrawer(true, 0);
            case FilledRoundRect:
                return new RectDrawer(true, RectDrawer.ROUND_CORNER_RADIUS);
            case FilledEllipse:
                return new EllipseDrawer(true);
            case Text:
                return new TextDrawer();
            case Image:
                return new ImageDrawer();
            case Signature:
                return new SignatureDrawer();
            case Sign:
                return new SignDrawer();
            case AudioBubble:
                return new AudioBubbleDrawer();
            case Select:
                return new SelectDrawer();
            case Eraser:
                return new EraserDrawer();
            // Both pointer tools share PointerDrawer, which handles no touch.
            case LaserPointer:
            case UserPointer:
                return new PointerDrawer();
            // Any style not listed gives null, so callers must handle having no drawer.
            default:
                return null;
        }
    }
}
