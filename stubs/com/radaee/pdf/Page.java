package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;

/**
 * Stand-in for the Radaee PDF engine's page (com.radaee.pdf.Page), a native library that cannot
 * be had: one open page of Android's PdfRenderer.
 */
public class Page {

    private PdfRenderer.Page page;

    Page(PdfRenderer.Page page) {
        this.page = page;
    }

    /**
     * Draws the page into the bitmap through the matrix. PdfRenderer's page space has y downwards,
     * so (x, h - y) there is (x, y) in PDF units: its transform is scale(sx, -sy) then
     * translate(x0, sy * h + y0).
     */
    public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
        if (page == null || bitmap == null || matrix == null) {
            return false;
        }
        android.graphics.Matrix transform = new android.graphics.Matrix();
        transform.setScale(matrix.sx, -matrix.sy);
        transform.postTranslate(matrix.x0, matrix.sy * page.getHeight() + matrix.y0);
        page.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return true;
    }

    public void Close() {
        if (page != null) {
            page.close();
            page = null;
        }
    }
}
