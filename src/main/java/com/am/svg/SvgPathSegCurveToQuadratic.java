/*
 * A quadratic curve segment that adds one control point to the inherited end point and writes both
 * as an SVG Q command.
 */
package com.am.svg;

/**
 * "Q x1,y1,x,y": a quadratic Bezier curve to (x, y) with control point (x1, y1).
 */
public class SvgPathSegCurveToQuadratic extends SvgPathSeg {
    private float x1;
    private float y1;

    public SvgPathSegCurveToQuadratic(float x, float y, float x1, float y1) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public Type getType() {
        return Type.curveToQuadratic;
    }

    @Override
    public String toSvgString() {
        // The control point comes first, as SVG requires: control (1, 2) and end (3.5, 4) give
        // "Q1,2,3.5,4 ".
        return "Q" + num(x1) + "," + num(y1) + "," + num(x) + "," + num(y) + " ";
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }
}
