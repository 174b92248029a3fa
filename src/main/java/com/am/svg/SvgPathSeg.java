package com.am.svg;

import java.io.Serializable;
import java.util.Locale;

/**
 * One command of an SVG path, in absolute coordinates. (x, y) is the end point of the segment;
 * a close segment has none.
 */
public abstract class SvgPathSeg implements Serializable {

    public enum Type {
        moveTo,
        lineTo,
        curveToCubic,
        curveToQuadratic,
        arcTo,
        close
    }

    protected float x;
    protected float y;

    protected SvgPathSeg(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public abstract Type getType();

    /**
     * The SVG path command of this segment, followed by a space.
     */
    public abstract String toSvgString();

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Writes a coordinate without losing precision: whole numbers without a decimal point
     * ("12"), others as Java prints a float ("12.5").
     */
    static String num(float value) {
        if (value == (long) value) {
            return String.format(Locale.US, "%d", (long) value);
        }
        return Float.toString(value);
    }
}
