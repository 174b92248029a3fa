package com.radaee.pdf;

/**
 * Stand-in for the Radaee PDF engine's matrix (com.radaee.pdf.Matrix), a native library that
 * cannot be had. It maps a point of the page (PDF units, y upwards) to the bitmap:
 * x' = sx * x + x0, y' = sy * y + y0.
 */
public class Matrix {

    final float sx;
    final float sy;
    final float x0;
    final float y0;

    public Matrix(float sx, float sy, float x0, float y0) {
        this.sx = sx;
        this.sy = sy;
        this.x0 = x0;
        this.y0 = y0;
    }

    /** Frees the matrix; nothing is held here. */
    public void Destroy() {
    }
}
