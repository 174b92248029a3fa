package com.am.svg;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * An arrow from a tail point to a tip, kept as a closed, filled polygon path: a shaft as wide as
 * the stroke and a triangular head. It is written as a plain path tag of element type 10.
 */
public class SvgArrowLineElement extends SvgPathElement {

    /**
     * Rebuilds the polygon for an arrow from (x1, y1) to the tip (x2, y2). The head is
     * 4 × stroke + 12 long (at most the whole arrow) and 4 × stroke + 12 wide. A zero-length
     * arrow leaves the segments empty.
     */
    public void setArrow(float x1, float y1, float x2, float y2) {
        segments.clear();
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            generatePath();
            return;
        }
        float ux = dx / len, uy = dy / len;
        float nx = -uy, ny = ux;
        float headLen = Math.min(len, strokeWidth * 4 + 12);
        float headHalf = strokeWidth * 2 + 6;
        float shaftHalf = strokeWidth / 2;
        float bx = x2 - ux * headLen, by = y2 - uy * headLen;

        segments.add(new SvgPathSegMoveTo(x1 + nx * shaftHalf, y1 + ny * shaftHalf));
        segments.add(new SvgPathSegLineTo(bx + nx * shaftHalf, by + ny * shaftHalf));
        segments.add(new SvgPathSegLineTo(bx + nx * headHalf, by + ny * headHalf));
        segments.add(new SvgPathSegLineTo(x2, y2));
        segments.add(new SvgPathSegLineTo(bx - nx * headHalf, by - ny * headHalf));
        segments.add(new SvgPathSegLineTo(bx - nx * shaftHalf, by - ny * shaftHalf));
        segments.add(new SvgPathSegLineTo(x1 - nx * shaftHalf, y1 - ny * shaftHalf));
        segments.add(new SvgPathSegClose());
        generatePath();
    }

    @Override
    public int getElementType() {
        return 10;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.ArrowLine;
    }
}
