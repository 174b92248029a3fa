package com.radaee.pdf;

import android.graphics.pdf.PdfRenderer;

import com.radaee.util.PDFFileStream;

/**
 * Stand-in for the Radaee PDF engine's document (com.radaee.pdf.Document), a native library that
 * cannot be had: the work is handed on to Android's PdfRenderer. Page sizes are read once at open,
 * since PdfRenderer keeps only one page open at a time. Error codes as the engine gives them:
 * 0 opened, -1 needs a password, -3 damaged file, -10 file not readable.
 */
public class Document {

    private PdfRenderer renderer;
    private float[] widths = new float[0];
    private float[] heights = new float[0];

    public int OpenStream(PDFFileStream stream, String password) {
        Close();
        if (stream == null || stream.getDescriptor() == null) {
            return -10;
        }
        try {
            renderer = new PdfRenderer(stream.getDescriptor());
            int count = renderer.getPageCount();
            widths = new float[count];
            heights = new float[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                widths[i] = page.getWidth();
                heights[i] = page.getHeight();
                page.close();
            }
            return 0;
        } catch (SecurityException e) {
            Close();
            return -1;
        } catch (Exception | LinkageError e) {
            Close();
            return -3;
        }
    }

    public float GetPageWidth(int index) {
        return index >= 0 && index < widths.length ? widths[index] : 0;
    }

    public float GetPageHeight(int index) {
        return index >= 0 && index < heights.length ? heights[index] : 0;
    }

    /** The open page, or null for a page the document does not have. */
    public Page GetPage(int index) {
        if (renderer == null || index < 0 || index >= widths.length) {
            return null;
        }
        return new Page(renderer.openPage(index));
    }

    public void Close() {
        if (renderer != null) {
            try {
                renderer.close();
            } catch (RuntimeException ignored) {
            }
            renderer = null;
        }
        widths = new float[0];
        heights = new float[0];
    }
}
