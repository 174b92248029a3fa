/*
 * Holds an elliptical arc segment: the two radii, the x-axis rotation and the two flags, alongside
 * the end point inherited from SvgPathSeg. It writes them back as an SVG A command.
 */
package com.am.svg;

/**
 * "A rx,ry rotation large-arc,sweep x,y": an elliptical arc to (x, y).
 */
public class SvgPathSegArcTo extends SvgPathSeg {
    private float rx;
    private float ry;
    private float xAxisRotation;
    private boolean largeArcFlag;
    private boolean sweepFlag;

    public SvgPathSegArcTo(float x, float y, float rx, float ry, float xAxisRotation,
                           boolean largeArcFlag, boolean sweepFlag) {
        super(x, y);
        this.rx = rx;
        this.ry = ry;
        this.xAxisRotation = xAxisRotation;
        this.largeArcFlag = largeArcFlag;
        this.sweepFlag = sweepFlag;
    }

    @Override
    public Type getType() {
        return Type.arcTo;
    }

    @Override
    public String toSvgString() {
        // Flags are written as 1 or 0 and numbers go through num. An arc with radii 5 and 5,
        // rotation 0, large arc off and sweep on, ending at (10, 20), gives "A5,5 0 0,1 10,20 ".
        return "A" + num(rx) + "," + num(ry) + " " + num(xAxisRotation) + " "
                + (largeArcFlag ? 1 : 0) + "," + (sweepFlag ? 1 : 0) + " " + num(x) + "," + num(y) + " ";
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public float getXAxisRotation() {
        return xAxisRotation;
    }

    public boolean isLargeArcFlag() {
        return largeArcFlag;
    }

    public boolean isSweepFlag() {
        return sweepFlag;
    }
}
