package com.am.svg;

/**
 * "L x,y": a straight line to (x, y).
 */
public class SvgPathSegLineTo extends SvgPathSeg {

    public SvgPathSegLineTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }

    @Override
    public String toSvgString() {
        return "L" + num(x) + "," + num(y) + " ";
    }
}
