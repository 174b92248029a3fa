/*
 * Closes a sub-path; it has no end point, so its coordinates start at zero and carry no meaning.
 */
package com.am.svg;

/**
 * "Z": closes the current sub-path.
 */
public class SvgPathSegClose extends SvgPathSeg {

    public SvgPathSegClose() {
        super(0, 0);
    }

    @Override
    public Type getType() {
        return Type.close;
    }

    @Override
    public String toSvgString() {
        return "Z ";
    }
}
