package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;

/**
 * A freehand highlighter: a half transparent stroke three times as wide as the pen.
 */
public class HighlightDrawer extends PointsDrawer {

    @Override
    protected void initSvgElement(SvgElement element) {
        super.initSvgElement(element);
        element.setStrokeAlpha(0x80);
        element.setStrokeWidth(mStrokeWidth * 3);
    }
}
