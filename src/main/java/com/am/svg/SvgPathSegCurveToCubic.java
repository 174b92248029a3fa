package com.am.svg;

/**
 * "C x1,y1,x2,y2,x,y": a cubic Bezier curve to (x, y) with control points (x1, y1) and (x2, y2).
 * The constructor takes the end point first, as the segment stores it.
 */
public class SvgPathSegCurveToCubic extends SvgPathSeg {
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    public SvgPathSegCurveToCubic(float x, float y, float x1, float y1, float x2, float y2) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.curveToCubic;
    }

    @Override
    public String toSvgString() {
        return "C" + num(x1) + "," + num(y1) + "," + num(x2) + "," + num(y2) + "," + num(x) + "," + num(y) + " ";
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

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }
}
