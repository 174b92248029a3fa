package com.belrazo.meetsdk.share;

/**
 * Width and height in pixels, of a shared screen or of the view showing it.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
