package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;

/**
 * Renders the pages of one PDF file.
 */
public interface PdfReader {

    /** Opens the file; 0 on success, else an error code. */
    int open(String path);

    /** Page pn drawn to fit width x height, keeping its aspect; null when nothing is open. */
    Bitmap getBitmap(int pn, int width, int height);

    void close();
}
