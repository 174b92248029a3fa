package com.am.svg;

/**
 * "M x,y": starts a new sub-path at (x, y).
 */
public class SvgPathSegMoveTo extends SvgPathSeg {

    public SvgPathSegMoveTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.moveTo;
    }

    @Override
    public String toSvgString() {
        return "M" + num(x) + "," + num(y) + " ";
    }
}
